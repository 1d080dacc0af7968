#!/usr/bin/env python3
"""Writes the resource pack index that the SDK stand-in (stubs/com/ea/sdk/a.java) reads.

src/main/resources/pack.txt: one resource path a line; line k (from 0) is resource k.
src/main/resources/pack.bin: resource 0, the big-endian (hash, index) int pairs that
ResourceIndex.load reads, hashed with ResourceIndex.hashKey's algorithm (../shared/tools/reshash.py).
Every file under src/main/resources is a resource, except pack.txt itself.
Run from the repository root after adding or removing a data file.
"""
import os, struct, sys

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
M = 0xFFFFFFFF


def hash_key(key):
    def pair(o):
        return (ord(key[o]) & 255) | ((ord(key[o + 1]) & 255) << 8)
    n = len(key)
    h, i = n & M, 0
    for _ in range(n >> 2):
        k = (h + pair(i)) & M
        h = ((k << 16) ^ ((pair(i + 2) << 11) ^ k)) & M
        h = (h + (h >> 11)) & M
        i += 4
    rem = n & 3
    if rem == 1:
        k = (h + (ord(key[i]) & 255)) & M
        h = (k ^ (k << 10)) & M
        h = (h + (h >> 1)) & M
    elif rem == 2:
        k = (h + pair(i)) & M
        h = (k ^ (k << 11)) & M
        h = (h + (h >> 17)) & M
    elif rem == 3:
        k = (h + pair(i)) & M
        h = (k ^ (k << 16) ^ ((ord(key[i + 2]) & 255) << 18)) & M
        h = (h + (h >> 11)) & M
    h = (h ^ (h << 3)) & M
    h = (h + (h >> 5)) & M
    h = (h ^ (h << 4)) & M
    h = (h + (h >> 17)) & M
    k = (h ^ (h << 25)) & M
    return (k + (k >> 6)) & M


def main():
    paths = []
    for d, _, files in os.walk(ROOT):
        for f in files:
            p = '/' + os.path.relpath(os.path.join(d, f), ROOT).replace(os.sep, '/')
            if p not in ('/pack.txt', '/pack.bin'):
                paths.append(p)
    paths = ['/pack.bin'] + sorted(paths)
    with open(os.path.join(ROOT, 'pack.txt'), 'w') as f:
        f.write('\n'.join(paths) + '\n')
    with open(os.path.join(ROOT, 'pack.bin'), 'wb') as f:
        for i, p in enumerate(paths[1:], 1):
            f.write(struct.pack('>II', hash_key(p), i))
    print(len(paths) - 1, 'resources')


if __name__ == '__main__':
    sys.exit(main())
