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

def sprite(modules, frames, anims, palettes, offsets=None):
    """loadSprite, kind 0, flag bit 24 (colour tables + pixel data).
    modules: [(w, h, colour)]; frames: [[(module, ox, oy)] parts]; anims: [frame count]
    (every animation frame shows frame 0 for 1 tick); palettes: [[ARGB per colour]];
    offsets: [(ox, oy)] per animation frame (an object with flag 0x20000 moves by them), else 0."""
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
    offsets = offsets or [(0, 0)] * n
    b += u16(n) + bytes(n) + b'\1' * n                            # frame 0, 1 tick,
    b += bytes(o[0] & 255 for o in offsets) + bytes(o[1] & 255 for o in offsets) + bytes(n)  # ox, oy, flags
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
# animation (kx: per animation), pal = palettes, mods = modules, fm = {frame: module},
# moves = {animation: [(ox, oy) per frame]} for the objects that move by their frames' offsets.
PERSON = dict(k=5, kx={75: 12, 120: 12})
# Fire (sheet 10, animation 0) lasts as long as its animation: it spreads to the grass around at its
# 35th update and burns its own tile out at its 40th, so that animation has 48 frames. The hazard
# levels' fountain is frame 60 of sheet 8 (cell entry 8/60); type 52 draws animation 1 of sheet 17.
# A block (sheet 15) pushed or pulled plays animation 3 + direction (up, down, left, right): 4 frames
# of 4 px make the 16-px step. A critter (sheet 27) walks one tile up, down, left, right in
# animations 4-7 (the fall is 5), 5 frames of 4 px.
DIRS = ((0, -1), (0, 1), (-1, 0), (1, 0))
BLOCK_MOVES = {3 + d: [(dx * 4 * k, dy * 4 * k) for k in range(1, 5)] for d, (dx, dy) in enumerate(DIRS)}
CRITTER_MOVES = {4 + d: [(dx * 4 * k, dy * 4 * k) for k in range(5)] for d, (dx, dy) in enumerate(DIRS)}
NEEDS = {0: dict(n=151, **PERSON), 1: dict(n=7), 2: dict(n=146, **PERSON), 3: dict(n=7),
         4: dict(pal=2), 5: dict(n=18, mods=2, pal=3, fm={1: 1}),
         6: dict(n=71, kx={0: 4, 1: 2, 2: 2, 15: 4, 16: 4, 18: 4, 20: 2}), 7: dict(n=5),
         8: dict(n=61, k=9, pal=2), 9: dict(pal=2), 10: dict(n=5, kx={0: 48}), 11: dict(n=8, k=4),
         12: dict(n=3), 14: dict(n=12), 15: dict(n=9, mods=6, moves=BLOCK_MOVES), 16: dict(n=16),
         17: dict(n=2), 19: dict(n=8), 22: dict(n=25), 23: dict(n=16, k=3, pal=2), 24: dict(pal=2),
         26: dict(n=3, pal=2, kx={0: 2}), 27: dict(n=9, moves=CRITTER_MOVES),
         28: dict(k=7), 30: dict(n=3, kx={0: 4, 2: 4}), 33: dict(n=4), 34: dict(n=2, mods=2),
         37: dict(n=146, **PERSON), 38: dict(n=4), 42: dict(n=2, k=3), 43: dict(n=5),
         44: dict(pal=2), 50: dict(n=4)}

def sheet(i):
    d = NEEDS.get(i, {})
    n, k, kx, fm, moves = d.get('n', 1), d.get('k', 1), d.get('kx', {}), d.get('fm', {}), d.get('moves', {})
    anims = [len(moves[a]) if a in moves else kx.get(a, k) for a in range(n)]
    return sprite([(16, 16, 0)] * d.get('mods', 1),
                  [[(fm.get(f, 0), -8, -8)] for f in range(n)], anims,
                  [[colour(i, p)] for p in range(d.get('pal', 1))],
                  [o for a in range(n) for o in moves.get(a, [(0, 0)] * anims[a])])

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

# Builders for the levels below.

def at(tx, ty):
    """The pixel centre of tile (tx, ty)."""
    return tx * 16 + 8, ty * 16 + 8

def corridor(L):
    """Walls all over the map but a corridor on rows 6 to 8 from the left wall to the right one."""
    L.tile(0, 0, 3, L.w, L.h)
    L.tile(1, 6, 0, L.w - 2, 3)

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
def c_command(n, v): return bytes([38]) + u16(n) + u16(v)        # script command n with v (runScriptCommand)
def c_op(op, *shorts): return bytes([op]) + b''.join(u16(v) for v in shorts)  # any command, s16 arguments

def links(step, layers):
    """One /d11 entry: what people say while objective step `step` is current (objectiveStep), by
    layer (a person's layer: args[0] of opcode 21): (string id, flags) in turn, flags 1 said once,
    2 said by the player."""
    b = b'\0' + u16(0) + u16(step)
    for layer, said in sorted(layers.items()):
        b += b'\0' + u16(1) + u16(layer)
        b += b''.join(b'\0' + u16(2) + u16(f) + u16(t) for t, f in said)
    return b

# What each level holds, one function a level (README: the data list).

def level_0(L):
    # The first level, 16x15; row 7 from the start to the exit stays free (LevelTest walks it).
    L.add(7, 10, 104, 104, (0,))                  # person to talk to (sheet 37, links layer 4: LINKS), tile (6, 6)
    L.add(39, 11, 56, 168, (-1,))                 # person who follows the player (sheet 2, mode 21), tile (3, 10)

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
    """Terrain, met in this order along the corridor (rows 6-8) from the start to the exit (column
    27): grass (6) over its lower edge (7), where the player walks slowly and, standing still, hides
    from the guard (type 5) that comes down from its lookout above to watch it; mud (11) between
    banks of deep mud (10), which slows the player and leaves a trail; spikes (12), which hurt and
    push back; the sinking tile (13), a hole (1) and a wall (4), which the player walks round; and
    quicksand (15) in a pit below the corridor, which swallows a player who steps in."""
    L.size(30, 15)
    corridor(L)
    L.tile(6, 6, 6, 3, 2)                                        # grass, and its lower edge
    L.tile(6, 8, 7, 3)
    L.tile(6, 1, 0, 3, 5)                                        # the guard's lookout
    L.add(22, 10, 120, 40, (0, 1), ((0, 0, 70), (0, 48, 30)))    # guard: waits 70, looks 30
    L.tile(11, 7, 11, 3)                                         # mud between deep mud
    L.tile(11, 6, 10, 3)
    L.tile(11, 8, 10, 3)
    L.tile(16, 7, 12)                                            # spikes
    L.tile(19, 7, 13)                                            # the sinking tile
    L.tile(21, 8, 1)                                             # a hole
    L.tile(23, 7, 4)                                             # a wall
    L.tile(24, 9, 15, 3, 2)                                      # quicksand

def level_3(L):
    """Items and what lives in the grass, along the corridor (rows 6-8): pickups of the gun (tab 1),
    the slash (tab 2) and a bomb (tab 3), and a bomb lying on the floor (type 9); a lurker (type 8)
    in its hole (1), for the gun; a grass patch hiding a bomb, for the slash; the lurker's grass
    field (its area, 3x3), where it bites, and which a bomb sets on fire; a checkpoint (trigger 31,
    command 200); a grass strip that a trap (trigger 31, -2) sets on fire as the player steps in;
    health (+50) and full health; the exit (column 35)."""
    L.size(38, 15)
    corridor(L)
    L.add(28, 20, 72, 120, (1,))                                 # the gun
    L.add(28, 21, 88, 120, (2,))                                 # the slash
    L.add(28, 22, 104, 120, (3,))                                # a bomb
    L.add(26, 23, 120, 120, (1,))                                # a bomb on the floor
    L.add(25, 24, 184, 104, (1, 0, -1))                          # lurker in its hole at (11, 6)
    L.tile(14, 6, 6, 2, 2)                                       # grass patch hiding a bomb
    L.tile(14, 8, 7, 2)
    L.add(28, 25, 232, 104, (3,))
    L.tile(19, 6, 6, 3, 3)                                       # the lurker's field, its area 1
    L.add(60, 1, 304, 96, (47, 47))
    L.add(25, 26, 344, 120, (1, 0, 1))
    L.add(11, 27, 368, 96, (3, 15, 47, 200))                     # checkpoint at column 23
    L.tile(25, 6, 6, 3, 3)                                       # grass strip, its first column a trap
    L.add(11, 28, 400, 96, (3, 15, 47, -2))
    L.add(28, 29, 472, 120, (100,))                              # health +50 at (29, 7)
    L.add(28, 30, 520, 120, (101,))                              # full health at (32, 7)

def level_4(L):
    L.size(24, 15)
    # Lever and block: the block (type 80, group 4) walls row 7 at column 6; FIRE at the lever
    # (column 4, row 6) sends event 18 to the blocks in area 0, and the block slides up into the
    # alcove at (6, 6).
    L.tile(5, 1, 3, 3, 5); L.tile(5, 6, 3); L.tile(7, 6, 3)  # walls round the alcove (6, 6)
    L.tile(5, 8, 3, 3, 6)                         # and below row 7: column 6 passes on row 7 only
    L.add(60, 40, 96, 112, (16, 16))              # area 0: the block's tile (6, 7)
    L.add(51, 41, 104, 120, (3, 0))               # block, solid
    L.add(46, 42, 72, 104, (0, 0, 0, 4))          # lever: area 0, up, 4 px a tick
    # Door: walls rows 1-5 and 8-13 of columns 11-12 leave rows 6-7, which the door (type 24,
    # linked to the exit, id 1, which it disarms while shut) closes; the plate (trigger 44, event 40
    # with -1: once each update while the player stands on it) hits the door open in 4 updates.
    L.tile(11, 1, 3, 2, 5); L.tile(11, 8, 3, 2, 6)
    L.add(6, 43, 192, 120, (1,))                  # door on tiles (11-12, 6-7)
    L.add(48, 44, 128, 112, (1, 32, 16, 43, 0, -1))  # plate on tiles (8-9, 7)
    # Drag: a pocket below row 7 (column 16 down to row 9, row 9 from column 14); the switch
    # (type 10, state 0) at (14, 9) makes its tile a hole (type 13); stepping down onto (16, 9)
    # (trigger 43, mode 1, once) has the player drag the sleeping guard (id 46) left, FIRE by FIRE,
    # into it, where it sinks (state 12, then 3 and 4).
    L.tile(13, 8, 3, 3, 1); L.tile(17, 8, 3, 1, 1)
    L.tile(13, 9, 3); L.tile(17, 9, 3)
    L.tile(13, 10, 3, 5, 1)
    L.add(27, 45, 232, 152, (0,))                 # switch on tile (14, 9): a hole
    L.add(22, 46, 248, 152, (1, 0))               # guard asleep (state 13) to drag, tile (15, 9)
    L.add(49, 47, 256, 144, (3, 1, 46, -1))       # trigger 43 on tile (16, 9): drag guard 46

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
    """Boss level (the slash when started from the level list): a guard (type 5, opcode 22) walks a
    route of two points along the start row, its vision cone ahead; facing the player within 64 px
    it alerts, chases and hits to kill. It waits 40 ticks at each end, still facing on, so a player
    can follow it and knock it out from behind (FIRE close behind it)."""
    L.size(28, 15)
    L.add(22, 61, 152, 120, (0, 3), [(0, 0, 40), (128, 0, 40)]) # guard at tile (9, 7), to (17, 7)

def level_7(L):
    """The launch trap on the start row, a ram's lane across the way down to the exit, a fountain
    to drink at and the loader's plain props."""
    L.size(20, 15)
    L.exit = (272, 176, 16, 48)                      # rows 11-13, below the ram's lane
    L.add(43, 701, 88, 120, (3, 6, 0))               # launch trap (5,7): 6 ticks after a step on it, flies right
    L.add(8, 702, 168, 168, (20, 8, 0))              # ram on row 10, wall to wall: waits 20, winds up 8
    L.tile(14, 13, 3)
    L.add(0, 703, 232, 216, (0, 8, 60))              # fountain on (14,13): fire beside it heals 50
    L.add(3, 704, 56, 72, ())                        # props: type 51 (sheet 18), 52 (16, 17), 55 (44),
    L.add(4, 705, 104, 72, ())                       # 88 (35), 87 (34, walls the tile to its left)
    L.add(5, 706, 152, 72, (1, 0))
    L.add(37, 707, 200, 72, (0,))
    L.add(36, 708, 136, 216, (0,))

def level_8(L):
    """A swooper area and a barrel dispenser on the way to the exit (no hole or bomb sheet here)."""
    L.size(20, 15)
    L.add(15, 801, 64, 80, (1, 64, 80))              # swooper area, (4,5) to (7,9)
    L.add(44, 802, 176, 80, (1, 16, 80, 7, 2, 2))    # dispenser area (11,5) to (11,9): a barrel from (18,7) rolls left

def level_9(L):
    """The critter's level: a slash to pick up, a spawner that drops critters from the ceiling and
    a critter wandering in its corridor."""
    L.size(20, 15)
    L.add(28, 901, 72, 120, (2,))                    # the slash
    L.add(70, 902, 120, 88, (-56, 16, 32, 48, 2, -1, 1, 1, 60, 0))  # spawner (7,5): critters land on (7,7)
    L.add(60, 910, 160, 112, (96, 16))               # the critter's corridor, (10,7) to (15,7)
    L.add(29, 903, 200, 120, (0, 910))               # critter

def level_10(L):
    """The collectibles (pickups of tab 5): three on the start row at columns 5, 8 and 11 (the exit
    at 17); the HUD counts them (string 68, n/3) and the third opens page 0 of the level's page
    script, a page that ends on its own."""
    L.size(20, 15)
    for i, x in enumerate((88, 136, 184)):
        L.add(28, 10 + i, x, 120, (5,))
    L.pages = page((0, [(0, 0, None, [(1, [])])]))               # page 0: one plain step at frame 1

def level_11(L):
    L.size(40, 15)
    # Carry: the person (mode 10, kind 2: the companion) near the start, targeted by the cursor
    # from the start tile (trigger 32); FIRE beside them lifts them (player states 20-22), the
    # delivery zone (trigger 33, hitEntity) shows and takes them (state 23) at (560, 120).
    L.add(12, 50, 32, 112, (1, 16, 16, 51))       # trigger 32 on the start tile: cursor on 51
    L.add(21, 51, 88, 120, (24, 10, 52, 1, 0))    # person to carry, tile (5, 7); zone 52
    L.add(13, 52, 560, 120, (1, 51, -1, -1))      # delivery zone round tile (35, 7)

def level_12(L):
    """Blocks: a block to grab, push and pull down a walled corridor, over a hole (type 89) it fills
    and into a pit (tile 13) it sinks into; then a block to push onto a plate (trigger 37) whose page
    lowers the gate block standing in area 700 (opcode 60), the way to the exit."""
    L.size(24, 15)
    L.tile(4, 1, 3, 9, 6)                                        # corridor x 4..12 on row 7
    L.tile(4, 8, 3, 9, 6)
    L.tile(11, 7, 13)                                            # the pit the block sinks into
    L.tile(19, 1, 3, 1, 6)                                       # the wall with the gate at (19, 7)
    L.tile(19, 8, 3, 1, 6)
    L.add(51, 121, *at(5, 7), (0, 0))                            # block A: grab, push, pull
    L.add(38, 122, *at(8, 7))                                    # hole: block A fills it
    L.add(51, 123, *at(15, 8), (0, 0))                           # block C: pushed down onto the plate
    L.add(17, 124, 240, 176, (3, 16, 16, 12, 123, 0))            # plate (15, 11): block C starts page 12
    L.add(51, 125, *at(19, 7), (3, 0))                           # gate block, solid (tile 4) at rest
    L.add(60, 700, 304, 112, (15, 15))                           # area 700: the gate's tile
    L.pages = page((12, [(0, 0, None, [(1, [c_op(12, 312, 120)]),        # camera on the gate
                                       (10, [c_op(34, 700, 63)]),       # blocks in area 700 lower
                                       (30, [])])]))

def level_13(L):
    """A grass field on the start row held by two lurkers (type 8, opcode 25, bound to the field's
    area, opcode 60): their bite raises the alarm, which drains health. Then a pen above the row,
    walled across, with a chaser (type 7, opcode 24) above the wall: bound to an area reaching
    just below the pen, it drifts through the wall after the player and catches one who steps up
    from the start row; the start row itself stays out of its reach."""
    L.size(30, 15)
    L.tile(5, 4, 6, 6, 7)                                        # grass, tiles 5-10 x 4-10
    L.add(60, 2, 80, 64, (96, 112))                              # area 2: the grass
    L.add(25, 62, 120, 72, (0, 0, 2))                            # lurkers, alarm bite
    L.add(25, 64, 152, 152, (0, 0, 2))
    L.tile(13, 1, 4, 1, 5)                                       # pen walls, tiles 13-24 x 1-5
    L.tile(24, 1, 4, 1, 5)
    L.tile(14, 3, 4, 10, 1)                                      # the wall across the pen
    L.add(60, 1, 224, 16, (160, 84))                             # area 1: the pen down to y 100
    L.add(24, 63, 296, 40, (0, 1, 0, 3))                         # chaser at tile (18, 2), 3 px a tick

def level_14(L):
    """Sliding blocks: lever 142 sends the block in area 701 (opcode 60) down the lane of column 8
    across the path, shoving whoever stands in it; trigger 38 pushes the player back from the gap
    in the wall at (13, 7); lever 145 sends the block in area 702 along row 11 into the east wall,
    crushing a player who stays in its way."""
    L.size(24, 15)
    L.tile(7, 1, 3, 1, 5)                                        # lane of column 8, above the path
    L.tile(9, 1, 3, 1, 5)
    L.tile(7, 10, 3, 1, 4)                                       # and below it
    L.tile(9, 10, 3, 1, 4)
    L.tile(13, 1, 3, 1, 5)                                       # wall with a gap on rows 6..8
    L.tile(13, 9, 3, 1, 5)
    L.add(51, 141, *at(8, 3), (3, 0))                            # block S1, slides from area 701
    L.add(60, 701, 128, 48, (15, 15))
    L.add(46, 142, *at(7, 6), (701, 0, 1, 1))                    # lever: down at 1 px a tick
    L.add(18, 143, 208, 112, (1, 15, 15, 1))                     # push-back at (13, 7): 10 damage
    L.add(51, 144, *at(15, 11), (3, 0))                          # block S2, slides from area 702
    L.add(60, 702, 240, 176, (15, 15))
    L.add(46, 145, *at(18, 10), (702, 0, 3, 2))                  # lever: right at 2 px a tick

def level_15(L):
    """Boss level (the slash when started from the level list): a beast (type 6, opcode 23) held to
    an arena on the start row (area, opcode 60) charges the player crossing it. Past the arena a
    walled way leads round and down onto the push-contest tile (trigger 42, opcode 45) in front
    of a block (opcode 51); a second beast is penned behind the block, two tiles short of a pit
    (tile 13), and a pit lies behind the contest tile. Mashing FIRE pushes the block and the beast
    on until the beast drops into its pit; a player who loses is pushed back into the other. The
    block is then pushed on into the beast's pit and fills it: the way to the exit."""
    L.size(34, 15)
    L.add(60, 1, 96, 16, (143, 207))                             # area 1: the arena, tiles 6-14
    L.add(23, 65, 200, 72, (0, 1, 0, 0, -1))                     # beast at tile (12, 4)
    L.tile(15, 1, 4, 13, 13)                                     # rock, carved below
    L.tile(15, 4, 0, 4, 1)                                       # way out of the arena on row 4
    L.tile(18, 4, 0, 1, 4)                                       # and down column 18
    L.tile(17, 7, 13)                                            # pit behind the contest tile
    L.tile(19, 7, 0, 4, 1)                                       # block, pen
    L.tile(23, 7, 13)                                            # the beast's pit
    L.tile(24, 7, 0, 4, 1)                                       # way on to the exit hall
    L.add(45, 66, 288, 112, (1, 67))                             # contest tile (18, 7), beast 67
    L.add(51, 68, 312, 120, (0, 0))                              # block at tile (19, 7)
    L.add(60, 3, 320, 112, (47, 15))                             # area 3: the pen, tiles 20-22
    L.add(23, 67, 328, 120, (0, 3, 0, 0, 2))                     # penned beast, facing left

def level_16(L):
    """The fade-in (on arrival); a camera trigger that holds the view on the spot where sparkles
    (a ring of rising 139-142 with 135 above it) go up as the player comes by, and one beyond
    that gives the view back to the player."""
    L.size(40, 15)
    L.add(19, 10, 96, 16, (1, 16, 208, 3, 11, 0, 0))           # trigger 39: the camera holds on 11 (mode 3)
    L.add(9, 11, 320, 120, (3, -64, -104, 16, 208, 0, -40, 2))  # trigger 41, once: sparkles round (320, 120)
    L.add(19, 12, 384, 16, (1, 16, 208, 0, 0, 0, 0))           # trigger 39: the camera follows the player again

def level_17(L):
    """The chain creature's level. A post (switch record, opcode 27, args[0] 2: applyObjectState makes it
    solid and hangs two chain creatures, type 16, on it) in the middle of a hall across the start
    row; a cell entry of sheet 30 (opcode 0) on the post loads the chains' sheet. Entering the hall
    (one-shot triggers at column 6) runs command 100, which makes the first chain the boss: it
    seizes the captive (a person, opcode 21, args[0] 2) and sways towards the bomb lying above the
    post, while the second chain hangs from its head; and command 31 shows hint 94 with the boss's
    bar. A bomb lies near the start; the blast of a bomb in this level leaves a new bomb around the
    post. The way to the exit keeps to the bottom row, out of the chains' reach."""
    L.size(30, 18)
    L.add(11, 71, 96, 16, (3, 16, 256, 100))                     # command 100: the boss wakes
    L.add(14, 72, 96, 16, (3, 16, 256, 0, 31, 94, 0))            # command 31: hint 94 and the bar
    L.add(26, 73, 72, 168, (1,))                                 # bomb at tile (4, 10)
    L.add(26, 74, 232, 88, (1,))                                 # bomb above the post, the boss's aim
    L.add(21, 75, 264, 136, (2, 99, 0, 1, 0))                    # the captive at tile (16, 8)
    L.add(0, 76, 232, 136, (0, 30, 0))                           # the post's look, sheet 30
    L.add(27, 77, 232, 136, (2,))                                # the post at tile (14, 8)

def level_18(L):
    """Darkness: the plate at (5, 7), pressed by the player, starts page 181, where the dark falls
    over the corridor (command 75); the plate at (10, 7) starts page 182: the light comes back
    (command 71) and the holes in area 703 (opcode 60) close (event 61), opening the way on."""
    L.size(24, 15)
    L.tile(4, 1, 3, 13, 6)                                       # corridor x 4..16 on row 7
    L.tile(4, 8, 3, 13, 6)
    L.add(17, 181, 80, 112, (3, 16, 16, 181, 0, 0))              # plates track the player (id 0)
    L.add(17, 182, 160, 112, (3, 16, 16, 182, 0, 0))
    L.add(38, 183, *at(12, 7))                                   # holes across the corridor
    L.add(38, 184, *at(13, 7))
    L.add(60, 703, 192, 112, (31, 15))                           # area 703: the holes' tiles
    L.pages = page((181, [(2, 0, 0, [(1, [c_op(39, 75, 0, 16)]), (20, [])])]),          # the player
                   (182, [(2, 0, 0, [(1, [c_op(37, 71)]), (10, [c_op(34, 703, 61)]), (20, [])])]))  # held

def level_19(L):
    """Boss level: a gun to pick up, a door in the wall of a room above that sends a beast to charge
    the player, and one in a wall on the left that sends a beast across the way down to the exit."""
    L.size(20, 15)
    L.exit = (272, 160, 16, 48)                      # rows 10-12
    L.tile(1, 3, 3, 18, 1)                           # the room above, its door on (10,3)
    L.tile(10, 3, 0)
    L.tile(3, 9, 3, 1, 5)                            # the wall on the left, its door on (3,11)
    L.tile(3, 11, 0)
    L.add(28, 1903, 72, 120, (1,))                   # the gun
    L.add(70, 1901, 168, 56, (-48, 32, 96, 64, 1, -1, 1, 1, 200, 0))  # top door: area (7,5)-(13,9)
    L.add(70, 1902, 56, 184, (52, -24, 120, 48, 3, -1, 3, 1, 40, 0))  # left door: area (7,10)-(14,12)

def level_20(L):
    """A room whose sign shows while the player is in it, camera triggers that show a far point of
    the map (a node and a cell entry stand there) and bring the view back."""
    L.size(30, 15)
    L.add(60, 2010, 96, 64, (80, 112))               # the room, (6,4) to (10,10)
    L.add(61, 2001, 136, 88, (0, 2010))              # its sign (type 21, sheet 6 animation 0) on (8,5)
    L.add(19, 2003, 224, 96, (1, 16, 48, 3, 2002, 0, 0))  # camera trigger (14,6)-(14,8): centre on the point
    L.add(82, 2002, 328, 40, ())                     # the point (type 60) on (20,2)
    L.add(1, 2005, 328, 40, (0, 46, 0, 0, 1))        # a node there: sheet 46 animation 0
    L.add(0, 2006, 360, 40, (0, 45, 0))              # a cell entry beside it: sheet 45 frame 0 (48 above)
    L.add(19, 2004, 272, 96, (1, 16, 48, 0, 0, 0, 0))     # camera trigger (17,6)-(17,8): follow the player

def level_21(L):
    L.size(24, 15)
    # Companion (mode 10, kind 2) waiting below the start; the save spot on row 7 (type 47,
    # command 200: the checkpoint); a pocket below (column 12 down to row 9) whose floor (trigger
    # 44, event 40) hits the companion: it dies (state 11) and the level fails (51).
    L.add(21, 60, 72, 152, (24, 10, 0, 1, 0))     # companion, tile (4, 9)
    L.add(47, 61, 128, 112, (16, 16, 200))        # save spot on tile (8, 7)
    L.tile(11, 8, 3, 1, 3); L.tile(13, 8, 3, 1, 3); L.tile(12, 10, 3)
    L.add(48, 62, 192, 144, (1, 16, 16, 60, 0, 100))  # trap on tile (12, 9): hits the companion
    # Grab: on row 7 at column 16 (trigger 43, mode 0, once) a person (id 64) grabs the player;
    # FIRE in the grab's frames 4-11 breaks free, else the player dies (40).
    L.add(21, 64, 328, 168, (24, 2, 0, 1, 0))     # the grabber, tile (20, 10)
    L.add(49, 63, 256, 112, (3, 0, 64, -1))       # trigger 43 on tile (16, 7)

def level_22(L):
    """The title card 134 (on arrival), the flashlight, a trigger that makes it flicker (180)."""
    L.add(14, 10, 112, 16, (3, 16, 208, -2, 180, 40, 0))       # trigger 34, once: command 180, 40 ticks

def level_23(L):
    """A pump and a swing: the pump (type 50) blocks the corridor at (7, 7) until the player mashes
    FIRE at it; the swing (type 70) at (13, 7), charged with FIRE, lets go and lays out a rope
    over the chasm (tiles 13, columns 15..20), which the player rides, balancing with left and
    right, to the far side; the exit is at column 25."""
    L.size(28, 15)
    L.tile(5, 1, 3, 5, 6)                                        # corridor x 5..9 on row 7
    L.tile(5, 8, 3, 5, 6)
    L.tile(15, 1, 13, 6, 13)                                     # the chasm
    L.add(2, 231, *at(7, 7), (0,))                               # pump
    L.add(50, 232, 216, 120, (1, 0))                             # swing: rope to the right

def level_24(L):
    """The flashlight, the blackout (185), then a trigger that puts the flashlight out (181)."""
    L.add(11, 10, 80, 16, (3, 16, 208, 185))                   # trigger 31, once: the blackout
    L.add(11, 11, 144, 16, (3, 16, 208, 181))                  # trigger 31, once: the flashlight off

def level(p):
    L = Level(p)
    globals()['level_%d' % p](L)
    return L.data()

# /d11 (loadDialogLinks): the dialogue links, one entry each.
LINKS = [links(3, {0: [(160, 1), (161, 3)]}),                # level 1: person 20 during objective 3
         links(0, {4: [(300, 0)]})]                           # level 0: the person to talk to, from the start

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
