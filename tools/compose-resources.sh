#!/bin/bash
# Lays out the files that the Compose resource accessors in dev/dorravo/resources (Drawables.kt,
# InterFontFiles.kt) name, under src/main/resources/composeResources/dev.dorravo.composeapp.generated.resources/:
#   font/inter_{regular,medium,semibold,bold,extrabold}.ttf  <- Debian's fonts-inter (OpenType data; Skia reads it by content)
#   drawable/{hf_icon,hf_icon_small,loader_fabric,loader_forge,loader_neoforge,loader_vanilla}.png <- placeholders for
#     the missing art: one solid disc each, a colour of its own (Drawables.kt names .png, so they are bitmaps)
# Needs: apt-get install -y fonts-inter. Run before the Maven build (the files are not kept in git).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dir="$root/src/main/resources/composeResources/dev.dorravo.composeapp.generated.resources"
fonts=/usr/share/fonts/opentype/inter
mkdir -p "$dir/font" "$dir/drawable"
for pair in Regular:inter_regular Medium:inter_medium SemiBold:inter_semibold Bold:inter_bold ExtraBold:inter_extrabold; do
  src="$fonts/Inter-${pair%%:*}.otf"
  [ -f "$src" ] || { echo "missing $src (apt-get install -y fonts-inter)" >&2; exit 1; }
  cp "$src" "$dir/font/${pair##*:}.ttf"
done
python3 - "$dir/drawable" <<'PY'
import struct, sys, zlib, os
def png(path, size, rgb):
    # One solid disc of colour rgb on a transparent square, its rim smoothed by 4x4 samples a pixel.
    def alpha(x, y):
        r = size / 2
        inside = sum((x + (i + .5) / 4 - r) ** 2 + (y + (j + .5) / 4 - r) ** 2 <= r * r for i in range(4) for j in range(4))
        return inside * 255 // 16
    raw = b''.join(b'\x00' + b''.join(bytes(rgb) + bytes([alpha(x, y)]) for x in range(size)) for y in range(size))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)
out = sys.argv[1]
# Launcher icons in the theme's mint; loader icons (shown at 16 and 26 dp) green, beige, blue and orange.
for name, size, rgb in [('hf_icon', 32, (0x2B, 0xE3, 0xAA)), ('hf_icon_small', 16, (0x2B, 0xE3, 0xAA)),
                        ('loader_vanilla', 32, (0x5D, 0xBB, 0x46)), ('loader_fabric', 32, (0xDB, 0xCF, 0xA3)),
                        ('loader_forge', 32, (0x6C, 0x8E, 0xEF)), ('loader_neoforge', 32, (0xF2, 0x8C, 0x28))]:
    png(os.path.join(out, name + '.png'), size, rgb)
PY
