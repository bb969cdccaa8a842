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
# actor 31, the name-entry keyboard: frames 1/4 a key (selected/not), 3/6 the end button, 8/9 its icon
kbd=[(0,0,8,8),(0,0,11,11),(0,0,8,8),(0,0,20,11),(0,0,11,11),(0,0,8,8),(0,0,20,11),(0,0,8,8),(0,0,8,5),(0,0,8,5)]
keys=bytes([0,1])+struct.pack('<H',len(kbd))+b''.join(bytes([x,y,fw,fh,0]) for x,y,fw,fh in kbd)+struct.pack('<H',1)+bytes([1,0,1,0,0])
w('2',[blob]*31+[keys]+[blob]*14)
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
w('7',[bytes([0])])
w('9',[bytes([2])+struct.pack('<H',0)])
texts=['#%d'%i for i in range(1100)]
texts[602]='[D]/[M]/[Y]'; texts[625]='[V]'; texts[842]='Version %0'
w('EN',[bytes([0])+''.join(t+'\0' for t in texts).encode('utf-8')])
