#!/bin/bash
# Builds the stand-in ROMs of stubs/rom (written for this project, not NEC's ROMs) into
# stubs/rom/*.bin with Debian's z80asm: main80/main2/mainsr/main88.bin (main ROM per model
# family), disk.bin (disk unit, slot 4), font.bin (character ROM, slot 2).
set -e
cd "$(dirname "$0")"
command -v z80asm >/dev/null || { echo "z80asm not found (apt-get install z80asm)" >&2; exit 1; }
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
for m in 0:main80 1:main2 2:mainsr 3:main88; do
  printf 'MODEL: equ %s\ninclude "main.asm"\n' "${m%%:*}" > "$tmp/${m#*:}.asm"
  z80asm -I . -o "${m#*:}.bin" "$tmp/${m#*:}.asm"
done
z80asm -o disk.bin disk.asm
LC_ALL=C awk -f font.awk font.txt > "$tmp/font.asm"
z80asm -o font.bin "$tmp/font.asm"
