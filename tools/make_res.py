#!/usr/bin/env python3
"""Writes the game's placeholder data files (/g /l /s /a /d1../d13 /snd) into the directory
given as argument (e.g. src/main/resources). Every entry the code reads is present and non-empty; art is plain, each string is its own number."""
import math, os, struct, sys, zlib

def u16(v): return struct.pack('<H', v & 0xFFFF)
def u32(v): return struct.pack('<I', v & 0xFFFFFFFF)

def pack(entries):
    """loadResourceTable: u16 N, N u32 start offsets (from the end of the header), data.
    The last offset is the end, so N = len(entries) + 1."""
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return u16(len(offs)) + b''.join(u32(o) for o in offs) + b''.join(entries)

def rle(colour, n, bits):
    """Pixel format 0x64F0 (decodePalettePixels): low `bits` bits colour, the rest run-1."""
    out, most = b'', 1 << (8 - bits)
    while n:
        r = min(n, most)
        out += bytes([(r - 1) << bits | colour])
        n -= r
    return out

def sprite(modules, frames, anims, palettes):
    """loadSprite, kind 0, flag bit 24 (colour tables + pixel data).
    modules: [(w, h, colour)]; frames: [[(module, ox, oy)] parts]; anims: [frame count]
    (every animation frame shows frame 0 for 1 tick); palettes: [[ARGB per colour]]."""
    colours = len(palettes[0])
    bits = (colours - 1).bit_length()
    parts = [p for f in frames for p in f]
    b = b'\0' + u16(len(modules))                                # kind 0, modules
    b += bytes(m[0] for m in modules) + bytes(m[1] for m in modules)
    b += u16(len(parts))                                         # parts: module, ox, oy, flags
    b += bytes(p[0] for p in parts) + bytes(p[1] & 255 for p in parts)
    b += bytes(p[2] & 255 for p in parts) + bytes(len(parts))
    b += u16(len(frames)) + bytes(len(f) for f in frames)       # parts per frame
    n = sum(anims)                                               # animation frames
    b += u16(n) + bytes(n) + b'\1' * n + bytes(3 * n)            # frame 0, 1 tick, ox, oy, flags
    b += u16(len(anims)) + bytes(anims)                          # frames per animation
    b += b'\0\0' + u32(1 << 24)                                  # pad, flags: colour tables
    b += u16(0x8888) + bytes([len(palettes), colours & 255])
    b += b''.join(u32(c) for p in palettes for c in p)           # ARGB, little-endian
    b += u16(0x64F0)
    for w, h, c in modules:
        d = rle(c, w * h, bits)
        b += u16(len(d)) + d
    return b

def colour(sheet, pal):
    rgb = ((sheet * 97 + 64) % 192 + 48) << 16 | ((sheet * 57 + 128) % 192 + 48) << 8 | ((sheet * 151 + 32) % 192 + 48)
    return 0xFF000000 | rgb ^ (pal * 0x5A5A5A)

# Sheet id -> needs: n = frames = animations (largest index the code uses + 1), k = frames per
# animation (kx: per animation), pal = palettes, mods = modules, fm = {frame: module}.
PERSON = dict(k=5, kx={75: 12, 120: 12})
NEEDS = {0: dict(n=151, **PERSON), 1: dict(n=7), 2: dict(n=146, **PERSON), 3: dict(n=7),
         4: dict(pal=2), 5: dict(n=18, mods=2, pal=3, fm={1: 1}),
         6: dict(n=71, kx={0: 4, 1: 2, 2: 2, 15: 4, 16: 4, 18: 4, 20: 2}), 7: dict(n=5),
         8: dict(n=15, k=9, pal=2), 9: dict(pal=2), 10: dict(n=5), 11: dict(n=8, k=4), 12: dict(n=3),
         14: dict(n=12), 15: dict(n=9, mods=6), 16: dict(n=16), 19: dict(n=8), 22: dict(n=25),
         23: dict(n=16, k=3, pal=2), 24: dict(pal=2), 26: dict(n=3, pal=2, kx={0: 2}), 27: dict(n=9),
         28: dict(k=7), 30: dict(n=3, kx={0: 4, 2: 4}), 33: dict(n=4), 34: dict(n=2, mods=2),
         37: dict(n=146, **PERSON), 38: dict(n=4), 42: dict(n=2, k=3), 43: dict(n=5),
         44: dict(pal=2), 50: dict(n=4)}

def sheet(i):
    d = NEEDS.get(i, {})
    n, k, kx, fm = d.get('n', 1), d.get('k', 1), d.get('kx', {}), d.get('fm', {})
    return sprite([(16, 16, 0)] * d.get('mods', 1),
                  [[(fm.get(f, 0), -8, -8)] for f in range(n)],
                  [kx.get(a, k) for a in range(n)],
                  [[colour(i, p)] for p in range(d.get('pal', 1))])

FONT_PAL = [[0xFFFFFFFF], [0xFFFFFF00], [0xFF808080], [0xFFFF4040]]
def font(w, h):
    """Glyph module w x h (module 1 the same: drawLines reads the height of module 1);
    frame 0 holds one part (module 0, x offset 1 = letter spacing); the shared char map
    (/d1 entry 2) sends every character to that part."""
    return sprite([(w, h, 0), (w, h, 0)], [[(0, 1, 0)]], [], FONT_PAL)

SOLID = (3, 4, 5)
TILES = sprite([(16, 16, 0), (16, 16, 1)],                        # floor, wall
               [[(1 if c in SOLID else 0, 0, 0)] for c in range(16)], [],
               [[0xFF305030, 0xFFA0A0A0]])
PALETTE_MAP = bytes(range(16))                                   # tile code c has type c

REMAP = u16(0) + u16(0)                                          # module 0 -> module 0

def strings():
    text = [str(i).encode() for i in range(525)]
    text[42] = b'http://localhost/42'                            # IntegrityCheck.verify
    text[99] = b'99 99'                                          # split into words
    for i in range(448, 525, 11):                                # the rules pages end at '*'
        text[i] = b'*'
    body, offs = b'', []
    for t in text:
        body += t + b'\0'
        offs.append(len(body))
    return [body, u16(len(offs)) + b''.join(u16(o) for o in offs)]

W, H, START = 16, 15, (40, 120)                                  # map in tiles, start in pixels

def rec(op, extra, x, y, args=(), points=()):
    """One object-script record (resetLevel): u8 4 + len(args), s16 opcode, extra (the object's id),
    x, y (pixels), the args, s16 point count, then the points' s16 triples."""
    return (bytes([4 + len(args)]) + b''.join(u16(v) for v in (op, extra, x, y) + tuple(args))
            + u16(len(points)) + b''.join(u16(v) for p in points for v in p))

class Level:
    """A level p: a map of tile codes (paletteMap gives code c the type c) walled at its border,
    the player's start and arrival point START (tile 2, 7, kept floor on every level: the exit of the
    level before leads there), an exit to the next level (the last one to the ending), the level's
    own object records and its page script (/d13 entry 75 + p)."""
    def __init__(self, p, w=W, h=H):
        self.p, self.w, self.h = p, w, h
        self.cells = bytearray(3 if x in (0, w - 1) or y in (0, h - 1) else 0 for y in range(h) for x in range(w))
        self.exit = (w * 16 - 48, 96, 16, 48)                   # area x, y, width, height in pixels
        self.recs = []
        self.pages = b'\0'

    def size(self, w, h):
        self.__init__(self.p, w, h)

    def tile(self, x, y, code, w=1, h=1):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.cells[j * self.w + i] = code

    def add(self, op, extra, x, y, args=(), points=()):
        self.recs.append(rec(op, extra, x, y, args, points))

    def data(self):
        nxt = self.p + 1 if self.p < 24 else 1000                 # 1000: enterScreen -> ending
        x, y, w, h = self.exit
        script = rec(20, 0, *START) + rec(10, 1, x, y, (1, w, h, nxt) + START + (3,)) + b''.join(self.recs)
        return bytes(self.cells), bytes([self.w, self.h]), script, self.pages

# What each level holds, one function a level (README: the data list).

def level_0(L):
    pass

def level_1(L):
    """Scripts: a cutscene (page 1: an animation of sheet 18, drawn on this level only, and the
    lines 150, 151; it lists objective 3), objective 3 (talk to person 20), that person's
    conversation (/d11 links 160, 161), a message (170 as the objective text)."""
    L.size(24, 15)
    L.add(0, 0, 0, 0, (0, 18, -1))                             # no cell entry: loads sheet 18 for the page
    L.add(17, 10, 96, 16, (3, 16, 208, 1, 0, 0, -1))           # trigger 37, once: the player (id 0) runs page 1
    L.add(16, 11, 144, 16, (3, 16, 208, 3, 5, 0, 1, 20, 0, 1))  # trigger 36, once: objective 3, talk to 20
    L.add(21, 20, 224, 104, (0, 1, 0, 1, 0))                   # person 20: links on layer 0, stands
    L.add(14, 12, 288, 16, (3, 16, 208, -2, 31, 170, 0))       # trigger 34, once: command 31, message 170
    L.pages = page((1, [(2, 0, 0, [(0, [])]),                 # holds the player; its end stands them on a tile
                        (3, 1, 18, [(0, [c_place(120, 72), c_anim(0)]), (24, [c_place(200, 72)])]),
                        (0, 0, None, [(1, [c_speaker(0), c_say(150), c_say(151)]), (2, [c_command(10, 3)])])]))

def level_2(L):
    pass

def level_3(L):
    pass

def level_4(L):
    pass

def level_5(L):
    """The radio (command 150) and the code entry (170 starts the 900-tick timer, 171 opens the
    entry; the right code runs page 0, which says 180), with a checkpoint (200) between them."""
    L.size(24, 15)
    L.add(11, 10, 96, 16, (3, 16, 208, 150))                   # trigger 31, once: the radio
    L.add(11, 11, 144, 16, (3, 16, 208, 200))                  # trigger 31, once: checkpoint, message 44
    L.add(11, 12, 192, 16, (3, 16, 208, 170))                  # trigger 31, once: the timer
    L.add(11, 13, 240, 16, (1, 16, 208, 171))                  # trigger 31: the code entry, while the timer runs
    L.pages = page((0, [(0, 0, None, [(0, [c_speaker(0), c_say(180)])])]))

def level_6(L):
    pass

def level_7(L):
    pass

def level_8(L):
    pass

def level_9(L):
    pass

def level_10(L):
    pass

def level_11(L):
    pass

def level_12(L):
    pass

def level_13(L):
    pass

def level_14(L):
    pass

def level_15(L):
    pass

def level_16(L):
    """The fade-in (on arrival); a camera trigger that holds the view on the spot where sparkles
    (a ring of rising 139-142 with 135 above it) go up as the player comes by, and one beyond
    that gives the view back to the player."""
    L.size(40, 15)
    L.add(19, 10, 96, 16, (1, 16, 208, 3, 11, 0, 0))           # trigger 39: the camera holds on 11 (mode 3)
    L.add(9, 11, 320, 120, (3, -64, -104, 16, 208, 0, -40, 2))  # trigger 41, once: sparkles round (320, 120)
    L.add(19, 12, 384, 16, (1, 16, 208, 0, 0, 0, 0))           # trigger 39: the camera follows the player again

def level_17(L):
    pass

def level_18(L):
    pass

def level_19(L):
    pass

def level_20(L):
    pass

def level_21(L):
    pass

def level_22(L):
    """The title card 134 (on arrival), the flashlight, a trigger that makes it flicker (180)."""
    L.add(14, 10, 112, 16, (3, 16, 208, -2, 180, 40, 0))       # trigger 34, once: command 180, 40 ticks

def level_23(L):
    pass

def level_24(L):
    """The flashlight, the blackout (185), then a trigger that puts the flashlight out (181)."""
    L.add(11, 10, 80, 16, (3, 16, 208, 185))                   # trigger 31, once: the blackout
    L.add(11, 11, 144, 16, (3, 16, 208, 181))                  # trigger 31, once: the flashlight off

# Page scripts (/d13 entry 75 + p, loadScript; run by updateSprite) and /d11 dialogue links
# (loadTiles), for the levels above.

def page(*items):
    """A page script: items (id, objects), a trigger 37 or activateItem runs one by id, enterPage by
    index. An object is (type, flags, arg, steps): type 0 plain, 1 the camera, 2 the level object
    of id arg, 3 an animation of sprite sheet arg (placed by c_place); flags 1 glides to the next
    step's place, 2 keeps it running after the page; steps [(tick, commands)], ticks counted from
    the page's start, strictly increasing."""
    head, body = bytes([len(items)]), b''
    for pid, objs in items:
        head += u16(pid) + bytes([len(objs)])
        for typ, flags, arg, steps in objs:
            body += bytes([typ, flags]) + (u16(arg) if typ in (2, 3) else b'') + u16(len(steps))
            for t, cmds in steps:
                body += u16(t) + bytes([len(cmds)]) + b''.join(cmds)
    return head + body

def c_place(x, y): return bytes([41]) + u16(x) + u16(y)          # the animation to x, y
def c_anim(a): return bytes([42, a])                            # its animation
def c_speaker(obj): return bytes([101]) + u16(obj)              # who says the next lines (object id)
def c_say(text): return bytes([100]) + u16(text)                # a line: string id, shown until a key
def c_command(n, v): return bytes([38]) + u16(n) + u16(v)        # script command n with v (startEffect)

def links(step, layers):
    """One /d11 entry: what people say while objective step `step` is current (currentLevel), by
    layer (a person's layer: args[0] of opcode 21): (string id, flags) in turn, flags 1 said once,
    2 said by the player."""
    b = b'\0' + u16(0) + u16(step)
    for layer, said in sorted(layers.items()):
        b += b'\0' + u16(1) + u16(layer)
        b += b''.join(b'\0' + u16(2) + u16(f) + u16(t) for t, f in said)
    return b

def level(p):
    L = Level(p)
    globals()['level_%d' % p](L)
    return L.data()

# /d11 (loadTiles): the dialogue links, one entry each.
LINKS = [links(3, {0: [(160, 1), (161, 3)]})]                 # level 1: person 20 during objective 3

def png():
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b'\0\0\0\0')) + chunk(b'IEND', b''))

MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\0\xff\x2f\0'

def files():
    lv = [level(p) for p in range(25)]
    cosine = b''.join(u16(round(256 * math.cos(math.radians(i)))) for i in range(181))  # sinFixed mirrors onto 360 - a
    layer = bytes([0] + [6] * 9 + [7] * 3 + [0] * 2)             # 1 x 15: fill, patterns 0..13
    return {
        'g': png(),
        'l': pack([sheet(53)]),
        's': pack(strings()),
        'a': pack([sheet(56)]),
        'd1': pack([font(6, 10), font(5, 7), bytes(256), cosine]),
        'd2': pack([sheet(54), sheet(55)]),
        'd3': pack([sheet(0)] + [REMAP] * 21),
        'd4': pack([sheet(i) for i in range(1, 8)]),
        'd5': pack([sheet(i) for i in range(8, 16)] + [REMAP] * 5),
        'd6': pack([sheet(i) for i in range(16, 22)]),
        'd7': pack([sheet(i) for i in range(22, 31)]),
        'd8': pack([sheet(i) for i in range(31, 36)]),
        'd9': pack([sheet(i) for i in range(36, 51)] + [REMAP]),
        'd10': pack([TILES, PALETTE_MAP] * 4),
        'd11': pack(LINKS),
        'd12': pack([layer, bytes([1, 15])] * 3),
        'd13': pack([l[0] for l in lv] + [l[1] for l in lv] + [l[2] for l in lv] + [l[3] for l in lv]),
        'snd': pack([MIDI] * 18),
    }

if __name__ == '__main__':
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    total = 0
    for name, data in files().items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)
        total += len(data)
        print('%-4s %6d' % (name, len(data)))
    print('all  %6d' % total)
