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
w('2',[blob]*46)
w('8',[blob]*26)
def ints(rows):
    b=bytes([3])+struct.pack('<H',len(rows))
    for r in rows: b+=struct.pack('<H',len(r))+b''.join(struct.pack('<h',v) for v in r)
    return b
rows=[[2]+[(i+j)%5 for j in range(21)] for i in range(110)]
w('3',[ints(rows)]*12)
w('4',[bytes([0])+b'\0'.join(b'#N%d'%i for i in range(16))+b'\0'])
w('5',[bytes([0])]*3)
def hdr(t,x,y): return struct.pack('<BhhhB',t,0,x,y,0)
def text(x,y,tid,style=0x10): return hdr(204,x,y)+struct.pack('<hhBhBbBBBhhhBb',style,0,0,tid,0,0,0,0,0,0,0,0,0,0)
def listbox(x,y,w,h,vis=5,rowh=16,gap=2): return hdr(206,x,y)+struct.pack('<BhhBBBBBBB',0,w,h,vis,rowh,gap,1,0,0,0)
lay=[b'']*23
for L in (9,10,11,12,13,19,22): lay[L]=text(64,4,-1)+listbox(14,24,100,110)
for L in (7,16,17): lay[L]=text(64,0,-1)*4
lay[18]=b''.join(text(64,10+i*12,-1) for i in range(8))
lay[20]=b''.join(text(64,10+i*8,-1) for i in range(18))
lay[21]=text(64,4,-1)
w('6',[bytes([0])+l for l in lay])
# /7 rewards: 29-byte records (byte 0, u16 code, 5 skipped bytes, s8 phase type, ten s16: condition
# type, threshold, option, -, -, name text, text when done, -, hint flag, hint text). Codes 1-5 below
# 1000; texts are the placeholders 654+code (the text shown when a reward is earned). Rewards 1-3 come
# with day tests 1-3 (condition 12, checked on screen 64), 4 with one day played (9), 5 with four rewards (8).
def reward(code,cond,threshold,option=0):
    t=654+code
    return bytes([0])+struct.pack('<H',code)+bytes(5)+struct.pack('<b',-1)+struct.pack('<10h',cond,threshold,option,0,0,t,t,0,0,0)
w('7',[bytes([0])+reward(1,12,1)+reward(2,12,2)+reward(3,12,3)+reward(4,9,1)+reward(5,8,4)])
w('9',[bytes([2])+struct.pack('<H',0)])
texts=['#%d'%i for i in range(1100)]
texts[602]='[D]/[M]/[Y]'; texts[625]='[V]'; texts[842]='Version %0'
w('EN',[bytes([0])+''.join(t+'\0' for t in texts).encode('utf-8')])
