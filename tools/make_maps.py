#!/usr/bin/env python3
"""Writes the level maps /0.gc .. /39.gc, /treasure0.gc and /treasure1.gc into src/main/resources.

Format (Game.parseMap): width, height (signed bytes), the wall byte (set P << 4
| variant), the floor byte (set T << 4 | variant), the wrap byte (1 wraps horizontally), then
width * height cell bytes, row-major, each (value << 2) | layer. An axis that does not wrap gets a
1-tile wall border from the game, so these maps leave their outer wall ring out.

Each map is a grid of 6 x 6 rooms joined by 2-cell openings along a random spanning tree (plus a
few loops): open floor, doors (one key each), or destructible walls (two shots). The hero starts
in a corner room and the exit lies in the farthest room; every door on the way has its key on the
near side, and every map is checked below: with any order of opening doors the keys in reach
always cover the doors in reach, and the exit is reached. Monsters, generators, food, treasure,
potions, keys, upgrades, traps (with trap-wall closets) and teleporter pairs are placed by a
fixed seed per map; monster kinds and levels grow with the map number.

Legend (python3 tools/make_maps.py --show N prints map N):
  terrain  '#' wall  '.' floor  'D' door  'X' destructible wall  'T' trap wall
  monsters 'g' ghost  'u' grunt  'l' lobber  'm' demon  'z' sorcerer  (level: layer value)
           ('Q' death is encoded but not placed: the quest modes, which use these maps too,
           load no art for it)
  generat. 'G' ghost  'U' grunt  'L' lobber  'M' demon  'Z' sorcerer
  objects  'S' start  'E' exit  '4' exit to level 4  '8' exit to level 8  '^' trap  'o' teleporter
           'f' food  '$' treasure  'p' potion  'P' potions  'k' key  'K' keys  '?' random upgrade
           '+' timed power
  quest    '>' to the dungeon  'a'-'d' pads  'B' to the boss  'n' deeper  'q' quest done
           'Y' quest switch  'w' light switch  '%' dark zone corners  '*' light  'C' stage end
           'W' wave end  's' floor switch  'h' shot switch  'e' 'v' 'r' 'i' force fields (elf,
           valkyrie, warrior, wizard pass)  'x' corner  'j' link  '!' power-up
Run from the repository root: python3 tools/make_maps.py
"""
import os
import random
import sys

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

S = 6            # room interior size
STEP = S + 1

# cell bytes: (value << 2) | layer
TERRAIN = {'.': 0x00, '#': 0x04, 'X': 0x08, 'T': 0x0C, 'D': 0x10}
MONSTER = {'g': 1, 'u': 4, 'l': 7, 'm': 10, 'z': 13}           # + level, layer 1
GENERATOR = {'G': 1, 'U': 4, 'L': 7, 'M': 10, 'Z': 13}        # + level, layer 2
OBJECT = {'S': 1, 'E': 2, '^': 3, 'o': 4, 'f': 5, '$': 9, 'p': 11, 'P': 12, '?': 13, '+': 19,
          'k': 20, 'K': 21, '4': 22, '8': 23}                 # layer 3
# the quest's objects (layer 3, Game.QUEST_OBJECTS), left out of the classic game, which sees floor
QUEST = {'>': 24, 'a': 25, 'b': 26, 'c': 27, 'd': 28, 'B': 29, 'n': 30, 'q': 31, 'Y': 32, 'w': 33,
         '%': 34, '*': 35, 'C': 36, 'W': 37, 's': 38, 'h': 39, 'e': 40, 'v': 41, 'r': 42, 'i': 43,
         'x': 44, 'j': 45, '!': 46}
PASSABLE = set('.X') | set(MONSTER) | {'Q'} | set(OBJECT) | set(QUEST)


class Grid:
    def __init__(self, cols, rows, wrap_x):
        self.cols, self.rows, self.wrap_x = cols, rows, wrap_x
        self.w = cols * STEP + 1
        self.h = rows * STEP + 1
        self.cells = [['#'] * self.w for _ in range(self.h)]
        self.level = [[0] * self.w for _ in range(self.h)]
        for j in range(rows):
            for i in range(cols):
                for y, x in self.interior((i, j)):
                    self.cells[y][x] = '.'

    def interior(self, room):
        i, j = room
        return [(j * STEP + 1 + b, i * STEP + 1 + a) for b in range(S) for a in range(S)]

    def neighbours(self, room):
        i, j = room
        out = []
        for di, dj in ((1, 0), (-1, 0), (0, 1), (0, -1)):
            ni, nj = i + di, j + dj
            if self.wrap_x:
                ni %= self.cols
            if 0 <= ni < self.cols and 0 <= nj < self.rows and (ni, nj) != room:
                out.append((ni, nj))
        return out

    def opening(self, a, b):
        """The two wall cells between neighbouring rooms a and b."""
        (ai, aj), (bi, bj) = a, b
        mid = (S - 2) // 2 + 1
        if aj == bj:                                   # side by side
            if (ai + 1) % self.cols == bi:
                left = ai
            else:
                left = bi
            x = ((left + 1) % self.cols) * STEP if self.wrap_x else (left + 1) * STEP
            y = aj * STEP + mid
            return [(y, x), (y + 1, x)]
        top = min(aj, bj)
        y = (top + 1) * STEP
        x = ai * STEP + mid
        return [(y, x), (y, x + 1)]

    def carve(self, a, b, kind):
        for y, x in self.opening(a, b):
            self.cells[y][x] = kind

    def strip(self):
        """Drops the outer wall ring the game adds itself (for wrap-x maps only the top and
        bottom rows and the last column; column 0 is then the wall on the seam)."""
        rows = self.cells[1:-1]
        lv = self.level[1:-1]
        if self.wrap_x:
            return [r[:-1] for r in rows], [r[:-1] for r in lv]
        return [r[1:-1] for r in rows], [r[1:-1] for r in lv]


def encode(ch, level):
    if ch in TERRAIN:
        return TERRAIN[ch]
    if ch in MONSTER:
        return (MONSTER[ch] + level) << 2 | 1
    if ch == 'Q':
        return 16 << 2 | 1
    if ch in GENERATOR:
        return (GENERATOR[ch] + level) << 2 | 2
    if ch in QUEST:
        return QUEST[ch] << 2 | 3
    if ch in OBJECT:
        v = OBJECT[ch]
        if ch == 'f':
            v += level % 3                             # food 94..96
        elif ch == '$':
            v += level % 2                             # treasure 98/99
        elif ch == '?':
            v += level % 6                             # upgrade slots 104..109
        return v << 2 | 3
    raise ValueError(ch)


def gc_bytes(cells, levels, wall, floor, wrap):
    h, w = len(cells), len(cells[0])
    out = bytearray([w, h, wall, floor, wrap])
    for y in range(h):
        for x in range(w):
            out.append(encode(cells[y][x], levels[y][x]))
    return bytes(out)


# ----------------------------------------------------------------------------- generation

def tree_path(edges, a, b):
    adj = {}
    for u, v in edges:
        adj.setdefault(u, []).append(v)
        adj.setdefault(v, []).append(u)
    prev = {a: None}
    queue = [a]
    while queue:
        u = queue.pop(0)
        for v in adj.get(u, []):
            if v not in prev:
                prev[v] = u
                queue.append(v)
    path = [b]
    while path[-1] != a:
        path.append(prev[path[-1]])
    return path[::-1], prev


def component(edges, blocked, start):
    adj = {}
    for e in edges:
        if frozenset(e) in blocked:
            continue
        u, v = e
        adj.setdefault(u, []).append(v)
        adj.setdefault(v, []).append(u)
    seen = {start}
    stack = [start]
    while stack:
        u = stack.pop()
        for v in adj.get(u, []):
            if v not in seen:
                seen.add(v)
                stack.append(v)
    return seen


def kinds_for(n):
    kinds = ['g', 'u']
    if n >= 4:
        kinds.append('l')
    if n >= 10:
        kinds.append('m')
    if n >= 20:
        kinds.append('z')
    return kinds


def make_level_map(n):
    """Tries seeds until the layout suits: on 4-column maps the two middle rooms of the top row
    must lie in one door-free part, so they can be joined into one hall (the quest's stage C puts
    its boss in the top row, midway across, which is the wall between them)."""
    seed = 1000 + n
    while True:
        result = make_level_map_seeded(n, random.Random(seed))
        if result:
            return result
        seed += 1000


def make_level_map_seeded(n, rnd):
    wrap = n in (13, 26, 35)
    # 16-pixel tiles and a 344 x 524 view (21.5 x 32.75 tiles): 4 x 5 rooms and more are larger
    shapes = [(4, 5), (4, 6), (5, 5), (5, 6), (4, 7)]
    cols, rows = (4, 5) if wrap else shapes[n % len(shapes)]
    if n == 0:
        cols, rows = 4, 5
    g = Grid(cols, rows, wrap)
    rooms = [(i, j) for j in range(rows) for i in range(cols)]

    # spanning tree by a random depth-first walk
    # the hero starts in the middle room: the view, centred on the hero, then shows map only
    start = (cols // 2, rows // 2)
    seen = {start}
    stack = [start]
    edges = []
    while stack:
        u = stack[-1]
        options = [v for v in g.neighbours(u) if v not in seen]
        if not options:
            stack.pop()
            continue
        v = rnd.choice(options)
        seen.add(v)
        edges.append((u, v))
        stack.append(v)

    # the exit room is the one farthest from the start along the tree
    dist = {start: 0}
    queue = [start]
    adj = {}
    for u, v in edges:
        adj.setdefault(u, []).append(v)
        adj.setdefault(v, []).append(u)
    while queue:
        u = queue.pop(0)
        for v in adj.get(u, []):
            if v not in dist:
                dist[v] = dist[u] + 1
                queue.append(v)
    exit_room = max(rooms, key=lambda r: (dist[r], r))
    path, prev = tree_path(edges, start, exit_room)
    path_edges = [frozenset((path[k], path[k + 1])) for k in range(len(path) - 1)]

    # doors on the way: one on short paths, two on longer ones
    ndoors = 1 if len(path_edges) < 4 or n % 3 else 2
    if n == 0:
        ndoors = 1
    picks = sorted(rnd.sample(range(1, len(path_edges)), min(ndoors, len(path_edges) - 1))) if len(path_edges) > 1 else [0]
    doors = [path_edges[k] for k in picks]

    # a side door with treasure behind it, on a tree edge off the way
    side = [frozenset(e) for e in edges if frozenset(e) not in path_edges]
    side_door = None
    if side and n % 2 == 1:
        side_door = rnd.choice(side)

    # destructible walls on some open tree edges, loops as open floor or destructible walls
    kinds = {}
    for e in edges:
        fe = frozenset(e)
        if fe in doors or fe == side_door:
            kinds[fe] = 'D'
        elif n >= 3 and rnd.random() < 0.2:
            kinds[fe] = 'X'
        else:
            kinds[fe] = '.'
    extra = []
    all_pairs = {frozenset((r, v)) for r in rooms for v in g.neighbours(r)}
    # loops stay inside one door-free part, so no door can be walked around
    blocked = set(doors) | ({side_door} if side_door else set())
    part = {}
    for r in rooms:
        if r not in part:
            for q in component(edges, blocked, r):
                part[q] = r
    loops = [p for p in sorted(all_pairs, key=lambda p: sorted(p))
             if p not in kinds and len({part[q] for q in p}) == 1]
    rnd.shuffle(loops)
    for p in loops[:1 + n % 3]:
        kinds[p] = 'X' if rnd.random() < 0.5 else '.'
        extra.append(p)
    if cols == 4:
        hall = frozenset(((1, 0), (2, 0)))
        if part[(1, 0)] != part[(2, 0)]:
            return None
        kinds.pop(hall, None)
        if hall not in extra:
            extra.append(hall)
        for y in range(1, S + 1):
            g.cells[y][2 * STEP] = '.'
    for p, kind in kinds.items():
        a, b = tuple(p)
        g.carve(a, b, kind)

    # a trap-wall closet in a leaf room off the way (its trap is placed below)
    leaves = [r for r in rooms if len(adj.get(r, [])) == 1 and r not in path
              and (not side_door or r not in side_door) and not any(r in p for p in extra)]
    closet = None
    if n % 4 == 2 and leaves:
        closet = rnd.choice(leaves)
        g.carve(closet, adj[closet][0], 'T')

    used = set()

    def free_cells(room, margin=0):
        cells = []
        for y, x in g.interior(room):
            i, j = room
            a, b = x - (i * STEP + 1), y - (j * STEP + 1)
            if margin and not (margin <= a < S - margin and margin <= b < S - margin):
                continue
            if (y, x) not in used and g.cells[y][x] == '.':
                cells.append((y, x))
        return cells

    def put(room, ch, level=0, margin=0, cell=None):
        if cell is None:
            cells = free_cells(room, margin)
            if not cells:
                return None
            cell = rnd.choice(cells)
        y, x = cell
        g.cells[y][x] = ch
        g.level[y][x] = level
        used.add(cell)
        return cell

    def centre(room):
        i, j = room
        return (j * STEP + 1 + S // 2 - 1, i * STEP + 1 + S // 2 - 1)

    put(start, 'S', cell=centre(start))
    put(exit_room, 'E', cell=centre(exit_room))
    if n == 0:
        spare = [r for r in ((0, 0), (3, 0), (0, 4), (3, 4)) if r != exit_room]
        put(spare[0], '4', cell=centre(spare[0]))
        put(spare[1], '8', cell=centre(spare[1]))

    # keys: the key of door k lies in the part reached with doors 0..k-1 open
    all_doors = doors + ([side_door] if side_door else [])
    for k, d in enumerate(doors):
        reach = component(edges + [tuple(p) for p in extra], set(doors[k:]) | ({side_door} if side_door else set()), start)
        put(rnd.choice(sorted(reach - {closet})), 'k', margin=1)
    if side_door:
        reach = component(edges + [tuple(p) for p in extra], set(all_doors), start)
        put(rnd.choice(sorted(reach - {closet})), 'k', margin=1)
    behind = None
    if side_door:
        a, b = tuple(side_door)
        far = b if dist[b] > dist[a] else a
        behind = far
        for _ in range(3):
            put(far, '$', level=rnd.randrange(2))
        put(far, '?', level=rnd.randrange(6))

    if closet:
        for _ in range(4):
            put(closet, '$', level=rnd.randrange(2))
        put(closet, 'f', level=rnd.randrange(3))
        put(adj[closet][0], '^', margin=1)

    # teleporter pair: one near the start, one farther on the start side of the first door
    if n % 5 == 4:
        reach = sorted(component(edges + [tuple(p) for p in extra], set(all_doors), start) - {closet})
        if len(reach) >= 2:
            far = max(reach, key=lambda r: (dist[r], r))
            put(start, 'o', margin=1)
            put(far if far != start else reach[-1], 'o', margin=1)

    # pickups
    others = [r for r in rooms if r != start]
    for _ in range(2 + n % 2):
        put(rnd.choice(others), 'f', level=rnd.randrange(3))
    for _ in range(3 + n % 4):
        put(rnd.choice(rooms), '$', level=rnd.randrange(2))
    put(rnd.choice(rooms), 'p')
    if n % 3 == 0:
        put(rnd.choice(others), 'P')
    if n % 4 == 1:
        put(rnd.choice(others), 'K')
    put(rnd.choice(others), '?', level=rnd.randrange(6))
    if n % 6 == 5:
        put(rnd.choice(others), '+')

    # monsters and generators, none in the start room
    kinds_n = kinds_for(n)
    base = min(2, n // 14)
    monster_rooms = [r for r in rooms if r != start]
    for _ in range(4 + n // 4):
        put(rnd.choice(monster_rooms), rnd.choice(kinds_n), level=min(2, base + rnd.randrange(2)))
    gen_rooms = [r for r in monster_rooms if r != exit_room and dist[r] >= 1]
    for k in range(min(3, 1 + n // 10)):
        room = rnd.choice(gen_rooms or monster_rooms)
        i, j = room
        corner = [(j * STEP + 1 + b, i * STEP + 1 + a) for a in (0, S - 1) for b in (0, S - 1)]
        corner = [c for c in corner if c not in used]
        if corner:
            put(room, rnd.choice(kinds_n).upper(), level=min(2, base + rnd.randrange(2)), cell=rnd.choice(corner))

    place_quest(g, rooms, start, exit_room, used, random.Random(9000 + n))
    cells, levels = g.strip()
    wall_set = n % 4
    wall_variants = [7, 2, 3, 4][wall_set]
    floor_set = n % 9
    floor_variants = [3, 4, 1, 2, 1, 1, 1, 1, 2][floor_set]
    wall = wall_set << 4 | (n // 4) % wall_variants
    floor = floor_set << 4 | (n // 9) % floor_variants
    return cells, levels, wall, floor, 1 if wrap else 0


def place_quest(g, rooms, start, exit_room, used, rnd):
    """The quest's objects go on floor cells the classic map leaves free, by their own random
    numbers, so the classic game's maps stay as they are. Stage A (the castle): the four pads and
    the way down in the start room; stage B (the dungeon): the ways on, a quest switch, and a room
    in the dark with a light in it and its light switch in the start room; stage C: the stage's
    end; the alt game: the wave's end. In every stage: a floor switch (it opens the doors, which
    have no keys in the quest) and a shot switch, four force fields, a corner and a link object,
    and a power-up."""
    def cells(room, margin=1):
        i, j = room
        return [(y, x) for y, x in g.interior(room) if (y, x) not in used and g.cells[y][x] == '.'
                and margin <= x - (i * STEP + 1) < S - margin and margin <= y - (j * STEP + 1) < S - margin]

    def put(room, chars):
        free = cells(room)
        for ch, cell in zip(chars, rnd.sample(free, min(len(chars), len(free)))):
            g.cells[cell[0]][cell[1]] = ch
            used.add(cell)

    others = [r for r in rooms if r not in (start, exit_room)]
    dark = rnd.choice(others)
    i, j = dark
    corners = [(j * STEP + 1, i * STEP + 1), (j * STEP + S, i * STEP + S)]
    if all(c not in used and g.cells[c[0]][c[1]] == '.' for c in corners):
        for y, x in corners:
            g.cells[y][x] = '%'
            used.add((y, x))
    put(dark, '*')
    put(start, 'abcd>swh')
    put(exit_room, 'BnqCW')
    for ch in 'Yevrixj!':
        put(rnd.choice(others), ch)


def make_treasure_map(k):
    """Bonus levels: rooms full of treasure and food, open to each other, no monsters."""
    rnd = random.Random(500 + k)
    cols, rows = [(4, 5), (5, 5)][k]
    g = Grid(cols, rows, False)
    rooms = [(i, j) for j in range(rows) for i in range(cols)]
    for r in rooms:
        for v in g.neighbours(r):
            g.carve(r, v, '.')
    start, exit_room = (cols // 2, rows // 2), rooms[-1]
    for room in rooms:
        for y, x in g.interior(room):
            i, j = room
            a, b = x - (i * STEP + 1), y - (j * STEP + 1)
            if (a + b) % 2 == 0 and 0 < a < S - 1 and 0 < b < S - 1:
                g.cells[y][x] = '$'
                g.level[y][x] = rnd.randrange(2)
    for room, ch in ((start, 'S'), (exit_room, 'E')):
        i, j = room
        y, x = j * STEP + 1 + S // 2, i * STEP + 1 + S // 2
        g.cells[y][x] = ch
    i, j = rooms[len(rooms) // 2]
    g.cells[j * STEP + S][i * STEP + S] = 'f'
    cells, levels = g.strip()
    return cells, levels, (2 + k) << 4, (4 + k) << 4, 0


# ----------------------------------------------------------------------------- checking

def check(cells, wrap_x, name):
    h, w = len(cells), len(cells[0])
    starts = [(y, x) for y in range(h) for x in range(w) if cells[y][x] == 'S']
    assert len(starts) == 1, name
    tele = sum(row.count('o') for row in cells)
    assert tele in (0, 2), name

    def nbrs(y, x):
        for dy, dx in ((1, 0), (-1, 0), (0, 1), (0, -1)):
            ny, nx = y + dy, x + dx
            if wrap_x:
                nx %= w
            if 0 <= ny < h and 0 <= nx < w:
                yield ny, nx

    opened = set()
    keys_used = 0
    while True:
        seen = set(starts)
        stack = list(starts)
        doors = set()
        while stack:
            y, x = stack.pop()
            for ny, nx in nbrs(y, x):
                c = cells[ny][nx]
                if (ny, nx) in seen:
                    continue
                if c in PASSABLE or (ny, nx) in opened:
                    seen.add((ny, nx))
                    stack.append((ny, nx))
                elif c == 'D':
                    doors.add((ny, nx))
        keys = sum(1 for (y, x) in seen if cells[y][x] == 'k') + 3 * sum(1 for (y, x) in seen if cells[y][x] == 'K')
        # door groups: connected door cells
        groups = []
        left = set(doors)
        while left:
            first = left.pop()
            grp = {first}
            st = [first]
            while st:
                y, x = st.pop()
                for ny, nx in nbrs(y, x):
                    if cells[ny][nx] == 'D' and (ny, nx) not in grp:
                        grp.add((ny, nx))
                        left.discard((ny, nx))
                        st.append((ny, nx))
            groups.append(grp)
        # any order must work: the keys in reach cover every door group in reach
        assert keys - keys_used >= len(groups), (name, keys, keys_used, len(groups))
        exits = [c for c in seen if cells[c[0]][c[1]] in 'E48']
        if not groups:
            assert exits, name
            return len(seen)
        for grp in groups:
            opened |= grp
            keys_used += 1


def show(cells):
    return '\n'.join(''.join(r) for r in cells)


def main():
    os.makedirs(OUT, exist_ok=True)
    maps = [('%d' % n, make_level_map(n)) for n in range(40)]
    maps += [('treasure%d' % k, make_treasure_map(k)) for k in range(2)]
    if len(sys.argv) > 2 and sys.argv[1] == '--show':
        for name, (cells, levels, wall, floor, wrap) in maps:
            if name == sys.argv[2]:
                print(show(cells))
        return
    total = 0
    for name, (cells, levels, wall, floor, wrap) in maps:
        check(cells, wrap & 1, name)
        data = gc_bytes(cells, levels, wall, floor, wrap)
        total += len(data)
        with open(os.path.join(OUT, name + '.gc'), 'wb') as f:
            f.write(data)
    print(len(maps), 'maps,', total, 'bytes')


if __name__ == '__main__':
    main()
