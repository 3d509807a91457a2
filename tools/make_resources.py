#!/usr/bin/env python3
"""Writes the placeholder resources the game opens ("/0", "/1", ... "/22") into src/main/resources.

Run: python3 tools/make_resources.py. Standard library only. The art is blank: every frame is a
plain filled rectangle of the size it is drawn at. Sounds are silent WAVs.
Layouts: the chunk container (one chunk, raw entries with flag byte 0), packed arrays, the text
table, Font2 sheets and Actor tile layers, as GameCanvas, Font2 and Actor read them (little-endian).
"""
import colorsys
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(fmt, *v):
    return struct.pack('<%d%s' % (len(v), fmt), *v)


def container(entries):
    """Entry table of one chunk: u16 count, u16 chunk count 1, u16 first index 0, u32 absolute
    offsets; each entry is a flag byte 0 and its data (None gives an empty entry)."""
    bodies = [b'' if e is None else b'\0' + e for e in entries]
    offsets, pos = [], 6 + 4 * (len(bodies) + 1)
    for b in bodies:
        offsets.append(pos)
        pos += len(b)
    return pack('H', len(bodies), 1, 0) + pack('I', *offsets, pos) + b''.join(bodies)


def array(kind, values):
    """Packed short[] (kind 1) or int[] (kind 2) of 16-bit values; bit 3 marks a u16 count."""
    n = len(values)
    return (pack('B', 0x18 | kind) + pack('H', n) if n > 255 else pack('B', 0x10 | kind, n)) + pack('h', *values)


def text_table(strings):
    data = [s.encode('utf-8') for s in strings]
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    return pack('I', len(data), *ends) + b''.join(data)


# ---- Font2 sheets ----

def colour(hue, v=0.9, s=0.6):
    r, g, b = colorsys.hsv_to_rgb(hue % 1.0, s, v)
    return 0xff000000 | int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def anchor(w, h, a):
    """Top-left of the frame relative to the draw point: t(op-left), c(entre), b(ottom centre),
    u (top centre)."""
    return {'t': (0, 0), 'c': (-(w // 2), -(h // 2)), 'b': (-(w // 2), -h), 'u': (-(w // 2), 0)}[a]


def frame(w, h, a='t', index=1, boxes=None, drop=0):
    ox, oy = anchor(w, h, a)
    oy += drop
    if boxes is None:
        boxes = [(ox, oy, ox + w, oy + h)]
    out = pack('H', w, h) + pack('h', ox, oy) + pack('B', len(boxes))
    for b in boxes:
        out += pack('h', *b)
    return out + bytes([index]) * (w * h)


def sheet(frames, anims, palettes):
    """anims: lists of frame indices (3 ticks each); palettes: lists of ARGB, index 0 unused."""
    out = pack('H', len(frames)) + b''.join(frames) + pack('H', len(anims))
    for a in anims:
        out += pack('H', len(a)) + b''.join(struct.pack('<HBbbB', f, 3, 0, 0, 0) for f in a)
    out += pack('B', len(palettes))
    for p in palettes:
        out += pack('B', len(p) + 1) + pack('I', 0, *p)
    return out


def actor_sheet(w, h, a, hue, per_anim=2, anims=64):
    """Two frames (body box 0, reach box 1 in front) and 'anims' animations alternating them."""
    ox, oy = anchor(w, h, a)
    boxes = [(ox, oy, ox + w, oy + h), (ox + w, oy + h // 4, ox + w + w // 2, oy + h // 2)]
    return sheet([frame(w, h, a, 1, boxes), frame(w, h, a, 2, boxes)],
                 [[i % 2 for i in range(per_anim)]] * anims, [[colour(hue), colour(hue, 0.7)]])


def font(sizes, palettes):
    """Glyph frames: 0 ' ', 1 '.', 2..11 '0'..'9', 12..37 'A'..'Z', 38..63 'a'..'z', 64 other
    marks. sizes = (cap width, cap height, small width, small height, space width)."""
    cw, ch, sw, sh, space = sizes
    glyphs = [frame(space, ch + 3, index=0), frame(2, 2, drop=ch - 2)]
    glyphs += [frame(cw - 2, ch)] * 10 + [frame(cw, ch)] * 26 + [frame(sw, sh, drop=ch - sh)] * 26
    glyphs.append(frame(sw - 2, ch // 2, drop=ch // 4))
    return sheet(glyphs, [[1]], palettes)


def char_map():
    m = [-1] * 256
    m[ord(' ')], m[ord('.')] = 0, 1
    for i in range(10):
        m[ord('0') + i] = 2 + i
    for i in range(26):
        m[ord('A') + i], m[ord('a') + i] = 12 + i, 38 + i
    for c in ",!?%-+/:;'()<>&*#=_\"":
        m[ord(c)] = 64
    return m


# ---- other formats ----

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def silent_wav(samples=400):
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + pack('I', 36 + samples) + b'WAVEfmt ' + pack('I', 16) + fmt
            + b'data' + pack('I', samples) + b'\x80' * samples)


# ---- texts (ids as the screens use them; unused ids get a plain filler) ----

TEXTS = {
    0: 'Select', 1: 'OK', 2: 'Back', 3: 'Menu', 4: 'Pause', 5: 'Skip', 6: 'Yes', 7: 'No',
    25: 'Turn sound on?', 27: 'Music: on', 28: 'Music: off', 29: 'Sound: on', 30: 'Sound: off',
    33: 'More games', 35: 'Press 5 to start', 36: 'Press 5', 37: 'Exit the game?', 38: 'Game over',
    43: 'Normal', 44: 'Hard', 46: 'Difficulty', 55: 'Main menu', 57: 'New game',
    58: 'More games', 59: 'Get more games', 60: 'New games', 62: 'Options', 63: 'Help',
    65: 'About', 67: 'Exit', 68: 'Reset progress', 69: 'Erase all progress?',
    70: 'Progress erased.', 71: 'Cheat on.', 74: 'Select level', 75: 'Select level',
    76: 'Resume', 77: 'Restart', 78: 'Restart the level?', 79: 'Quit to the main menu?',
    80: 'Continue?', 81: 'Version %s0. A test build with blank art and silent sound. '
                        'Walk, jump and shoot your way to the end of each level.',
    83: 'Level 1', 84: 'Race 1', 85: 'Level 3', 86: 'Level 4', 87: 'Race 2', 88: 'Level 6',
    89: 'Level 7', 90: 'Race 3', 94: 'Level 9', 95: 'Level 10',
    96: 'Time', 97: 'Time bonus', 98: 'Bonus', 99: 'Extra bonus', 100: 'Total',
    101: 'Level complete',
    119: 'Checkpoint: after a loss you go on from here.',
    120: 'Bonus: your next power shot throws a decoy.', 133: 'You win the race!', 134: 'Too slow!',
    135: '4 and 6 walk, 2 jumps.', 136: '5 shoots. Hold it to keep shooting.',
    137: '1 and 3 jump to the side.', 138: '8 ducks.', 139: 'The left soft key pauses.',
    140: 'Boost: you climb faster for a while.', 141: 'Shield charge: hold 5 for a shield.',
    142: 'Walk into the tank to ride it until the timer runs out.',
    143: 'Platforms carry you along.', 144: 'Keep away from grabbers.',
    145: 'More games are waiting. Open the list?',
    147: 'A hero sets out to save the day. Reach the end of every level.',
}
STRINGS = [TEXTS.get(i, 'Text %d' % i) for i in range(148)]

# ---- levels ----

COLS, ROWS, FLOOR = 64, 12, 200  # platform maps are 1280 x 240 px; the floor is at y = 200
EMPTY = 65535
EXIT_TYPE = 10  # level end: a trigger box (record [8..11]) that puts the ship in state 136


FLAGS = {9: 5120}  # record [4], starting flags: 1024 stops at the paths, 4096 falls


def record(kind, ident, x, y, p7=0, p8=0, p9=0, p10=0, p11=0):
    """Object record: [0] type, [1] id, [2],[3] position in px, [4] flags, [7]..[11] per type."""
    v = [kind, ident, x, y, FLAGS.get(kind, 0), 0, 0, p7, p8, p9, p10, p11]
    return pack('b', len(v)) + pack('h', *v)


def layer(cols, rows, cell):
    """Chunks in file order: header (u16 cols, rows), tiles (u16 each), flags (u8 each)."""
    return [pack('H', cols, rows), pack('H', *[cell(c, r) for r in range(rows) for c in range(cols)]),
            bytes(cols * rows)]


def ground(c, r):
    if c == 0 or c == COLS - 1:
        return 0
    return 1 if r == FLOOR // 20 else 0 if r > FLOOR // 20 else EMPTY


def platform_level(sheets, enemies):
    """sheets: the level's /10 sheets for layers 0, 2, 3, 4 (None = absent)."""
    objs = [record(1, 1000, 60, FLOOR)] + [record(t, 1001 + i, x, y, *p) for i, (t, x, y, *p) in enumerate(enemies)]
    if not any(e[0] == 51 for e in enemies):
        objs.append(record(EXIT_TYPE, 1099, 1220, FLOOR, 0, -10, -60, 20, 60))
    chunks = [b''.join(objs), b'\0']
    if sheets[0] is not None:
        chunks += layer(17, 12, lambda c, r: 3 if r == 2 and c % 5 == 1 else 2)
    back = (lambda c, r: 3 if 7 <= r < 10 and c % 6 == 3 else EMPTY if sheets[0] is not None else 2)
    chunks += layer(COLS, ROWS, back) + layer(COLS, ROWS, ground)
    if sheets[3] is not None:
        chunks += layer(COLS, ROWS, lambda c, r: 3 if r == ROWS - 1 and c % 8 == 5 else EMPTY)
    return chunks


def race_level():
    # Camera.MAX_PROGRESS = 2400 << 8: both racers start 2400 px down; layer 0 wraps.
    # a shield charge and boost (type 20, look in [7]) in the rocket's way
    objs = record(14, 1000, 120, 2400) + record(21, 1001, 200, 2400) + record(20, 1002, 120, 2200, 1) \
        + record(20, 1003, 120, 1800, 2)
    return [objs, b'\0'] + layer(16, 12, lambda c, r: 3 if (c * 7 + r * 3) % 11 == 0 else 2)


def paths():
    """One "/3" entry: s16 path count, s16 flag words per path, then per path flags, point count
    and points. Floor plus the two side walls, walked with the solid side on the right."""
    lines = [[(20, FLOOR), (1260, FLOOR)], [(20, 0), (20, FLOOR)], [(1260, FLOOR), (1260, 0)]]
    out = pack('h', len(lines), 1)
    for pts in lines:
        out += pack('h', 0, len(pts)) + b''.join(pack('h', x, y) for x, y in pts)
    return out


# Platform levels: sheets by layer (0, 2, 3, 4) from GameCanvas.layerIds, and the enemies
# (type, x, y, [7], [8], [9], [10], [11]); level 9 ends with the boss (type 51, partner id in [7]).
# Items are type 22 with their look in [7]: 15 a bonus, 16 a checkpoint numbered by [8].
LEVELS = {
    11: ((1, 0, 0, None), [(4, 400, FLOOR), (9, 760, FLOOR), (22, 300, FLOOR - 10, 15), (22, 600, FLOOR - 10, 16, 1)]),
    13: ((4, 3, 3, None), [(36, 240, FLOOR), (38, 520, FLOOR), (32, 900, 120)]),
    14: ((4, 3, 3, None), [(41, 500, FLOOR), (32, 900, 120), (22, 700, FLOOR - 10, 16, 1)]),
    16: ((6, 5, 5, 5), [(48, 420, FLOOR), (47, 820, FLOOR)]),
    17: ((6, 5, 5, 5), [(8, 500, FLOOR, -100, 0, 200), (38, 860, FLOOR)]),
    21: ((None, 7, 7, 7), [(4, 420, FLOOR), (41, 860, FLOOR)]),
    22: ((None, 7, 7, 7), [(52, 600, FLOOR), (53, 1000, FLOOR), (51, 1000, FLOOR, 1002)]),
}

# /6 sheet slots (FrameIndexTable.frameMap gives the slot of each type): size and anchor.
# Slot 15 is the decoy, a burst at the hero's shoulder that reaches the ground in front.
SLOTS = {0: (16, 36, 'b'), 7: (16, 16, 'c'), 8: (16, 4, 'c'), 10: (20, 36, 'c'), 13: (12, 12, 'c'),
         15: (96, 48, 'c'), 16: (20, 20, 'c'), 17: (20, 36, 'c'), 18: (20, 20, 'c'), 22: (60, 12, 'u'),
         25: (40, 12, 'u'), 38: (40, 60, 'b'), 39: (32, 48, 'b')}


def object_sheet(i):
    if i == 2:  # HUD: icons, race markers 10 and 11, race bar 12; animation 2 is the bonus icon
        frames = [frame(32, 16)] + [frame(16, 16, index=1 + k % 2) for k in range(9)]
        frames += [frame(7, 12, 'u'), frame(7, 12, 'u', 2), frame(180, 4)]
        return sheet(frames, [[1, 2]] * 3, [[colour(0.15), colour(0.55)]])
    if i == 21:  # race glow, copied pixel by pixel
        return sheet([frame(48, 48, 'c')], [[0]], [[colour(0.6)]])
    if i == 29:  # tank; animations 11 and 12 are the turret
        return sheet([frame(48, 32, 'b'), frame(48, 32, 'b', 2), frame(8, 16, 'u', 2)],
                     [[0, 1]] * 11 + [[2], [2, 2]] + [[0, 1]] * 51, [[colour(0.3), colour(0.3, 0.7)]])
    w, h, a = SLOTS.get(i, (24, 24, 'b'))
    return actor_sheet(w, h, a, i * 0.618, 16 if i == 6 else 2)


def tiles(i):
    """20x20 tiles: 0 ground, 1 ground top, 2 sky, 3 decoration; palettes 0 and 1."""
    return sheet([frame(20, 20, index=k + 1) for k in range(4)], [[0]],
                 [[colour(k * 0.13 + d, v) for d, v in ((0.05, 0.5), (0.3, 0.7), (0.6, 0.35), (0.9, 0.8))]
                  for k in (i, i + 4)])


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        '0': pack('B', len(STRINGS)) + b''.join(pack('B', len(s)) + s.encode('utf-8') for s in STRINGS),
        # cosLookup's quadrant signs (+, -, -, +) and angleToX/angleToY read it as a cosine table
        '1': container([array(2, [round(256 * math.cos(math.pi / 2 * k / 64)) for k in range(65)]),
                        b'\0\0']),
        '2': container([array(1, char_map()),
                        font((10, 16, 8, 11, 7), [[0xffff8000], [0xff0090ff]]),
                        font((6, 9, 5, 6, 4), [[0xffffffff], [0xff102060], [0xffa01010]])]),
        '3': container([paths() for _ in range(7)]),
        '4': container([silent_wav() for _ in range(15)]),
        '5': container([sheet([frame(200, 80)], [[0]], [[0xffe04010]]),
                        sheet([frame(320, 240, 'c')], [[0]], [[0xff203060], [0xff204020]]),
                        sheet([frame(12, 12, 'c'), frame(12, 12, 'c', 2)], [[0, 1], [1, 0]],
                              [[0xffffff00, 0xffc0a000]]),
                        sheet([frame(320, 160, 'c'), frame(10, 14, 'c', 2)], [[1, 1]],
                              [[0xff604020, 0xffffffff]])]),
        '6': container([object_sheet(i) for i in range(40)]),
        '7': container([png(16, 16, (255, 200, 0)), png(160, 100, (40, 120, 200))]),
        '9': container([array(2, [40 if n in (1, 4, 7) else 90 for n in range(10)])]),
        '10': container([tiles(i) for i in range(8)]),
        'EN': container([text_table(STRINGS)]),
    }
    for name, (sheets, enemies) in LEVELS.items():
        files[str(name)] = container(platform_level(sheets, enemies))
    for name in (12, 15, 18):
        files[str(name)] = container(race_level())
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-3s %7d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
