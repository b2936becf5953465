#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/assets/ (run from anywhere; output is the same
every time). It makes:
  2                   the table container: 0 entities/chests/warps, 1 dialogue, 2 speaker names per
                      map; 3 region map; 4-11, 13, 14 the tables GameScreen.data_init reads; 12 moves
  event               script blocks per map (talk, inn, save point, choice menus, shop, town, story
                      gate, tutorials)
  data/map/74.mid, 75.mid, data/module/area.data, 0.data and tile PNGs 0-3, data/mapmon.dat
  data/npc/<id>/<id>.a (0 hero, 74 flying, 75 chest, 1-5 and 30 people), the UI sheets (ui 97,
                      fengmian 95, face 94, mapMon 96, cursor 126, headkuang 128, hetu 102, luoshu
                      103, head 129-137, daohang 139), battle sheets 0 (monster), 1, 10 (pets), 67,
                      68 (heroes), the battle UI (interface 81, arrow 82, dead 84, addhp 127), magic
                      106-125 and mie 138, and the loose PNGs the map and menus draw
  data/doc/{menu,help,tips,cityname,monname}   UTF-16LE with BOM, CRLF lines
  data/music/*.mid    the smallest valid MIDI
Placeholder art: every PNG is one solid shape (rectangle or circle) on transparent ground; the
buttons' PNGs also carry a word, written with the game's font (data/fonts/global.font) by Pillow.
Maps: 74 (start village) and 75 (field, with a roaming monster), joined by a warp."""
import os
import struct
import zlib

from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets')
FONT = os.path.join(OUT, 'data', 'fonts', 'global.font')
MAPS = 80  # per-map tables hold this many maps (ids 0..79)


def write(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- art ------------------------------------------------------------------------------------
def png(path, w, h, rgb, shape='rect', alpha=255, word=''):
    """A w*h RGBA PNG: a filled rectangle (the whole image), a circle, or nothing ('clear'); a button's
    word is centred on it in the game's font, black on a light colour, else white."""
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            if shape == 'rect':
                inside = True
            elif shape == 'circle':
                inside = ((x + .5 - w / 2) / (w / 2)) ** 2 + ((y + .5 - h / 2) / (h / 2)) ** 2 <= 1
            else:
                inside = False
            row += struct.pack('>I', rgb << 8 | alpha) if inside else b'\0\0\0\0'
        rows += row
    if word:
        im = Image.frombytes('RGBA', (w, h), b''.join(rows[y * (4 * w + 1) + 1:(y + 1) * (4 * w + 1)] for y in range(h)))
        light = (rgb >> 16) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114 > 150000
        ImageDraw.Draw(im).text((w / 2, h / 2), word, (0, 0, 0) if light else (255, 255, 255), ImageFont.truetype(FONT, 16), 'mm')
        rows = b''.join(b'\0' + im.tobytes()[y * 4 * w:(y + 1) * 4 * w] for y in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


# ---- binary helpers (ByteDataReader mode 0: u8 counts, s16le shorts; strings u16be) ----------
def u8(*v):
    return bytes(x & 255 for x in v)


def b_(v):
    return u8(len(v), *v)


def ba(rows):
    return u8(len(rows)) + b''.join(b_(r) for r in rows)


def sa(v):
    return u8(len(v)) + b''.join(struct.pack('<h', x) for x in v)


def saa(rows):
    return u8(len(rows)) + b''.join(sa(r) for r in rows)


def s(v):
    return u8(len(v)) + b''.join(u8(len(t)) + t.encode('utf-16-be') for t in v)


def ss(rows):
    return u8(len(rows)) + b''.join(s(r) for r in rows)


def chars(t):  # script text: count, then u16be chars
    return u8(len(t)) + t.encode('utf-16-be')


def container(entries):  # [1 ignored byte]{[u16be len][entry]}
    return b'\0' + b''.join(struct.pack('>H', len(e)) + e for e in entries)


def lines_le(lines):  # splitLines: BOM, UTF-16LE, LF-ended lines
    return b'\xff\xfe' + ''.join(t + '\n' for t in lines).encode('utf-16-le')


def doc(name, lines):  # loadTextLines: BOM, UTF-16LE, CRLF-ended lines
    write('data/doc/' + name, b'\xff\xfe' + ''.join(t + '\r\n' for t in lines).encode('utf-16-le'))


# ---- sprite sheets --------------------------------------------------------------------------
def sheet(path, images, modules, frames, seqs, npc=False):
    """images: image ids; modules: (image index, x, y, w, h); frames: [(module, dx, dy, transform)];
    seqs: [frame, duration, ...]. The UI form holds s16be values, the NPC form bytes."""
    if npc:
        body = (struct.pack('>H', len(images)) + u8(*images)
                + struct.pack('>H', 5 * len(modules)) + u8(*sum(modules, ()))
                + struct.pack('>H', len(frames))
                + b''.join(struct.pack('>H', 4 * len(f)) + u8(*sum(f, ())) for f in frames)
                + struct.pack('>H', len(seqs)) + b''.join(struct.pack('>H', len(q)) + u8(*q) for q in seqs))
    else:
        def shorts(v):
            return struct.pack('>H', len(v)) + b''.join(struct.pack('>h', x) for x in v)
        body = (struct.pack('>H', len(images)) + u8(*images) + shorts(sum(modules, ()))
                + struct.pack('>H', len(frames)) + b''.join(shorts(sum(f, ())) for f in frames)
                + struct.pack('>H', len(seqs)) + b''.join(shorts(q) for q in seqs))
    write(path, struct.pack('>H', len(body)) + body)


def npc(id_, w, h, rgb, shape='rect', nseq=8, seqlen=12):
    """A map sprite (NPC form) standing on its tile's bottom centre; frame 1 is raised 1 px, and
    every sequence alternates frames 0 and 1 (durations 1, so each value is also a frame)."""
    png('data/npc/%d/0.png' % id_, w, h, rgb, shape)
    frames = [[(0, -(w // 2), -h - k, 0)] for k in range(2)]
    seq = [(i // 2) % 2 if i % 2 == 0 else 1 for i in range(seqlen)]
    sheet('data/npc/%d/%d.a' % (id_, id_), [0], [(0, 0, 0, w, h)], frames, [seq] * nseq, npc=True)


def ui(path, w, h, rgb, shape='rect', nframes=1, nseq=1, cx=0, cy=0, alpha=255):
    """A UI-form sheet of one image (path + '0.png') whose frames all show it centred at cx, cy."""
    png(path + '0.png', w, h, rgb, shape, alpha)
    sheet(path + '.a', [0], [(0, 0, 0, w, h)], [[(0, cx - w // 2, cy - h // 2, 0)]] * nframes,
          [[k % nframes, 1] * 2 for k in range(nseq)])


def battle(id_, w, h, rgb):
    """A battle unit sheet /data/battle/<id>.a with image /data/battle/<id>.png, 10 tracks."""
    png('data/battle/%d.png' % id_, w, h, rgb)
    sheet('data/battle/%d.a' % id_, [id_], [(0, 0, 0, w, h)], [[(0, -w // 2, -h, 0)]] * 2,
          [[0, 3, 1, 3]] * 10)


# colours
GRASS, WALL, ROAD, FLOOR = 0x4caf50, 0x6d6d6d, 0xc8a165, 0x8d6e63
PLAYER, NPC1, NPC2, NPC3, SAVE, CHEST, CHEST_OPEN = 0x1e63d6, 0xf08c1e, 0x9c3fd0, 0x2aa198, 0x40e0ff, 0x8b4513, 0xe0c070
MONSTER, PANEL, BAR, CURSOR, MARK, LIGHT = 0xd32f2f, 0xe8c890, 0xa05409, 0xec0030, 0x5d4037, 0xfff8e1


def art():
    # map sprites (NPC form; sprite ids are entity row [2])
    npc(0, 14, 26, PLAYER)                     # the hero: idle 0-2, walk 3-5
    npc(74, 18, 30, 0x64b5f6, nseq=8)          # the hero on his sword: 6 take-off, 7 landing
    npc(1, 14, 26, NPC1)                       # villager
    npc(2, 14, 26, NPC2)                       # innkeeper
    npc(3, 14, 26, NPC3)                       # old man with a gift (choice menu)
    npc(30, 16, 16, SAVE, 'circle')            # save stone
    # chest (door sheet 75): frame 0 closed, 1 open; seq 1 opens over 10 steps, seq 2 stays open
    png('data/npc/75/0.png', 16, 14, CHEST)
    png('data/npc/75/1.png', 16, 6, CHEST_OPEN)
    sheet('data/npc/75/75.a', [0, 1], [(0, 0, 0, 16, 14), (1, 0, 0, 16, 6)],
          [[(0, -8, -16, 0)], [(1, -8, -8, 0)]], [[0, 1], [0, 0, 0, 0, 0, 1, 1, 1, 1, 1], [1, 1]], npc=True)
    # tiles (module images of area 0)
    for k, c in enumerate((GRASS, WALL, ROAD, FLOOR)):
        png('data/module/%d.png' % k, 20, 20, c)
    # UI sheets (ensureSheet: path + image id + '.png')
    ui('/data/ui/fengmian', 400, 200, 0x7a1f1f, cy=-30)                 # 95 title cover
    ui('/data/ui/face', 10, 10, 0xffeb3b, 'circle', nframes=8, nseq=8, cy=-36)  # 94 emote marks
    ui('/data/ui/mapMon', 16, 16, MONSTER, 'circle', nframes=4, cy=-8)  # 96 roaming monster
    ui('/data/ui/cursor', 12, 12, CURSOR, 'circle', nseq=4)             # 126 menu hover
    ui('/data/ui/headkuang', 60, 60, BAR, nframes=5)                    # 128 portrait frame, bars 1-4
    ui('/data/ui/hetu/hetu', 200, 120, PANEL, nframes=51)               # 102 monster atlas
    ui('/xiaotubiao/daohang/daohang', 140, 140, 0x9e9e9e, 'circle', alpha=96)  # 139 direction pad
    # 97: the UI atlas. Backgrounds at the screen centre, bars, the cursor (49), element icons
    # (28-33), arrows, the map's marker over the hero (61/62); other frames a small mark. After
    # them the panels that pages write on: the status body and the shops' and bag's panel (3-5,
    # 36), the shop's title plate (37), the menu tab's name plate (1, 9, 14, 35, 42), the popups
    # of the equipment (6) and of the quantity (40), the town's labels (17).
    parts = {'bg': (600, 320, PANEL), 'bar': (120, 18, BAR), 'cursor': (12, 12, CURSOR),
             'arrow': (10, 10, 0x3f51b5), 'mark': (16, 16, MARK)}
    elements = (0xffd54f, 0x66bb6a, 0x42a5f5, 0xef5350, 0x8d6e63, 0xbdbdbd)
    panels = [(240, 258, PANEL), (72, 20, MARK), (80, 24, LIGHT), (212, 120, LIGHT), (140, 46, LIGHT), (22, 42, LIGHT)]
    images, modules = [], []
    for k, (w, h, c) in enumerate(list(parts.values()) + [(12, 12, e) for e in elements] + panels):
        png('data/ui/ui%d.png' % k, w, h, c, 'circle' if k == 2 or 4 < k < 11 else 'rect')
        images.append(k)
        modules.append((k, 0, 0, w, h))

    def role(f):
        if f in (0, 2, 10, 16, 18, 50):
            return 0
        if f in (47, 48):
            return 1
        if f == 49:
            return 2
        if f in (38, 39, 61, 62):
            return 3
        if 28 <= f <= 33:
            return 5 + f - 28
        if f in (3, 4, 5, 36):
            return 11
        if f in (1, 9, 14, 35, 42):
            return 13
        return {37: 12, 6: 14, 40: 15, 17: 16}.get(f, 4)
    # centres off the draw point: the tab's plate under the tab's name, the shop's title plate, the
    # popups, the town's label under its three lines, the marker, and the rows (47, 48) kept below
    # the quest log's title
    shift = dict.fromkeys((1, 9, 14, 35, 42), (0, -67))
    shift.update({37: (-39, -106), 6: (0, 5), 40: (0, 2), 17: (0, 7), 47: (0, 1), 48: (0, 2), 61: (0, -6), 62: (0, -9)})
    frames = []
    for f in range(77):
        m, (dx, dy) = role(f), shift.get(f, (0, 0))
        w, h = modules[m][3], modules[m][4]
        frames.append([(m, dx - w // 2, dy - h // 2, 0)])
    sheet('data/ui/ui.a', images, modules, frames, [[0, 1]])
    # loose images
    png('data/ui/yes.png', 60, 30, 0x2e7d32, word='确定')   # left soft key (confirm)
    png('data/ui/no.png', 60, 30, 0xc62828, word='返回')    # right soft key (back, cancel)
    png('data/ui/bianjiao.png', 8, 8, BAR)
    png('data/ui/Shadow0.png', 16, 6, 0x303030, 'circle')
    png('data/ui/Shadow1.png', 20, 8, 0x303030, 'circle')
    png('data/ui/sunny.png', 1, 1, 0, 'clear')
    png('data/ui/left.png', 40, 20, 0x2e7d32, word='菜单')  # the map's soft keys: the system menu, the mall
    png('data/ui/right.png', 40, 20, 0xc62828, word='商城')
    png('data/ui/loading.png', 640, 16, 0x5d4037)
    png('data/ui/up.png', 12, 8, 0x3f51b5)
    png('data/ui/head.png', 8, 8, PLAYER, 'circle')
    png('data/ui/buy.png', 6, 6, NPC1)
    png('data/ui/door.png', 6, 6, CHEST)
    png('data/ui/mapicon.png', 13 * 4, 13, 0xffa000)
    png('data/ui/itemicon.png', 16 * 60, 16, 0x26a69a)
    png('data/ui/skillicon.png', 16 * 68, 16, 0x7e57c2)
    for k in range(7):
        png('data/ui/num%d.png' % k, 84, 23 if k == 0 else 7, 0xfff176)
    for k, (c, word) in enumerate(zip((0x0288d1, 0x7cb342, 0xfbc02d, 0x8e24aa), ('地图', '主线', '支线', '御剑'))):
        png('xiaotubiao/%d.png' % k, 40, 40, c, 'circle', 160, word)  # top buttons: keys 0, 1, 3, 9
    png('xiaotubiao/4.png', 70, 70, 0xe53935, 'circle', 96, '确定')  # fire button: key 5
    # battle sheets: monster 0 and the heroes 67, 68
    battle(0, 32, 32, MONSTER)
    battle(67, 24, 40, PLAYER)
    battle(68, 24, 40, 0x5e35b1)


# ---- maps -----------------------------------------------------------------------------------
W74, H74, W75, H75 = 40, 24, 32, 18
WARP74, WARP75 = (W74 - 1, 12), (0, 9)


def grid(w, h, gap, house=None):
    """Tile module per cell: walls round the edge (but the warp gap), a road, an optional house."""
    t = [[0] * w for _ in range(h)]
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y in (0, h - 1):
                t[y][x] = 1
    for x in range(1, w - 1):
        t[gap[1]][x] = 2
    if house:
        x0, y0, x1, y1 = house
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                t[y][x] = 1 if y < y1 else 3
    t[gap[1]][gap[0]] = 2
    return t


def map_file(t):
    """[6 skipped][N=1][1 discarded][cols][rows]; sections 1 lower tiles, 2 collision, 3 upper."""
    h, w = len(t), len(t[0])
    cells = [(x, y, t[y][x]) for y in range(h) for x in range(w)]

    def section(n, rows):
        return u8(n) + struct.pack('<i', len(rows)) + b''.join(
            u8(x, h - 1 - y) + struct.pack('<h', code) for x, y, code in rows)
    return (bytes(6) + u8(1, 0, w, h) + section(1, [(x, y, m << 3) for x, y, m in cells])
            + section(2, [(x, y, 1 << 3) for x, y, m in cells if m == 1]) + section(3, []))


def entity(x, y, sprite, line=0, vis=1, seq=1):
    return [x, y, sprite, 0, vis, line, 0, seq, 0, 0]


def map_entities(ents, doors, warps):
    return (b_([k for k in range(len(ents))]) + ba(ents) + ba([]) + ba([])
            + ba(doors) + ba(warps))


def maps():
    write('data/map/74.mid', map_file(grid(W74, H74, WARP74, house=(4, 3, 11, 7))))
    write('data/map/75.mid', map_file(grid(W75, H75, WARP75)))
    write('data/module/area.data', wrapped(ba([[74, 75]]) + ba([[0, 1, 2, 3]])))
    write('data/module/0.data', wrapped(u8(4 - 100) + b''.join(
        u8(5 - 100) + struct.pack('<5h', k, 0, 0, 20, 20) for k in range(4))))
    spawns, ranges = [[] for _ in range(MAPS)], [[] for _ in range(MAPS)]
    spawns[75], ranges[75] = [10, 9], [1, 2, 0]          # one monster (id 0, level 1-2) on map 75
    mon = ba(spawns) + ba(ranges)
    write('data/mapmon.dat', struct.pack('>H', len(mon)) + mon)


def wrapped(body):  # readFile: [s16be L][L bytes]
    return struct.pack('>h', len(body)) + body


# ---- per-map entries of /2 and the event scripts ---------------------------------------------
VILLAGER, INNKEEPER, ELDER, STONE = range(4)


def per_map():
    ent, dlg, names = [b''] * MAPS, [b''] * MAPS, [b''] * MAPS
    ent[74] = map_entities(
        [entity(20, 15, 1, line=1), entity(9, 9, 2), entity(24, 18, 3), entity(13, 9, 30, seq=0), GATE_NPC] + MENU_NPCS + TEACH_NPCS,
        [[18, 20, 1, 1, 2]],                                     # chest: 2 of item 1
        [[WARP74[0], WARP74[1], 4, 0, 75, 1]])                   # east edge to map 75
    dlg[74] = lines_le([('你好，旅人。这里是青石村，村子东边的大门外面是一片野外，那里常有妖兽出没，千万小心。'
                         '出门之前，记得在村里的存档石前保存进度；受了伤，就去找店主住店休息，花些金钱便能恢复。'), '后面的路已经开启，去吧。'])
    names[74] = lines_le(['村民', '店主', '老人', '路人', '守关人', '商人', '城主'])
    ent[75] = map_entities([entity(6, 4, 1, line=1)], [], [[WARP75[0], WARP75[1], 3, -1, 74, 1]])
    dlg[75] = lines_le(['前面有妖兽出没。'])
    names[75] = lines_le(['猎人'])
    return ent, dlg, names


def talk(unit):  # op 1: wait until the hero talks to entity flag unit (1-based)
    return u8(1, 2, unit + 1, 0)


def say(speaker, text):  # op 28: dialogue with the speaker's name (0 = none)
    return u8(28, 0, speaker) + chars(text)


def menu(options, branches):
    """op 12: options, then one u16be jump per option, relative to the end of the jump table."""
    body, offs, pos = b''.join(chars(o) for o in options), [], 0
    for br in branches:
        offs.append(pos)
        pos += len(br)
    return u8(12, len(options)) + body + b''.join(struct.pack('>H', o) for o in offs) + b''.join(branches)


def events():
    entries = [b'\0'] * MAPS
    done = u8(17, 2, 74, 2)               # op 17: marks block 2 of map 74 finished
    blocks = [
        talk(INNKEEPER) + say(INNKEEPER + 1, '住店休息吧。') + u8(50, 1, 1, 15),    # inn
        talk(STONE) + u8(50, 1, 0, 15),                                                # save point
        talk(ELDER) + say(ELDER + 1, '送你一份礼物，选一样吧。') + menu(
            ['金钱', '物品', '不要'],
            [u8(21, 1, 5) + done,                  # 500 gold
             u8(18, 2, 2, 1) + done,               # item 2
             u8(15)]),
        STORY_GATE,
    ] + MENU_BLOCKS + TEACH_BLOCKS
    entries[74] = u8(len(blocks)) + b''.join(struct.pack('>H', len(k)) + k for k in blocks)
    write('event', b'\0' + b''.join(struct.pack('>h', len(e)) + e for e in entries))


# ---- the tables of /2 ------------------------------------------------------------------------
MONSTERS, ITEMS = 67, 60
# Every monster's base strength, intelligence, constitution and speed ranges ([lo, hi) each): by BattleUnit's
# and BattleScene's formulas, a fight that a new hero (life 74, attack 49, defence 40, speed 12) wins alone by
# plain attacks. At level 1-2 a foe is slower than he is, its attack of 30 strikes him for 10 (15 critical),
# and its life of 50-63 takes two of his blows (35-39). Those floors (attack 30, life 50) give 3 foes 9 turns
# before he wins, and 8 strikes fell him; so map 75's monster strikes on 20% of its turns and heals a foe for
# 7 on the others: played out by these rules, 3 foes beat him about once in 1,000 fights, and he keeps a median
# 59 of his 74 life.
FIELD_STATS = [0, 6, 0, 6, 0, 6, 4, 8]


def item_type(i):
    return 0 if i < 10 else 1 if i < 30 else 11 if i < 40 else 12 if i < 50 else 3


# The four NPC shops (script op 16, 1-based) and the portable shop's stock per bag category.
SHOPS = [[10, 11, 12, 20, 21, 22], [30, 31, 40, 41], [0, 1, 2, 3], [0, 1, 50, 51]]
STOCK = [[0, 1, 2, 3, 4, 5], [10, 11, 12, 13, 20, 21, 22, 23], [30, 31, 32, 33, 40, 41, 42, 43], [50, 51, 52, 53]]


def equip_template(i):
    """Weapons (10-29): [owner hero, -, attack hi, lo, magic hi, lo, -, -] (PetMenu.weaponStat from column
    5); armour (30-49): [phys. defence, magic defence, life, mana] (armorStat columns 3-6)."""
    if i < 30:
        return [0 if i < 20 else 1, 0, 0, 10 + 5 * (i % 10), 0, 5 + 3 * (i % 10), 0, 0]
    if i < 50:
        k = i % 10
        return [8 + 4 * k, 0, 20 + 10 * k, 0, 0, 0, 0, 0] if i < 40 else [0, 6 + 3 * k, 0, 10 + 5 * k, 0, 0, 0, 0]
    return [0] * 8


def tables():
    kinds = {0: '丹药', 1: '剑', 11: '衣', 12: '靴', 3: '佩'}
    e = {}
    e[3] = ba([[74, 75]]) + ba([[] for _ in range(74)] + [[10, 10, -1, -1, -1, 75], [24, 10, -1, -1, 74, -1]])
    e[4] = (b_([3, 3, 2, 2, 2]) + ba([[30, 20, 12, 12], [26, 24, 12, 14]]) + ba([[10, 10, 10, 10]] * 52)
            + b_([3, 3]) + u8(5) + b''.join(saa([FIELD_STATS] * 3) for _ in range(5))
            + s(['一只妖兽%d。' % k for k in range(MONSTERS)]) + ba([[0, 0, 0, 0]] * 2))
    rows = [skill_row(k) for k in range(SKILL_COUNT)]
    intro = {0: '造成a点伤害', 1: '造成a点法术伤害', 2: '恢复a点生命', 3: '效果b，持续三回合'}
    e[5] = (ba([r for r, _ in rows]) + saa([d for _, d in rows]) + s(['技能%d' % k for k in range(SKILL_COUNT)])
            + b_([50] * SKILL_COUNT) + s([intro[r[0]] for r, _ in rows])
            + saa([[-4, -5, -6], [-8, -10, -12], [-14, -17, -20]]) + ba([[52, 53], [56, 57]]) + ba([[2, 4], [2, 4]]))
    e[6] = (b_([10 * (i + 1) if i < 10 else 0 for i in range(ITEMS)]) + b_([item_type(i) for i in range(ITEMS)]) + b_(list(range(ITEMS)))
            + sa([10 * (i + 1) for i in range(ITEMS)]) + saa([equip_template(i) for i in range(10, ITEMS)])
            + s(['%s%d' % (kinds[item_type(i)], i) for i in range(ITEMS)])
            + s(['一件%s。' % kinds[item_type(i)] for i in range(ITEMS)])
            + s(['按确定键选择主妖兽。', '主妖兽的寿命上限须大于70。', '', '选择辅妖兽，圣兽不能被融合。', '融合后寿命减少70。'])
            + s(['提示']))  # the fusion hints by step (2 is written by the code), the tips
    e[7] = (ba([[k % 10, (k + 3) % 10] for k in range(MONSTERS)])  # drops per monster, exp per level
            + sa([20 + 15 * k for k in range(101)]) + b_([5, 10, 20, 40]) + ba([[40, 70, 90, 98, 100]] * 5))
    e[8] = (s(['队伍', '任务', '妖兽', '背包', '系统'])
            + ss([['主角', '伙伴', '妖兽一', '妖兽二'], ['主线', '支线', '设置', '帮助'], ['妖兽', '融合', '河图', '城镇'],
                  ['道具', '武器', '防具', '饰品'], ['商店', '存档', '更多游戏', '返回标题']])
            + s(['道具', '武器', '防具', '饰品']) + s(['主线', '支线']))
    e[9] = s(['青石村', '野外']) + s(['少侠', '侠女']) + ba([[k] for k in range(MONSTERS)])
    e[10] = ss([['初入江湖', '去野外看看。'], ['拜见城主', '城主在村子东边。']]) + ss([['寻物', '帮村民寻物。'], ['送信', '替老人送信。'], ['除妖', '赶走野外的妖兽。']])
    e[11] = (u8(2) + saa([[150, 150], [90, 200], [150, 250], [90, 300]])  # battle field: heroes, monsters
             + saa([[500, 150], [560, 200], [500, 250], [560, 300]]) + saa([]) + ba([[100] * 25] * 3)
             + ba(SHOPS) + s(['武器店', '防具店', '药店', '杂货铺']) + ba(STOCK))
    element = [0, 1, 3, 4, 2]
    ai = [[element[k // 9] * 10 + j for j in (0, 2, 3)] if k < 45 else [0] for k in range(MONSTERS)]
    ai[0] = [5]  # map 75's monster: its heal, on a turn it doesn't strike (attack rate 20)
    e[13] = (s(['天赋%d' % k for k in range(14)]) + s(['一种天赋。'] * 14) + b_([0] * SKILL_COUNT)
             + b_([20] + [50] * (MONSTERS - 1)) + ba(ai))  # last: each monster's skills (the AI)
    e[14] = b''
    return e


def data2():
    ent, dlg, names = per_map()
    e = tables()
    e[12] = (ba([[0, 0, 0, 0]] * 13) + ba([[1, 1, 1, 1]] * 13)
             + u8(13) + ba([[0, 0], [0, -5], [0, 5], [-5, 0], [5, 0]]) * 13
             + b_([0, 0, -1, 1]) + b_([-1, 1, 0, 0])
             + ba([[0] * 10, [-20, -20, 20, -20, -20, 0, 20, 0, 3, 4], [-20, 20, 20, 20, -20, 0, 20, 0, 3, 4],
                   [-20, -20, -20, 20, 0, -20, 0, 20, 1, 2], [20, -20, 20, 20, 0, -20, 0, 20, 1, 2]])
             + ba([[0, 0], [0, -20], [0, 20], [-20, 0], [20, 0]]))
    entries = [container(ent), container(dlg), container(names)]
    entries += [b'\0\0' + e[k] for k in range(3, 15)]
    write('2', container(entries))


# ---- the battle: skill rows, battle sheets ------------------------------------------------------
SKILL_COUNT = 58  # monster skills 0..49 (ten per element), hero skills 50..57


def skill_row(k):
    """[kind 0 strike / 1 magic / 2 heal / 3 effect only, target 0 one foe / 1 all foes / 2 one ally /
    3 all allies, effect id, rounds, effect sheet (106 + n), 0, mana row, 0], damage a0-a2 b0-b2."""
    hero = {50: (0, 0, 0), 51: (1, 1, 0), 52: (3, 3, 17), 53: (1, 0, 0),
            54: (2, 2, 0), 55: (1, 0, 0), 56: (2, 3, 0), 57: (3, 2, 22)}
    block = [(0, 0, 0), (0, 0, 0), (1, 0, 0), (1, 1, 0), (3, 0, 19), (2, 2, 0), (3, 2, 17), (1, 0, 0), (3, 2, 22), (1, 1, 0)]
    kind, aim, effect = hero[k] if k >= 50 else (2, 2, 0) if k == 22 else block[k % 10]
    power = 0 if k < 50 and k % 10 == 5 else 10 + (k % 10) * 3  # a monster's heal: its magic attack / 4
    a = [-(power + 5 * n) for n in range(3)] if kind < 3 else [0, 0, 0]
    b = {0: [0, 0, 0], 17: [10, 15, 20], 19: [-8, -12, -16], 22: [1, 1, 1]}[effect]
    return [kind, aim, effect, 3 if effect else 0, k % 20, 0, 0 if kind == 0 else 1 + (aim % 2), 0], a + b


def battle_sheets():
    # sheets: 81 command ring, 82 target arrow, 84 the fallen, 127 healing; magic 106-125 and 138 (灭)
    ui('/data/battle/interface', 32, 32, 0x8d6e63, 'circle', nframes=6)
    ui('/data/battle/arrow', 12, 12, 0xffeb3b)
    ui('/data/battle/dead', 28, 10, 0x616161, nframes=2)
    ui('/data/battle/addhp', 30, 30, 0x66bb6a, 'circle')
    for k, c in enumerate((0xffd54f, 0x66bb6a, 0x42a5f5, 0xef5350, 0x8d6e63, 0x212121)):
        png('data/battle/magic/%d.png' % k, 36, 36, c, 'circle', 200)
    for name, img in [(str(n), n % 5) for n in range(20)] + [('mie', 5)]:
        sheet('data/battle/magic/%s.a' % name, [img], [(0, 0, 0, 36, 36)], [[(0, -18, -18, 0)]], [[0, 2, 0, 2, 0, 2]])


# ---- the story gate: script op 42 opens the mall's genuine-verification page -------------------
# The gatekeeper stands below the new game's start (16, 18); he has a line only after the purchase.
# Talking to him runs op 42: unbought, the mall opens on page 6 and op 15 restarts the block, so
# the story waits; bought, op 42 ends the block for good and his line 2 shows from then on.
GATE_NPC = entity(16, 19, 4, line=2)
STORY_GATE = talk(4) + u8(42, 1, 0) + u8(15)


def story_gate():
    npc(4, 14, 26, 0xffd700)  # the gatekeeper: gold


# ---- the system menu: the merchant, the lord of the town, sheets 103 and 129-137 ----------------
# Beside the start (16, 18): the merchant (5) opens shop 1 (op 16) each time; the lord (6) opens the five
# buildings of the town (op 61), moves the main task on (op 57) and sets side tasks 1 and 2 (op 58),
# once (op 17). itemList (e[6]) is the share of life in percent that a consumable restores.
MENU_NPCS = [entity(15, 18, 1), entity(17, 18, 3)]
MENU_BLOCKS = [talk(5) + say(6, '看看我的货吧。') + u8(16, 1, 1, 15),  # op 15: he can be asked again
               talk(6) + say(7, '城镇的建筑都为你开放了。') + b''.join(u8(61, 1, k) for k in range(5))
               + u8(57, 1, 0) + u8(58, 2, 1, 1) + u8(58, 2, 2, 2) + u8(17, 2, 74, 6)]


# ---- the tutorials: a teacher above the start whose choice runs op 56 ----------------------------
# Op 56 value 0 plays GameScreen's teaching script 0 (the atlas), value 1 becomes script 2 (the town);
# before the atlas, op 53 fades to black (8) and back (9). Op 15 starts the block again, so the
# teacher can be asked any number of times.
TEACH_NPCS = [entity(16, 16, 5)]
TEACHER = 5 + len(MENU_NPCS)
TEACH_BLOCKS = [talk(TEACHER) + say(0, '要我教你用河图或洛书吗？') + menu(
    ['河图', '洛书', '不用'], [u8(53, 1, 8, 53, 1, 9, 56, 1, 0, 15), u8(56, 1, 1, 15), u8(15)])]


def teacher():
    npc(5, 14, 26, 0xe91e63)  # the teacher: pink


def menu_sheets():
    """103 the town: 0 the ground, then seven frames a building (level 0-4 and the level-4 blink) at
    its label; 129-137 the dialogue portraits."""
    spots = [(291, 130), (372, 130), (425, 162), (211, 200), (304, 197)]
    png('data/ui/luoshu/luoshu0.png', 600, 320, 0x8fbc8f)
    png('data/ui/luoshu/luoshu1.png', 36, 36, 0x795548)
    frames = [[(0, -300, -160, 0)]] + [[(1, x - 338, y - 166, 0)] for x, y in spots for _ in range(7)]
    sheet('data/ui/luoshu/luoshu.a', [0, 1], [(0, 0, 0, 600, 320), (1, 0, 0, 36, 36)], frames, [[0, 1]])
    for k in (1, 10):
        battle(k, 32, 32, 0xff7043)  # pets' portraits beside monster 0's sheet
    for k in range(9):
        ui('/data/head/%d' % k, 64, 64, 0x90a4ae + k * 0x080808, nframes=4, cx=-40, cy=-40)


# ---- texts and music -------------------------------------------------------------------------
def texts():
    doc('menu', ['新游戏', '继续游戏', '帮助', '更多游戏'])
    doc('help', ['方向键或2、4、6、8键行走，5键或确定键交谈、开箱。',
                 '左软键打开菜单，右软键返回。0键查看地图。'])
    doc('tips', ['与人交谈可以得到线索。', '宝箱里常有道具。', '在存档石前可以保存进度。'])
    doc('cityname', ['%d号地' % k for k in range(74)] + ['青石村', '野外'] + ['%d号地' % k for k in range(76, MAPS)])
    doc('monname', ['妖兽%d' % k for k in range(MONSTERS)])
    midi = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')
    for name in ('gongting_0', 'fengmian_3', 'battle_4'):
        write('data/music/%s.mid' % name, midi)


if __name__ == '__main__':
    art()
    maps()
    events()
    data2()
    battle_sheets()
    texts()
    story_gate()
    menu_sheets()
    teacher()
