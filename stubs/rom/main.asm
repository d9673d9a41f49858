; Main ROM stand-in for this emulator project.
; Written for this project; this is NOT NEC's ROM and contains no code of it.
; It drives the machine only through its I/O ports, as a ROM would. build.sh assembles it
; once per model family with MODEL set: 0 PC-8001 (also enhanced PCG), 1 PC-8001mkII,
; 2 PC-8001mkIISR, 3 PC-8801 family (8801/mkII, mkIISR, 8 MHz, 8 MHz + OPNA).
; Commands (one letter, ended by RETURN): P text, B, T, S text, L, D, W text, O, G, C.

VRAM:	equ 0xF300		; text VRAM: 25 rows of 80 chars + 20 attribute pairs
ROWB:	equ 120
VAR:	equ 0xE000		; work area; the stack grows down from here
STACK:	equ VAR
curx:	equ VAR
cury:	equ VAR+1
llen:	equ VAR+2
p30:	equ VAR+3		; last value written to port 0x30
gfx:	equ VAR+4		; graphics shown
kprev:	equ VAR+16		; last key matrix rows 0-10
line:	equ VAR+32		; input line (80 bytes)
cal:	equ VAR+128		; calendar bits (6 bytes)
dbuf:	equ VAR+256		; disk reply: ST0 ST1 ST2 + 256 bytes

	org 0
	di
	ld sp,STACK
	jp start

start:	xor a
	out (0xE6),a		; interrupt mask
	out (0xE4),a
	out (0x40),a		; strobes low (edge reference)
	out (0x31),a		; ROM, bank 0 / N88 ROM, graphics off
	if MODEL == 3
	ld a,0x80
	out (0x32),a		; text VRAM in main RAM, sound interrupt masked
	endif
	ld hl,VAR
	ld de,VAR+1
	ld bc,63
	ld (hl),0
	ldir
	ld hl,kprev
	ld b,11
st1:	ld (hl),0xFF
	inc hl
	djnz st1
	ld a,1			; 80 columns, colour, motor off
	ld (p30),a
	out (0x30),a
	call cls
	ld a,0x80		; 8257: channel 2 off, flip-flop reset
	out (0x68),a
	xor a
	out (0x64),a
	ld a,VRAM/256
	out (0x64),a
	ld a,0xB7		; read, 3000 bytes
	out (0x65),a
	ld a,0x8B
	out (0x65),a
	ld a,0xA4		; channel 2 on
	out (0x68),a
	xor a			; uPD3301 RESET + 5 parameters
	out (0x51),a
	ld hl,crtpar
	ld bc,0x0250
	otir
	ld a,0x67		; blinking block cursor, 8 lines per row
	if MODEL == 3
	ld b,a
	in a,(0x40)		; bit 1 clear: 24 kHz monitor, 16 lines per row
	and 2
	ld a,b
	jr nz,st2
	ld a,0x6F
st2:
	endif
	out (0x50),a
	ld b,2
	otir
	ld a,0x20		; START DISPLAY
	out (0x51),a
	ld hl,banner
	call puts

prompt:	ld sp,STACK
	ld hl,mprompt
	call puts
	call getln
	ld a,(llen)
	or a
	jr z,prompt
	call exec
	ld hl,mok
	call puts
	jr prompt

; dispatch on the first letter; HL = argument after blanks
exec:	ld hl,line+1
ex0:	ld a,(hl)
	cp ' '
	jr nz,ex1
	inc hl
	jr ex0
ex1:	push hl
	ld a,(line)
	and 0xDF
	ld b,a
	ld hl,cmdtab
ex2:	ld a,(hl)
	or a
	jr z,ex3
	inc hl
	ld e,(hl)
	inc hl
	ld d,(hl)
	inc hl
	cp b
	jr nz,ex2
	ex de,hl
	ex (sp),hl
	ret			; jump to the command with HL = argument
ex3:	pop hl
	ld hl,mwhat
	jp puts

cmdtab:	db 'P'
	dw cmdP
	db 'B'
	dw cmdB
	db 'T'
	dw cmdT
	db 'S'
	dw cmdS
	db 'L'
	dw cmdL
	db 'D'
	dw cmdD
	db 'W'
	dw cmdW
	db 'O'
	dw cmdO
	db 'G'
	dw cmdG
	db 'C'
	dw cmdC
	db 0

; ---- screen ----
cls:	ld hl,VRAM
	ld c,25
cl1:	ld b,80
cl2:	ld (hl),' '
	inc hl
	djnz cl2
	ld (hl),0		; attribute pair: column 0, white
	inc hl
	ld (hl),0xE8
	inc hl
	ld b,19			; unused pairs point past the row
cl3:	ld (hl),80
	inc hl
	ld (hl),0xE8
	inc hl
	djnz cl3
	dec c
	jr nz,cl1
	xor a
	ld (curx),a
	ld (cury),a
	ret

; HL = VRAM address of the cursor
curadr:	ld hl,VRAM
	ld de,ROWB
	ld a,(cury)
	or a
ca1:	jr z,ca2
	add hl,de
	dec a
	jr ca1
ca2:	ld a,(curx)
	ld e,a
	add hl,de
	ret

setcur:	ld a,0x81		; LOAD CURSOR, cursor on
	out (0x51),a
	ld a,(curx)
	out (0x50),a
	ld a,(cury)
	out (0x50),a
	ret

crlf:	ld a,13
putc:	push hl
	push de
	push bc
	cp 13
	jr z,pc1
	push af
	call curadr
	pop af
	ld (hl),a
	ld a,(curx)
	inc a
	ld (curx),a
	cp 80
	jr c,pc3
pc1:	xor a
	ld (curx),a
	ld a,(cury)
	inc a
	cp 25
	jr c,pc2
	ld hl,VRAM+ROWB		; scroll up one row
	ld de,VRAM
	ld bc,24*ROWB
	ldir
	ld hl,VRAM+24*ROWB
	ld b,80
sc1:	ld (hl),' '
	inc hl
	djnz sc1
	ld a,24
pc2:	ld (cury),a
pc3:	call setcur
	pop bc
	pop de
	pop hl
	ret

puts:	ld a,(hl)
	or a
	ret z
	call putc
	inc hl
	jr puts

; A printable, else '.'
putch:	cp 0x20
	jr c,pch1
	cp 0x7F
	jr c,putc
pch1:	ld a,'.'
	jr putc

puthex:	push af
	rrca
	rrca
	rrca
	rrca
	call ph1
	pop af
ph1:	and 0x0F
	add a,0x90
	daa
	adc a,0x40
	daa
	jr putc

; B bytes at HL as hex
hexdmp:	ld a,(hl)
	call puthex
	ld a,' '
	call putc
	inc hl
	djnz hexdmp
	ret

; A (0-99) as two decimal digits
putdec:	ld b,'0'-1
pd1:	inc b
	sub 10
	jr nc,pd1
	add a,'0'+10
	push af
	ld a,b
	call putc
	pop af
	jp putc

; ---- keyboard ----
; wait for a newly pressed key, return its code in A
getkey:	push hl
	push de
	push bc
gk0:	ld hl,kprev
	ld c,0
gk1:	in a,(c)
	ld b,a
	ld a,(hl)
	ld (hl),b
	ld d,a
	ld a,b
	cpl
	and d			; bits released before, pressed now
	jr nz,gk2
	inc hl
	inc c
	ld a,c
	cp 11
	jr c,gk1
	jr gk0
gk2:	ld e,c
	sla e
	sla e
	sla e
	dec e
gk3:	inc e
	rrca
	jr nc,gk3
	ld d,0
	ld hl,keytab
	in a,(0x08)
	and 0x40		; SHIFT
	jr nz,gk4
	ld hl,keytab+88
gk4:	add hl,de
	ld a,(hl)
	or a
	jr z,gk0
	cp 'a'			; a small letter is a capital with the CAPS latch on
	jr c,gk5
	cp 'z'+1
	jr nc,gk5
	ld d,a
	in a,(0x0A)
	rla			; CAPS: row 10 bit 7, active low
	ld a,d
	jr c,gk5
	sub 0x20
gk5:	pop bc
	pop de
	pop hl
	ret

; read a line into 'line' with echo; RETURN ends it
getln:	xor a
	ld (llen),a
gl1:	call getkey
	cp 13
	jr z,gl3
	cp 8
	jr z,gl2
	ld c,a
	ld a,(llen)
	cp 78
	jr nc,gl1
	ld e,a
	ld d,0
	inc a
	ld (llen),a
	ld hl,line
	add hl,de
	ld (hl),c
	ld a,c
	call putc
	jr gl1
gl2:	ld a,(llen)		; backspace
	or a
	jr z,gl1
	dec a
	ld (llen),a
	ld a,(curx)
	or a
	jr nz,gl4
	ld a,(cury)
	dec a
	ld (cury),a
	ld a,80
gl4:	dec a
	ld (curx),a
	call curadr
	ld (hl),' '
	call setcur
	jr gl1
gl3:	ld a,(llen)
	ld e,a
	ld d,0
	ld hl,line
	add hl,de
	ld (hl),0
	jp crlf

; key matrix rows 0-10, 8 bits each: unshifted, then shifted
keytab:	db "01234567"
	db "89*+=,.",13
	db "@abcdefg"
	db "hijklmno"
	db "pqrstuvw"
	db "xyz[\\]^-"
	db "01234567"
	db "89:;,./_"
	db 0,0,0,8,0,0,0,0
	db 0,0,0,0,0,0,' ',0
	db 0,0,0,0,0,"-/",0
	db "01234567"
	db "89*+=,.",13
	db "`ABCDEFG"
	db "HIJKLMNO"
	db "PQRSTUVW"
	db "XYZ{|}~="
	db "0!\"#$%&'"
	db "()*+<>?_"
	db 0,0,0,8,0,0,0,0
	db 0,0,0,0,0,0,' ',0
	db 0,0,0,0,0,"-/",0

; ---- helpers ----
; wait until (IN port C) AND B equals D, else abort
wait:	push hl
	ld hl,0
wt1:	in a,(c)
	and b
	cp d
	jr z,wt2
	dec hl
	ld a,h
	or l
	jr nz,wt1
	ld hl,mtime
	jp abort
wt2:	pop hl
	ret

abort:	ld sp,STACK
	call puts
	ld a,(p30)		; motor off
	out (0x30),a
	ld a,0x0E		; disk handshake lines low
	out (0xFF),a
	ld a,0x0A
	out (0xFF),a
	jp prompt

; A x 50 ms
delay:	push bc
	push de
	ld e,a
dl1:	ld bc,7700
dl2:	dec bc
	ld a,b
	or c
	jr nz,dl2
	dec e
	jr nz,dl1
	pop de
	pop bc
	ret

; ---- P: printer (data on port 0x10, strobe port 0x40 bit 0) ----
cmdP:	ld a,(hl)
	or a
	jr z,cp1
	call prb
	inc hl
	jr cmdP
cp1:	ld a,13
	call prb
	ld a,10
prb:	out (0x10),a
	ld a,1
	out (0x40),a
	xor a
	out (0x40),a
	ret

; ---- B: beep (port 0x40 bit 5) ----
cmdB:	ld a,0x20
	out (0x40),a
	ld a,5
	call delay
	xor a
	out (0x40),a
	ret

; ---- T: calendar (command on port 0x10, CSTB/CCK on port 0x40, data in bit 4) ----
cmdT:	ld a,1			; register read
	call calcmd
	ld hl,cal
	ld c,6
ct1:	ld b,8
ct2:	in a,(0x40)
	rrca
	rrca
	rrca
	rrca
	rrca
	rr e
	ld a,4			; CCK pulse: next bit
	out (0x40),a
	xor a
	out (0x40),a
	djnz ct2
	ld (hl),e
	inc hl
	dec c
	jr nz,ct1
	xor a			; back to shift mode
	call calcmd
	ld a,(cal+5)		; year (uPD4990 only)
	cp 0xFF
	jr z,ct3
	ld hl,m20
	call puts
	ld a,(cal+5)
	call puthex
	ld a,'/'
	call putc
ct3:	ld a,(cal+4)
	rrca
	rrca
	rrca
	rrca
	and 0x0F
	call putdec
	ld a,'/'
	call putc
	ld a,(cal+3)
	call puthex
	ld a,' '
	call putc
	ld a,(cal+2)
	call puthex
	ld a,':'
	call putc
	ld a,(cal+1)
	call puthex
	ld a,':'
	call putc
	ld a,(cal)
	call puthex
	jp crlf
calcmd:	out (0x10),a
	ld a,2			; CSTB pulse
	out (0x40),a
	xor a
	out (0x40),a
	ret

; ---- S / L: tape (motor port 0x30 bit 3, USART ports 0x20/0x21) ----
tapeon:	ld a,(p30)
	or 8
	out (0x30),a
	xor a
	out (0x21),a
	out (0x21),a
	out (0x21),a
	ld a,0x40		; internal reset
	out (0x21),a
	ld a,0x4E		; mode: x16, 8 bits, 1 stop
	out (0x21),a
	ld a,0x37		; command: TxE, RxE
	out (0x21),a
	ret
tapeoff: ld a,(p30)
	out (0x30),a
	ret

cmdS:	push hl
	call tapeon
	pop hl
cs1:	ld a,(hl)
	or a
	jr z,cs2
	call txb
	inc hl
	jr cs1
cs2:	ld a,13
	call txb
	jr tapeoff
txb:	push af
	ld bc,0x0121		; TxRDY
	ld d,1
	call wait
	pop af
	out (0x20),a
	ret

cmdL:	call tapeon
	ld e,80
cl4:	ld bc,0x0221		; RxRDY
	ld d,2
	call wait
	in a,(0x20)
	cp 13
	jr z,cl5
	call putch
	dec e
	jr nz,cl4
cl5:	call crlf
	jr tapeoff

; ---- D / W: sector 1 of track 0, drive 1, through the disk unit ----
; handshake of this project: port C bit 7 = data valid, bit 5 = taken (peer sees bits 3, 1)
sendb:	push bc
	push de
	out (0xFD),a
	ld a,0x0F
	out (0xFF),a
	ld bc,0x02FE
	ld d,2
	call wait
	ld a,0x0E
	out (0xFF),a
	ld d,0
	call wait
	pop de
	pop bc
	ret
recvb:	push bc
	push de
	ld bc,0x08FE
	ld d,8
	call wait
	in a,(0xFC)
	ld e,a
	ld a,0x0B
	out (0xFF),a
	ld d,0
	call wait
	ld a,0x0A
	out (0xFF),a
	ld a,e
	pop de
	pop bc
	ret

dskchk:	in a,(0x40)		; bit 3 set: no disk unit
	and 8
	ret z
	ld hl,mnodsk
	jp abort

cmdW:	call dskchk
	ld a,2
	call sendb
	ld b,0
cw1:	ld a,(hl)
	or a
	jr z,cw2
	inc hl
cw2:	call sendb
	djnz cw1
	jr drep
cmdD:	call dskchk
	ld a,1
	call sendb
drep:	ld hl,dbuf
	ld bc,259
dr1:	call recvb
	ld (hl),a
	inc hl
	dec bc
	ld a,b
	or c
	jr nz,dr1
	ld hl,mst
	call puts
	ld hl,dbuf
	ld b,3
	call hexdmp
	call crlf
	ld hl,dbuf+3
	ld b,16
	call hexdmp
	call crlf
	ld hl,dbuf+3
	ld b,64
dr2:	ld a,(hl)
	call putch
	inc hl
	djnz dr2
	jp crlf

; ---- O: one second tone: OPN/OPNA on board (0x44/0x45), bus boards ----
cmdO:	in a,(0x44)
	inc a
	jr nz,co1
	ld hl,mnoopn
	call puts
co1:	ld hl,fmon
	ld c,0x44
	call wrtab
	ld hl,fmon
	ld c,0xA8		; PC-8801-11 / -23 style boards
	call wrtab
	ld hl,ssgon
	ld c,0xA0		; PC-8801-10 style PSG boards
	call wrtab
	ld hl,snon
	ld b,3
	ld c,0xAF		; SN76489 boards
	otir
	ld a,20
	call delay
	ld hl,fmoff
	ld c,0x44
	call wrtab
	ld hl,fmoff
	ld c,0xA8
	call wrtab
	ld hl,ssgoff
	ld c,0xA0
	call wrtab
	ld a,0xF9		; SN76489 channel 0 off
	out (0xAF),a
	ret
; register/value pairs to ports C, C+1 up to 0xFF
wrtab:	ld a,(hl)
	cp 0xFF
	ret z
	out (c),a
	inc hl
	inc c
	ld a,(hl)
	out (c),a
	dec c
	inc hl
	jr wrtab
fmon:	db 0x27,0,0xB0,7,0xB4,0xC0
	db 0x30,1,0x34,1,0x38,1,0x3C,1
	db 0x40,0x7F,0x44,0x7F,0x48,0x7F,0x4C,0
	db 0x50,0x1F,0x54,0x1F,0x58,0x1F,0x5C,0x1F
	db 0x60,0,0x64,0,0x68,0,0x6C,0
	db 0x70,0,0x74,0,0x78,0,0x7C,0
	db 0x80,0x0F,0x84,0x0F,0x88,0x0F,0x8C,0x0F
	db 0xA4,0x2C,0xA0,0x10,0x28,0xF0
ssgon:	db 0,0x8E,1,0,7,0x3E,8,0x0F,0xFF
fmoff:	db 0x28,0
ssgoff:	db 8,0,7,0x3F,0xFF
; SN76489 bytes bit-reversed, as the board hands them on (bit 0 marks a latch byte):
; channel 0 tone 0x08E, level 0
snon:	db 0x71,0x10,0x09

; ---- G: graphics pattern ----
cmdG:
	if MODEL == 0
	ld hl,mnogfx
	jp puts
	else
	ld a,(gfx)		; every other G turns the graphics off
	xor 1
	ld (gfx),a
	jr nz,cg1
	out (0x31),a
	ret
cg1:
	endif
	if MODEL >= 1
	if MODEL <= 2
	ld a,0x18		; graphics on, 4-colour mode
	out (0x31),a
	out (0x5C),a		; GVRAM at 0x8000-0xBFFF
	ld hl,0x8000
	ld c,0
cg2:	ld b,0
cg3:	ld a,c			; colour (x + y/4) & 3, four pixels a byte
	rrca
	rrca
	and 0x3F
	add a,b
	and 3
	ld e,a
	rlca
	rlca
	or e
	ld e,a
	rlca
	rlca
	rlca
	rlca
	or e
	ld (hl),a
	inc hl
	inc b
	ld a,b
	cp 80
	jr nz,cg3
	inc c
	ld a,c
	cp 200
	jr nz,cg2
	out (0x5F),a		; main RAM back
	ret
	endif
	endif
	if MODEL == 3
	ld a,0x18		; graphics on, colour mode
	out (0x31),a
	ld d,0			; no stack or RAM use while a plane is mapped
cg2:	ld a,0x5C		; plane D at 0xC000-0xFFFF
	add a,d
	ld c,a
	out (c),a
	ld hl,0xC000
	ld c,0
cg3:	ld b,0
cg4:	ld a,c			; colour (x + y/8) & 7, bit D of it for this plane
	rrca
	rrca
	rrca
	and 0x1F
	add a,b
	ld e,d
	inc e
cg5:	dec e
	jr z,cg6
	rrca
	jr cg5
cg6:	and 1
	neg
	ld (hl),a
	inc hl
	inc b
	ld a,b
	cp 80
	jr nz,cg4
	inc c
	ld a,c
	cp 200
	jr nz,cg3
	inc d
	ld a,d
	cp 3
	jr nz,cg2
	out (0x5F),a		; main RAM back
	ret
	endif

; ---- C: PCG character 0x80 through ports 0x00-0x02 ----
cmdC:
	if MODEL == 2
	ld hl,mnopcg
	jp puts
	else
	if MODEL != 0
	ld a,0x08		; PCG on, mode 0, bank 0
	out (0x03),a
	endif
	ld hl,pcgpat
	ld c,0
cc1:	ld a,(hl)
	out (0x00),a		; data
	ld a,c
	out (0x01),a		; address low: char 0, row C
	ld a,0x10		; address high 0 + write
	out (0x02),a
	xor a
	out (0x02),a
	inc hl
	inc c
	ld a,c
	cp 8
	jr nz,cc1
	ld hl,mpcg
	call puts
	ld b,8
cc2:	ld a,0x80
	call putc
	djnz cc2
	jp crlf
pcgpat:	db 0x3C,0x42,0xA5,0x81,0xA5,0x99,0x42,0x3C
	endif

; ---- texts ----
crtpar:	db 0xCE,0x98,0x58,0x53	; 80 chars, 25 rows, (P3 apart), retrace, 20 colour pairs
banner:	db "STAND-IN ROM (NOT NEC'S ROM) - "
	if MODEL == 0
	db "PC-8001"
	endif
	if MODEL == 1
	db "PC-8001mkII"
	endif
	if MODEL == 2
	db "PC-8001mkIISR"
	endif
	if MODEL == 3
	db "PC-8801"
	endif
	db 13,"COMMANDS: P text, B, T, S text, L, D, W text, O, G, C",13,0
mprompt: db "> ",0
mok:	db "OK",13,0
mwhat:	db "?",13,0
mtime:	db "TIMEOUT",13,0
mnodsk:	db "NO DISK UNIT",13,0
mnoopn:	db "NO ON-BOARD OPN",13,0
mst:	db "ST ",0
m20:	db "20",0
mpcg:	db "PCG 80: ",0
	if MODEL == 0
mnogfx:	db "NO GRAPHICS",13,0
	endif
	if MODEL == 2
mnopcg:	db "NO PCG",13,0
	endif
