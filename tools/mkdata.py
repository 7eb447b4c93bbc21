#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources: the scripts (.scr, read by
ScriptRunner.runScript), the frames files (.cml, read by FrameLoader.loadFrames), the maps (.map,
read by IsoMap.loadMapData), one-colour placeholder PNGs and a short placeholder sound.
Run from the project root: python3 tools/mkdata.py"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- images and sound

def png(name, w, h, rgb):
    """A plain one-colour PNG."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav(name, hz, ms):
    rate = 8000
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * hz * i / rate)) for i in range(rate * ms // 1000))
    write(name, b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
          + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples)


# ---------------------------------------------------------------- frames files

def header(fields):
    """FrameLoader.parseHeader: a marker flags fields 0-9; 1 and 2 take two bytes."""
    marker, body = 0, b''
    for i in range(10):
        if i in fields:
            marker |= 0x200 >> i
            v = fields[i]
            body += struct.pack('>H', v & 0xffff) if i in (1, 2) else bytes([v & 0xff])
    return struct.pack('>H', marker) + body


def cml(name, prefix, records):
    """records: (frame id, image, bones); bones None is one frame the size of the image, or
    [(frame id, loop, [(width, height, dx, dy), ...])] frames cut from the image."""
    data = bytes([len(prefix)]) + prefix.encode()
    for fid, image, extra, bones in records:
        data += bytes([0, len(image)]) + image.encode() + header(dict([(0, fid & 0xff)] + list(extra.items()))) + b'\0'
        data += bytes([len(bones or [])])
        for bone, loop, frames in bones or []:
            data += header({0: bone & 0xff, 7: loop}) + bytes([len(frames)])
            for w, h, dx, dy in frames:
                data += header({3: w, 4: h, 5: dx, 6: dy})
    write(name, data)


def menu_frames():
    png('/img/menu_bar.png', 16, 6, (120, 80, 40))
    png('/img/menu_corner.png', 10, 10, (80, 50, 20))
    png('/img/menu_side.png', 6, 2, (120, 80, 40))
    png('/img/menu_fill.png', 32, 2, (232, 216, 168))
    png('/img/menu_tick.png', 10, 10, (40, 160, 40))
    png('/img/menu_strip.png', 90, 3, (120, 80, 40))
    png('/img/menu_dot.png', 10, 3, (240, 200, 60))
    png('/img/menu_arrow.png', 8, 6, (200, 40, 40))
    records = [(5, 'menu_bar.png', {}, None), (8, 'menu_bar.png', {}, None)]
    records += [(i, 'menu_corner.png', {}, None) for i in (6, 7, 9, 10)]
    records += [(11, 'menu_side.png', {}, None), (12, 'menu_side.png', {}, None), (13, 'menu_fill.png', {}, None),
                (14, 'menu_tick.png', {}, None), (15, 'menu_strip.png', {}, None),
                (53, 'menu_arrow.png', {}, None), (54, 'menu_arrow.png', {}, None)]
    # Page frames 16-21: one dot each, shifted along the strip to the page's place.
    records += [(16 + k, 'menu_dot.png', {5: -38 + 15 * k}, None) for k in range(6)]
    cml('/oh_menu.cml', '/img/', records)


def actor_frames(name, rgb):
    png('/img/%s.png' % name, 24, 30, rgb)
    png('/img/shadow.png', 16, 4, (30, 30, 30))
    png('/img/corpse.png', 20, 6, (110, 20, 20))
    png('/img/icon_back.png', 10, 10, (250, 250, 250))
    icons = [(250, 220, 0), (0, 200, 220), (230, 30, 30)]
    for i, c in enumerate(icons):
        png('/img/icon_%d.png' % i, 6, 6, c)
    skills = [(200, 60, 200), (60, 60, 220), (220, 120, 0), (40, 200, 40), (200, 200, 200), (220, 40, 40), (0, 160, 160), (250, 250, 120)]
    for i, c in enumerate(skills):
        png('/img/skill_%d.png' % i, 12, 12, c)
    idle = [(16, 24, 0, 0), (16, 24, 0, -2), (16, 24, 0, -3), (16, 24, 0, -2)]
    walk = [(16, 24, 0, 0), (16, 24, 1, -2), (16, 24, 0, 0), (16, 24, -1, -2)]
    strike = [(20, 22, 2, 2), (16, 24, 0, 0)]
    cast = [(16, 28, 0, -4), (16, 26, 0, -2)]
    bones = []
    for facing in range(1, 5):
        bones += [(facing, 1, idle), (4 + facing, 1, walk), (8 + facing, 1, walk), (12 + facing, 1, walk),
                  (16 + facing, 0, strike), (20 + facing, 1, idle)]
    bones += [(25 + i, 0, cast) for i in range(5)]
    records = [(1, name + '.png', {}, bones), (-56, 'shadow.png', {}, None), (-55, 'corpse.png', {}, None),
               (-54, 'icon_back.png', {}, None)]
    records += [(-53 + i, 'icon_%d.png' % i, {5: 2, 6: 2}, None) for i in range(3)]
    records += [(-50 + i, 'skill_%d.png' % i, {}, None) for i in range(8)]
    cml('/%s.cml' % name, '/img/', records)


def magic_frames():
    png('/img/bolt.png', 8, 8, (255, 140, 0))
    png('/img/blast.png', 16, 16, (255, 230, 60))
    png('/img/puff.png', 12, 12, (235, 235, 235))
    png('/img/aura.png', 22, 6, (80, 220, 255))
    png('/img/hit.png', 10, 10, (255, 40, 40))
    png('/img/spark.png', 6, 6, (150, 200, 255))
    bones = []
    for fid in (0, 2, 4, 6):
        bones.append((fid, 1, [(8, 8, 4, -16), (7, 7, 4, -17), (8, 8, 5, -16)]))
    for fid in (1, 3, 5, 7):
        bones.append((fid, 0, [(12, 12, 2, -20), (16, 16, 0, -22)]))
    bones += [(8, 0, [(6, 6, 5, -14), (9, 9, 3, -16), (12, 12, 2, -18)]),
              (9, 1, [(22, 6, -3, -3), (22, 5, -3, -2), (22, 4, -3, -1), (22, 5, -3, -2)]),
              (10, 0, [(10, 10, 3, -18), (6, 6, 5, -16)])]
    bones += [(fid, 1, [(6, 6, 5, -16), (5, 5, 5, -17)]) for fid in (11, 12, 13, 14)]
    # Each image record carries the bones cut from it.
    by_image = {0: 'bolt.png', 1: 'blast.png', 8: 'puff.png', 9: 'aura.png', 10: 'hit.png', 11: 'spark.png'}
    groups = {}
    for bone in bones:
        fid = bone[0]
        image = by_image[0 if fid in (0, 2, 4, 6) else 1 if fid in (1, 3, 5, 7) else 11 if fid >= 11 else fid]
        groups.setdefault(image, []).append(bone)
    cml('/oh_magic.cml', '/img/', [(0, image, {}, bs) for image, bs in groups.items()])


def tile_frames():
    tiles = {1: ('ground_a.png', 32, 16, (76, 154, 60)), 2: ('ground_b.png', 32, 16, (62, 128, 48)),
             3: ('wall.png', 32, 30, (112, 112, 112)), 4: ('half.png', 32, 22, (150, 150, 150)),
             5: ('sign.png', 8, 20, (140, 90, 40)), 6: ('door.png', 20, 30, (70, 35, 15)),
             8: ('item_weapon.png', 10, 6, (210, 210, 230)), 9: ('item_armour.png', 10, 8, (60, 90, 220)),
             10: ('item_potion.png', 6, 9, (230, 40, 200))}
    for fid, (image, w, h, rgb) in tiles.items():
        png('/img/' + image, w, h, rgb)
    cml('/tiles.cml', '/img/', [(fid, t[0], {}, None) for fid, t in tiles.items()])


# ---------------------------------------------------------------- scripts

def text_ref(tid):
    return 0xF000 | tid


class Script:
    """A ScriptRunner resource: labels, data blocks, then code."""

    def __init__(self):
        self.blocks = b''
        self.code = b''
        self.labels = {}

    def block(self, kind, entries):
        """entries: (key, value) pairs; value is an int of the key's width, a str, or None (a
        flag); widths: a dict key -> bytes."""
        body = b''
        widths = WIDTHS[kind]
        for key, value in entries:
            body += bytes([key])
            if value is None:
                continue
            if isinstance(value, str):
                body += bytes([len(value)]) + value.encode()
            else:
                body += (value & ((1 << (8 * widths.get(key, 1))) - 1)).to_bytes(widths.get(key, 1), 'big')
        self.blocks += bytes([0x1e, kind]) + body + b'\x1f'

    def label(self, lid):
        self.labels[lid] = len(self.code)

    def op(self, *parts):
        for p in parts:
            if isinstance(p, str):
                self.code += p.encode()
            elif isinstance(p, bytes):
                self.code += p
            else:
                self.code += bytes([p & 0xff])

    def short(self, v):
        return struct.pack('>H', v & 0xffff)

    def s8(self, text):
        return bytes([len(text)]) + text.encode()

    def s16(self, text):
        return (self.short(text) if isinstance(text, int) else self.short(len(text)) + text.encode())

    def save(self, name):
        start = 1 + 3 * len(self.labels) + len(self.blocks) + 3
        head = bytes([len(self.labels)])
        for lid, off in sorted(self.labels.items()):
            head += bytes([lid]) + struct.pack('>H', start + off)
        write(name, head + self.blocks + b'\xff\0\0' + self.code)


# Two- and three-byte keys of each block kind (ScriptRunner's parsers); names (key 1) are strings
# or, in kinds 1, 2, 4, 5 and 8, text references.
WIDTHS = {0: {7: 2, 14: 2, 15: 2}, 1: {1: 2, 5: 3, 9: 2}, 2: {1: 2, 5: 3, 13: 2}, 4: {1: 2, 7: 2},
          5: {1: 2, 6: 2, 13: 2, 14: 2}, 8: {1: 2, 6: 3, 14: 2}, 9: {1: 2, 2: 2}, 10: {}}


def startup():
    s = Script()
    rows = [(0, 600, 0, 0), (1, 601, 602, 0), (2, 603, 604, 3), (3, 27, 606, 1), (4, 607, 608, 2)]
    for index, label, description, kind in rows:
        entries = [(0, index), (1, text_ref(label)), (2, text_ref(description) if description else 0), (3, kind)]
        if index == 1:
            entries.append((0x14, 2))
        s.block(9, entries)
    s.label(1)
    s.op(0x38, s.s8('/lang_en.txt'), 0)
    s.op(0x2d, 0x2c)
    for index in range(5):
        s.op(0x2f, index, 0, 0)
    s.op(0x02)
    s.label(2)
    s.op(0x30, 0x1d, s.s8('/level1.scr'), 0x02)
    s.save('/startup.scr')


def game_tables(s):
    """The tables both levels share, so the player carried over finds its rows again."""
    # Stats rows: 2 level, 3-9 the stats (7 the walking speed), 10 weapon, 11 equipment, 12 the
    # player's class template, 13 team, 14 sight, 15 reach, 18 home (1 keeps a skill), 19 skill,
    # 20 seconds between actions.
    s.block(0, [(0, 0), (1, 'Hero'), (2, 1), (12, 1), (13, 1)])
    s.block(0, [(0, 1), (1, 'Brute'), (2, 2), (3, 6), (4, 4), (5, 2), (6, 8), (7, 90), (8, 4), (9, 2),
                (10, 1), (13, 0), (14, 420), (15, 150), (18, 0), (20, 2)])
    s.block(0, [(0, 2), (1, 'Shaman'), (2, 2), (3, 4), (4, 8), (5, 2), (6, 6), (7, 80), (8, 3), (9, 2),
                (13, 0), (14, 520), (15, 440), (18, 1), (19, 2), (20, 3)])
    s.block(0, [(0, 3), (1, 'Warlock'), (2, 3), (3, 6), (4, 10), (5, 3), (6, 6), (7, 70), (8, 5), (9, 3),
                (13, 0), (14, 500), (15, 300), (18, 1), (19, 3), (20, 6)])
    # Weapons (kind 4): 2 type, 3 power, 7 description.
    for row, name, kind, power, desc in [(1, 'Club', 1, 4, 610), (2, 'Sword', 2, 6, 611), (3, 'Oak staff', 4, 3, 612),
                                         (4, 'Great axe', 3, 9, 613)]:
        s.block(4, [(0, row), (1, name), (2, kind), (3, power), (7, text_ref(desc))])
    # Equipment (kind 1): 2 type, 3 slot, 4 armour, 9 description.
    for row, name, kind, slot, armour, desc in [(1, 'Leather armour', 0, 0, 3, 614), (2, 'Iron helm', 1, 1, 2, 615),
                                                (3, 'Plate mail', 2, 0, 8, 616), (4, 'Chain shirt', 1, 0, 5, 623)]:
        s.block(1, [(0, row), (1, name), (2, kind), (3, slot), (4, armour), (9, text_ref(desc))])
    # Consumables (kind 2): 2 and 3 restore the pools, 5 a duration in ms, 3 then 11 raise the
    # pools' maxima meanwhile, 13 description. The potion is text 158.
    s.block(2, [(0, 1), (1, text_ref(158)), (2, 20), (3, 10), (13, text_ref(617))])
    s.block(2, [(0, 2), (1, 'Ether'), (3, 15), (13, text_ref(618))])
    s.block(2, [(0, 3), (1, 'Elixir'), (3, 10), (5, 8000), (11, 4), (13, text_ref(619))])
    # Class template (kind 5): 4 weapon, 5 equipment, 6 speed, 7-12 stats, 13 reach, 14 sight; its
    # route lists the item classes it may use, its targets its skills.
    s.block(5, [(0, 1), (1, 'Warrior'), (4, 2), (5, 1), (6, 120), (7, 10), (8, 8), (9, 5), (10, 6), (11, 8), (12, 3),
                (13, 210), (14, 420), (2, 1), (2, 3), (2, 5), (2, 6), (2, 8), (3, 1), (3, 4)])
    # Skills (kind 8): 2 type, 3-5 amounts by tier, 6 duration, 9 and 10 the tiers' levels, 11-13
    # costs, 14 radius.
    s.block(8, [(0, 1), (1, 'Stone skin'), (2, 0), (3, 8), (4, 12), (5, 16), (6, 6000), (9, 5), (10, 10), (11, 5), (12, 8), (13, 10)])
    s.block(8, [(0, 2), (1, 'Fire bolt'), (2, 3), (3, 6), (4, 8), (5, 10), (9, 5), (10, 10), (11, 3), (12, 4), (13, 5)])
    s.block(8, [(0, 3), (1, 'Summon'), (2, 2), (3, 1), (4, 2), (5, 3), (6, 3000), (9, 5), (10, 10), (11, 5), (12, 5), (13, 5), (14, 250)])
    s.block(8, [(0, 4), (1, 'Flame'), (2, 3), (3, 7), (4, 9), (5, 12), (9, 5), (10, 10), (11, 4), (12, 5), (13, 6)])
    # Drop table (kind 10): 1 the drop (kind << 6 | row), 2 one in how many, 3 how many there are.
    s.block(10, [(0, 1), (1, 2 << 6 | 1), (2, 1), (3, 3)])
    s.block(10, [(0, 2), (1, 1 << 6 | 2), (2, 1), (3, 1)])


def cell(x, y):
    """A world point inside cell (x, y) where an actor's whole footprint fits."""
    return x * 128 + 32, y * 128 + 96


def level_map(name, w, h, walls, halves, sign, door, items, spawns):
    ground = [1 + (x + y) % 2 for x in range(h) for y in range(w)]
    top = [0] * (w * h)
    flags = [0] * (w * h)
    for x in range(h):
        for y in range(w):
            if x in (0, h - 1) or y in (0, w - 1) or (x, y) in walls:
                top[x * w + y], flags[x * w + y] = 3, 1
    for (x, y), kind in halves.items():
        top[x * w + y], flags[x * w + y] = 4, kind
    events = []
    for place, frame in ((sign, 5), (door, 6)):
        if place:
            top[place[0] * w + place[1]] = frame
            events.append(place)
    data = bytes([w, h]) + bytes([len('/tiles.cml')]) + b'/tiles.cml' + bytes([2, 1]) + bytes(ground) + bytes([1]) + bytes(top)
    data += bytes(flags) + bytes([len(events)]) + b''.join(bytes([x, y, lid]) for x, y, lid in events)
    data += bytes([len(items)]) + b''.join(bytes(i) for i in items)
    data += bytes([len(spawns)])
    for row, (x, y), frames in spawns:
        data += bytes([row]) + struct.pack('>HH', x, y) + bytes([len(frames)]) + frames.encode()
    write(name, data)


def level1():
    level_map('/level1.map', 12, 12, {(6, 6), (6, 7), (7, 6)}, {(8, 8): 2, (10, 4): 3, (5, 9): 4, (10, 7): 5},
              (3, 5, 5), (10, 10, 6), [(5, 2, 2 << 6 | 1), (2, 6, 0 << 6 | 3), (8, 2, 0 << 6 | 4), (9, 4, 1 << 6 | 3), (7, 3, 1 << 6 | 4)],
              [(0, cell(2, 2), '/player.cml'), (1, cell(6, 3), '/melee.cml'), (2, cell(9, 7), '/caster.cml'),
               (3, cell(4, 9), '/summoner.cml')])
    s = Script()
    game_tables(s)
    s.label(1)
    s.op(0x08, s.s8('/level1.map'), s.s8('Forest'))
    s.op(0x20, 0, 0, 4)                                    # the player's death runs label 4
    s.op(0x20, 3, 0, 10)                                   # the warlock's death runs label 10
    s.op(0x2b, s.s8('Forest'))
    # The opening scene.
    s.op(0x49, 0x13, 0)
    s.op(0x12, 1, 0, 0, 0)                                 # fade to black ...
    s.op(0x12, 0, 0, 0, 0)                                 # ... and back
    s.op(0x03, s.s16('You wake in a quiet clearing. Something moves between the trees.'))
    s.op(0x0f, s.s16('Who dares to walk in my wood?'), 1, 3, s.short(0), s.short(40))
    s.op(0x19, s.short(cell(4, 9)[0]), s.short(cell(4, 9)[1]))     # the camera glides to the warlock
    s.op(0x44, 0, s.short(cell(4, 8)[0]), s.short(cell(4, 8)[1]))  # a puff beside it
    s.op(0x0b, s.short(700))
    s.op(0x1a, 0)                                          # and back to the player
    s.op(0x32, 4, 4, 5, 6, 200, 40, 40)                    # tinted cells
    s.op(0x10, 3, 5, 255, 220, 0)
    s.op(0x16, 70, 210, 1)                                 # darkness around the player
    s.op(0x35, 0, 2, s.s16('It is getting dark. The ground burns red where the warlock walked.'))
    s.op(0x16, 0, 0, 0)
    s.op(0x33, 4, 4, 5, 6)
    s.op(0x34, 1, 0, s.short(cell(5, 4)[0]), s.short(cell(5, 4)[1]))  # the brute walks in two legs
    s.op(0x1a, 0)
    s.op(0x11, 2, s.short(cell(9, 6)[0]), s.short(cell(9, 6)[1]), 0x15, 1, 2)  # the shaman steps
    s.op(0x2e, 1, 3)                                       # a status icon over the brute
    s.op(0x27, s.s16('/sound.wav'), 0, 1, 80)
    s.op(0x03, s.s16('Press FIRE to fight at once, or UP to look around first.'))
    s.op(0x3d, 0x0e, 4, 7, 0x0e, 0, 8, 0x02)               # keys to the script; fire: label 7, up: 8
    s.label(7)
    s.op(0x1c, 0, 0x17, 9, 0x02)
    s.label(8)
    s.op(0x1c, 4, 0x19, s.short(cell(9, 7)[0]), s.short(cell(9, 7)[1]))
    s.op(0x0f, s.s16('My fire will find you.'), 3, 2, s.short(0), s.short(40))
    s.op(0x1a, 0, 0x17, 9, 0x02)
    s.label(9)
    s.op(0x2e, 1, 0, 0x4e, 1, 1, 0x4e, 2, 1, 0x4e, 3, 1)   # the enemies wake
    s.op(0x4a, 0x0c, 0x13, 1, 0x02)
    s.label(4)
    s.op(0x13, 0, 0x42, s.s16(text_ref(620)), 0x1d, s.s8('/startup.scr'), 0x02)
    s.label(5)
    s.op(0x03, s.s16(text_ref(621)), 0x02)
    s.label(6)
    s.op(0x1d, s.s8('/level2.scr'), 0x02)
    s.label(10)
    s.op(0x42, s.s16('The warlock falls.'), 0x02)
    s.save('/level1.scr')


def level2():
    level_map('/level2.map', 8, 8, set(), {(6, 2): 2}, (5, 2, 5), None, [(2, 5, 1 << 6 | 3)],
              [(0, cell(2, 2), '/player.cml'), (1, cell(5, 5), '/melee.cml')])
    s = Script()
    game_tables(s)
    s.label(1)
    s.op(0x08, s.s8('/level2.map'), s.s8('Ruins'), 0x20, 0, 0, 4, 0x2b, s.s8('Ruins'))
    s.op(0x03, s.s16('The path leads on into old ruins.'), 0x4e, 1, 1, 0x02)
    s.label(4)
    s.op(0x13, 0, 0x42, s.s16(text_ref(620)), 0x1d, s.s8('/startup.scr'), 0x02)
    s.label(5)
    s.op(0x03, s.s16(text_ref(622)), 0x02)
    s.save('/level2.scr')


if __name__ == '__main__':
    menu_frames()
    for name, rgb in (('player', (40, 80, 230)), ('melee', (200, 40, 40)), ('caster', (150, 40, 190)),
                      ('summoner', (230, 120, 20)), ('oh_scamp', (180, 220, 40))):
        actor_frames(name, rgb)
    magic_frames()
    tile_frames()
    wav('/sound.wav', 440, 250)
    startup()
    level1()
    level2()
