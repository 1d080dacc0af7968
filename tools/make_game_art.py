#!/usr/bin/env python3
"""Writes the placeholder level, HUD and game art into src/main/resources.

Stand-in art: every image is a blank placeholder (flat colour with a 1-px border) of the size
the code draws, and every sprite sheet (.spr) and animation (.anim) has the frame and animation
counts LevelRenderer, SkirmishBattle and MenuScene index. Formats:
- .spr  (Sprite.parseHeader/buildIndex/drawFrame): "SPR\\0", then chunks (2-char tag, LE16 length,
        data): HD (frame count, alias count 0, 1 sheet image), FR (1 piece per frame), Ss (piece
        source x, y), Ds (width << 1, height << 1), Os (signed draw offsets, centring the piece
        on the drawing point). The sheet image is the .png of the same name.
- .anim (Animation.readHeader/allocateTable/fillTable): 4-byte header, LE16 animation count N,
        2 + 2N + 2 ignored bytes, then per animation: direction mask, 0, mode (0 hold, 1 loop),
        action frame A, 0, ticks per frame T, LE16 frames F, then one direction block (direction
        2, south; Animation.resolveFrame falls back to the nearest present direction) of F
        sprite frame numbers. F*T is the animation length and A*T its action tick.
- xxxpal.bin (Sprite.loadPalette/loadPaletteMask): 4 bytes, LE16 entry size S, 2 bytes, then
        entries of S = 4 + 3n bytes: n RGB triples that replace the PNG's PLTE colours.
- .png: 8-bit indexed (PLTE, index 0 transparent through tRNS) or RGBA for translucent art.
Run from the repository root: python3 tools/make_game_art.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

BORDER = (24, 24, 24)
KEY = (255, 0, 255)          # palette index 0, fully transparent


# ----------------------------------------------------------------------------- files

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def _chunk(tag, data):
    return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)


def png_indexed(w, h, palette, pix, transparent0=True):
    """palette: list of RGB, pix: h rows of w palette indices."""
    raw = b''.join(b'\x00' + bytes(row) for row in pix)
    out = b'\x89PNG\r\n\x1a\n'
    out += _chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += _chunk(b'PLTE', b''.join(bytes(c) for c in palette))
    if transparent0:
        out += _chunk(b'tRNS', b'\x00')
    out += _chunk(b'IDAT', zlib.compress(raw, 9))
    out += _chunk(b'IEND', b'')
    return out


def png_rgba(w, h, pix):
    """pix: h rows of w (r, g, b, a)."""
    raw = b''.join(b'\x00' + b''.join(bytes(p) for p in row) for row in pix)
    out = b'\x89PNG\r\n\x1a\n'
    out += _chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
    out += _chunk(b'IDAT', zlib.compress(raw, 9))
    out += _chunk(b'IEND', b'')
    return out


def palfile(entries):
    """entries: list of palettes, each a list of n RGB triples (same n)."""
    n = len(entries[0])
    size = 4 + 3 * n
    out = bytearray(b'\x00\x00\x00\x00') + struct.pack('<H', size) + b'\x00\x00'
    for e in entries:
        assert len(e) == n
        out += b''.join(bytes(c) for c in e) + b'\x00' * 4
    return bytes(out)


def spr(pieces):
    """pieces: one (sx, sy, w, h, dx, dy) per frame."""
    f = len(pieces)

    def chunk(tag, data):
        return tag + struct.pack('<H', len(data)) + data
    out = b'SPR\x00'
    out += chunk(b'HD', struct.pack('<HHB', f, 0, 1))
    out += chunk(b'FR', bytes([1] * f))
    out += chunk(b'Ss', b''.join(struct.pack('<HH', p[0], p[1]) for p in pieces))
    out += chunk(b'Ds', b''.join(struct.pack('<HH', p[2] << 1, p[3] << 1) for p in pieces))
    out += chunk(b'Os', b''.join(struct.pack('<hh', p[4], p[5]) for p in pieces))
    return out


def anim(records):
    """records: (mode, ticks, action, [sprite frames]) per animation."""
    n = len(records)
    out = bytearray([1, 0, 0, 1]) + struct.pack('<H', n) + b'\x00\x00' + b'\x00\x00' * n + b'\x00\x00'
    for mode, ticks, action, frames in records:
        assert ticks >= 1 and len(frames) >= 1 and mode in (0, 1)
        out += bytes([1 << 2, 0, mode, action, 0, ticks]) + struct.pack('<H', len(frames))
        out += bytes([2]) + bytes(frames)
    return bytes(out)


# ----------------------------------------------------------------------------- drawing

class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.pix = [[0] * w for _ in range(h)]

    def box(self, x, y, w, h, fill, border=1):
        for j in range(h):
            for i in range(w):
                edge = i == 0 or j == 0 or i == w - 1 or j == h - 1
                self.pix[y + j][x + i] = border if (edge and border is not None) else fill


def shade(c, k):
    return tuple(max(0, min(255, int(v * k))) for v in c)


def grid_sheet(count, cols, cw, ch, fills, inner=None):
    """A sheet of count cells of cw x ch, cols per row. fills[i] is the palette index of cell i.
    inner = (w, h): draw only a centred w x h box in each cell (rest transparent)."""
    rows = (count + cols - 1) // cols
    c = Canvas(cols * cw, rows * ch)
    for i in range(count):
        x, y = (i % cols) * cw, (i // cols) * ch
        if inner:
            iw, ih = inner
            c.box(x + (cw - iw) // 2, y + (ch - ih) // 2, iw, ih, fills[i])
        else:
            c.box(x, y, cw, ch, fills[i])
    return c


def tile_sheet(name, count, cols, size, colours, palettes=None, inner=None, transparent=False):
    """A tile sheet read by LevelRenderer.getFrameX/getFrameY (row by row, width a multiple of
    size). colours: one RGB per frame (or a single RGB)."""
    if not isinstance(colours[0], (tuple, list)):
        colours = [colours] * count
    uniq = []
    for col in colours:
        if col not in uniq:
            uniq.append(col)
    palette = [KEY, BORDER] + uniq
    fills = [2 + uniq.index(col) for col in colours]
    c = grid_sheet(count, cols, size, size, fills, inner)
    write(name + '.png', png_indexed(c.w, c.h, palette, c.pix, transparent or inner is not None))
    if palettes:
        write(name + 'pal.bin', palfile([[KEY, BORDER] + [shade(u, k) for u in uniq] for k in palettes]))
    return c


def sprite_sheet(name, sizes, colours, palettes=None):
    """One frame per entry of sizes [(w, h)], laid out left to right, each a bordered box in
    colours[i], centred on the drawing point. palettes: brightness factors, one pal entry each."""
    uniq = []
    for col in colours:
        if col not in uniq:
            uniq.append(col)
    palette = [KEY, BORDER] + uniq
    width = sum(w for w, h in sizes)
    height = max(h for w, h in sizes)
    c = Canvas(width, height)
    pieces = []
    x = 0
    for (w, h), col in zip(sizes, colours):
        c.box(x, 0, w, h, 2 + uniq.index(col))
        pieces.append((x, 0, w, h, -(w // 2), -(h // 2)))
        x += w
    write(name + '.png', png_indexed(c.w, c.h, palette, c.pix))
    write(name + '.spr', spr(pieces))
    if palettes:
        write(name + 'pal.bin', palfile([[KEY, BORDER] + [shade(u, k) for u in uniq] for k in palettes]))


def rgba_box(w, h, rgb, alpha, border_alpha=None):
    pix = []
    for j in range(h):
        row = []
        for i in range(w):
            edge = i == 0 or j == 0 or i == w - 1 or j == h - 1
            row.append(tuple(rgb) + ((border_alpha if border_alpha is not None else alpha) if edge else alpha,))
        pix.append(row)
    return pix


# ----------------------------------------------------------------------------- animation sets

LEVELS = [1.0, 0.75, 0.5]          # monster palette rows: level 0, 1, 2 (SkirmishBattle rank)
THEMES = [1.0, 0.8, 0.65, 1.2]     # q theme palette rows 0..3
THEMES6 = THEMES + [0.9, 0.7]      # rows 0..5 where the theme id is used unclamped


def actor(name, w, h, colour, count, palettes=None):
    """Hero or monster: sprite frame 0 normal, frame 1 action (lighter). Animations:
    0 stand, 1 walk (loops), 2 melee / attack, 3 shoot (heroes: action at tick 4, end at tick 8;
    monsters, count 7: action at tick 6, end at tick 12), 4-6 the monsters' special states
    (action at tick 6, end at tick 12)."""
    sprite_sheet(name, [(w, h), (w, h)], [colour, shade(colour, 1.5)], palettes)
    t = 2 if count == 4 else 3
    recs = [(1, 4, 0, [0, 0]), (1, 3, 0, [0, 0]), (0, t, 2, [0, 1, 1, 0]), (0, t, 2, [0, 1, 1, 0]),
            (0, 3, 2, [0, 1, 1, 0]), (0, 3, 2, [0, 1, 1, 0]), (0, 3, 2, [0, 1, 1, 0])]
    write(name + '.anim', anim(recs[:count]))


def projectile(name, size, colour, palettes=None):
    """Flying shot: animation 0, one frame; also right for the lobbed rock (type 4), whose frame
    LevelRenderer.getObjectFrame takes from F*T = 4."""
    sprite_sheet(name, [(size, size)], [colour], palettes)
    write(name + '.anim', anim([(0, 1, 0, [0, 0, 0, 0])]))


PICKUP_COLOURS = [
    (60, 200, 60), (80, 220, 80), (100, 240, 100),      # 0-2 food 94-96
    (120, 120, 120),                                    # 3 (code 97, unused)
    (240, 210, 40), (250, 230, 90),                     # 4-5 treasure 98-99 (5 also 111)
    (240, 150, 30), (250, 170, 60),                     # 6-7 key, keys 100-101
    (60, 120, 250), (90, 150, 250),                     # 8-9 potion, potions 102-103
    (200, 80, 220), (210, 100, 230), (220, 120, 240),   # 10-15 upgrades 104-109
    (180, 60, 200), (190, 90, 210), (230, 140, 250),
    (250, 250, 250)]                                    # 16 timed power 110


def pickups(name, palettes=None):
    """17 animations, code - 94 (LevelRenderer.drawObject, MenuScene help screens)."""
    sprite_sheet(name, [(10, 10)] * 17, PICKUP_COLOURS, palettes)
    write(name + '.anim', anim([(1, 8, 0, [i]) for i in range(17)]))


def generators(name):
    """0-2 ghost generator by level, 3-5 the other generators by level."""
    cols = [(200, 200, 210), (160, 160, 170), (120, 120, 130), (150, 110, 60), (120, 85, 45), (90, 60, 30)]
    sprite_sheet(name, [(16, 16)] * 6, cols)
    write(name + '.anim', anim([(1, 8, 0, [i]) for i in range(6)]))


FIXTURE_COLOURS = [(60, 220, 230), (90, 170, 250), (60, 100, 250), (230, 60, 230), (200, 60, 60),
                   (230, 230, 60), (60, 230, 120), (230, 120, 60), (120, 230, 60), (60, 120, 230),
                   (230, 60, 120), (160, 160, 230), (230, 160, 160), (160, 230, 160), (200, 200, 200)]


def fixtures(name, palettes=None):
    """15 animations (0 exit, 1 exit to level 4, 2 exit to level 8, 3 teleporter, 4 trap, 5-14 the
    quest fixtures). Each holds 2 frames, off then on, 1 tick each, held on the last: switches
    pass tick 0 or 1, the others pass the frame counter and show the 'on' frame."""
    sizes, cols = [], []
    for c in FIXTURE_COLOURS:
        sizes += [(14, 14), (14, 14)]
        cols += [shade(c, 0.6), c]
    sprite_sheet(name, sizes, cols, palettes)
    write(name + '.anim', anim([(0, 1, 0, [2 * i, 2 * i + 1]) for i in range(15)]))


def forcefield(name):
    """18 animations cycling through 6 ticks (LevelRenderer: frameCounter % 6)."""
    hues = [(80, 200, 250), (250, 80, 80), (80, 250, 80), (250, 250, 80), (250, 80, 250), (250, 160, 60)]
    sizes, cols = [], []
    for a in range(18):
        c = hues[a % 6]
        sizes += [(16, 16), (16, 16)]
        cols += [c, shade(c, 0.7)]
    sprite_sheet(name, sizes, cols)
    write(name + '.anim', anim([(1, 1, 0, [2 * a, 2 * a + 1, 2 * a, 2 * a + 1, 2 * a, 2 * a + 1]) for a in range(18)]))


def dragon(name):
    """qdragon: 16 animations. 0 body, 1 shadow, 2 neck segment (loops); 3-7 head poses (action at
    tick 9, end at tick 18; they time the shots and slams); 8-11 / 12-15 the body overlay frames
    (stand / walk), drawn as the body."""
    sizes = [(48, 32), (48, 16), (12, 12), (24, 20), (24, 20)]
    cols = [(60, 160, 60), (20, 40, 20), (80, 180, 80), (100, 200, 100), (230, 80, 40)]
    sprite_sheet(name, sizes, cols)
    recs = [(1, 4, 0, [0]), (1, 4, 0, [1]), (1, 4, 0, [2])]
    recs += [(0, 3, 3, [3, 3, 4, 4, 4, 3])] * 5
    recs += [(1, 4, 0, [0, 0])] * 8
    write(name + '.anim', anim(recs))


def main():
    os.makedirs(OUT, exist_ok=True)

    # --- HUD (LevelRenderer.loadHudAssets / drawHud)
    c = Canvas(360, 55)
    c.box(0, 0, 360, 55, 2)
    write('hud_bg.png', png_indexed(360, 55, [KEY, (90, 90, 110), (40, 40, 60)], c.pix, False))
    c = Canvas(32, 32)
    c.box(0, 0, 32, 32, 2)
    c.box(10, 8, 4, 16, 3, None)
    c.box(18, 8, 4, 16, 3, None)
    write('pause.png', png_indexed(32, 32, [KEY, BORDER, (70, 70, 100), (230, 230, 230)], c.pix, False))
    # 8 icons of 10 px: 0-5 upgrade flags, 6 keys, 7 potions
    tile_sheet('hud_icons', 8, 8, 10, [(250, 90, 90), (250, 180, 60), (240, 240, 80), (90, 220, 90),
                                       (90, 180, 250), (200, 100, 240), (240, 150, 30), (60, 120, 250)])
    # hud_button.spr: nine 5x5 frames of one bordered 15x15 box (0 TL, 1 L, 2 BL, 3 T, 4 centre,
    # 5 B, 6 TR, 7 R, 8 BR: frame k is column k / 3, row k % 3), drawn at their top-left corner
    c = Canvas(15, 15)
    c.box(0, 0, 15, 15, 2)
    write('hud_button.png', png_indexed(15, 15, [KEY, (200, 200, 220), (60, 60, 90)], c.pix, False))
    write('hud_button.spr', spr([((k // 3) * 5, (k % 3) * 5, 5, 5, 0, 0) for k in range(9)]))
    tile_sheet('hud_button_icons', 3, 3, 24, [(230, 90, 60), (60, 140, 230), (230, 200, 60)], inner=(20, 20))

    # --- classic tiles (LevelRenderer.loadStep 20, drawTile, drawObject)
    wall_cols = [(90, 90, 140), (130, 90, 50), (70, 110, 70), (120, 60, 60)]
    for p, col in enumerate(wall_cols):                 # walls{P}: 16 px, frames 0..19
        tile_sheet('walls%d' % p, 20, 5, 16, col)
    floor_cols = [(45, 45, 55), (55, 45, 35), (35, 50, 40), (50, 35, 35), (40, 40, 40),
                  (35, 40, 55), (55, 50, 35), (45, 35, 50), (30, 45, 45)]
    for t, col in enumerate(floor_cols):                # floor{T}: 16 px, frames 0..18
        tile_sheet('floor%d' % t, 20, 5, 16, [shade(col, 1.0 + 0.05 * (i % 7)) for i in range(20)])
    # dwall: 16 px, frames 0..15; palette 0 = sheet A (untouched), 1 = sheet B (cracked)
    tile_sheet('dwall', 16, 4, 16, (200, 130, 60), palettes=[1.0, 0.6])
    # doors: 32 px cells, frames 0..17 (code - 25), the door itself the centre 16 x 16
    tile_sheet('doors', 18, 6, 32, (210, 170, 50), inner=(16, 16))
    # shadows: 16 px, frames 0..5 (tile shading), translucent bands left / bottom
    pix = [[(0, 0, 0, 0)] * 96 for _ in range(16)]
    for k in range(6):
        left = k in (0, 2, 4)
        below = k in (1, 2, 5)
        corner = k in (0, 1, 3)
        for j in range(16):
            for i in range(16):
                if (left and i < 4) or (below and j >= 12) or (corner and i < 4 and j >= 12):
                    pix[j][16 * k + i] = (0, 0, 0, 90)
    write('shadows.png', png_rgba(96, 16, pix))

    pickups('pickups')
    generators('generators')
    fixtures('levelfixtures')

    # --- classic actors (LevelRenderer.loadStep 25-30)
    actor('elf', 14, 14, (60, 200, 60), 4)
    actor('valkyrie', 14, 14, (80, 160, 250), 4)
    actor('warrior', 14, 14, (220, 70, 40), 4)
    actor('wizard', 14, 14, (200, 90, 230), 7, LEVELS)   # hero 3 and monster 4 (palettes 0-2)
    actor('ghost', 14, 14, (220, 220, 235), 7, LEVELS)
    actor('grunt', 14, 14, (160, 110, 50), 7, LEVELS)
    actor('lobber', 14, 14, (170, 170, 50), 7, LEVELS)
    actor('demon', 14, 14, (210, 40, 40), 7, LEVELS)
    actor('death', 14, 14, (70, 70, 70), 7)
    actor('thief', 12, 12, (250, 140, 0), 7)
    projectile('arrow', 6, (150, 250, 150))
    projectile('sword', 6, (220, 220, 240))
    projectile('axe', 6, (180, 150, 110))
    projectile('fireball', 8, (250, 140, 30))
    projectile('rock', 6, (140, 110, 80), palettes=[1.0, 0.7])   # q mode draws row 1
    # projectilehit: 0 shot impact, 1 rock / bomb impact, 2 spawn (action at tick 4, end at 8)
    sprite_sheet('projectilehit', [(10, 10)] * 3, [(250, 250, 200), (250, 190, 90), (200, 200, 250)])
    write('projectilehit.anim', anim([(0, 2, 2, [i] * 4) for i in range(3)]))

    # --- quest and alt mode art
    tile_sheet('qdoors', 12, 4, 24, (200, 160, 60), inner=(16, 16))
    tile_sheet('qdoorsopen', 12, 4, 24, (110, 90, 40), inner=(16, 16))
    generators('qgenerators')
    forcefield('qforcefield')
    pickups('qpickups')
    fixtures('qobjectsc', THEMES)                       # stage A: row = theme
    fixtures('qobjectsd')
    # castle tiles (stage A, palette = theme) and the four theme sets: walls 16 px frames 0..119
    # (in the quest modes destructible walls draw their tile id from the wall sheet)
    tile_sheet('qcwalls', 120, 10, 16, (110, 110, 150), palettes=THEMES)
    tile_sheet('qcfloor', 16, 4, 16, (50, 50, 70), palettes=THEMES)
    qwall_cols = [(100, 100, 160), (140, 100, 60), (80, 130, 80), (140, 70, 70)]
    qfloor_cols = [(40, 40, 60), (60, 50, 35), (35, 55, 40), (55, 35, 35)]
    qbg_cols = [(20, 20, 50), (40, 25, 10), (10, 35, 20), (40, 10, 10)]
    for t in range(4):
        tile_sheet('qwalls%d' % t, 120, 10, 16, qwall_cols[t])
        tile_sheet('qfloor%d' % t, 16, 4, 16, qfloor_cols[t])
        # qriver{t}: 16 px, frame k for river tile 37 + k (k = 0..19); 16, 17 (tiles 53, 54,
        # not blocking) are bridges
        tile_sheet('qriver%d' % t, 20, 5, 16, [(140, 100, 50) if k in (16, 17) else (40, 80, 200) for k in range(20)])
        # qbg{t}: the tiled background of stages B/C and the alt mode; theme 0 has 6 palettes
        tile_sheet('qbg%d' % t, 1, 1, 64, qbg_cols[t], palettes=[1.0, 1.1, 1.2, 1.3, 1.4, 1.5] if t == 0 else None)
    write('qactive.png', png_rgba(24, 24, rgba_box(24, 24, (250, 250, 120), 0, 200)))
    write('qpowerup.png', png_rgba(24, 24, rgba_box(24, 24, (120, 250, 250), 0, 200)))
    # lights (running levels): light_s under lit shots, light_l{i} the room lights (width / 2
    # is the light radius), qlight_wall_* the lit wall strips (sampled at x or y 0..47)
    write('light_s.png', png_rgba(32, 32, rgba_box(32, 32, (250, 230, 150), 50, 120)))
    for i in range(3):
        write('light_l%d.png' % i, png_rgba(96, 96, rgba_box(96, 96, (250, 230, 150), 30 + 10 * i, 90)))
        for side, (w, h) in (('t', (48, 16)), ('b', (48, 16)), ('l', (16, 48)), ('r', (16, 48))):
            write('qlight_wall_%s%d.png' % (side, i), png_rgba(w, h, rgba_box(w, h, (250, 230, 150), 40 + 10 * i, 90)))

    actor('qelf', 14, 14, (60, 200, 60), 4)
    actor('qvalkyrie', 14, 14, (80, 160, 250), 4)
    actor('qwarrior', 14, 14, (220, 70, 40), 4)
    actor('qwizard', 14, 14, (200, 90, 230), 7, LEVELS)
    actor('qghost', 14, 14, (220, 220, 235), 7, LEVELS)
    actor('qgrunt', 14, 14, (160, 110, 50), 7, LEVELS)
    actor('qlobber', 14, 14, (170, 170, 50), 7, LEVELS)
    actor('qdemon', 14, 14, (210, 40, 40), 7, LEVELS)
    actor('qdk', 20, 20, (150, 150, 170), 7, THEMES6)   # the knight, palette = theme id
    dragon('qdragon')
    projectile('qaxe', 6, (180, 150, 110))
    # qbomb: 0 the lobbed bomb (frame from flight progress, F*T = 4), 1 the fuse (blinks)
    sprite_sheet('qbomb', [(8, 8), (8, 8)], [(40, 40, 40), (230, 50, 50)])
    write('qbomb.anim', anim([(0, 1, 0, [0, 0, 0, 0]), (1, 4, 0, [0, 1])]))
    sprite_sheet('qexplosion', [(16, 16)], [(250, 160, 40)])
    write('qexplosion.anim', anim([(0, 2, 2, [0, 0, 0, 0])]))
    # qgroundattack: the knight's ground shot, row = theme; blasts at tick 6, ends at tick 12
    sprite_sheet('qgroundattack', [(12, 12)], [(200, 120, 60)], THEMES)
    write('qgroundattack.anim', anim([(0, 2, 3, [0] * 6)]))


if __name__ == '__main__':
    main()
