#!/usr/bin/env python3
"""Writes /menu01.bin, /menu02.bin, /menu03.bin, /hdr and /strings_en.txt to src/main/resources.

Adapted from ../shared/tools/make_menus.py (written from a reading of MenuScene.java only). The
menu format, as MenuScene parses it:

  header   : 18 bytes; LE16 offsets at 2 (screen table), 4 (link table), 6 (layout start),
             8 (font table), 12 (sprite list); byte 16 = default screen.
  screens  : count byte + LE16 offset per screen (an int in a screen list aliases that screen).
  screen   : font, colour, LSK id (BE16), RSK id (BE16), bottom element (255 none), 0, item count,
             binding block (length + 6-byte entries: value, flags, LE32 global), 2 unused bytes,
             horizontal and vertical axis blocks (0 = off), then one root node.
  nodes    : type byte + LE16 x, y, w, h; container: child count [element] [highlight element];
             leaf: element, style (align | decoration << 2); link (0x80 = item): link number,
             override list, [LE32 input header, command block].
  links    : LE16 offsets; each target = 1 ignored byte, highlight override list, one node.
  layout   : LE16 element offsets (relative to layout start), then the element records.
  fonts    : 6 bytes per font: sprite index, height, 0, 0, signed height adjust, 0.
  sprites  : count, then per sprite path, palette path ("" = none) and an ignored string, each
             NUL-terminated.

The screens are those MenuScene hard-codes (redirections, handlers, actions, text ids); the
others are our choice. Run from the repository root, then tools/pack.py.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def be16(v):
    return struct.pack('>H', v & 0xFFFF)


# key bit numbers of a command byte (bits 4-6)
LEFT, RIGHT, UP, DOWN, FIRE, RSK, SELECT = 0, 1, 2, 3, 4, 5, 6
USED = set()   # text ids the menus name, checked against STRINGS


def cmd(key, op, operand, extra=None):
    """op 0: store, go to screen; 1: go to screen; 2/3: (store,) go back; 4/5: value[operand]
    +1/-1; 6: store, run action; 7/8/9: globals[extra] = operand."""
    b = bytes([(key << 4) | op, operand & 0xFF])
    if op in (7, 8, 9):
        b += bytes([extra])
    return b


def go(screen):
    return [cmd(SELECT, 1, screen)]


def act(action):
    return [cmd(SELECT, 6, action)]


def header(handler=255, up=0, down=0):
    """LE32 input header: handler in bits 24-31, signed 6-bit up / down steps."""
    return struct.pack('<I', ((handler & 0xFF) << 24) | ((down & 63) << 6) | (up & 63))


LIST = header(up=-1, down=1)


def overrides(lst):
    """(element, offset, bytes) or (element, offset, ('value', idx, n)); offset 0 = byte 1."""
    out = bytes([len(lst)])
    for el, off, data in lst:
        if isinstance(data, tuple):
            out += bytes([el, off, 0x80 | data[2], data[1]])
        else:
            out += bytes([el, off, len(data)]) + data
    return out


def rect(x, y, w, h):
    return u16(x) + u16(y) + u16(w) + u16(h)


def container(x, y, w, h, children, element=None, highlight=None):
    t = (0x80 if element is not None else 0) | (0x40 if highlight is not None else 0)
    b = bytes([t]) + rect(x, y, w, h) + bytes([len(children)])
    if element is not None:
        b += bytes([element])
    if highlight is not None:
        b += bytes([highlight])
    return b + b''.join(children)


def leaf(x, y, w, h, element, align=0, decoration=0):
    return bytes([0x02]) + rect(x, y, w, h) + bytes([element, align | (decoration << 2)])


def link(x, y, w, h, target, ovr=()):
    return bytes([0x03]) + rect(x, y, w, h) + bytes([target]) + overrides(list(ovr))


def item(x, y, w, h, target, hdr, commands, ovr=()):
    cmds = b''.join(commands)
    return (bytes([0x83]) + rect(x, y, w, h) + bytes([target]) + overrides(list(ovr)) + hdr
            + bytes([len(cmds)]) + cmds)


def screen(children, lsk=0, rsk=0, items=0, bindings=(), font=1, colour=0):
    """items: the item count. Items answer taps only when it is above 1, so a screen with one
    button gives 2; that button's header has no selection steps, so the selection stays on it."""
    USED.update((lsk, rsk))
    items = 2 if items == 1 else items
    bind = b''.join(bytes([v, fl]) + struct.pack('<i', g) for v, fl, g in bindings)
    return (bytes([font, colour]) + be16(lsk) + be16(rsk) + bytes([255, 0, items, len(bind)]) + bind
            + b'\0\0' + b'\0' + b'\0' + container(0, 0, 360, 640, children))


# ---------------------------------------------------------------- elements and link targets

E_BUTTON, E_LABEL, E_TITLE, E_LINE, E_WRAP, E_HILITE, E_EMPTY, E_PICTURE, E_PANEL, E_SMALL = range(10)


def text_el(kind, w, h, font, colour):
    return bytes([kind, 1, w, h, 0, 0, 0, font, colour]) + (bytes(4) if kind == 8 else b'')


def box_el(w, h, fill, border):
    return bytes([5, 1, w, h]) + bytes(fill) + bytes(border) + bytes(3) + bytes([0, 255])


def custom_el(w, h, kind):
    return bytes([16, 1, w, h, kind]) + bytes(16)


ELEMENTS = [
    custom_el(240, 40, 1),                     # 0 button box (9-slice /menu_button.spr)
    text_el(7, 240, 24, 0, 0),                 # 1 button label, font 0 white (yellow when selected)
    text_el(7, 255, 24, 0, 1),                 # 2 title, font 0 yellow
    text_el(7, 255, 24, 0, 0),                 # 3 line of text, font 0 white
    text_el(8, 255, 255, 0, 0),                # 4 wrapped text (font 0, row 0)
    box_el(240, 40, (90, 110, 200), (255, 224, 64)),   # 5 selected button
    bytes([0, 0]),                             # 6 nothing (carries decorations)
    custom_el(24, 40, 2),                      # 7 help picture (value = frame / group)
    box_el(255, 255, (16, 24, 48), (255, 224, 64)),    # 8 panel behind overlay screens
    text_el(7, 255, 20, 1, 0),                 # 9 small line, font 1 white
]
# element byte offsets used by overrides (offset 0 = byte 1)
TEXT_ID, TEXT_ARG, TEXT_COLOUR, PIC_VALUE = 3, 5, 7, 7

L_BUTTON, L_TITLE, L_LINE, L_LEFT, L_RIGHT, L_SMALL, L_PICTURE, L_PAGE, L_POPUP, L_WIDE = range(10)
LINKS = [
    container(0, 0, 240, 40, [leaf(0, 9, 240, 24, E_LABEL, 2)], element=E_BUTTON, highlight=E_HILITE),
    leaf(0, 0, 360, 24, E_TITLE, 2),
    leaf(0, 0, 360, 24, E_LINE, 2),
    leaf(0, 0, 150, 24, E_LINE, 0),
    leaf(0, 0, 120, 24, E_LINE, 1),
    leaf(0, 0, 250, 20, E_SMALL, 0),
    leaf(0, 0, 24, 40, E_PICTURE, 0),
    leaf(0, 0, 300, 440, E_WRAP, 0),
    leaf(0, 0, 260, 150, E_WRAP, 0),
    leaf(0, 0, 300, 120, E_WRAP, 0),
]
LINK_TARGETS = [bytes([0]) + overrides([(E_LABEL, TEXT_COLOUR, b'\x01')] if i == L_BUTTON else []) + n
                for i, n in enumerate(LINKS)]

FONTS = [(0, 16, 0), (1, 13, 0)]          # font 0: /menufont.png, font 1: /smallfont.png
SPRITES = [('/menufont.png', '/fontpal.bin'), ('/smallfont.png', '/fontpal.bin')]


def text_ovr(el, text_id, arg=None):
    USED.add(text_id if not isinstance(arg, int) else text_id + arg)
    o = [(el, TEXT_ID, be16(text_id))]
    if arg is not None:
        o.append((el, TEXT_ARG, bytes([arg]) if isinstance(arg, int) else arg))
    return o


def value(idx):
    return ('value', idx, 1)


def title(text_id, y=50):
    return link(0, y, 360, 24, L_TITLE, text_ovr(E_TITLE, text_id))


def line(text_id, y, arg=None, target=L_LINE, x=0, el=E_LINE):
    return link(x, y, 360, 24, target, text_ovr(el, text_id, arg))


def button(i, label, commands, hdr=LIST, y0=150, ovr=()):
    """Item i of a vertical list of 240x40 buttons; every item also takes `commands`."""
    return item(60, y0 + 50 * i, 240, 40, L_BUTTON, hdr, commands, text_ovr(E_LABEL, label) + list(ovr))


def menu_list(title_id, entries, back=None, y0=150, lsk=1):
    """A title and a list of buttons: entries = (label, commands); RSK runs `back` on each."""
    rb = [back] if back else []
    hdr = LIST if len(entries) > 1 else header()
    kids = [title(title_id)] + [button(i, t, c + rb, hdr, y0) for i, (t, c) in enumerate(entries)]
    return screen(kids, lsk=lsk, rsk=2 if back else 0, items=len(entries))


def hidden(commands, hdr=header()):
    """An invisible item: the input record of a screen without buttons (item count 0)."""
    return item(0, 0, 0, 0, L_LINE, hdr, commands)


def page(title_id, text_id, commands, lsk=6, rsk=2, arg=None):
    """A title and wrapped text paged with up/down (arrows when there is more)."""
    return screen([title(title_id), link(30, 100, 300, 440, L_PAGE, text_ovr(E_WRAP, text_id, arg)),
                   leaf(160, 76, 40, 24, E_EMPTY, decoration=5), leaf(160, 550, 40, 24, E_EMPTY, decoration=6),
                   hidden(commands)], lsk=lsk, rsk=rsk)


def build(screens, default_screen):
    pos = 18
    st_off = pos
    pos += 1 + 2 * len(screens)
    bodies, offs = [], []
    for s in screens:
        offs.append(None if isinstance(s, int) else pos)
        if not isinstance(s, int):
            bodies.append(s)
            pos += len(s)
    offs = [offs[s] if o is None else o for s, o in zip(screens, offs)]
    lt_off = pos
    pos += 2 * len(LINK_TARGETS)
    loffs = []
    for t in LINK_TARGETS:
        loffs.append(pos)
        pos += len(t)
    layout_start = pos
    p, eoffs = 2 * len(ELEMENTS), []
    for e in ELEMENTS:
        eoffs.append(p)
        p += len(e)
    layout = b''.join(u16(o) for o in eoffs) + b''.join(ELEMENTS)
    font_off = pos + len(layout)
    ftab = b''.join(bytes([spr, h, 0, 0, adj & 0xFF, 0]) for spr, h, adj in FONTS)
    spr_off = font_off + len(ftab)
    slist = bytes([len(SPRITES)]) + b''.join(
        path.encode('latin-1') + b'\0' + pal.encode('latin-1') + b'\0\0' for path, pal in SPRITES)
    hdr = bytearray(18)
    hdr[2:4], hdr[4:6], hdr[6:8], hdr[8:10], hdr[12:14] = (u16(st_off), u16(lt_off), u16(layout_start),
                                                             u16(font_off), u16(spr_off))
    hdr[16] = default_screen
    out = (bytes(hdr) + bytes([len(screens)]) + b''.join(u16(o) for o in offs) + b''.join(bodies)
           + b''.join(u16(o) for o in loffs) + b''.join(LINK_TARGETS) + layout + ftab + slist)
    assert len(out) < 32768
    return out


# ---------------------------------------------------------------- menu 2: language and sound prompt


def menu02():
    # Screen 2 opens first; item 1 ("Yes") is selected when sound is on. Each answer stores
    # globals[1] (0 = sound on) and runs action 0 (sound, save, logos). Leaving screen 1 takes the
    # language from globals[0].
    sound = menu_list(13, [(14, [cmd(SELECT, 9, 1, extra=1)] + act(0)),
                           (15, [cmd(SELECT, 9, 0, extra=1)] + act(0)),
                           (16, go(1))])
    language = menu_list(18, [(17, [cmd(SELECT, 9, 0, extra=0)] + go(2))], back=cmd(RSK, 1, 2))
    return build([2, language, sound], 2)


# ---------------------------------------------------------------- menu 1: main menus

CLASSIC, QUEST, SURVIVAL = 34, 35, 36           # mode names (strings 34-36)


def options():
    # Values as onMenuEnter(1, 4) sets them: 0 sound, 2 vibration, 3 control scheme
    # (MenuScene.difficulty), 4 the toggle. Each item changes its value with left/right/select,
    # and its handler applies it; leaving the screen saves record 0.
    back = cmd(RSK, 1, 0)

    def opt(i, base, handler, v):
        return button(i, base, [cmd(SELECT, 4, v), cmd(LEFT, 5, v), cmd(RIGHT, 4, v), back],
                      hdr=header(handler, -1, 1), ovr=[(E_LABEL, TEXT_ARG, value(v))])
    USED.update((28, 38, 43, 44, 46))
    kids = [title(21), opt(0, 27, 1, 0), opt(1, 37, 3, 2), opt(2, 42, 4, 3), opt(3, 45, 5, 4),
            button(4, 2, go(0) + [back])]
    return screen(kids, lsk=1, rsk=2, items=5,
                  bindings=[(0, 0x82, 0), (2, 0x82, 0), (3, 0x83, 0), (4, 0x82, 0)])


def hero_choice(action, back_to):
    # Value 0 = hero 0..3, bound to globals[0]; left/right (keys or the arrows) change it, select
    # starts: action 1 = newGame(globals[0]), action 6 = newAltGame(value 0). The picture
    # (decoration 15) and the stat bars (10-14) follow value 0.
    kids = [title(31),
            leaf(130, 90, 100, 100, E_EMPTY, decoration=15),
            leaf(40, 110, 60, 60, E_EMPTY, decoration=1), leaf(260, 110, 60, 60, E_EMPTY, decoration=2)]
    for i, (label, dec) in enumerate([(104, 10), (105, 11), (106, 12), (107, 13), (108, 14)]):
        kids.append(line(label, 280 + 34 * i, target=L_LEFT, x=40))
        kids.append(leaf(180, 282 + 34 * i, 140, 16, E_EMPTY, decoration=dec))
    kids.append(item(60, 210, 240, 40, L_BUTTON, header(),
                     [cmd(LEFT, 5, 0), cmd(RIGHT, 4, 0), cmd(SELECT, 6, action), cmd(RSK, 1, back_to)],
                     text_ovr(E_LABEL, 153, value(0))))
    USED.update(range(153, 157))
    return screen(kids, lsk=7, rsk=2, items=1, bindings=[(0, 0xC4, 0)])


def scores(back_to):
    # Ranks 0..4: names are strings 58 + r (base 58 fills {0}..{4} with the five names), scores
    # strings 63 + r (base 63 fills {0} with the score of rank r) of the current mode's table.
    kids = [title(22)]
    for r in range(5):
        y = 140 + 44 * r
        kids += [line(73 + r, y, target=L_LEFT, x=40), line(58, y, r, target=L_LEFT, x=90),
                 line(63, y, r, target=L_RIGHT, x=200)]
    kids.append(hidden([cmd(SELECT, 1, back_to), cmd(RSK, 1, back_to)]))
    return screen(kids, lsk=3, rsk=2)


def name_entry():
    # Handler 40: value 0 = letter position 0..2, value 1 = letter 0..25 (26 = blank). Left/right
    # move, up/down change the letter; select (or the left soft key) saves and shows the table.
    kids = [title(68), line(69, 110), line(32, 380)]
    for p in range(3):
        x = 141 + 30 * p
        kids += [link(x, 250, 18, 24, L_LEFT, text_ovr(E_LINE, 70, p)),
                 leaf(x - 6, 214, 30, 30, E_EMPTY, decoration=45 + p),
                 leaf(x - 6, 280, 30, 30, E_EMPTY, decoration=48 + p)]
    kids += [leaf(90, 247, 30, 30, E_EMPTY, decoration=1), leaf(240, 247, 30, 30, E_EMPTY, decoration=2),
             hidden([cmd(LEFT, 5, 0), cmd(RIGHT, 4, 0), cmd(UP, 4, 1), cmd(DOWN, 5, 1)], header(40))]
    return screen(kids, lsk=3, items=0, bindings=[(0, 0x03, 0), (1, 0x80 | 27, 0)])


def help_pages(first, mode_text, enemies, pickups):
    """Four help screens from `first`: the mode, the controls, the monsters, the items."""
    back = cmd(RSK, 1, 7)
    s = [page(47, mode_text, go(first + 1) + [back]),
         page(48, 52, go(first + 2) + [back])]
    kids = [title(49)]
    for r, text_id in enumerate(enemies):
        y = 100 + 62 * r
        kids += [link(60, y, 24, 40, L_PICTURE, [(E_PICTURE, PIC_VALUE, bytes([r]))]),
                 line(text_id, y + 10, target=L_SMALL, x=110, el=E_SMALL)]
    s.append(screen(kids + [hidden(go(first + 3) + [back])], lsk=6, rsk=2))
    kids = [title(50)]
    for r, (group, text_id, arg) in enumerate(pickups):
        y = 100 + 62 * r
        kids += [link(70, y, 24, 40, L_PICTURE, [(E_PICTURE, PIC_VALUE, bytes([group]))]),
                 line(text_id, y + 10, arg, target=L_SMALL, x=110, el=E_SMALL)]
    s.append(screen(kids + [hidden(go(7) + [back])], lsk=11, rsk=2))
    return s


def menu01():
    s = [0] * 37   # unused screens alias the main menu
    main = [(20, go(5)), (21, go(4)), (23, go(7)), (24, go(3))]
    s[0] = menu_list(19, main + [(25, go(2))])
    s[1] = menu_list(19, main + [(26, act(8)), (25, go(2))])            # shown when more games is ready
    s[2] = menu_list(33, [(4, act(7)), (5, go(0))], back=cmd(RSK, 1, 0))
    s[3] = page(24, 41, go(0) + [cmd(RSK, 1, 0)], lsk=0)            # 41: {0} = MIDlet-Version
    s[4] = options()
    s[5] = menu_list(55, [(CLASSIC, go(8)), (QUEST, go(20)), (SURVIVAL, go(29)), (2, go(0))],
                     back=cmd(RSK, 1, 0))
    s[7] = menu_list(23, [(CLASSIC, go(16)), (QUEST, go(24)), (SURVIVAL, go(33)), (2, go(0))],
                     back=cmd(RSK, 1, 0))
    # classic: 8 (no saved game; redirects to 9 when slot 1 holds one), 11 -> 12 hero choice
    to_mode = cmd(RSK, 1, 5)
    s[8] = menu_list(CLASSIC, [(29, go(11)), (22, go(14)), (2, go(5))], back=to_mode)
    s[9] = menu_list(CLASSIC, [(30, act(3)), (29, go(11)), (22, go(14)), (2, go(5))], back=to_mode)
    s[12] = hero_choice(1, 11)
    s[14] = scores(8)
    s[15] = name_entry()
    # quest: 20 (redirects to 21 when slot 2 holds a saved quest)
    s[20] = menu_list(QUEST, [(56, act(0)), (2, go(5))], back=to_mode)
    s[21] = menu_list(QUEST, [(30, act(3)), (56, act(0)), (2, go(5))], back=to_mode)
    # survival: 29, 30 -> 31 hero choice, 32 its table
    s[29] = menu_list(SURVIVAL, [(7, go(30)), (22, go(32)), (2, go(5))], back=to_mode)
    s[31] = hero_choice(6, 30)
    s[32] = scores(29)
    # help: 16-19 classic, 24-27 quest, 33-36 survival (18/26/35 monsters, 19/27/36 items)
    s[16:20] = help_pages(16, 51, range(82, 89),
                          [(g, 96 + g, None) for g in range(7)])
    s[24:28] = help_pages(24, 53, range(89, 96), [(g, 112, g) for g in range(4)])
    s[33:37] = help_pages(33, 54, range(89, 96), [(g, 112, g) for g in range(4)])
    USED.add(129)
    return build(s, 0)


# ---------------------------------------------------------------- menu 3: in-game menus


def overlay(kids, lsk=3, rsk=0, items=1):
    """Screens 2 and 3 are drawn over the level: a panel carries them."""
    return screen([container(20, 170, 320, 300, [], element=E_PANEL)] + kids, lsk=lsk, rsk=rsk, items=items)


def menu03():
    resume = cmd(RSK, 6, 0)
    s = [None] * 16
    # 0 pause (values from onMenuEnter(3, 0)); resume = action 0 (saves the sound setting)
    s[0] = screen([title(184),
                   button(0, 8, act(0) + [resume]),
                   button(1, 27, [cmd(SELECT, 4, 0), cmd(LEFT, 5, 0), cmd(RIGHT, 4, 0), resume],
                          hdr=header(1, -1, 1), ovr=[(E_LABEL, TEXT_ARG, value(0))]),
                   button(2, 185, go(5) + [resume])], lsk=1, rsk=8, items=3, bindings=[(0, 0x82, 0)])
    # 1 level intro (classic; onMenuEnter redirects the other modes): value 0 = level % 10, or 10
    # on a treasure level, picks the hint 217 + value (args 0/2/5/8 read 247-250)
    s[1] = screen([title(211, 120), line(152, 160),
                   link(30, 210, 300, 120, L_WIDE, text_ovr(E_WRAP, 217, value(0))),
                   button(0, 7, act(1), header(), 400)], lsk=7, items=1)
    USED.update((217, 218, 220, 221, 223, 224, 227, 247, 248, 249, 250))
    # 2 treasure level over (overlay): the level counter has moved on, so load it (action 4)
    s[2] = overlay([title(194, 200), line(201, 260), button(0, 3, act(4), header(), 380)])
    # 3 event popup (overlay): value 0 = event id, text 157 + id
    s[3] = overlay([link(50, 200, 260, 150, L_POPUP, text_ovr(E_WRAP, 157, value(0))),
                    button(0, 3, act(1) + [cmd(RSK, 6, 1)], header(), 380)])
    USED.update(range(157, 184))
    # 4 death with lives left: continue (action 6) or give up (action 5: game over, scores)
    s[4] = screen([title(186, 150), line(152, 200), button(0, 10, act(6), y0=300),
                   button(1, 187, act(5), y0=300)], lsk=1, items=2)
    # 5 quit to the main menu (the survival mode redirects to 15)
    s[5] = screen([title(188, 150), button(0, 4, act(9) + [cmd(RSK, 1, 0)], y0=300),
                   button(1, 5, go(0) + [cmd(RSK, 1, 0)], y0=300)], lsk=1, rsk=2, items=2)
    # quest: 6 game over, 7 level failed, 8 next level, 9 stage cleared -> 11, 10 final stage
    s[6] = screen([title(189, 150), line(205, 200), button(0, 3, act(10), header(), 300)], lsk=3, items=1)
    s[7] = screen([title(190, 150), button(0, 191, act(8), y0=300), button(1, 9, act(7), y0=300)],
                  lsk=1, items=2)
    s[8] = screen([title(207, 150), line(210, 200), button(0, 7, act(1), header(), 300)], lsk=7, items=1)
    s[9] = screen([title(192, 150), line(203, 200), button(0, 6, go(11), header(), 300)], lsk=6, items=1)
    s[10] = screen([title(193, 150), line(207, 200), button(0, 7, act(1), header(), 300)], lsk=7, items=1)
    # 11 next stage: value 0 = 1 on the final stage (text 212 or 213)
    s[11] = screen([link(0, 150, 360, 24, L_TITLE, text_ovr(E_TITLE, 212, value(0))), line(207, 200),
                    button(0, 7, act(1), header(), 300)], lsk=7, items=1)
    USED.update((212, 213))
    # survival: 13 intro, 15 end of the run (action 5: scores)
    s[13] = screen([title(245, 150), line(205, 200), button(0, 7, act(1), header(), 300)], lsk=7, items=1)
    s[15] = screen([title(195, 150), line(205, 200), button(0, 4, act(5) + [cmd(RSK, 1, 0)], y0=300),
                    button(1, 5, go(0) + [cmd(RSK, 1, 0)], y0=300)], lsk=1, rsk=2, items=2)
    s[12], s[14] = 1, 13
    return build(s, 2)


# ---------------------------------------------------------------- strings

STRINGS = {
    0: '', 1: 'Select', 2: 'Back', 3: 'OK', 4: 'Yes', 5: 'No', 6: 'Next', 7: 'Start', 8: 'Resume',
    9: 'Quit', 10: 'Continue', 11: 'Done',
    12: 'Loading...',
    13: 'Enable sound?', 14: 'No', 15: 'Yes', 16: 'Language', 17: 'English', 18: 'Language', 19: 'Dungeon',
    20: 'Play', 21: 'Options', 22: 'High scores', 23: 'Help', 24: 'About', 25: 'Exit', 26: 'More games',
    27: 'Sound: Off', 28: 'Sound: On', 29: 'New game', 30: 'Continue', 31: 'Choose your hero',
    32: 'Up/down: letter, left/right: move', 33: 'Quit the game?',
    34: 'Classic', 35: 'Quest', 36: 'Survival',
    37: 'Vibration: Off', 38: 'Vibration: On',
    41: 'A top-down dungeon shooter.||Version {0}||Fight your way down through the dungeon, '
        'level after level.',
    42: 'Controls: 8-way', 43: 'Controls: Smooth', 44: 'Controls: Rotate',
    45: 'Auto-fire: Off', 46: 'Auto-fire: On',
    47: 'How to play', 48: 'Controls', 49: 'Monsters', 50: 'Items',
    51: 'Guide your hero down through the dungeon: find the exit of each level to go deeper.|'
        'Keys open doors, food restores health and treasure adds to your score.|'
        'Destroy the generators, or their monsters keep coming.|'
        'Your health drains slowly, so keep moving.|Every tenth level is a treasure room.',
    52: 'Move with the direction keys, or touch the screen where you want to go.|'
        'Fire with the centre key.|Use a potion to hit every monster in sight.|'
        'Pause with the right soft key or the pause icon.|The control scheme is set in Options.',
    53: 'Lead a party of four heroes through the stages of the quest.|'
        'Each stage ends with a fight against a mighty knight, the last one against the dragon.|'
        'Your progress is saved after every level.',
    54: 'Choose a hero and hold out for as long as you can, wave after wave.|'
        'Your points go into the survival high-score table.',
    55: 'Choose a mode',
    56: 'New quest',
    58: '{0}', 59: '{1}', 60: '{2}', 61: '{3}', 62: '{4}',
    63: '{0}', 64: '{0}', 65: '{0}', 66: '{0}', 67: '{0}',
    68: 'New high score!', 69: 'Score {0}', 70: '{0}', 71: '{0}', 72: '{0}',
    73: '1.', 74: '2.', 75: '3.', 76: '4.', 77: '5.',
    80: 'Off', 81: 'On',
    82: 'Ghost: hurts on touch', 83: 'Grunt: hits hard up close', 84: 'Demon: spits fireballs',
    85: 'Lobber: throws rocks over walls', 86: 'Sorcerer: vanishes and reappears',
    87: 'Death: drains health, only potions stop it', 88: 'Thief: steals and runs away',
    89: 'Ghost: hurts on touch', 90: 'Grunt: hits hard up close', 91: 'Demon: spits fireballs',
    92: 'Lobber: throws rocks', 93: 'Sorcerer: vanishes and reappears',
    94: 'Knight: guards the end of a stage', 95: 'Dragon: waits at the very end',
    96: 'Food: restores health', 97: 'Meal: restores health', 98: 'Keys: open doors',
    99: 'Treasure: adds to your score', 100: 'Shield: no harm for a while',
    101: 'Potions: hit every monster in sight', 102: 'Upgrades: power, speed, armour, magic',
    104: 'Melee', 105: 'Shot power', 106: 'Magic', 107: 'Speed', 108: 'Armour',
    112: 'Food: restores health', 113: 'Key: opens doors', 114: 'Treasure: adds to your score',
    115: 'Power-up: a short boost', 129: 'Treasure: adds to your score',
    151: 'Level {0}', 152: 'Lives: {0}',
    153: 'Elf', 154: 'Valkyrie', 155: 'Warrior', 156: 'Wizard',
    # popups 157 + event id; {0} = the amount (ids 0, 1, 11-16) or the hero's class (ids 4-10)
    157: 'Treasure! +{0} points', 158: 'Food! +{0} health', 159: 'A key! Keys open doors.',
    160: 'A potion! Use it to hit every monster in sight.', 161: 'The {0} finds extra armour!',
    162: "The {0}'s shots hit harder!", 163: "The {0}'s shots fly faster!",
    164: 'The {0} fights harder up close!', 165: "The {0}'s magic grows stronger!",
    166: 'The {0} runs faster!', 167: 'The {0} is shielded for a while!',
    168: 'A ghost hit you: -{0} health', 169: 'A monster hit you: -{0} health',
    170: 'A lobber hit you: -{0} health', 171: 'A demon hit you: -{0} health',
    172: 'A sorcerer hit you: -{0} health', 173: 'Death drains you: -{0} health',
    174: 'Potion blast!', 175: "Don't shoot the food!", 176: 'You shot a potion!',
    177: 'A trap! Some walls are gone.', 178: 'Teleported!', 179: 'Watch out!',
    180: 'No potions left!', 181: 'Well done!', 182: 'A thief robbed you!', 183: 'The thief got away!',
    184: 'Paused', 185: 'Main menu', 186: 'You died', 187: 'Give up', 188: 'Quit to the main menu?',
    189: 'Game over', 190: 'Level failed', 191: 'Retry', 192: 'Stage cleared!', 193: 'The final stage',
    194: 'Treasure room over', 195: 'End this run?',
    196: 'HEALTH', 197: 'SCORE', 198: 'TIME',
    201: 'Bonus {0}', 203: 'Points {0}', 205: 'Score {0}', 207: 'Stage {0}', 210: 'Round {0}',
    211: 'Level {0}', 212: 'A new stage begins', 213: 'The dragon awaits',
    # level hints 217 + level % 10 (10 = treasure level); args 0, 2, 5, 8 read 247-250 instead
    217: 'Find the exit to go deeper.', 218: 'Keys open doors. Each door takes one key.',
    219: 'Shoot the generators to stop the monsters.', 220: "Food restores health. Don't shoot it!",
    221: 'A potion hits every monster in sight.', 222: 'Only a potion stops Death.',
    223: 'Thieves steal your things. Catch them!', 224: 'Upgrades make your hero stronger.',
    225: 'In time every door opens.', 226: 'Find the exit to go deeper.',
    227: 'Treasure room: grab what you can before time runs out!',
    243: 'BOSS', 244: 'Points {0}', 245: 'Wave {0}',
    247: 'Find the exit to go deeper.', 248: 'Shoot the generators to stop the monsters.',
    249: 'Only a potion stops Death.', 250: 'In time every door opens.',
}


def main():
    for name, data in (('menu01.bin', menu01()), ('menu02.bin', menu02()), ('menu03.bin', menu03())):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print(name, len(data), 'bytes')
    # strings the code names: loading label, version, high scores, name entry, HUD labels
    USED.update([12, 41, 196, 197, 198, 243] + list(range(58, 73)))
    missing = sorted(i for i in USED if i not in STRINGS)
    assert not missing, 'no string for ids %s' % missing
    assert STRINGS[0] == '' and all('\n' not in s for s in STRINGS.values())
    with open(os.path.join(OUT, 'strings_en.txt'), 'w', encoding='utf-8') as f:
        f.write(''.join(STRINGS.get(i, '') + '\n' for i in range(max(STRINGS) + 1)))
    with open(os.path.join(OUT, 'hdr'), 'w', encoding='utf-8') as f:
        f.write('/strings_en.txt\n')


if __name__ == '__main__':
    main()
