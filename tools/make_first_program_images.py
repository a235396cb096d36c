#!/usr/bin/env python3
"""Writes the first program's placeholder art: /images.dat (read by ImageStore) and /copyright.png.

images.dat holds stage 0, then stage 1; each is a count (u16), then for each sprite its length
(u16) and a PNG. Every sprite is a plain single-colour square: the art is placeholder only.
Run from the repository's root: python3 tools/make_first_program_images.py
"""
import struct, zlib

def png(width, height, rgb):
    """A plain single-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

GROUND, STAIR, CANDLE, ENEMY, BOSS, DEATH, ITEM, WHIP, BODY, WEAPON, BACK = (
    (150, 90, 40), (190, 150, 90), (250, 220, 60), (200, 40, 40), (150, 0, 150), (250, 140, 0),
    (60, 200, 60), (220, 220, 220), (60, 110, 230), (0, 220, 220), (25, 25, 70))

def stage(count, colours, small, background):
    """colours: (first index, last index, colour); small: 6x6 pieces; the rest are 12x12."""
    images = []
    for i in range(count):
        colour = next((c for a, b, c in colours if a <= i <= b), (128, 128, 128))
        size = (60, 120) if i == background else (6, 6) if i in small else (12, 12)
        images.append(png(size[0], size[1], BACK if i == background else colour))
    return struct.pack('>H', count) + b''.join(struct.pack('>H', len(p)) + p for p in images)

stage0 = stage(79, [(0, 0, GROUND), (1, 1, STAIR), (77, 77, STAIR), (2, 5, CANDLE), (6, 24, ENEMY),
                    (22, 24, BOSS), (25, 27, DEATH), (73, 76, DEATH), (28, 33, ITEM), (34, 37, WHIP),
                    (38, 65, BODY), (66, 72, WEAPON)], (1, 77), 78)
stage1 = stage(83, [(0, 0, GROUND), (81, 81, STAIR), (8, 11, STAIR), (2, 5, CANDLE), (6, 33, ENEMY),
                    (26, 28, BOSS), (31, 32, DEATH), (76, 77, DEATH), (34, 39, ITEM), (40, 43, WHIP),
                    (44, 71, BODY), (72, 80, WEAPON)], (8, 9, 10, 11, 81), 82)
with open('src/main/resources/images.dat', 'wb') as f:
    f.write(stage0 + stage1)
with open('src/main/resources/copyright.png', 'wb') as f:
    f.write(png(100, 20, (90, 90, 90)))
