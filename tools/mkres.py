#!/usr/bin/env python3
"""Writes the plainest game resources into src/main/resources, in the byte formats that the game's
own readers parse (all big-endian). Run: python3 tools/mkres.py. Standard library only; the output
is the same on every run."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- byte formats ------------------------------------------------------------------------------

def s16(*values):
    """Big-endian shorts; 32768..65535 are written as Java's (short) cast reads them back."""
    return struct.pack('>%dh' % len(values), *[v - 65536 if v > 32767 else v for v in values])


def st(rows):
    """Short table (GameEngine.parseShortTable): row count, then each row as length + values."""
    return s16(len(rows)) + b''.join(s16(len(r), *r) for r in rows)


def sl(strings):
    """String list (GameEngine.parseStrings): 2 unused bytes, count, each as length + UTF-8."""
    out = s16(0, len(strings))
    for s in strings:
        out += s16(len(s.encode('utf-8'))) + s.encode('utf-8')
    return out


def album(parts):
    """Pack (GameEngine.loadSpriteAlbum / splitEntries): s32 count, s32 length each, the parts."""
    return struct.pack('>i', len(parts)) + b''.join(struct.pack('>i', len(p)) for p in parts) + b''.join(parts)


def mapfile(rows):
    """A .map: short table whose row 0 is [1, ckHi, ckLo], ck = Adler-32 of the bytes [0,2) + [4,6)
    + [10,end) (GameEngine.loadBytes); rows = the sections Battle.loadMapData reads."""
    data = bytearray(st([[1, 0, 0]] + rows))
    data[6:10] = struct.pack('>I', zlib.adler32(bytes(data[0:2] + data[4:6] + data[10:])))
    return bytes(data)


def wml(rects, actions):
    """Sprite script (LevelLoader.readLevel): u8 1 (parts are drawn), then the
    short arrays tileIds, tileXs, flags, tileYs, widths, each as s16 count + values.
    rects: (srcX, srcY, w, h); actions: lists of frames (duration, [(rect, dx, dy, slot[, hidden])])."""
    tile_ids, tile_xs, flags, tile_ys = [], [], [], []
    for frames in actions:
        tile_ids += [len(tile_xs) // 4, len(tile_xs) // 4 + len(frames) - 1]
        for duration, parts in frames:
            tile_xs += [len(flags) // 2, duration, 0, 0]
            flags += [len(tile_ys), len(tile_ys) + 4 * len(parts)]
            for part in parts:
                tile_ys += [part[0], part[1], part[2], part[3] << 3 | (part[4] if len(part) > 4 else 0)]
    arrays = (tile_ids, tile_xs, flags, tile_ys, [v for r in rects for v in r])
    return b'\1' + b''.join(s16(len(a), *a) for a in arrays)


def image(w, h, pixel):
    """A PNG (RGBA, 8 bit) whose pixel (x, y) has the (rgb, alpha) that pixel(x, y) gives."""
    raw = b''.join(b'\0' + b''.join(bytes([c >> 16 & 255, c >> 8 & 255, c & 255, a])
                                     for c, a in (pixel(x, y) for x in range(w))) for y in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def png(w, h, rgb, alpha=255, border=None):
    """Placeholder art: a block of one colour, optionally inside a 1 px border."""
    def pixel(x, y):
        if border is not None and (x in (0, w - 1) or y in (0, h - 1)):
            return border, 255
        return rgb, alpha
    return image(w, h, pixel)


def stripes(w, h, size, colours, vertical=False):
    """Bands of the given colours, each size px high (or wide when vertical)."""
    return image(w, h, lambda x, y: (colours[(x if vertical else y) // size % len(colours)], 255))


def hi_lo(rgb):
    """A colour as the two shorts that ResourceUtil.packShorts joins."""
    return [rgb >> 16, rgb & 0xFFFF]


def pad(row, n, fill=0):
    return list(row) + [fill] * (n - len(row))


def put(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# ---- sprites: /lin.link rows [srcX, srcY, w, h, sheet, flags] over the UI sheets ---------------
# GraphicsUtil.drawSprite draws a row only when flags & 255 == 255; the sheet is uiImages[sheet]
# (from /ui.dat). ResourceManager.getSceneImage instead makes a colour box (colour = cols 0,1,
# alpha = flags & 255, sheet < 10). Sheet 0 = 16 bands of 16 px, sheet 1 = 8 bands of 32 px, so
# neighbouring sprite ids differ in colour.
PALETTE = [0x3060C0, 0xC04040, 0x40A040, 0xC0A030, 0x8040C0, 0x30A0A0, 0xD07030, 0x607080,
           0xA03070, 0x5080E0, 0x80B040, 0xE0C080, 0x405060, 0xB06050, 0x70D0C0, 0x9090E0]
SPRITE_ROWS = 240  # highest id drawn: 236 (touch buff icons)
SMALL = {16: (9, 9), 17: (9, 9), 28: (31, 16), 140: (24, 2), 142: (14, 14), 168: (61, 8),
         183: (240, 16), 184: (60, 16), 185: (60, 16), 214: (16, 16), 217: (12, 8), 139: (20, 9)}
SMALL.update({i: (12, 12) for i in (9, 10, 11, 12, 54, 115, 172, 173)})            # icons
SMALL.update({i: (60, 13) for i in (90, 91, 92, 93, 94, 95, 96, 97, 221, 104, 105, 106, 123,
                                    174, 175, 176, 191, 218)})                    # menu labels
SMALL.update({i: (100, 13) for i in (134, 135, 136, 137, 138)})                    # SelectScreen
SMALL.update({i: (160, 16) for i in (195, 196, 197)})                              # end screen
LARGE = {25: (80, 20), 56: (24, 24), 57: (21, 30), 169: (60, 24), 198: (200, 29), 199: (26, 30)}
LARGE.update({i: (18, 18) for i in (60, 61, 62, 63, 64, 67, 68, 70, 71, 72, 73, 74)})   # items
LARGE.update({i: (22, 22) for i in (78, 79, 80, 81, 82, 141, 144, 145, 235, 236)})
LARGE.update({i: (20, 20) for i in (213, 215, 216)})                               # world map
# sprites whose whole sheet is read (bars, digit strips, popups): id -> (sheet, w, h, colour, alpha)
OWN = {13: (13, 100, 5, 0xE03030, 255), 14: (14, 90, 4, 0x3060E0, 255),            # HP/MP bars
       26: (26, 270, 30, 0xF0A020, 255), 55: (55, 80, 8, 0xF0F0F0, 255),             # digit strips
       170: (40, 100, 20, 0xF0D060, 255), 171: (41, 80, 10, 0xF0F0F0, 255),
       31: (31, 40, 14, 0xFFD040, 255), 32: (32, 150, 20, 0xFFD040, 255),           # crit popups
       33: (33, 50, 16, 0xFF8040, 255), 34: (34, 200, 24, 0xFF8040, 255),
       35: (35, 20, 10, 0xFFFFFF, 255), 36: (36, 100, 12, 0xFFFFFF, 255),           # damage popups
       37: (37, 20, 10, 0xFF4040, 255), 38: (38, 100, 12, 0xFF4040, 255),
       202: (42, 171, 171, 0xFFFFFF, 48), 203: (43, 66, 66, 0xFFFFFF, 48),          # touch pads
       146: (44, 130, 28, 0x202830, 255), 219: (45, 200, 40, 0x802020, 255),        # HUD, game over
       43: (46, 56, 56, 0x3070E0, 255)}                                              # hero portrait
SCENE = {18: (0x000000, 16, 16, 128), 85: (0x102040, 16, 16, 160),                   # overlays
         154: (0x000000, 18, 18, 144), 234: (0x000000, 18, 18, 144)}                 # cooldown
HELP_ICONS = {3: 0x40C040, 6: 0xC04040, 56: 0x4080E0}  # HelpScreen draws uiImages[56], [6], [3]
SHEETS = 60


def sprite_table():
    rows = []
    for i in range(SPRITE_ROWS):
        if i in SCENE:
            rgb, w, h, alpha = SCENE[i]
            rows.append(hi_lo(rgb) + [w, h, 0, alpha])
        elif i in OWN:
            rows.append([0, 0, OWN[i][1], OWN[i][2], OWN[i][0], 255])
        elif i in LARGE:
            rows.append([0, (i % 8) * 32, LARGE[i][0], LARGE[i][1], 1, 255])
        else:
            w, h = SMALL.get(i, (16, 16))
            rows.append([0, (i % 16) * 16, w, h, 0, 255])
    return rows


def ui_sheets():
    sheets = [png(8, 8, 0x808080) for _ in range(SHEETS)]
    sheets[0] = stripes(256, 256, 16, PALETTE)
    sheets[1] = stripes(256, 256, 32, PALETTE[8:])
    for sheet, w, h, rgb, alpha in OWN.values():
        sheets[sheet] = png(w, h, rgb, alpha, border=0xFFFFFF if alpha < 255 else None)
    for sheet, rgb in HELP_ICONS.items():
        sheets[sheet] = png(18, 18, rgb, border=0xFFFFFF)
    return sheets


# ---- /d.dat: the 51 tables of ResourceManager.loadAllResources ------------------------------
XP = [0, 30, 60, 100, 150, 210, 280, 360, 450, 550]  # xp to reach level L from L-1


def hero_row(L):
    # stageData[0][L-1] (getStageRow(level, 0), hero branch of loadRoleStats and Actor): 2 min
    # damage, 3 max damage, 4 evade, 5 crit, 6 max HP, 7 max MP, 9/10 xp to reach this level
    # (getItemValue = expForLevel), 12-13 growth, 14 regen, 15 energy, 16 gauge, 17 hit rate,
    # 18 knockdown chance.
    return pad([L, 0, 8 + 3 * L, 14 + 4 * L, 5 + L, 5, 100 + 30 * L, 40 + 10 * L, 0, 0, XP[L - 1], 0,
                1, 1, 6, 8, 0, 100, 10], 32)


def unit_row(L):
    # stageData[variant][L-1] of a monster (loadRoleStats): 2 min damage, 3 max damage, 4/5 HP
    # hi/lo, 6 MP, 7 evade, 8 regen, 9 gauge, 10 xp/10, 11 crit, 15/17/19/22 regenTable (15 =
    # walk step), 16/18/20/21 resistances, 30 tier, 31 hit rate.
    return pad([L, 0, 3 + 2 * L, 6 + 3 * L, 0, 30 + 20 * L, 0, 3, 3, 0, 2 + L, 5, 0, 0, 0,
                4, 20, 4, 20, 10, 20, 20, 10, 0, 0, 0, 0, 0, 0, 0, 1, 50], 32)


HERO_LEVELS = [hero_row(L) for L in range(1, 11)]
UNIT_LEVELS = [unit_row(L) for L in range(1, 11)]

# itemTable rows, item id = row + 1: name, kind (2 usable), use (1 drink, 2 gem), icon sprite, heal
# HP %, heal MP %, buff id (0 none), world model (map pick-ups / drops; 0 = loot goes straight in).
# 3/4 = quick-slot potions and 7-10 = gems (SMS packs, weapon upgrade); 11 = Tien Dan.
ITEMS = [('HP orb', 2, 1, 60, 20, 0, 0, 5), ('MP orb', 2, 1, 61, 0, 20, 0, 5),
         ('Phuc Menh Dan', 2, 1, 67, 30, 0, 0, 0), ('Hoi Noi Tan', 2, 1, 68, 0, 30, 0, 0),
         ('Power pill', 2, 1, 62, 0, 0, 1, 0), ('Key', 0, 0, 63, 0, 0, 0, 0),
         ('Thien Cang', 2, 2, 70, 0, 0, 0, 0), ('Dia Sat', 2, 2, 71, 0, 0, 0, 0),
         ('Nhan Vuong', 2, 2, 72, 0, 0, 0, 0), ('Thuan Duong', 2, 2, 73, 0, 0, 0, 0),
         ('Tien Dan', 0, 0, 74, 0, 0, 0, 0), ('Letter', 0, 0, 64, 0, 0, 0, 0)]


def item_row(i):
    # itemTable[id-1] (createBuff, ProgressBar.getValue, Actor.useItem/consumeItem/loot): 0 name
    # id (101 = names[0]), 1 kind, 2 use, 3 icon, 4 cooldown, 6/7 HP/MP cost %, 8 cast flag (-1
    # none), 9 cast time, 10 needed item (-1), 15 text id, 21 effect (4 heal), 23/24 heal HP/MP %,
    # 27/28/29 buff id/level/chance (-1), 32 summon (-1), 38 world model.
    name, kind, use, icon, hp, mp, buff, model = ITEMS[i - 1]
    row = pad([100 + i, kind, use, icon, 0, 0, 0, 0, 0 if use == 1 else -1, 1, -1], 43)
    row[15], row[21], row[23], row[24] = 39 + i, 4 if use == 1 else -1, hp, mp
    row[27:30] = [buff, 1, 100] if buff else [-1, -1, -1]
    row[32], row[38] = -1, model
    return row


def skill_row(i):
    # mapTable[id] (StatRow, Actor skills, GameCanvas.triggerEvent, HelpScreen): 0 id+1, 1 effect
    # group (animationGroups), 3 learn text kind, 5 icon sprite, 6 level, 8 cooldown s, 13 cast
    # time, 17 hit group (-1), 19 damage %, 20 align, 21/22 area h/w, 23 targets, 25 rule (2
    # enemies), 26 area mode, 27/28 heal (-1), 37/38 shift (-1), 50 actionTable row + 1, 52 text.
    # Rows 5-52 are effect-only entries (col 1 = 10000: no hits): Actor's level-up and the revive
    # (1107) spawn their effect group with skill id 52, whose cols 48/49 (chained, follow) are read.
    if i >= 5:
        return pad([i + 1, 10000], 55)
    row = pad([i + 1, 10, 0, 1, 0, 110 + i, [1, 1, 2, 3, 4][i], 0, [2, 4, 6, 8, 10][i]], 55)
    row[13], row[17], row[19], row[20], row[21], row[22] = 1, -1, [150, 180, 200, 250, 300][i], 2, 40, 80
    row[23], row[25], row[26], row[27], row[28], row[37], row[38] = 3, 2, 1, -1, -1, -1, -1
    row[50], row[52] = 1, 80 + i
    return row


BUFF_1 = pad([0, 0, 10, 1, 1, 115, 0, 1, 5], 29) + [115]   # groupVectors[0][0] (TableData.getTile)
EFFECT_GROUPS = {4: [2001], 8: [2002], 10: [2003], 29: [2002]}   # hit, level up, skill, revive
EFFECT_IMAGES = {1: 10, 2: 11, 3: 13, 28: 12, 29: 12}             # mapGroups[id % 1000][1]
MAP_NAMES = {2: 'River bank', 63: 'Village'}
# comboTable (LevelMapScreen, exactly 11 nodes): [map id, x, y, path points...]; node 1 opens with
# mark 1 (reward of /s/da63.dat), node 0 never; the others stay locked
WORLD_NODES = [[63, 40, 170], [2, 150, 120, 60, 160, 100, 140], [3, 230, 80], [4, 300, 110], [6, 340, 60],
               [7, 260, 180], [8, 200, 40], [9, 100, 60], [10, 360, 190], [11, 60, 110], [12, 310, 200]]

CONX = {87: 'Attack', 88: 'Speed', 89: 'Health', 90: 'Critical',
        110: 'New skill learned!', 111: 'New skill learned!', 112: 'New skill learned!',
        124: 'Choose a slot', 125: 'Sound on?', 126: 'Kh\u00f4ng d\u1eef li\u1ec7u', 127: 'Save to slot',
        128: 'Save the game?', 129: 'Empty', 131: 'You have 10 gems: upgrade your weapon in the menu.',
        135: 'THE', 136: 'END', 137: 'Thanks', 138: 'for playing', 140: 'Yes', 141: 'No',
        144: ' is at its maximum.', 145: ' is raised.', 146: 'You need ', 147: ' to upgrade',
        148: 'Item dropped.', 149: 'Attack +', 150: 'Speed +', 151: 'Health +', 152: 'Critical +',
        157: 'Not usable now.', 158: 'Use this gem to upgrade the weapon?', 171: 'Used ', 172: ' gems.',
        173: 'Attack bonus ', 174: 'Speed bonus ', 175: 'Health bonus ', 176: 'Critical bonus ',
        192: 'All slots are in use. Open the slot list?',
        200: 'A gem! Open the menu to upgrade your weapon.', 201: 'Something dropped.',
        202: 'The enemy is on your side now.', 203: 'Keep going!'}
CONX.update({39 + i: ITEMS[i - 1][0] + '.' for i in range(1, 13)})                 # item texts
CONX.update({80 + i: 'Skill %d: hits the enemies in front.' % (i + 1) for i in range(5)})
# soft-key type codes (widget prevKey/nextKey): 1 menu (in play, pause menu 1004), 2 back, 3 ok;
# 16 (right key in play) and the codes past the list have no label
SOFT_KEYS = ['', 'Menu', 'Back', 'OK', 'Exit', 'Yes', 'No', 'Next', 'Skip', 'Use', 'Buy', 'Save',
             'Load', 'Delete', 'Close', 'Continue']
TIPS = {64: 200, 66: 201, 67: 202, 68: 201, 69: 201}   # soundTable row id-1 -> text


def d_dat():
    t = [None] * 51
    for v in range(6):                              # 0-4, 50: stageData[0..5] (getStageRow)
        t[50 if v == 5 else v] = st(HERO_LEVELS if v == 0 else UNIT_LEVELS)
    t[5] = st([[1, 3, 1, 3, 1, 3, 1, 3, 1, 3]])   # petTable[0]: combo step ranges of frame events (Actor.onAnimEvent)
    t[6] = st([[1, 0]])                             # byteTable (toByteTable; findByteRow)
    t[7] = st([pad(r, 12) for r in ([], [], [1, 2], [3, 4], [5, 4], [7])])  # monsterTable: image per part slot of scripts < 100
    t[8] = st([[0]])                                # not read
    t[9] = st([[1, 0]])                             # converted and dropped
    t[10] = st([[3], [6003, 1, 1, 1, 1, 0, 3, 0, 1, 0, 1, 0, 0],         # buffTable (loadRoleStats):
                [4], [6004, 3, 1, 1, 1, 0, 4, 0, 2, 0, 1, 0, 0]])        # [model], [code, level, variant, roleType, roleId, weapon, anim, ...]
    t[11] = st([[6003, 0, 2]])                      # dropTable = Actor summon groups (unit, group, count)
    t[12] = st([[0, EFFECT_IMAGES.get(i, 10)] for i in range(30)])  # mapGroups: image of scripts >= 2000
    t[13] = st([[1, len(EFFECT_GROUPS[g])] + EFFECT_GROUPS[g] if g in EFFECT_GROUPS else [0]
                for g in range(32)])                # animationGroups: effect ids spawned per group (Actor.spawnFromTable)
    t[14] = sl([it[0] for it in ITEMS])             # names[itemTable col 0 - 101]
    t[15] = st([item_row(i) for i in range(1, 13)])  # itemTable (createBuff, ProgressBar.getValue)
    t[16] = st([[3, 30, 4, 20, 7, 5, 8, 5, 5, 10, 0, 30]] + [[3, 30, 4, 30, 9, 10, 10, 10, 0, 20]] * 4)  # skillTable: loot (item, chance %) per tier (Actor loot via skillOffsets)
    t[17] = st([[L, XP[L - 1]] for L in range(1, 11)])  # expTable: not read
    t[18] = st([[0] * 8 + [-1, 2] for _ in range(63)])  # statTable[map-1]: 6 flag, 7 top rows, 8 -1 full, 9 music (Battle, GameCanvas)
    t[19] = st([pad([6], 12)])                      # questTable: images of scripts 101..599 (NPC 101)
    t[20] = st([[0]])                               # equipTable: not read
    t[21] = sl([CONX.get(i, 'Text %d' % i) for i in range(220)])  # conxTexts (getConxText)
    t[22] = st([[0]])                               # animTable: not read
    t[23] = st([[0]])                               # itemAttrTable: not read
    t[24] = st([[0]])                               # gearTable: not read
    t[25] = st([[101, 101]])                        # mapIdRemap[id-101][1]: script of ids 100..599
    t[26] = st([[0]])                               # shapeTable: not read
    t[27] = st([pad([], 12)])                       # npcTable: images of scripts 600..999 (none)
    t[28] = sl([MAP_NAMES.get(i, 'Vung %d' % i) for i in range(1, 64)])  # messages[map-1]: map names (save label, world map, results)
    t[29] = st([[0, TIPS.get(i, 203)] for i in range(1, 71)])  # soundTable[id-1]: tips [0 = banner, text] (GameCanvas.keyPressed)
    t[30] = st([[0]])                               # shopTable: not read
    t[31] = st([[1], [1], BUFF_1])                  # groupVectors: [group count], then [rows] + rows per group (TableData.getTile)
    t[32] = st([skill_row(i) for i in range(53)])   # mapTable: hero skills 0-4 (StatRow, initQuests), 52 level-up effect
    t[33] = st([pad([1], 35)])                      # roleTable: growth per roleType (0 = x1)
    t[34] = st([[4, 0, 4, 0, 2, 0, 2, 0]])          # weaponTable: knockback moves per frame of action 5
    t[35] = st([pad([1, 0, 1, 0, 0, 26, 30], 12) + [-1]])  # armorTable[roleId]: blow [1 sprite, 2 frame, 3 speed, 4 range, 5/6 box] (Projectile)
    t[36] = st([[0]])                               # skillGroupTable: first mapTable row of a group
    t[37] = st([[-1]])                              # classTable[roleType-1]: skill groups (none)
    t[38] = st([[0]])                               # parsed and dropped
    t[39] = album([st([[0]])])                      # SaveData.entries
    t[40] = st(WORLD_NODES)                         # comboTable: world map nodes (LevelMapScreen)
    t[41] = st([[1] for _ in range(30)])            # effectTable[id % 1000][0]: facing 1 (same), anchor 0
    t[42] = st([[176, 0, -20] for _ in range(20)])  # stageTable[code-1]: rising icons (Actor.addEffect)
    t[43] = st([[112, 0, 0, 51]])                   # shopItemTable: [name id, -, -, text id] of ItemData entries (ItemList, 1021)
    t[44] = album([sl(['Hello, hero!', 'Monsters came from the river.'])])  # menuTexts[id-101]: lines of NPC 101
    t[45] = sl(SOFT_KEYS)                           # labelTexts[type]: soft-key labels (ActionBar)
    t[46] = st([[1, 0, 0, 0, 0, 20] if f == 1 else [0] * 6 for f in range(8)])  # eventTable[frame]: hero attack frames (1 = hit, col 5 = bonus %)
    t[47] = st([[0, 1, 0, 0]])                      # actionTable: skill effect frame actions (1 = hit)
    t[48] = st([[0, 10, 0, 10, 0, 10, 0, 10]])      # table48[0][2i+1]: base % per stat point tab
    t[49] = st([pad([], 35)] * 2)                   # growthTable[roleType]
    return album(t)


# ---- sprite scripts (.wml) -----------------------------------------------------------------
# Part tuples: (rect, dx, dy, image slot[, 1 = hidden]); x/y of a part is from the sprite's
# top-left; its size is the box of the first frame of action 0.

def unit_script(bw, bh, ww, wh):
    """A unit (Actor.loadSprite): 0 idle, 1 turn, 2 walk, 3 death, 4 hurt, 5 knocked down, 6-12 as
    idle, 13-17 attack combo steps (frame 1 strikes); slot 0 = body image, slot 1 = weapon."""
    rects = [(0, 0, bw, bh), (0, 0, ww, wh), (0, 0, bw, bh * 2 // 3), (0, 0, bw, bh // 3)]
    wy = bh // 2
    stand = [(0, 0, 0, 0), (1, 1, wy, 1)]
    idle = [(5, stand), (5, [(0, 0, 1, 0), (1, 1, wy + 1, 1)])]
    walk = [(2, stand), (2, [(0, 0, 1, 0), (1, 2, wy + 1, 1)])]
    death = [(4, [(2, 0, bh // 3, 0)]), (4, [(3, 0, bh * 2 // 3, 0)]), (8, [(3, 0, bh * 2 // 3, 0)])]
    hurt = [(2, [(0, -3, 0, 0), (1, -2, wy, 1)]), (2, stand)]
    down = [(3, [(2, 0, bh // 3, 0)]), (6, [(3, 0, bh * 2 // 3, 0)]), (3, [(2, 0, bh // 3, 0)])]
    attack = [(1, [(0, 0, 0, 0), (1, -ww // 2, wy - 4, 1)]), (2, [(0, 0, 0, 0), (1, bw - 4, wy, 1)]), (1, stand)]
    return wml(rects, [idle, [(1, stand)], walk, death, hurt, down] + [[(2, stand)]] * 7 + [attack] * 5)


def still_script(w, h, actions=1):
    """An NPC or a pick-up: one image (slot 0) bobbing; every action the same."""
    return wml([(0, 0, w, h)], [[(5, [(0, 0, 0, 0)]), (5, [(0, 0, 1, 0)])]] * actions)


def effect_script(w, h, frames, dx, dy, rise=0, hit_frame=-1):
    """An effect (one action played once); frame hit_frame lasts one tick (skill hits)."""
    return wml([(0, 0, w, h)], [[(0 if f == hit_frame else 2, [(0, dx, dy - rise * f, 0)]) for f in range(frames)]])


INTRO = wml([(0, 0, 200, 60), (0, 0, 200, 10), (0, 0, 40, 40)],      # /uc/1000.wml: 1101, 1102, 1103 appear in turn
            [[(6, [(0, 0, 0, 0), (1, 0, 66, 1, 1), (2, 80, 10, 2, 1)]),
              (6, [(0, 0, 0, 0), (1, 0, 66, 1), (2, 80, 10, 2, 1)]),
              (6, [(0, 0, 0, 0), (1, 0, 66, 1), (2, 80, 10, 2)]),
              (12, [(0, 0, 0, 0), (1, 0, 66, 1), (2, 80, 10, 2)])]])
SCRIPTS = {'/uc/1000.wml': INTRO,
           '/mo/2.wml': unit_script(24, 40, 22, 6),     # hero (Actor.modelId 2): images 1, 2
           '/mo/3.wml': unit_script(28, 32, 14, 6),     # monster 3 (map code 6003): images 3, 4
           '/mo/4.wml': unit_script(32, 40, 14, 6),     # monster 4 (map code 6004): images 5, 4
           '/mo/5.wml': still_script(16, 16),           # pick-up (itemTable col 38): image 7
           '/mo/101.wml': still_script(24, 40, 6),      # NPC 101 (map code 5101): questTable[0] image 6
           '/mo/2001.wml': effect_script(16, 16, 3, -8, -24),              # hit spark (group 4)
           '/mo/2002.wml': effect_script(40, 10, 4, -20, -30, rise=6),     # level up / revive (groups 8, 29)
           '/mo/2003.wml': effect_script(60, 30, 4, 0, -34, hit_frame=1),  # hero skill (group 10)
           '/mo/2028.wml': effect_script(24, 16, 3, -12, -16, rise=3),     # death puff
           '/mo/2029.wml': effect_script(24, 16, 3, -12, -16, rise=3)}     # summon puff
PART_IMAGES = {'/mo/1.png': (24, 40, 0x3070E0), '/mo/2.png': (22, 6, 0xF0D040),
               '/mo/3.png': (28, 32, 0xC03030), '/mo/4.png': (14, 6, 0xF0F0F0),
               '/mo/5.png': (32, 40, 0x9030B0), '/mo/6.png': (24, 40, 0x30A050),
               '/mo/7.png': (16, 16, 0xF0C020), '/mo/10.png': (16, 16, 0xFFFFFF),
               '/mo/11.png': (40, 10, 0xF0E060), '/mo/12.png': (24, 16, 0xC0C0C0),
               '/mo/13.png': (60, 30, 0x80C0FF),
               '/uc/1101.png': (200, 60, 0x2050A0), '/uc/1102.png': (200, 10, 0xC03030),
               '/uc/1103.png': (40, 40, 0xE0B030)}


# ---- maps: /d/<id>.map (Battle.loadMapData) and /c<id>.dat scene packs ---------------------

def map_rows(cols, rows, cell, spawns):
    """Row 1: kind-2 grid of 16 px tiles, per cell [sheet m0, cell (col%10, row/10), 100 = blocked];
    rows 2-5: empty object layers; row 6: spawns (code, x, y, 1, 0): 5001 hero, 5002+ item
    code-5001, 5101+ NPC code-5100+100, 6000+ monster code-6000; last row: read (kind 3, empty), not kept."""
    grid = [0, 2, 16, 16, cols, rows]
    for y in range(rows):
        for x in range(cols):
            c, blocked = cell(x, y)
            grid += [0, c, 100 if blocked else 0]
    spawn_row = [0, 3] + [v for code, x, y in spawns for v in (code, x, y, 1, 0)]
    return [grid, [0, 3], [0, 3], [0, 3], [0, 3], spawn_row, [0, 3]]


def cell_63(x, y):
    if y < 4:
        return 1, True                                   # wall
    if (x, y) in ((12, 10), (13, 10), (27, 18), (28, 18), (31, 8)):
        return 2, True                                   # rocks
    return (3 if y == 14 else 0), False                 # path, grass


def cell_2(x, y):
    if y < 3:
        return 1, True                                   # cliff
    if x in (20, 21) and 5 <= y <= 9 or x in (40, 41) and 14 <= y <= 18:
        return 3, True                                   # water
    return (2 if (x * 7 + y * 3) % 29 == 0 else 0), False  # pebbles, sand


MAPS = {63: map_rows(60, 23, cell_63, [(5001, 96, 200), (6003, 400, 200), (6003, 470, 270), (6004, 560, 160),
                                       (5101, 200, 110), (5002, 300, 300)]),
        2: map_rows(60, 23, cell_2, [(5001, 60, 220), (6003, 500, 200), (6003, 620, 260), (6003, 760, 180),
                                     (6004, 880, 240), (5003, 400, 300)])}
TILES = {63: [0x3C8C3C, 0x6E6E6E, 0x50504A, 0xB49A64], 2: [0xC8B478, 0x7A6040, 0x8A7A58, 0x3A6EC8]}


# ---- texts ----------------------------------------------------------------------------------
TIP_TEXTS = ['Tip: Fire attacks; press it again during a blow for a combo.',
             'Tip: * and # drink the potions of the two quick slots.']
HELP = ['Walk with the arrow keys and attack with Fire. Press Fire again during a blow for a combo.',
        'The * and # keys drink the potions of the quick slots. Potions heal at once.',
        'Gems upgrade your weapon in the menu. Save your game often.',
        'Keys', 'Shop', 'HP', 'Skill', 'MP', 'HELP']   # HelpScreen: 0-2 pages, 3/4 page 3, 5-7 page 2, 8 title
CHAPTERS = {1: ['101Welcome, hero.', '202Let us go.'],
            63: ['101Hero, monsters came down to the village!', '202I will drive them away.',
                 '101Fire attacks. Then take the river road on the world map.', '*1'],
            2: ['101The river road is full of monsters.', '202Then I will clear it.'],
            10062: ['101Well done: your weapon is stronger now.']}
# /s/da<n>.dat (ChapterScreen): 1NN / 2NN = line with portrait imagesById[600+NN-1] left / right,
# *n = mark n set when it ends (GameCanvas); run per map on its first visit, 10062 after the first gem


# ---- write everything -------------------------------------------------------------------------

def main():
    put('/lin.link', st(sprite_table()))
    put('/uii.dat', sl(['/ui/%d.png' % i for i in range(SHEETS)]))
    put('/ui.dat', album(ui_sheets()))
    put('/headIndex.dat', sl(['/h/1.png']))
    put('/head.dat', album([png(32, 32, 0x3070E0, border=0xFFFFFF)]))
    put('/indexString.dat', sl(TIP_TEXTS))
    put('/help.dat', sl(HELP))
    panel = lambda fill, edge: [[2, 0, 0, -1, -1] + hi_lo(fill), [1, 0, 0, -1, -1] + hi_lo(edge)]
    for bg, rows in {701: panel(0x1C2840, 0xC8A050), 702: panel(0x202020, 0xE0E0E0),
                     703: [[2, 0, 0, -1, -1] + hi_lo(0xC8A050)], 704: [[2, 0, 0, -1, -1] + hi_lo(0x404040)],
                     705: panel(0x102030, 0x80A0C0), 709: panel(0x303030, 0x808080),
                     711: panel(0x283848, 0xA0A0A0)}.items():
        put('/s/%d.bg' % bg, st(rows))   # DrawScript.drawCommands: 2 = box, 1 = frame, -1 = full size
    put('/d.dat', d_dat())
    put('/uc/logo.dat', album([png(640, 360, 0x102040, border=0x405080),     # MenuScreen: background,
                               png(300, 80, 0xC09030, border=0xFFFFFF),      # sliding title,
                               png(150, 30, 0x304060, border=0x8090C0),      # menu row,
                               png(80, 30, 0x604020, border=0xFFFFFF)]))     # corner
    for i in range(4):
        put('/s/l%d.png' % i, png(4, 4, [0xFFFFFF, 0xE0E8FF, 0xF0F0F0, 0xD0E0FF][i], 200))
    put('/f/1.png', png(32, 8, 0x000000, 110))                                # shadow of a knocked-down unit
    put('/test/ditujiemian.png', png(400, 240, 0x507040, border=0x2A3A20))   # world map
    for path, script in SCRIPTS.items():
        put(path, script)
    for path, (w, h, rgb) in PART_IMAGES.items():
        put(path, png(w, h, rgb, 200 if path in ('/mo/10.png', '/mo/12.png', '/mo/13.png') else 255))
    put('/cj.dat', album([sl(['p600', 'p601']), png(60, 60, 0xA08060, border=0xFFFFFF),   # portraits
                          png(60, 60, 0x3070E0, border=0xFFFFFF)]))                     # (ChapterScreen 1NN/2NN)
    for map_id, rows in MAPS.items():
        put('/d/%d.map' % map_id, mapfile(rows))
        put('/c%d.dat' % map_id, album([sl(['m0']), stripes(160, 16, 16, TILES[map_id] + [0] * 6, vertical=True)]))
    for chapter, lines in CHAPTERS.items():
        put('/s/da%d.dat' % chapter, sl(lines))


if __name__ == '__main__':
    main()
