#!/usr/bin/env python3
# gen_resources.py - (re)generates every binary/resource file of the J2ME RPG
# under src/main/resources/: placeholder PNGs (8-bit indexed, PLTE chunk),
# the settings file, MIDI jingles, game data tables, AnimSprite sprites,
# image sheets, animations, move paths and maps. All binary data is big-endian
# and matches what java.io.DataInputStream reads. Deterministic, stdlib only.
#
# run: python3 tools/gen_resources.py
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "resources")
WRITTEN = []


# ---------------------------------------------------------------- output --

class Out:
    """Byte buffer with java.io.DataOutputStream-compatible writers."""

    def __init__(self):
        self.buf = bytearray()

    def byte(self, b):
        self.buf += struct.pack(">b", b)
        return self

    def bool(self, b):
        self.buf.append(1 if b else 0)
        return self

    def short(self, s):
        self.buf += struct.pack(">h", s)
        return self

    def int(self, i):
        self.buf += struct.pack(">i", i)
        return self

    def utf(self, s):
        # Java writeUTF: modified UTF-8 (NUL as C0 80; BMP text only here).
        data = s.encode("utf-8").replace(b"\x00", b"\xc0\x80")
        self.buf += struct.pack(">H", len(data)) + data
        return self

    def raw(self, data):
        self.buf += data
        return self


def write(rel, data, base=RES):
    """Writes bytes (or an Out) to base + rel, rel being a resource path."""
    if isinstance(data, Out):
        data = bytes(data.buf)
    path = os.path.join(base, rel.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    WRITTEN.append(os.path.relpath(path, ROOT))


# ------------------------------------------------------------------- png --

def darker(rgb):
    return tuple(c * 2 // 5 for c in rgb)


def png_bytes(w, h, palette, rows, trns=None):
    """Encodes an 8-bit indexed (colour type 3) PNG; rows are bytearrays of palette indices."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = b"".join(b"\x00" + bytes(r) for r in rows)
    out = b"\x89PNG\r\n\x1a\n"
    out += chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
    out += chunk(b"PLTE", b"".join(bytes(c) for c in palette))
    if trns is not None:
        out += chunk(b"tRNS", bytes(trns))
    out += chunk(b"IDAT", zlib.compress(raw, 9))
    return out + chunk(b"IEND", b"")


def rect(rows, x, y, w, h, idx):
    for yy in range(y, y + h):
        for xx in range(x, x + w):
            rows[yy][xx] = idx


def png(path, w, h, fill, frames=1, border=None, transparent_bg=False, inset=1):
    """Flat placeholder of total size w*h split into `frames` equal horizontal frames.

    Opaque: index0 = fill, index1 = darker line at each frame's left edge (multi-frame only).
    transparent_bg: index0 fully transparent (tRNS), index1 = fill drawn as a rectangle
    inset by `inset` px inside each frame, index2 = darker (spare for markers).
    """
    line = border or darker(fill)
    fw = w // frames
    if transparent_bg:
        rows = [bytearray(w) for _ in range(h)]
        for f in range(frames):
            rect(rows, f * fw + inset, inset, fw - 2 * inset, h - 2 * inset, 1)
        write(path, png_bytes(w, h, [(0, 0, 0), fill, line], rows, trns=[0]))
    else:
        rows = [bytearray(w) for _ in range(h)]
        if frames > 1:
            for f in range(frames):
                rect(rows, f * fw, 0, 1, h, 1)
        write(path, png_bytes(w, h, [fill, line], rows))


def tiles_png(path, colours, transparent, size=24, inset=4):
    """One row of flat tiles; tile n (1-based) uses colours[n-1].

    Transparent sheets (mid/front) draw each tile as an inset square over index0 = transparent
    so the lower layers stay visible around it.
    """
    n = len(colours)
    rows = [bytearray(n * size) for _ in range(size)]
    if transparent:
        for t in range(n):
            rect(rows, t * size + inset, inset, size - 2 * inset, size - 2 * inset, t + 1)
        write(path, png_bytes(n * size, size, [(0, 0, 0)] + colours, rows, trns=[0]))
    else:
        for t in range(n):
            rect(rows, t * size, 0, size, size, t)
        write(path, png_bytes(n * size, size, colours, rows))


def actor_png(path, fill, fw=24, fh=32, cols=3, nrows=4):
    """Walking sheet: cols x nrows frames, transparent around an inset body rectangle.

    A 4x4 darker marker shows the facing: row0 right edge, row1 left, row2 top, row3 bottom.
    """
    w, h = fw * cols, fh * nrows
    rows = [bytearray(w) for _ in range(h)]
    for r in range(nrows):
        for c in range(cols):
            x0, y0 = c * fw, r * fh
            rect(rows, x0 + 1, y0 + 1, fw - 2, fh - 2, 1)
            mx, my = [(fw - 5, fh // 2 - 2), (1, fh // 2 - 2),
                      (fw // 2 - 2, 1), (fw // 2 - 2, fh - 5)][r]
            rect(rows, x0 + mx, y0 + my, 4, 4, 2)
    write(path, png_bytes(w, h, [(0, 0, 0), fill, darker(fill)], rows, trns=[0]))


def hue(i, n, s=0.6, v=0.85):
    import colorsys
    r, g, b = colorsys.hsv_to_rgb((i % n) / float(n), s, v)
    return (int(r * 255), int(g * 255), int(b * 255))


def write_images():
    sysd = "/images/system/"
    png(sysd + "title_background.png", 240, 320, (16, 24, 72))
    png(sysd + "title_select.png", 80, 72, (40, 60, 120))
    png(sysd + "title_text.png", 390, 14, (200, 200, 220), frames=5)
    png(sysd + "title_cursor.png", 10, 12, (255, 255, 255))
    png(sysd + "title_pushanykey.png", 120, 16, (180, 180, 200))
    png(sysd + "title_gold.png", 40, 8, (255, 204, 0), frames=5, transparent_bg=True)
    png(sysd + "title_systemcursor.png", 176, 18, (60, 90, 160))
    png(sysd + "arrow.png", 22, 7, (240, 240, 240), frames=2)
    png(sysd + "info_savebar.png", 120, 40, (48, 64, 112))
    png(sysd + "info_savebar_ok.png", 120, 40, (48, 112, 64))
    png(sysd + "info_bar_orange.png", 3, 8, (255, 140, 0), frames=3)
    png(sysd + "speak_wait.png", 9, 6, (255, 255, 255))
    # Fill entry must have blue > 100 and the line entry blue <= 100.
    png(sysd + "dialog_frame.png", 24, 60, (120, 140, 220), frames=3, border=(20, 20, 60))
    png(sysd + "name_frame.png", 24, 20, (120, 140, 220), frames=3, border=(20, 20, 60))

    # Intro pictures: Image.createImage("0.png") is relative to the MIDlet's package, current.
    sizes = {0: (200, 120), 1: (100, 100), 11: (240, 20), 17: (160, 40)}
    for i in range(18):
        w, h = sizes.get(i, (30, 30))
        png("/current/%d.png" % i, w, h, hue(i, 18))
    for i, (w, h) in {12: (240, 40), 13: (40, 20), 14: (40, 20),
                      15: (40, 20), 16: (200, 100)}.items():
        png("/g/%d.png" % i, w, h, hue(i, 7, 0.4, 0.7))

    back = [(60, 160, 60), (128, 128, 128), (40, 90, 200), (50, 110, 210),
            (60, 130, 220), (70, 150, 230), (150, 110, 60), (200, 190, 120)]
    mid = [(30, 100, 30), (110, 70, 30), (200, 60, 60), (220, 220, 80),
           (180, 80, 200), (90, 60, 40), (240, 240, 240), (20, 20, 20)]
    front = [(20, 80, 20), (90, 90, 90), (160, 120, 200), (240, 160, 60),
             (60, 200, 200), (200, 60, 140), (120, 120, 40), (250, 250, 180)]
    tiles_png("/images/tile_back.png", back, False)
    tiles_png("/images/tile_mid.png", mid, True)
    tiles_png("/images/tile_front.png", front, True)

    actor_png("/images/actor/player.png", (200, 40, 40))
    actor_png("/images/actor/npc.png", (140, 60, 170))


# -------------------------------------------------------------- settings --

COLOURS = [0xFFFFFF, 0xFFFFFF, 0x000000, 0x3050A0, 0x305070,
           0x202040, 0xFFCC00, 0xA0A0A0, 0x606060]


def settings(episode):
    o = Out().int(240).int(320).byte(0)
    o.bool(episode).bool(False).bool(False).bool(False)  # episode (upgrade check), animations play once, skip title, small font
    o.utf("RPG").utf("Vendor")
    for c in COLOURS:
        o.int(c)
    return o


def write_settings():
    write("/text/set", settings(False))
    write("/episode/text/set", settings(True), base=os.path.join(ROOT, "tools"))


# ------------------------------------------------------------------ midi --

def varlen(n):
    out = bytearray([n & 0x7F])
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def midi(notes, program=0, tempo=500000):
    """Format-0 Standard MIDI file; notes are (pitch, ticks) played one after another."""
    trk = bytearray(b"\x00\xff\x51\x03" + struct.pack(">I", tempo)[1:])
    trk += b"\x00" + bytes([0xC0, program])
    for pitch, ticks in notes:
        trk += b"\x00" + bytes([0x90, pitch, 100])
        trk += varlen(ticks) + bytes([0x80, pitch, 0])
    trk += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(trk)) + bytes(trk))


def write_sounds():
    write("/sound/system_title.mid", midi([(60, 96), (64, 96), (67, 96), (72, 192)]))
    write("/sound/field.mid", midi([(67, 48), (69, 48), (71, 96), (67, 96), (62, 192)], 73))
    write("/sound/door.mid", midi([(48, 48), (43, 96)]))


# ------------------------------------------------------------------ data --

def battle_action(o, targetId=1, amount=0, all=True, positive=True, clampToMin=False, selectedIndex=0,
                  replacementId=1, ownId=3, mode=0, spriteId=2, slot=0, value=0, scope=0, fixedIndex=-1,
                  kindId=1, actionType=0, swap=False, text="", tag="", imagePath="", soundFile="",
                  muted=False, fadeOut=False, fadeIn=False, animationName="", frameCount=0, cellWidth=0,
                  cellHeight=0):
    """One BattleAction record, every field in the order actor.BattleEvents reads them."""
    o.int(targetId).int(amount).bool(all).bool(positive).bool(clampToMin).int(selectedIndex)
    o.int(replacementId).int(ownId).byte(mode).int(spriteId).int(slot).int(value).int(scope)
    o.int(fixedIndex).int(kindId).byte(actionType).bool(swap).utf(text).utf(tag).utf(imagePath)
    o.utf(soundFile).bool(muted).bool(fadeOut).bool(fadeIn).utf(animationName).int(frameCount)
    o.int(cellWidth).int(cellHeight)


def group_events():
    """(when, param, [(action code, fields)]): when 0 at the start, 1 at turn param, 2 when the
    first member's HP is under param. Codes as in actor.BattleEvents.run; together they use every
    action."""
    return [
        (0, 0, [(23, dict(text="A bat swoops down from the dark!")),
                (25, {}),
                (24, dict(animationName="/images/system/title_gold.png", frameCount=5, cellWidth=8,
                          cellHeight=8)),
                (14, dict(tag="Brave")),
                (7, dict(amount=10, positive=False)),
                (27, dict(scope=0, targetId=1, actionType=0, swap=True)),
                (27, dict(scope=1, selectedIndex=1, actionType=1, kindId=3, fixedIndex=-1))]),
        (1, 2, [(1, dict(selectedIndex=1)), (16, dict(selectedIndex=1)), (2, dict(selectedIndex=1)),
                (3, dict(selectedIndex=1)), (4, dict(selectedIndex=1)),
                (5, dict(all=False, targetId=2, amount=20, positive=False)),
                (8, dict(all=False, selectedIndex=1, amount=5, positive=False)),
                (9, dict(ownId=3)), (10, dict(ownId=3, all=False, selectedIndex=0)),
                (22, dict(targetId=1, slot=0, value=5)), (22, dict(targetId=1, slot=0, value=6)),
                (14, dict(tag="Brave", positive=False)), (28, {})]),
        (1, 3, [(6, dict(amount=5, positive=False)), (20, dict(mode=2, amount=1)),
                (21, dict(mode=4, amount=2, selectedIndex=1)), (29, {}),
                (15, dict(selectedIndex=0, spriteId=2)), (18, dict(soundFile="field.mid", fadeIn=True)),
                (19, dict(imagePath="/images/battle.png")), (26, dict(targetId=2, replacementId=2)),
                (11, dict(all=False, targetId=2)), (12, dict(all=False, selectedIndex=1))]),
        (2, 60, [(13, dict(targetId=1)), (0, {}), (17, {})]),
    ]


def write_data():
    o = Out().byte(2)
    for (mid, name, stats, male) in [
            (1, "Hero", (120, 30, 1, 0, 12, 10, 8, 6, 5, 7), True),
            (2, "Mia", (90, 60, 1, 0, 8, 7, 10, 12, 6, 8), False)]:
        o.int(mid).utf(name)
        for v in stats + (1, 2, 3, 1):  # idle/weak/dead animation, attack skill
            o.int(v)
        o.bool(male)
    write("/data/party", o)

    lines = ["Hello, traveller.", "Do you want to rest?", "The door is locked.",
             "You found something.", "Welcome to the village.", "Yes", "No",
             "You feel refreshed.", "Nothing happens.", "See you again!"]
    o = Out().short(len(lines))
    for s in lines:
        o.utf(s)
    write("/data/text", o)

    items = {1: [(1, "Potion", 50, 0), (2, "Ether", 0, 20)],
             2: [(3, "Elixir", 999, 999)],
             3: [(4, "Herb", 20, 0)],
             4: [(5, "Tonic", 10, 5)],
             5: [(6, "Water", 5, 0)]}
    for n, lst in items.items():
        o = Out().short(len(lst))
        for iid, name, hp, mp in lst:
            o.int(iid).utf(name).int(hp).int(mp)
        write("/data/item%d" % n, o)

    states = [(1, True, False, (100,) * 5),           # death
              (2, False, True, (100,) * 5),           # weak
              (3, False, False, (150, 100, 100, 100, 120))]  # strong
    o = Out().byte(len(states))
    for sid, death, weak, mods in states:
        o.int(sid).bool(death).bool(weak)
        for m in mods:
            o.short(m)
    write("/data/states", o)

    skills = [(1, "Attack", 5, 10, 0, 1, -1, 0),
              (2, "Heal", 1, -30, 5, 1, -1, 0),
              (3, "Poison", 5, 5, 3, 1, 2, 50)]
    o = Out().short(len(skills))
    for sid, name, target, power, cost, anim, state, rate in skills:
        o.int(sid).utf(name).byte(target).int(power).int(cost)
        o.int(anim).int(state).byte(rate)
    write("/data/skills", o)

    enemies = [(1, "Slime", 40, 0, 8, 4, 5, 2, 10, 15, 4, 1),
               (2, "Bat", 30, 10, 10, 3, 12, 4, 12, 10, 5, 1)]
    o = Out().byte(len(enemies))
    for e in enemies:
        o.int(e[0]).utf(e[1])
        for v in e[2:]:
            o.int(v)
    write("/data/enemies", o)

    # battle groups: id, background picture, music, enemy ids
    o = Out().short(2)
    for gid, enemy_ids, events in [(1, [1], []), (2, [1, 2], group_events())]:
        o.int(gid).utf("/images/battle.png").utf("field.mid").byte(len(enemy_ids))
        for e in enemy_ids:
            o.int(e)
        o.byte(len(events))
        for when, param, actions in events:
            o.byte(when).int(param).short(len(actions))
            for code, fields in actions:
                battle_action(o.byte(code), **fields)
    write("/data/groups", o)
    png("/images/battle.png", 240, 250, (40, 60, 40))
    png("/images/face.png", 40, 48, (200, 160, 120))
    png("/images/badge.png", 12, 12, (220, 40, 40))


# --------------------------------------------------------------- sprites --

def rgb_int(c):
    return (c[0] << 16) | (c[1] << 8) | c[2]


def sprite(folder, sid, w, h, durations, image_id, colour, moves=None, shakes=None):
    """AnimSprite `folder+sid` with one image sheet and one part per frame.

    moves / shakes: optional {frame index: value} overrides of moveId / shakeMode.
    """
    moves, shakes = moves or {}, shakes or {}
    n = len(durations)
    sheet = folder + "imagecontent/%d" % image_id
    png(sheet + ".png", w * n, h, colour, frames=n)

    o = Out().utf(sheet + ".png").short(n)
    for i in range(n):
        o.short(i * w).short(0).short(w).short(h)
    swap = tuple(min(255, c + 16) for c in colour)
    o.byte(1).int(rgb_int(colour)).int(rgb_int(swap))
    write(sheet, o)

    o = Out().short(w).short(h).byte(1).int(image_id)
    o.short(n)
    for i in range(n):
        o.byte(0).short(i)                            # part: image 0, region i
    o.short(n)
    for i, d in enumerate(durations):
        o.short(d).bool(False).int(moves.get(i, 0))
        o.byte(shakes.get(i, 0)).byte(0).short(0)    # shake mode, colour index, no hitboxes
        o.short(1).short(i).short(0).short(0).byte(0)  # one part ref at (0,0)
    o.bool(False).byte(0)                             # not clipped, no sequences
    write(folder + str(sid), o)


def write_sprites():
    f = "/animation/newsprite/"
    sprite(f, 1, 48, 48, [100] * 3, 1, (200, 60, 60))     # battle idle
    sprite(f, 2, 48, 48, [150] * 2, 2, (160, 100, 60))    # weak
    sprite(f, 3, 48, 48, [200], 3, (90, 90, 90))          # dead
    sprite(f, 4, 48, 40, [120] * 2, 4, (60, 180, 90))     # slime
    sprite(f, 5, 40, 32, [120] * 2, 5, (110, 70, 150))    # bat
    f = "/file/newsprite/"
    sprite(f, 10, 32, 32, [200] * 2, 10, (220, 200, 120))  # dialog icon
    sprite(f, 11, 48, 96, [200] * 2, 11, (120, 200, 220))  # type 4 icon: taller than the bar
    sprite(f, 20, 64, 64, [100] * 3, 20, (240, 240, 120),  # animation main sprite
           moves={1: 1})                                   # move path 1
    sprite(f, 21, 32, 32, [80] * 2, 21, (255, 160, 60),    # animation part sprite
           shakes={1: 2})                                  # shake


def write_animations():
    o = Out().byte(0).bool(True).utf("hit").int(20)
    for spr, layer in [(21, 0), (-1, 0), (-1, 0)]:
        o.int(spr).byte(layer)
    flags = [(False, False, 1, False, False, False),
             (False, False, 0, False, False, False),
             (False, False, 0, False, False, False)]
    o.short(len(flags))
    for hide_ov, hide_body, part, links, hidden, outlined in flags:
        o.bool(hide_ov).bool(hide_body).byte(part)
        o.bool(links).bool(hidden).bool(outlined)
    o.bool(False)                                     # not looping
    write("/file/animation/1", o)

    steps = [(0, 60, False, 0, -4), (1, 60, False, 0, -8), (0, 60, False, 0, 0)]
    o = Out().short(len(steps))
    for idx, ticks, mirrored, dx, dy in steps:
        o.short(idx).short(ticks).bool(mirrored).short(dx).short(dy)
    write("/file/spritemove/1", o)


# ------------------------------------------------------------------ maps --

class Script(Out):
    """Event-script assembler; each method writes one opcode with the record its reader in
    SoundManager.readScript (and the command classes of app.core) reads."""

    def page(self, eid, x, y, layer=0, image="npc.png", facing=9):
        self.byte(100).int(eid).int(x).int(y).byte(layer)
        if layer:
            self.utf(image).byte(facing)
        return self

    def end_page(self):
        return self.byte(101)

    def route(self, *steps):                      # (kind, arg, value, delay) per step
        self.byte(103)
        for kind, arg, value, delay in steps:
            self.byte(107).byte(kind).int(arg).int(value).int(delay)
        return self

    def branch(self, trigger=0, switch=0, with_route=False):   # trigger 0 fire, 1 touch, 2 auto
        return self.byte(102).byte(1 if with_route else 0).byte(trigger).short(switch)

    def end_branch(self):
        return self.byte(104)

    def add(self):                                # the last command into the branch
        return self.byte(106)

    def new_list(self, which, lid):               # which: A B C D E F
        return self.byte({"D": 110, "E": 111, "F": 112, "A": 113, "B": 114, "C": 115}[which]).int(lid)

    def into(self, which, lid):                   # the last command into a list
        return self.byte({"D": 116, "E": 117, "F": 118, "A": 119, "B": 120, "C": 121}[which]).int(lid)

    def text(self, words, ranges=(), delay=30, tokens=False, frame=True, anchor=2, icon=None, label=None):
        self.byte(105).byte(1).byte(len(ranges))
        for colour, a, b in ranges:
            self.int(colour).int(a).int(b)
        self.utf(words).int(delay).bool(tokens).bool(frame).int(anchor)
        if icon is None:
            self.int(0)
        else:   # (iconType, align, kind 0 image / 1 sprite, name, mirror[, (second, x, y)[, wide]])
            itype, align, kind, name, mirror = icon[:5]
            second = icon[5] if len(icon) > 5 else None
            self.int(itype)
            if itype in (3, 4):
                self.int(align).bool(len(icon) > 6 and icon[6])
            elif itype == 2:
                self.int(align)
            self.bool(mirror).int(kind).utf(name)
            if kind == 1:
                self.bool(True)                   # the sprite loops
            elif second is None:
                self.bool(False)
            else:
                self.bool(True).utf(second[0]).int(second[1]).int(second[2])
        if label is None:
            return self.bool(False)
        words2, mode, align = label
        return self.bool(True).utf(words2).int(0xFFFFFF).int(0x000000).int(mode).int(align)

    def generic(self, ctype, *ints):              # 4 switch, 5 variable, 6 gold, 7 pair, 8 battle, 10 end
        self.byte(105).byte(ctype)
        if ctype == 4:
            return self.int(ints[0]).bool(ints[1])
        if ctype == 5:
            return self.int(ints[0]).bool(ints[1]).int(ints[2])
        for v in ints:
            self.int(v)
        return self

    def move(self, map_index, x, y, facing):
        return self.byte(105).byte(0).int(map_index).int(x).int(y).byte(facing)

    def effect(self, steps, sound):
        return self.byte(105).byte(13).int(steps).utf(sound)

    def run_route(self, eid, wait=False):
        return self.byte(9).int(eid).bool(False).bool(wait)

    def condition(self, lid, kind, *args):
        self.byte(37).int(lid).byte(kind)
        for a in args:
            self.utf(a) if isinstance(a, str) else self.int(a)
        return self

    def menu(self, lid, align, rows, first, cancel):   # rows: 3 x (label, flag)
        self.byte(19).int(lid).int(align)
        for label, flag in rows:
            self.utf(label).int(flag)
        return self.int(first).int(cancel)

    def choice(self, prompt, lid=None, yes=False, no=False, cancel=False):
        self.byte(2).int(prompt)
        if lid is None:
            return self.bool(False)
        return self.bool(True).int(lid).bool(yes).bool(no).bool(cancel)

    def set_text(self, cid, value):
        return self.byte(11).int(cid).int(value)

    def use_item(self, cid, item):
        return self.byte(47).int(cid).int(item)

    def call(self, n):
        return self.byte(48).int(n)

    def text_page(self, lines, title, subtitle, message, hint, caption, footer, w, h):
        self.byte(108)
        for n in lines:
            self.byte(122).int(n)
        self.byte(123).int(1)
        self.byte(3)
        for t in (title, subtitle, message, hint, caption, footer):
            self.utf(t)
        return self.int(w).int(h)


def map_file(name, images, anims, mode, ground, layers, bgm, script,
             param=0, triggers=(), spawn=(0, 0)):
    rows, cols = len(ground), len(ground[0])
    o = Out().utf(name).int(len(images))
    for img in images:
        o.utf(img)
    for layer_anims in anims:                         # back, mid, front
        o.byte(len(layer_anims))
        for frames4, delay in layer_anims:
            for t in frames4:
                o.byte(t)
            o.byte(delay)
    o.byte(mode).int(cols).int(rows).int(param)
    o.int(len(triggers))
    for target, x, y in triggers:
        o.int(target).int(x).int(y)
    if triggers:
        o.int(spawn[0]).int(spawn[1])
    o.utf(bgm)
    for row in ground:
        for g in row:
            o.byte(g)
    for layer in layers:
        for row in layer:
            for t in row:
                o.short(t)
    return o.raw(bytes(script.buf))


def village_script():
    s = Script()
    # 1: an NPC that talks, asks a yes/no question and, once rested, offers a menu
    s.page(1, 5, 4, layer=2)
    s.branch(0)
    s.text("Hello, traveller. You carry #0# coins' worth of luck.", ranges=[(0xFFCC00, 0, 5)],
           tokens=True, label=("Elder", 0, 0)).add()
    s.new_list("A", 0).generic(4, 0, True).into("A", 0).text("You rested.", anchor=1).into("A", 0)
    s.new_list("B", 0).text("Maybe later.", anchor=0).into("B", 0)
    s.new_list("C", 0).text("Come back any time.", anchor=0).into("C", 0)
    s.choice(1, 0, yes=True, no=True, cancel=True).add()
    s.end_branch()
    s.route((0, 0, 0, 0), (1, 0, 0, 0))
    s.branch(0, switch=1, with_route=True)
    s.text("You look rested. Pick one.", icon=(1, 0, 1, "10", False)).add()
    s.new_list("D", 1).generic(6, 10).into("D", 1).text("Ten coins.").into("D", 1)
    s.new_list("E", 1).run_route(1).into("E", 1)
    s.new_list("F", 1)
    s.menu(1, 1, [("Gold", 0), ("Walk", 0), ("Leave", 0)], 0, 2).add()
    s.end_branch()
    s.end_page()
    # 2: a sign on the ground that runs when stepped on
    s.page(2, 3, 6)
    s.branch(1)
    s.effect(5, "door.mid").add()
    s.text("The door is locked.", anchor=0, frame=False).add()
    s.end_branch()
    s.end_page()
    # 3: a merchant: a gold check, a common event and a step of the player
    s.page(3, 8, 6, layer=2, facing=3)
    s.branch(0)
    s.new_list("A", 2).text("You have ten coins or more.").into("A", 2)
    s.new_list("B", 2).text("You have fewer than ten coins.").into("B", 2)
    s.condition(2, 5, 10).add()
    s.call(1).add()
    s.generic(5, 0, True, 1).add()
    s.set_text(1, 7).add()
    s.use_item(1, 1).add()
    s.route((3, 0, 0, 0), (15, 0, 0, 0))
    s.run_route(-1).add()
    s.route((0, 0, 0, 0))
    s.run_route(3).add()                          # a route on an actor without one: skipped
    s.new_list("D", 3).text("A fine day.").into("D", 3)
    s.new_list("E", 3).text("You know the secret.").into("E", 3)
    s.new_list("F", 3)
    s.menu(3, 2, [("Chat", 0), ("Secret", 6), ("", 0)], 0, 1).add()   # row 2 hidden until flag 6
    s.end_branch()
    s.end_page()
    # 5: the painter: every kind of dialog icon and label, every route step, every condition
    s.page(5, 8, 10, layer=2, facing=3)
    s.route((5, 0, 0, 0), (6, 0, 0, 0), (4, 0, 0, 0), (7, 0, 0, 0), (8, 0, 0, 0), (9, 1, 0, 0),
            (10, 0, 0, 300), (11, 0, 0, 0), (12, 0, 0, 0), (13, 0, 0, 0), (14, 0, 0, 0), (16, 2, 0, 0),
            (15, 3, 0, 0))
    s.branch(0, with_route=True)
    s.text("A portrait, with a badge.", icon=(2, 1, 0, "face.png", False, ("badge.png", 4, 4)),
           label=("Painter", 1, 1)).add()
    s.text("The same, mirrored, inside the box.", icon=(3, 0, 0, "face.png", True, ("badge.png", 4, 4))).add()
    s.text("And a moving one on the right.", icon=(4, 2, 1, "11", True, None, True),
           label=("Painter", 0, 2)).add()
    s.text("Painting takes patience. First the sky, then the hills, then the little houses of the "
           "village, one by one, and at last the people in the square. Each part needs its own time, "
           "and the light changes while you paint it.").add()       # several pages
    s.new_list("D", 1).text("Once more, then.").into("D", 1)
    s.new_list("E", 1)
    s.new_list("F", 1)
    s.menu(1, 0, [("Again", 0), ("Leave", 0), ("", 0)], 0, 1).add()   # at the top
    s.run_route(5, wait=True).add()
    for kind, args in [(0, (7, 0)), (1, (1, 0)), (2, (1, 0)), (3, (1, 10)), (4, (1, 5)),
                       (6, ("left", "right")), (7, (0,))]:
        lid = 2 + kind                            # list ids 0..9
        s.new_list("A", lid).text("Condition %d holds." % kind).into("A", lid)
        s.new_list("B", lid).text("Condition %d fails." % kind).into("B", lid)
        s.condition(lid, kind, *args).add()
    s.end_branch()
    s.end_page()
    # 4: the keeper of the record: a text page, then the end of the game
    s.page(4, 3, 12, layer=2, facing=6)
    s.branch(0)
    s.text_page([2, 3], "The End", "", "Thank you", "", "", "Press a key", 200, 80).add()
    s.generic(10).add()
    s.end_branch()
    s.end_page()
    return s


def field_script():
    s = Script()
    # 4: the field counts the player's visits (variable 1) each time it opens
    s.page(4, 8, 6)
    s.branch(2)
    s.generic(5, 1, True, 1).add()
    s.end_branch()
    s.end_page()
    # 1: a stone that sends the player back to the village square
    s.page(1, 7, 5)
    s.branch(1)
    s.move(0, 6, 6, 9).add()
    s.end_branch()
    s.end_page()
    # 2 and 3: monsters that start a battle with group 1 and group 2
    for eid, x, group in [(2, 4, 1), (3, 6, 2)]:
        s.page(eid, x, 3, layer=2)
        s.branch(0)
        s.generic(8, group).add()
        s.end_branch()
        s.end_page()
    return s


def common_event():
    s = Script().byte(0).short(0)                 # trigger, switch
    s.text("A common event speaks.").add()
    return s


def write_maps():
    cols, rows = 12, 14
    wall = lambda x, y: x in (0, cols - 1) or y in (0, rows - 1)
    ground = [[1 if wall(x, y) else 0 for x in range(cols)] for y in range(rows)]
    back = [[2 if wall(x, y) else 1 for x in range(cols)] for y in range(rows)]
    back[6][5] = -1                                   # animated tile (back anim 0)
    mid = [[0] * cols for _ in range(rows)]
    for x, y in [(2, 2), (9, 2), (2, 11), (9, 11), (6, 9)]:
        mid[y][x] = 3
        ground[y][x] = 1
    back[12][10] = 7                                  # the way to the field
    front = [[0] * cols for _ in range(rows)]
    data = map_file("Village", ["tile_back.png", "tile_mid.png", "tile_front.png"],
                    [[((3, 4, 5, 6), 4)], [], []], 0, ground, [back, mid, front],
                    "field.mid", village_script(), triggers=[(1, 10, 12)], spawn=(5, 9))
    write("/map/0", data)
    cols, rows = 10, 8
    ground = [[1 if x in (0, cols - 1) or y in (0, rows - 1) else 0 for x in range(cols)] for y in range(rows)]
    back = [[2 if ground[y][x] else 8 for x in range(cols)] for y in range(rows)]
    back[1][1] = 7
    data = map_file("Field", ["tile_back.png", "tile_mid.png", "tile_front.png"], [[], [], []], 0,
                    ground, [back, [[0] * cols for _ in range(rows)], [[0] * cols for _ in range(rows)]],
                    "field.mid", field_script(), triggers=[(0, 1, 1)], spawn=(2, 2))
    write("/map/1", data)
    write("/text/ce1", bytes(common_event().buf))


# ------------------------------------------------------------------ main --

def main():
    write_images()
    write_settings()
    write_sounds()
    write_data()
    write_sprites()
    write_animations()
    write_maps()
    for p in WRITTEN:
        print(p)
    print("%d files written" % len(WRITTEN))


if __name__ == "__main__":
    main()
