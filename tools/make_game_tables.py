#!/usr/bin/env python3
"""Writes the game's data tables into src/main/resources (plain values).

- /playerstats.bin : 8 rows x 13 signed LE16 (SkirmishBattle.loadStatTables, getShortMatrix).
                     Rows 0-3 elf, valkyrie, warrior, wizard in the classic mode; rows 4-7 the same
                     heroes in the quest and alt modes.
                     Columns: 0 max health, 1/2 speed (units per tick, 64 units a tile; 2 with the
                     speed upgrade), 3 shot damage, 4 shot damage to generators, 5/6 shot speed,
                     7 magic damage, 8 magic damage to generators, 9 melee damage, 10 melee damage
                     to generators, 11/12 armour in percent.
- /enemystats.bin  : 22 rows x 7 signed LE16. Rows type*3 + level for ghost, grunt, lobber, demon,
                     sorcerer; 15 death, 16 thief, 17-20 the knight by level, 21 the dragon.
                     Columns: 0 max health, 1 speed, 2 contact damage, 3 shot damage, 4 score per
                     shot hit, 5 score per magic kill, 6 score per melee hit.
- /dwallpaletteids.bin : 4 x 7 bytes, palette k of /dwall.png per wall set and variant (sheet A
                     uses k, sheet B k + 1; /dwallpal.bin has 2 entries).
- /dragonyoffsets.bin  : 5 x 13 signed bytes (dragon body y / head bob: walk, slam, slam head,
                     death, death head), in 64-per-tile units.
- /floorcolours.bin    : 9 x 4 LE int32 RGB, per floor set and variant.
- /qfloorcoloursd.bin, /qfloorcoloursc.bin : 6 LE int32 RGB, per theme.
- /qriver{t}.bin       : 9 bytes per river tile 37..56 (20 tiles): the frame of /qriver{t}.png for
                     each cell variant 0..8 (frame k for tile 37 + k).
- /sintab.bin, /atan.bin : see make_tables.py.
Run from the repository root: python3 tools/make_game_tables.py
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import make_tables  # noqa: E402

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

#            hp  spd spd+ shot gen sspd sspd+ mag mgen mel mgen arm arm+
PLAYERS = [
    [700, 16, 20, 1, 1, 56, 64, 2, 1, 1, 1, 10, 20],    # elf
    [800, 14, 18, 1, 1, 48, 56, 2, 1, 2, 1, 25, 30],    # valkyrie
    [900, 12, 16, 2, 2, 44, 52, 1, 1, 2, 2, 20, 30],    # warrior
    [600, 14, 18, 1, 1, 52, 60, 3, 2, 1, 1, 5, 15],     # wizard
    [300, 16, 20, 1, 1, 56, 64, 2, 1, 1, 1, 10, 20],    # quest elf
    [350, 14, 18, 1, 1, 48, 56, 2, 1, 2, 1, 25, 30],    # quest valkyrie
    [400, 12, 16, 2, 2, 44, 52, 1, 1, 2, 2, 20, 30],    # quest warrior
    [250, 14, 18, 1, 1, 52, 60, 3, 2, 1, 1, 5, 15],     # quest wizard
]

#           hp spd con shot sc  mag  mel
ENEMIES = [
    [1, 8, 10, 0, 10, 10, 10],      # ghost 0-2 (hits once on contact and is gone)
    [2, 9, 20, 0, 20, 20, 20],
    [3, 10, 30, 0, 30, 30, 30],
    [1, 7, 6, 0, 10, 10, 10],       # grunt
    [2, 8, 9, 0, 20, 20, 20],
    [3, 9, 12, 0, 30, 30, 30],
    [1, 6, 3, 6, 10, 10, 10],       # lobber
    [2, 7, 5, 9, 20, 20, 20],
    [3, 8, 7, 12, 30, 30, 30],
    [1, 8, 6, 6, 10, 10, 10],       # demon
    [2, 9, 9, 9, 20, 20, 20],
    [3, 10, 12, 12, 30, 30, 30],
    [1, 7, 5, 6, 10, 10, 10],       # sorcerer
    [2, 8, 8, 9, 20, 20, 20],
    [3, 9, 10, 12, 30, 30, 30],
    [1, 9, 40, 0, 0, 100, 0],       # death
    [1, 14, 0, 0, 50, 50, 50],      # thief
    [10, 6, 10, 10, 50, 50, 50],    # knight 0-3
    [15, 7, 12, 12, 60, 60, 60],
    [20, 8, 14, 14, 70, 70, 70],
    [25, 9, 16, 16, 80, 80, 80],
    [60, 4, 20, 15, 500, 500, 500], # dragon
]

DRAGON_Y = [
    [0, 2, 4, 2, 0, -2, -4, -2, 0, 0, 0, 0, 0],                 # walk bob (0-7)
    [0, -4, -8, -12, -16, -12, -8, -4, 0, 4, 8, 4, 0],          # slam: body y (0-12)
    [0, -2, -4, -6, -8, -6, -4, -2, 0, 2, 4, 2, 0],             # slam: head bob (0-12)
    [0, 4, 8, 12, 16, 20, 24, 28, 0, 0, 0, 0, 0],               # death: body y (0-7)
    [0, 2, 4, 6, 8, 10, 12, 14, 0, 0, 0, 0, 0],                 # death: head bob (0-7)
]

FLOOR_COLOURS = [0x2d2d37, 0x372d23, 0x233228, 0x322323, 0x282828, 0x232837, 0x373223, 0x2d2332, 0x1e2d2d]
THEME_COLOURS_D = [0x14143c, 0x28190a, 0x0a2314, 0x280a0a, 0x14143c, 0x14143c]
THEME_COLOURS_C = [0x323246, 0x3c3223, 0x233728, 0x372323, 0x323246, 0x323246]


def shorts(rows, width):
    out = b''
    for r in rows:
        assert len(r) == width
        out += struct.pack('<%dh' % width, *r)
    return out


def main():
    os.makedirs(OUT, exist_ok=True)

    def w(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    w('playerstats.bin', shorts(PLAYERS, 13))
    w('enemystats.bin', shorts(ENEMIES, 7))
    w('dwallpaletteids.bin', bytes(4 * 7))
    w('dragonyoffsets.bin', b''.join(struct.pack('13b', *r) for r in DRAGON_Y))
    w('floorcolours.bin', b''.join(struct.pack('<4i', *([c] * 4)) for c in FLOOR_COLOURS))
    w('qfloorcoloursd.bin', struct.pack('<6i', *THEME_COLOURS_D))
    w('qfloorcoloursc.bin', struct.pack('<6i', *THEME_COLOURS_C))
    for t in range(4):
        w('qriver%d.bin' % t, bytes(k for k in range(20) for _ in range(9)))
    w('sintab.bin', make_tables.sintab())
    w('atan.bin', make_tables.atan())


if __name__ == '__main__':
    main()
