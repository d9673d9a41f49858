; Disk unit ROM stand-in (sub CPU, slot 4) for this emulator project.
; Written for this project; this is NOT NEC's ROM and contains no code of it.
; Ports: 0xFC-0xFF the 8255 joined to the main CPU, 0xFA/0xFB the FDC status/data, 0xF8 TC.
; Handshake of this project, same on both sides: the sender puts the byte on port B and sets
; port C bit 7; the receiver reads port A, sets its bit 5; each side sees the other's bits
; 7 and 5 as bits 3 and 1. A request is a command byte (1 read, 2 write + 256 bytes); the
; reply is ST0, ST1, ST2 and the 256-byte buffer. The sector is C0 H0 R1 N1 of drive 1.

cmd:	equ 0x4000
res:	equ 0x4001		; FDC result bytes (7)
buf:	equ 0x4100

	org 0
	di
	ld sp,0x8000
	ld hl,spec
	call fdccmd
loop:	call recvb
	ld (cmd),a
	cp 2
	jr nz,lp1
	ld hl,buf
	ld b,0
lp0:	call recvb
	ld (hl),a
	inc hl
	djnz lp0
lp1:	ld hl,recal		; head to track 0
	call fdccmd
	ld hl,sense
	call fdccmd
	call result
	ld a,(cmd)
	cp 2
	ld hl,rdcmd
	jr nz,lp2
	ld hl,wrcmd
lp2:	call fdccmd
	ld hl,buf
	ld b,0
lp3:	call rqm		; data phase, polled
	bit 5,a
	jr z,lp5		; ended early: results
	ld a,(cmd)
	cp 2
	jr z,lp4
	in a,(0xFB)
	ld (hl),a
	jr lp6
lp4:	ld a,(hl)
	out (0xFB),a
lp6:	inc hl
	djnz lp3
	in a,(0xF8)		; TC
lp5:	call result
	ld hl,res
	ld b,3
	call sendn
	ld hl,buf
	ld b,0
	call sendn
	jr loop

; A = FDC status once it requests
rqm:	in a,(0xFA)
	bit 7,a
	jr z,rqm
	ret

; HL = count, bytes
fdccmd:	ld b,(hl)
	inc hl
fc1:	call rqm
	ld a,(hl)
	out (0xFB),a
	inc hl
	djnz fc1
	ret

result:	ld hl,res
	ld b,7
rs1:	call rqm
	bit 6,a
	ret z
	in a,(0xFB)
	ld (hl),a
	inc hl
	djnz rs1
	ret

recvb:	in a,(0xFE)
	bit 3,a
	jr z,recvb
	in a,(0xFC)
	ld c,a
	ld a,0x0B
	out (0xFF),a
rb1:	in a,(0xFE)
	bit 3,a
	jr nz,rb1
	ld a,0x0A
	out (0xFF),a
	ld a,c
	ret

sendn:	ld a,(hl)
	out (0xFD),a
	ld a,0x0F
	out (0xFF),a
sn1:	in a,(0xFE)
	bit 1,a
	jr z,sn1
	ld a,0x0E
	out (0xFF),a
sn2:	in a,(0xFE)
	bit 1,a
	jr nz,sn2
	inc hl
	djnz sendn
	ret

spec:	db 3,0x03,0xDF,0x03
recal:	db 2,0x07,0x00
sense:	db 1,0x08
rdcmd:	db 9,0x46,0,0,0,1,1,1,0x0E,0xFF
wrcmd:	db 9,0x45,0,0,0,1,1,1,0x0E,0xFF
