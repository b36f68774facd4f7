#!/bin/bash
# Lays out the files that the Compose resource accessors in dev/dorravo/resources (Drawables.kt,
# InterFontFiles.kt) name, under src/main/resources/composeResources/dev.dorravo.composeapp.generated.resources/:
#   font/inter_{regular,medium,semibold,bold,extrabold}.ttf  <- Debian's fonts-inter (OpenType data; Skia reads it by content)
#   drawable/{hf_icon,hf_icon_small,loader_fabric,loader_forge,loader_neoforge,loader_vanilla}.png <- blank placeholders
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
def png(path, size):
    # Fully transparent RGBA square.
    raw = b''.join(b'\x00' + b'\x00\x00\x00\x00' * size for _ in range(size))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)
out = sys.argv[1]
for name, size in [('hf_icon', 32), ('hf_icon_small', 16), ('loader_fabric', 16), ('loader_forge', 16),
                   ('loader_neoforge', 16), ('loader_vanilla', 16)]:
    png(os.path.join(out, name + '.png'), size)
PY
