#!/usr/bin/env python3
"""Writes the data files the second program (GameScreen) reads into src/main/resources:
/a.dat (twelve levels), /level.spr, /sprites.pal, /player.spr, /items.spr (8x8 tiles and their
palette), /music.mus (nine MIDI tracks), /title.png and /title_back.png.
All art and music are placeholders: single-colour tiles (colour 0 transparent), one note per
track, plain-colour title images; each level is a floor from its start, with stairs up to a high
exit and to a back point, enemies and item containers on the way, and a wall at its left end.
Layouts follow GameScreen's loadLevel, loadResources and MidiPlayer.loadMusic."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
OFFS = [253, 1003, 1914, 2510, 3035, 3701, 4015, 4523, 5028, 5869, 6704, 7557, 7633, 7905, 8181,
        8389, 8589, 8745, 8985, 9177, 9433, 9677, 9849]  # GameScreen.levelOffsets
DELAYS = [-1, -1, 12, 22, 21, 10, 17, 22, 7, 12, 13, 8, 9, 8, 1, 4, 9, 13, 9, 10, 17, 10, 7, 16,
          14, 3, 28, 7, 3, 1, 12, 6, 13, 6, 10, 5, 9, 4, 4, 14, 9, 12, 6, 2, 9, 11, 41, 17]  # blockTileCounts
GROUND, ENEMY_A, ENEMY_B = 14, 3, 7  # level.spr blocks: floor tile; enemy tiles for slots 81+ / 105+
# Map section k: levels 0-3, then 2 again for level 4 (which starts at 384,112 by code), L-1 for L >= 5.
# (width and height in 8 px blocks, start x, y (feet), platforms (y, x0, x1), stairs (x0, y0, x1, y1),
#  enemies (x, y, kind), item containers (x, y, group)); world y = map pixel y + 16. World y 24
# stands under the HUD whatever the scroll, so high exits are reached by stairs from floors at 112.
# Exits, back points and return starts are in the code; each back point is the end of a stair (a
# climb or a descent stops exactly there) with a floor under it. Enemy kinds: 18 walks at the
# player once near, 20 flies at the player once near, 22 patrols its platform; groups: 2 a
# sub-weapon, 20 a coin, 0 a random drop.
LEVELS = [
    (78, 14, 16, 112, [(112, 0, 623)], [], [(200, 112, 18), (260, 112, 22), (330, 92, 20)],
     [(88, 96, 2), (140, 96, 20)]),            # 0: exit 458,112
    (140, 14, 16, 48, [(48, 0, 1119)], [], [(300, 48, 18), (600, 48, 22), (850, 28, 20)],
     [(400, 32, 20), (700, 32, 0)]),          # 1: exit 1096,48
    (78, 18, 216, 112, [(112, 80, 470), (120, 0, 80), (120, 384, 400), (48, 496, 560)],
     [(440, 112, 504, 48), (72, 120, 80, 112), (392, 120, 384, 112)], [(140, 112, 18)], [(100, 96, 20)]),
    #   2: walking off the floor's left end lands on exit 72,120, in map row 13, which the taller
    #      map scrolls into view; return start 58,112 falls onto it left of the exit
    #   4: stair up to exit 504,48; stairs down from 80,112 to 72,120 (level 2's exit, exact) and
    #      from the start to back point 392,120
    (64, 14, 16, 112, [(112, 0, 511), (24, 392, 415), (32, 72, 88)], [(304, 112, 392, 24), (160, 112, 80, 32)],
     [(250, 112, 18), (240, 92, 20)], [(200, 96, 20)]),  # 3: exit 392,24; back 80,32
    (70, 14, 16, 112, [(112, 0, 559)], [], [(200, 112, 18), (300, 92, 20), (440, 80, 240)],
     [(120, 96, 20)]),                        # 5: boss; beaten, it falls onto y 112
    (38, 14, 16, 112, [(112, 0, 303), (32, 56, 80)], [(160, 112, 80, 32)], [(100, 112, 18)],
     [(60, 96, 20)]),                         # 6: exit 80,32
    (46, 18, 232, 64, [(64, 0, 263), (128, 304, 336)], [(320, 128, 256, 64)], [(150, 64, 18), (100, 44, 20)],
     [(180, 48, 20)]),                        # 7: exit 24,64; back 320,128 in the taller map
    (40, 14, 16, 112, [(112, 0, 319), (24, 40, 56)], [(144, 112, 56, 24)], [(240, 112, 18)],
     [(200, 96, 20)]),                        # 8: exit 56,24
    (40, 22, 296, 112, [(112, 0, 319), (176, 32, 64)], [(48, 176, 112, 112)], [(200, 112, 18), (120, 92, 20)],
     [(250, 96, 20)]),                        # 9: exit 20,112; back 48,176 in the taller map
    (84, 14, 16, 112, [(112, 0, 671), (24, 568, 600)], [(480, 112, 568, 24)],
     [(150, 112, 18), (220, 92, 20)], [(100, 96, 20)]),  # 10: exit 568,24
    (64, 14, 480, 112, [(112, 0, 511), (120, 448, 464)], [(456, 120, 464, 112)], [(200, 112, 22)],
     [(40, 96, 20)]),                         # 11: boss placed by code at 96,48; back 456,120
]
LEFT_WALL = (8, 0, 255)  # barrier (x, top y, bottom y) that stops walking left, on every level

def write(name, data, size):
    assert len(data) == size, (name, len(data), size)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def level(k, w, h, sx, sy, plats, stairs, enemies, items):
    mlen, olen = OFFS[k + 1] - OFFS[k], OFFS[k + 12] - OFFS[k + 11]
    bd = (mlen - 5 - w * h // 4) // 8
    g = [[0] * w for _ in range(h)]
    for y, x0, x1 in plats:
        for x in range(x0 // 8, x1 // 8 + 1):
            g[(y - 16) // 8][x] = 1
    for x0, y0, x1, y1 in stairs:
        for i in range(8, y0 - y1, 8):
            g[(y0 - i - 16) // 8][(x0 + (i if x1 > x0 else -i)) // 8] = 1
    # definition p puts the floor block in quadrant q (TL, TR, BL, BR) when bit q of p is set
    defs = b''.join(bytes([GROUND, 0] if p >> q & 1 else [0x80, 0]) for p in range(bd) for q in range(4))
    cells = bytes(g[y][x] | g[y][x + 1] << 1 | g[y + 1][x] << 2 | g[y + 1][x + 1] << 3
                  for y in range(0, h, 2) for x in range(0, w, 2))
    m = struct.pack('<HHB', w, h, bd) + defs + cells
    o = struct.pack('<BBbxbbbbii4x', ENEMY_A, ENEMY_B, len(items), len(enemies), len(plats), 1, len(stairs),
                    sx, sy)
    o += b''.join(struct.pack('<iii', *p) for p in plats + [LEFT_WALL])
    o += b''.join(struct.pack('<iiii', *s) for s in stairs)
    o += b''.join(struct.pack('<HBB', *e) for e in enemies + items)
    assert len(m) == mlen and len(o) <= olen and len(enemies) <= 10, (k, len(m), mlen, len(o), olen)
    return m, o + bytes(olen - len(o))

dat = bytearray(OFFS[-1])
for k, lv in enumerate(LEVELS):
    m, o = level(k, *lv)
    dat[OFFS[k]:OFFS[k + 1]], dat[OFFS[k + 11]:OFFS[k + 12]] = m, o
write('a.dat', bytes(dat), 9849)

# palette: 0 transparent, then ground, enemy, player, whip, item, HUD icon, digit, platform, effect
COLOURS = [0, 0x996633, 0xDD2222, 0x3366FF, 0xFF8800, 0xFFDD00, 0x00CCCC, 0xFFFFFF, 0x22BB44, 0xCC44CC]
write('sprites.pal', struct.pack('>246I', *(COLOURS + [0] * (246 - len(COLOURS)))), 984)
tile = lambda c: bytes([c]) * 64
write('level.spr', b''.join(tile(2 if b in (ENEMY_A, ENEMY_B) else 1) * DELAYS[b] for b in range(2, 48)), 32192)
# player frames: 0-44 body, 45-66 whip pieces, 67-72 death
write('player.spr', b''.join(tile(4 if 45 <= f <= 66 else 3) for f in range(73)), 4672)
# digits 0-9 as 3x5 shapes, one octal digit per row, stretched to 6x8
FONT = '75557 26227 71747 71717 55711 74717 74757 71111 75757 75717'.split()
digit = lambda s: bytes(7 if 0 < x < 7 and int(s[y * 5 // 8]) >> (2 - (x - 1) // 2) & 1 else 0
                        for y in range(8) for x in range(8))
# item frames: 0-11 items, 12-15 HUD icons, 16-25 digits, 26-29 platforms and hazards, 30-96 animations
write('items.spr', tile(5) * 12 + tile(6) * 4 + b''.join(map(digit, FONT)) + tile(8) * 4 + tile(9) * 67, 6208)

def midi(note):  # format 0, one track: program 0, one note of 96 ticks (0.5 s), end of track
    trk = bytes([0, 0xC0, 0, 0, 0x90, note, 0x40, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
write('music.mus', bytes([9]) + b''.join(struct.pack('>h', 37) + midi(60 + i) for i in range(9)), 352)

def png(w, h, pixel):  # 8-bit RGBA
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + struct.pack('>I', pixel(y)) * w for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# 176x96 for both programs: title text rows start at the title's height, and the 14 px
# transparent bands let the moving squares drawn over title_back show through
t, tb = png(176, 96, lambda y: 0xC0A040FF if 14 <= y < 82 else 0), png(176, 96, lambda y: 0x203080FF)
write('title.png', t, len(t))
write('title_back.png', tb, len(tb))
