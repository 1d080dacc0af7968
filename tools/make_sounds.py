#!/usr/bin/env python3
"""Writes the game's sounds into src/main/resources as short standard MIDI files (format 0).

GameScreen.loadSound probes "/<name>.mid" for every name of GameScreen.soundNames, and
GameScreen.playSound only ever starts ids 6 (theme, looped), 14 (pickup) and 15 (qtheme,
looped); canPlaySound() is false, so those three are the sounds that can play. Stand-in tunes.
Run from the repository root: python3 tools/make_sounds.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
PPQ = 96


def varlen(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7f) | 0x80)
        n >>= 7
    return bytes(out)


def midi(notes, program, tempo_us=500000):
    """notes: (midi note or None for a rest, length in quarter notes / 4)."""
    ev = b'\x00\xff\x51\x03' + struct.pack('>I', tempo_us)[1:]
    ev += b'\x00' + bytes([0xc0, program])
    wait = 0
    for note, sixteenths in notes:
        ticks = sixteenths * PPQ // 4
        if note is None:
            wait += ticks
            continue
        ev += varlen(wait) + bytes([0x90, note, 96])
        ev += varlen(ticks) + bytes([0x80, note, 0])
        wait = 0
    ev += varlen(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, PPQ) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def main():
    os.makedirs(OUT, exist_ok=True)
    theme = [(57, 2), (60, 2), (64, 2), (60, 2), (62, 2), (65, 2), (69, 4),
             (64, 2), (62, 2), (60, 2), (59, 2), (57, 6), (None, 2)]
    qtheme = [(50, 4), (53, 2), (57, 2), (55, 4), (53, 2), (52, 2),
              (50, 2), (52, 2), (53, 2), (57, 2), (50, 6), (None, 2)]
    pickup = [(72, 1), (76, 1), (79, 2)]
    for name, data in (('theme', midi(theme, 19, 450000)), ('qtheme', midi(qtheme, 48, 500000)),
                       ('pickup', midi(pickup, 11, 400000))):
        with open(os.path.join(OUT, name + '.mid'), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
