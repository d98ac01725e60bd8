"""Writes the game's data files (src/main/resources) from the parts named after the folder:

    cd tools/resources && python3 gen.py ../../src/main/resources \
        startup.py stage.py map1.py actors.py actors_all.py maps.py

Each part runs with the helpers below (png, w, rows2, rows3, strings, midi) and the resources
folder R; later parts overwrite what earlier ones wrote. The .map files are binary, so they are
changed here, not by hand.
"""
import os, struct, zlib, sys
R = sys.argv[1] if len(sys.argv) > 1 else '/work/main/src/main/resources'

def w(path, text):
    p = os.path.join(R, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'w', encoding='utf-8') as f:
        f.write(text)

def png(path, wd=16, ht=16):
    """Blank placeholder: fully transparent RGBA image."""
    p = os.path.join(R, path.lstrip('/') + '.png')
    os.makedirs(os.path.dirname(p), exist_ok=True)
    raw = b''.join(b'\x00' + b'\x00' * (wd * 4) for _ in range(ht))
    def chunk(t, d):
        c = struct.pack('>I', len(d)) + t + d
        return c + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', wd, ht, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    with open(p, 'wb') as f:
        f.write(data)

def rows2(rows):   # short[][]
    return '\n'.join(','.join(str(v) for v in r) for r in rows) + '\n'

def rows3(groups):  # short[][][]
    return '\n---\n'.join('\n'.join(','.join(str(v) for v in r) for r in g) for g in groups) + '\n'

def strings(groups):
    return '\n---\n'.join('\n'.join(g) for g in groups) + '\n'

def midi(path):
    """Silent MIDI: format 0, one track with only a tempo and the end-of-track event."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xff\x2f\x00'
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    p = os.path.join(R, path.lstrip('/'))
    with open(p, 'wb') as f:
        f.write(data)

import importlib.util
for part in sys.argv[2:]:
    exec(open(part, encoding='utf-8').read())
