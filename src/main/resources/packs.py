import struct,os
out=os.path.dirname(os.path.abspath(__file__))+'/'
def pack(entries):
    ends=[];t=0
    for e in entries: t+=len(e); ends.append(t)
    return struct.pack('<H',len(entries))+b''.join(struct.pack('<H',x) for x in ends)+b''.join(entries)
def w(name,entries): open(out+name,'wb').write(pack(entries))
# sprite: tag 0, P=1, F=1 (8x8, no anchors), A=1 (1 frame dur 1)
blob=bytes([0,1])+struct.pack('<H',1)+bytes([0,0,8,8,0])+struct.pack('<H',1)+bytes([1,0,1,0,0])
w('0',[])
w('1',[bytes([0])]*28)
# actor 60 (/8#14): frame sizes the grid, peg and pattern games lay their cells out by
def sheet(boxes): return bytes([0,1])+struct.pack('<H',len(boxes))+b''.join(bytes([0,0,bw,bh,0]) for bw,bh in boxes)+struct.pack('<H',1)+bytes([1,0,1,0,0])
a60=sheet([(54,54),(72,72),(90,90)]+[(16,16)]*33+[(8,8)]*2+[(16,16),(8,8),(8,8),(32,32),(32,32)])
# actor 31 (/2#31), the name-entry keyboard: frames 1/4 a key (selected or not), 3/6 the end button, 8/9 its icon
a31=sheet([(8,8),(11,11),(8,8),(20,11),(11,11),(8,8),(20,11),(8,8),(8,5),(8,5)])
w('2',[blob]*31+[a31]+[blob]*14)
w('8',[blob]*14+[a60]+[blob]*11)
def ints(rows):
    b=bytes([3])+struct.pack('<H',len(rows))
    for r in rows: b+=struct.pack('<H',len(r))+b''.join(struct.pack('<h',v) for v in r)
    return b
rows=[[2]+[(i+j)%5 for j in range(21)] for i in range(110)]
# Rows 0-9 begin with the digit 0-9 of screen 13 as a 5x3 board (ObjectPool.generateBoard): 0 off,
# 2 lit, 3 lit and never dimmed in the easy band (the cells that tell digits apart). The top-left
# cell is 2 in all ten, so column 0 stays 2 as in the other rows.
font=['111101101101111','110010010010111','111001111100111','111001111001111','101101111001001',
      '111100111001111','111100111101111','111001001001001','111101111101111','111101111001111']
for d,f in enumerate(font):
    rows[d][:15]=[0 if c=='0' else 3 if k in (3,5,7,9,11) else 2 for k,c in enumerate(f)]
# screen 31 (rows to fill): one target, column 4 of the last row (columns 5 and 6 are -1), and two spare
# cells after the rows, the target's value and another; 109 rows keep pack 3 under 64 KB (levels stop at 98
# and loadLevel may add 5)
del rows[109:]
for i,r in enumerate(rows):
    r[20]=r[21]=-1
    r+=[r[19],(r[19]+2)%5][::1 if i%2 else -1]
w('3',[ints(rows)]*12)
w('4',[bytes([0])+b'\0'.join(b'#N%d'%i for i in range(16))+b'\0'])
# /5 step tables after the tag byte: a u16 big-endian count, then that many u16 big-endian
# values (GameEngine.enterState reads them). Entry 1, screen 24: boards back to back, each:
# band (0 below level 33, 1 to 65, 2 from 66), n, n x (type, x, y, mode, next, next) with
# mode 2 a fuse, 1 a lamp, 0 a relay and next a 1-based entry id (0 none). Entry 2, screen 40:
# figures back to back, each: band, n, n x (x, y), m, m x (a, b) lines between nodes 0..n-1.
def u16be(vals): return bytes([0])+b''.join(struct.pack('>H',v) for v in [len(vals)]+vals)
boards=[(0,[(0,20,50,2,3,0),(0,20,130,2,6,0),(0,60,50,1,4,5),(0,100,50,1,0,0),(0,60,90,1,7,0),
            (0,60,130,1,8,0),(0,100,90,1,0,0),(0,100,130,1,0,0)]),
        (1,[(1,16,45,2,4,0),(1,16,90,2,5,0),(1,16,135,2,6,0),(1,50,45,1,7,8),(1,50,90,0,8,9),
            (1,50,135,1,9,0),(1,85,45,1,10,0),(1,85,90,1,0,0),(1,85,135,0,10,8),(1,115,90,1,0,0)]),
        (2,[(2,16,40,2,5,0),(2,16,80,2,6,0),(2,16,120,2,7,0),(2,64,150,2,12,0),(2,48,40,1,8,6),
            (2,48,80,0,9,0),(2,48,120,1,10,0),(2,80,40,1,11,0),(2,80,80,1,11,0),(2,80,120,0,12,11),
            (2,112,60,1,0,0),(2,112,120,1,0,0)])]
chain=[]
for band,es in boards: chain+=[band,len(es)]+[v for e in es for v in e]
figures=[(0,[(24,50),(104,50),(104,130),(24,130)],[(0,1),(1,2),(2,3),(3,0),(0,2)]),
         (0,[(64,45),(104,80),(104,130),(24,130),(24,80)],[(0,1),(1,2),(2,3),(3,4),(4,0),(1,4)]),
         (1,[(64,45),(104,80),(104,130),(24,130),(24,80)],[(0,1),(1,2),(2,3),(3,4),(4,0),(1,4),(1,3),(2,4)]),
         (1,[(20,50),(20,130),(64,90),(108,50),(108,130),(64,140)],[(0,1),(1,2),(2,0),(2,3),(3,4),(4,2),(4,5)]),
         (2,[(24,50),(64,50),(104,50),(24,90),(64,90),(104,90),(24,130),(64,130),(104,130)],
          [(0,1),(1,2),(3,4),(4,5),(6,7),(7,8),(0,3),(3,6),(1,4),(4,7),(2,5),(5,8),(1,3),(5,7)]),
         (2,[(24,60),(104,60),(104,135),(24,135),(64,98),(64,40)],
          [(0,1),(1,2),(2,3),(3,0),(0,4),(1,4),(2,4),(3,4),(0,5),(5,1)])]
stroke=[]
for band,nodes,lines in figures: stroke+=[band,len(nodes)]+[v for q in nodes for v in q]+[len(lines)]+[v for q in lines for v in q]
w('5',[bytes([0]),u16be(chain),u16be(stroke)])
def hdr(t,x,y): return struct.pack('<BhhhB',t,0,x,y,0)
def text(x,y,tid,style=0x10): return hdr(204,x,y)+struct.pack('<hhBhBbBBBhhhBb',style,0,0,tid,0,0,0,0,0,0,0,0,0,0)
def listbox(x,y,w,h,vis=5,rowh=16,gap=2): return hdr(206,x,y)+struct.pack('<BhhBBBBBBB',0,w,h,vis,rowh,gap,1,0,0,0)
lay=[b'']*23
for L in (9,10,11,12,13,19,22): lay[L]=text(64,4,-1)+listbox(14,24,100,110)
lay[9]=text(64,4,-1)+listbox(14,20,100,126,vis=7,rowh=16,gap=2)
for L in (7,16,17): lay[L]=text(64,0,-1)*4
lay[18]=b''.join(text(64,10+i*12,-1) for i in range(8))
lay[20]=b''.join(text(64,10+i*8,-1) for i in range(18))
lay[21]=text(64,4,-1)
w('6',[bytes([0])+l for l in lay])
# /7 rewards: 29-byte records (byte 0, u16 code, 5 skipped bytes, s8 phase type, ten s16: condition
# type, threshold, option, -, -, name text, text when done, -, hint flag, hint text). Codes 1-5 below
# 1000; texts are the placeholders 654+code (the text shown when a reward is earned). Rewards 1-3 come
# with day tests 1-3 (condition 12, checked on screen 64), 4 with a 6-hour test played (11), 5 with four
# rewards (8); 4 and 5 are checked when a game ends (screen 10).
def reward(code,cond,threshold,option=0):
    t=654+code
    return bytes([0])+struct.pack('<H',code)+bytes(5)+struct.pack('<b',-1)+struct.pack('<10h',cond,threshold,option,0,0,t,t,0,0,0)
w('7',[bytes([0])+reward(1,12,1)+reward(2,12,2)+reward(3,12,3)+reward(4,11,1)+reward(5,8,4)])
w('9',[bytes([2])+struct.pack('<H',0)])
texts=['#%d'%i for i in range(1100)]
texts[602]='[D]/[M]/[Y]'; texts[625]='[V]'; texts[842]='#842 %0'
w('EN',[bytes([0])+''.join(t+'\0' for t in texts).encode('utf-8')])
