# Turns font.txt into z80asm source: 256 characters x 8 bytes, bit 7 = left pixel.
# A line "HH c" starts character HH (hex); each following line of '.'/'#' is the next row,
# drawn from pixel column 1 (column 0 stays blank); missing rows and characters are blank.
BEGIN { h = "0123456789abcdef" }
/^;/ || /^$/ { next }
/^[.#]+$/ {
  v = 0; s = "." $0
  for (i = 1; i <= 8; i++) v = v * 2 + (substr(s, i, 1) == "#")
  f[c * 8 + r++] = v; next
}
{ s = tolower($0); c = (index(h, substr(s, 1, 1)) - 1) * 16 + index(h, substr(s, 2, 1)) - 1; r = 0 }
END {
  for (i = 0; i < 2048; i += 8)
    printf "\tdb %d,%d,%d,%d,%d,%d,%d,%d\n", f[i], f[i+1], f[i+2], f[i+3], f[i+4], f[i+5], f[i+6], f[i+7]
}
