#!/usr/bin/env python3
"""Writes the blank placeholder art and font stand-ins that the menus load.

Placeholders only: flat colours with a 1-px border, at the sizes and frame counts the code indexes.
Output goes to src/main/resources; run tools/pack.py afterwards.

  fonts      /menufont.png + .rff (font 0), /smallfont.png + .rff (font 1), /fontpal.bin
             (.rff byte 0 = wanted pixel height; the glyph image's first pixel is the text colour,
             and each palette row patches PLTE entry 0, so row n draws in colour n)
  images     /menu_bg.png, /scroll_lr.png, /scroll_ud.png, /logo0..3.png, /flip.png
  sprites    /menu_button.spr (9 frames of a 3x3 tile box), /menu_characters.spr and
             /menu_qcharacters.spr (4 heroes), /menu_enemies.spr and /menu_qenemies.spr (7 each)
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def chunk(tag, data):
    return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)


def png(w, h, px):
    """px(x, y) -> (r, g, b, a). Written as RGBA."""
    raw = b''.join(b'\0' + bytes(c for x in range(w) for c in px(x, y)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def png_indexed(w, h, rgb):
    """A w x h image of palette index 0 only, PLTE = [rgb]."""
    raw = b''.join(b'\0' + bytes(w) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def boxes(tw, th, colours, border=(255, 255, 255)):
    """A strip of len(colours) tiles, each a filled box with a 1-px border (None = clear)."""
    def px(x, y):
        c = colours[x // tw]
        if c is None:
            return (0, 0, 0, 0)
        lx, ly = x % tw, y
        if lx in (0, tw - 1) or ly in (0, th - 1):
            return border + (255,)
        return tuple(c) + (255,)
    return png(tw * len(colours), th, px)


def figure(tw, th, colours, head=(240, 210, 170)):
    """Simple stand-in figures: a head block over a body block, on clear ground."""
    def px(x, y):
        c = colours[x // tw]
        lx = x % tw
        hx, bx = tw // 3, tw // 5
        if th // 8 <= y < th * 3 // 8 and hx <= lx < tw - hx:
            return head + (255,)
        if th * 3 // 8 <= y < th - 2 and bx <= lx < tw - bx:
            edge = lx in (bx, tw - bx - 1) or y in (th * 3 // 8, th - 3)
            return ((255, 255, 255) if edge else tuple(c)) + (255,)
        return (0, 0, 0, 0)
    return png(tw * len(colours), th, px)


def arrows(size, horizontal):
    """Two arrows: left|right side by side, or up over down (yellow triangles, clear ground)."""
    def px(x, y):
        k = (x if horizontal else y) // size
        u, v = (x % size, y) if horizontal else (y % size, x)   # u along the arrow, v across it
        half = size // 2
        d = u if k == 0 else size - 1 - u                        # distance from the tip
        inside = 2 <= d < size - 2 and abs(v - half + 0.5) <= d / 2
        return (255, 224, 64, 255) if inside else (0, 0, 0, 0)
    return png(size * 2, size, px) if horizontal else png(size, size * 2, px)


def framed(w, h, fill, border):
    def px(x, y):
        edge = x in (0, w - 1) or y in (0, h - 1)
        return (border if edge else fill) + (255,)
    return png(w, h, px)


def spr(frames, pivot=None):
    """One piece per frame: frames = [(sx, sy, w, h)], all from the single sheet image."""
    def tag(t, data):
        return t + struct.pack('<H', len(data)) + data
    n = len(frames)
    out = b'SPR\0' + tag(b'HD', struct.pack('<HHB', n, 0, 1)) + tag(b'FR', bytes([1] * n))
    if pivot:
        out += tag(b'Fs', b''.join(struct.pack('<HH', *pivot(f)) for f in frames))
    out += tag(b'Ss', b''.join(struct.pack('<HH', sx, sy) for sx, sy, w, h in frames))
    out += tag(b'Ds', b''.join(struct.pack('<HH', w << 1, h << 1) for sx, sy, w, h in frames))
    return out


def strip(n, w, h):
    return [(w * i, 0, w, h) for i in range(n)]


def centre(f):
    return (f[2] // 2, f[3] // 2)


# text colours by palette row: 0 white, 1 yellow, 2 grey, 3 red, 4 white, 5 yellow (rows 4, 5 are
# the ones the more-games layer asks of font 1)
FONT_ROWS = [(255, 255, 255), (255, 224, 64), (176, 176, 176), (255, 96, 80), (255, 255, 255), (255, 224, 64)]


def files():
    f = {}
    f['menufont.rff'] = bytes([16])
    f['smallfont.rff'] = bytes([12])
    f['menufont.png'] = png_indexed(8, 8, FONT_ROWS[0])
    f['smallfont.png'] = png_indexed(8, 8, FONT_ROWS[0])
    f['fontpal.bin'] = struct.pack('<IHH', 0, 7, 0) + b''.join(bytes(c) + bytes(4) for c in FONT_ROWS)

    f['menu_bg.png'] = framed(360, 640, (20, 24, 44), (96, 104, 150))
    f['scroll_lr.png'] = arrows(20, True)
    f['scroll_ud.png'] = arrows(20, False)
    for i, c in enumerate([(150, 40, 40), (40, 120, 60), (40, 70, 150), (130, 100, 30)]):
        f['logo%d.png' % i] = framed(200, 100, c, (255, 255, 255))
    f['flip.png'] = framed(640, 360, (0, 0, 0), (255, 224, 64))

    # 3x3 tiles of 8 px; frame k is column k // 3, row k % 3 (0 TL, 1 L, 2 BL, 3 T, 4 centre, ...)
    f['menu_button.png'] = framed(24, 24, (48, 64, 120), (170, 186, 230))
    f['menu_button.spr'] = spr([(8 * (k // 3), 8 * (k % 3), 8, 8) for k in range(9)])

    heroes = [(60, 170, 70), (70, 120, 230), (200, 60, 50), (170, 90, 200)]   # elf, valkyrie, warrior, wizard
    f['menu_characters.png'] = figure(64, 64, heroes)
    f['menu_characters.spr'] = spr(strip(4, 64, 64), centre)
    f['menu_qcharacters.png'] = figure(64, 64, [tuple(c // 2 + 60 for c in h) for h in heroes])
    f['menu_qcharacters.spr'] = spr(strip(4, 64, 64), centre)
    # classic: ghost, grunt, demon, lobber, sorcerer, death, thief; q: ... knight, dragon
    enemies = [(200, 200, 220), (150, 110, 60), (200, 50, 50), (110, 150, 60), (120, 60, 170), (40, 40, 40), (90, 90, 90)]
    f['menu_enemies.png'] = boxes(32, 32, enemies)
    f['menu_enemies.spr'] = spr(strip(7, 32, 32), centre)
    f['menu_qenemies.png'] = boxes(32, 32, enemies[:5] + [(160, 160, 170), (200, 120, 30)])
    f['menu_qenemies.spr'] = spr(strip(7, 32, 32), centre)
    return f


def main():
    for name, data in files().items():
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
    print(len(files()), 'menu art files')


if __name__ == '__main__':
    main()
