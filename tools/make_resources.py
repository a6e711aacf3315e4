#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, and the stand-in's sample pack into stubs/packs.

Art is blank placeholder: plain one-colour paletted PNGs of the sizes the frame tables address.
Data files carry working values in the layouts GameScreen and GameCanvas read. Team and player
names are invented.  Run: python3 tools/make_resources.py
"""
import math, os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src", "main", "resources")


def put(name, data, folder=RES):
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, name), "wb") as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(w, h, palette, fill=0, depth=4, pad_to=None):
    """A paletted PNG, PLTE right after IHDR, index 0 transparent, every pixel index `fill`."""
    plte = b"".join(bytes(c) for c in palette)
    if depth == 4:
        row = bytes([fill << 4 | fill]) * ((w + 1) // 2)
    else:
        row = bytes([fill]) * w
    raw = b"".join(b"\x00" + row for _ in range(h))
    out = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, depth, 3, 0, 0, 0))
    out += chunk(b"PLTE", plte) + chunk(b"tRNS", b"\x00") + chunk(b"IDAT", zlib.compress(raw, 9))
    if pad_to is not None:
        room = pad_to - len(out) - 12 - 12
        assert room >= 1, (pad_to, len(out))
        out += chunk(b"tEXt", b"pad\x00" + b" " * (room - 4))
    out += chunk(b"IEND", b"")
    assert pad_to is None or len(out) == pad_to
    return out


GREY = [(0, 0, 0), (200, 200, 200)] + [(128, 128, 128)] * 14


def blank(w, h):
    return png(w, h, GREY, 0)


def solid(w, h, colour):
    return png(w, h, [(0, 0, 0), colour] + [(0, 0, 0)] * 14, 1)


# ---------------------------------------------------------------- fonts
def font_table(glyphs, first=33):
    """char -> glyph map for chars first.., then 6-byte glyphs [w, h, sx, sy, 0, top]."""
    data = bytearray([255] * 256)
    data[0] = 0
    for c in range(first, first + glyphs - 5):
        data[c] = c - first
    for c in (198, 199, 223, 230, 231):
        data[c] = ord("A") - first
    for g in range(glyphs):
        if g < glyphs - 5:
            data += bytes([5, 8, (g % 16) * 6, (g // 16) * 8, 0, 8])
        else:
            data += bytes([5, 3, (g % 16) * 6, (g // 16) * 8, 0, 11])
    return bytes(data)


def font_palettes():
    colours = [(255, 255, 255), (230, 230, 230), (255, 220, 60), (150, 150, 150)]
    out = bytearray(struct.pack("<HHHH", 41, 0, 28, 0))
    for c in colours:
        data = b"".join(bytes(x) for x in [(0, 0, 0), c] + [c] * 6)
        out += data + struct.pack(">I", zlib.crc32(b"PLTE" + data))
    return bytes(out)


def menu_font_png():
    pal = [(0, 0, 0), (255, 255, 255)] + [(255, 255, 255)] * 6
    return png(96, 56, pal, 1, pad_to=1674)


# ---------------------------------------------------------------- menu file
T = {}  # text id -> text
T.update({0: "", 1: "Play", 2: "Options", 3: "Help", 4: "Exit", 5: "Select", 6: "Back", 7: "OK", 8: "Cancel",
          9: "Main Menu", 10: "Practice", 11: "Quick Match", 12: "Friendly", 13: "Pick", 14: "Cup", 15: "League",
          16: "Penalties", 17: "Download", 18: "Sound", 19: "Difficulty", 20: "Match Length", 21: "Language",
          22: "Continue", 23: "New", 24: "Pack", 25: "Team", 26: "Away Team", 27: "Side", 28: "Squad",
          29: "Formation", 30: "Tactics", 31: "Table", 57: "Resume", 58: "Substitutes", 59: "Quit",
          60: "Match Stats", 61: "v", 62: "You Won!", 63: "You Lost", 64: "-", 65: "Competition",
          66: "Game Mode", 67: "Choose Team", 68: "Choose Teams", 69: "Choose Side", 70: "New Teams",
          71: "Connect to the server to get new team packs.", 72: "Connecting", 73: "Downloading",
          74: "Download Complete", 75: "Download Error", 76: "Replace the team pack already stored?", 77: "Yes",
          78: "No", 79: "Team Packs", 80: "Paused", 81: "Controls", 82: "Shoot", 83: "Save", 84: "Language",
          85: "English", 86: "Francais", 87: "Deutsch", 88: "Italiano", 89: "Espanol", 90: "Shots",
          91: "On Target", 92: "Fouls", 93: "Corners", 94: "Cards", 95: "Possession", 96: "Start",
          97: "Out in the", 114: "Loading"})
HELP = [("Controls", "Move with 2 4 6 8 or the arrows. 5 passes; hold it to kick harder. * shoots or tackles. "
                     "The left soft key pauses the match."),
        ("Menus", "Up and down choose, left and right change a value, 5 or the left soft key selects. "
                  "The right soft key goes back."),
        ("Game Modes", "Practice, quick match, friendly, cup, league and penalties.\n"
                       "Download: new team packs from the server."),
        ("Quick Match", "Two random teams of the built-in pack. You play at home."),
        ("Cup", "Sixteen teams, one match a round. A draw goes to extra time and penalties."),
        ("League", "Pick a competition and reach its target place by the end of the season."),
        ("Squad", "Pick a player, then another: the two swap. Red-carded players cannot be picked."),
        ("Formation", "Choose a formation and a tactic before the match or from the pause menu."),
        ("Penalties", "Shoot-out for one or two players. Kicks alternate until one side leads."),
        ("Options", "Sound, difficulty, match length and language. OK keeps them, Cancel restores them."),
        ("Downloads", "New team packs come from the content server. A stored pack is offered beside the "
                      "built-in one.")]
for n, (title, body) in enumerate(HELP):
    T[32 + n] = body
    T[46 + n] = title
T.update({43: "Win the title: finish first.", 44: "Finish in the promotion places.", 45: "Avoid relegation."})
T.update({104: "The server did not answer in time.", 105: "The list of team packs could not be fetched.",
          106: "The team pack is empty.", 107: "The team pack could not be read.",
          108: "Could not connect to the server."})

L = {0: ["Title Race", "Promotion", "Survival"],
     1: ["Round of 16", "Quarter Final", "Semi Final", "Final"],
     2: ["Round of 16", "Quarter Final", "Semi Final", "Final", "Winner", "Match"],
     3: ["4-4-2", "4-3-3", "3-5-2", "5-3-2", "4-5-1", "3-4-3", "4-2-3-1"],
     4: ["Defensive", "Normal", "Balanced", "Attacking", "Wide", "Narrow"],
     5: ["Off", "On"], 6: ["Easy", "Normal", "Hard"], 7: ["Short", "Medium", "Long"],
     8: ["GK", "LB", "CB", "RB", "LM", "CM", "RM", "LF", "CF", "RF", "ST"],
     9: ["Role", "Name", "Pos", "Att", "Def", "Spd", "Pas", "Sht", "Fit"],
     10: ["Goal!", "Corner", "Throw In", "Goal Kick", "Free Kick", "Penalty", "Foul", "Yellow Card",
          "Red Card", "Injury"],
     11: ["Half Time", "Full Time", "Extra Time", "Penalties"],
     12: ["English", "Francais", "Deutsch", "Italiano", "Espanol"],
     13: ["Practice", "Quick Match", "Friendly", "Cup", "League", "Penalties"],
     14: ["Continue Cup", "Continue League"], 15: ["Cup", "League"], 16: [""],
     17: ["Team", "P", "W", "D", "L", "Pts", "Pos"]}

NONE = (-1, -1, 0, 0)
SELECT = (5, 8, 0, 0)


def back(target=0):
    return (6, 3, target, 15)


def title(text, painter=1):
    return (text, 0, 0, painter)


# layouts: (flags, step, scrolled, [(fill, anchor, font, x, y, w, h)])
TITLE = (-1, 20, 0, 0, 16, 176, 16)
LAYOUTS = {
    0: (0, 0, -1, [TITLE, (-1, 20, 0, 20, 34, 136, 152)]),              # title + list
    1: (0, 0, -1, [(-1, 20, 0, 22, 44, 132, 136), TITLE]),              # text page, text first
    2: (2, 1, 0, [(-1, 20, 0, 0, 34, 176, 150)]),                       # full screen, scrolled
    3: (2, 0, -1, [TITLE, (-1, 17, 0, 20, 34, 136, 16), (-1, 17, 0, 0, 56, 176, 130)]),  # picker + preview
    4: (2, 0, -1, [TITLE, (-1, 17, 0, 0, 34, 176, 150)]),               # centred page
    5: (0, 0, -1, [TITLE, (-1, 17, 0, 20, 34, 136, 20), (-1, 20, 0, 22, 60, 132, 120)]),  # picker + text
}


def menu(layout, items_area, areas, items=(), left=NONE, right=NONE):
    return dict(layout=layout, items_area=items_area, areas=areas, items=list(items), left=left, right=right)


M = {}
M[0] = menu(0, 1, [[title(9)], []], [(1, 3, 3, 0), (2, 3, 4, 0), (3, 3, 28, 0), (4, 0, 0, 14)], SELECT)
M[1] = menu(0, 1, [[title(22)], []], [(22, 3, 7, 16), (23, 3, 11, 5)], SELECT, back(3))
M[3] = menu(0, 1, [[title(66)], []], [(10, 3, 12, 0), (11, 3, 7, 7), (12, 3, 12, 0), (14, 3, 11, 0),
                                      (15, 3, 11, 0), (16, 3, 12, 0), (17, 3, 30, 0)], SELECT, back(0))
M[4] = menu(0, 1, [[title(2)], []], [(18, 4, 5, 10), (19, 4, 6, 0), (20, 4, 7, 0), (21, 4, 12, 0)],
            (7, 3, 0, 0), (8, 3, 0, 6))
M[7] = menu(0, 1, [[title(0, 17)], []], [(1, 3, 7, 112), (28, 3, 18, 0), (29, 3, 20, 0), (30, 3, 21, 0),
                                         (31, 3, 17, 0)], SELECT, back(3))
M[11] = menu(0, 1, [[title(67)], []], [(24, 3, 7, 24), (25, 3, 7, 25)], SELECT, back(3))
M[12] = menu(0, 1, [[title(68)], []], [(24, 3, 13, 24), (25, 3, 13, 25), (26, 3, 13, 26)], SELECT, back(3))
M[13] = menu(0, 1, [[title(69)], []], [(27, 3, 7, 27)], SELECT, back(12))
M[14] = menu(4, 1, [[title(62)], [(0, 0, 0, 29), (62, 0, 0, 32), (97, 0, 0, 35), (0, 0, 0, 36)]], [],
             (7, 3, 0, 0))
M[15] = menu(4, 1, [[title(63)], [(0, 0, 0, 34), (63, 0, 0, 30), (97, 0, 0, 35), (0, 0, 0, 36)]], [],
             (7, 3, 0, 0))
M[16] = menu(5, 1, [[title(65)], [], [(43, 1, 0, 39)]], [(65, 9, 0, 38)], (5, 3, 17, 0), back(11))
M[17] = menu(2, 0, [[(0, 0, 0, 0)] * 64], [], (7, 3, 7, 0), (6, 3, 7, 0))
SQUAD = [(0, 0, 0, 56 + i) for i in range(15)]
M[18] = menu(2, 0, [[(0, 0, 0, 55)]], SQUAD, (13, 8, 0, 0), back(7))
M[19] = menu(2, 0, [[(0, 0, 0, 55)]], SQUAD, (13, 8, 0, 0), back(23))
M[20] = menu(3, 1, [[title(29)], [], [(0, 0, 0, 72)]], [(29, 9, 3, 71)], (7, 3, 7, 15), (8, 3, 7, 15))
M[21] = menu(3, 1, [[title(30)], [], [(0, 0, 0, 74)]], [(30, 9, 4, 73)], (7, 3, 7, 15), (8, 3, 7, 15))
STATS = [(0, 0, 0, 85), (0, 0, 0, 86), (61, 0, 0, 75), (90, 0, 0, 77), (91, 0, 0, 78), (92, 0, 0, 79),
         (93, 0, 0, 80), (94, 0, 0, 81), (95, 0, 0, 82)]
M[22] = menu(4, 1, [[title(60)], STATS], [], (22, 3, 0, 15))
M[23] = menu(0, 1, [[title(80)], []], [(57, 0, 0, 83), (58, 3, 19, 0), (29, 3, 20, 0), (30, 3, 21, 0),
                                       (59, 3, 0, 84)], SELECT)
M[24] = menu(0, 1, [[title(80)], []], [(57, 0, 0, 83), (59, 3, 0, 84)], SELECT)
M[27] = menu(4, 1, [[title(16)], [(0, 0, 0, 85), (0, 0, 0, 86)]], [], (7, 3, 0, 0))
M[28] = menu(0, 1, [[title(3)], []], [(46 + n, 3, 29, 87 + n) for n in range(11)], SELECT, back(0))
M[29] = menu(1, 1, [[(32, 1, 0, 0)], [title(46)]], [], NONE, back(28))
M[30] = menu(1, 1, [[(71, 1, 0, 0)], [title(70)]], [], (5, 3, 35, 0), back(3))
M[31] = menu(4, 1, [[title(74)], [(0, 0, 0, 99)]], [], (7, 3, 3, 0))
M[32] = menu(5, 1, [[title(79)], [], [(0, 1, 0, 101)]], [(0, 3, 34, 102)], (17, 3, 34, 100), back(30))
M[33] = menu(1, 1, [[(0, 0, 0, 103)], [title(75)]], [], (7, 3, 30, 0))
M[34] = menu(4, 1, [[title(73)], [(0, 0, 0, 105)]], [], NONE, (8, 3, 30, 104))
M[35] = menu(4, 1, [[title(72)], [(0, 0, 0, 105)]], [], NONE, (8, 3, 30, 104))
M[36] = menu(1, 1, [[(76, 1, 0, 0)], [title(17)]], [], (77, 3, 34, 0), (78, 3, 32, 6))
M[39] = menu(0, 1, [[title(84)], []], [(85 + n, 0, 0, 107 + n) for n in range(5)], SELECT)
M[40] = menu(4, 1, [[title(81)], [(0, 0, 0, 113), (82, 0, 0, 114), (83, 0, 0, 115)]], [], (96, 3, 7, 112),
             back(13))
DUMMY = menu(4, 1, [[], []], [])


def text_body(s):
    b = s.encode("latin-1")
    return struct.pack("<H", len(b)) + b


def menu_file():
    sections = [0, 1, 2, 4]
    out = bytearray(struct.pack("<i", len(sections)) + b"\x00" * 8 * len(sections))

    def section(k, entries):
        struct.pack_into("<ii", out, 4 + 8 * k, sections[k], len(out))
        table = len(out) + 4
        out.extend(struct.pack("<i", len(entries)) + b"\x00" * 4 * len(entries))
        return table

    texts = [T.get(i, "") for i in range(115)]
    table = section(0, texts)
    for i, t in enumerate(texts):
        struct.pack_into("<i", out, table + 4 * i, len(out))
        out.extend(text_body(t))
    lists = [L.get(i, [""]) for i in range(18)]
    table = section(1, lists)
    for i, entries in enumerate(lists):
        struct.pack_into("<i", out, table + 4 * i, len(out))
        head = len(out)
        out.extend(struct.pack("<i", len(entries)) + b"\x00" * 4 * len(entries))
        for j, t in enumerate(entries):
            struct.pack_into("<i", out, head + 4 + 4 * j, len(out))
            out.extend(text_body(t))
    table = section(2, range(41))
    dummy = None
    for i in range(41):
        m = M.get(i)
        if m is None and dummy is not None:
            struct.pack_into("<i", out, table + 4 * i, dummy)
            continue
        struct.pack_into("<i", out, table + 4 * i, len(out))
        if m is None:
            dummy, m = len(out), DUMMY
        elements = [e for area in m["areas"] for e in area]
        counts = [len(a) for a in m["areas"]] + [0] * (4 - len(m["areas"]))
        rec = bytes([len(elements), len(m["items"]), m["layout"], m["items_area"], 0, 0] + counts)
        rec += struct.pack("bbbB", *m["left"]) + struct.pack("bbbB", *m["right"])
        for e in elements + m["items"]:
            rec += bytes(e)
        if not m["items"]:
            rec += b"\x00" * 4
        out.extend(rec)
    table = section(3, range(6))
    for i in range(6):
        flags, step, scrolled, areas = LAYOUTS[i]
        struct.pack_into("<i", out, table + 4 * i, len(out))
        out.extend(struct.pack("<iBbbB", len(areas), flags, step, scrolled, 0))
        for fill, anchor, font, x, y, w, h in areas:
            out.extend(struct.pack("<iii", fill, 0xFFFFFF, 0xFFFF00) + bytes([anchor, font, x, y, w, h]))
    assert len(out) <= 12444, len(out)
    return bytes(out)


# ---------------------------------------------------------------- team packs
SYL = ["nor", "vel", "ast", "bri", "cal", "dor", "em", "fal", "gar", "hol", "ist", "jor", "kel", "lun", "mar",
       "nev", "or", "pal", "quin", "ros", "sal", "tor", "ul", "var", "wes", "yor", "zan", "bel", "cor", "del"]
ROLES = [0, 3, 2, 2, 1, 6, 5, 5, 4, 9, 8, 0, 2, 5, 8]


def word(n, parts):
    s = "".join(SYL[(n * 7 + k * 11) % len(SYL)] for k in range(parts))
    return s[0].upper() + s[1:]


def team_pack(name, teams, seed, rounds=3):
    data = bytearray(24)
    data[0:17] = name.encode("latin-1").ljust(17, b"\x00")[:17]
    data[17], data[18], data[19] = len(teams), 15, 3
    # competition records: +1 start position, +2 rounds, +3 promotion, +4 relegation, +5 target
    data += bytes([0, 1, rounds, 3, 3, 102, 0, 12, 0, 0, 0, 101, 0, 103, 0, 0, 0, 100])
    for t, (tname, code) in enumerate(teams):
        rec = bytearray(tname.encode("latin-1").ljust(16, b"\x00")[:16])
        rec += bytes([t % 7, [1, 0, 3, 4, 5, 1][t % 6]])
        rec += bytes([(t * 5 + seed) % 60 + 1, (t * 11 + 3) % 60 + 1, (t * 7 + 30) % 60 + 1, (t * 3 + 9) % 60 + 1])
        rec += bytes([40 + (t * 13 + k * 7 + seed) % 50 for k in range(5)])
        rec += code.encode("latin-1")
        for p in range(15):
            n = t * 15 + p + seed
            player = (word(n, 1)[0] + ". " + word(n + 3, 2)).encode("latin-1").ljust(16, b"\x00")[:16]
            rec += player + bytes([0, ROLES[p], 0x60 + (n % 7) * 0x11 & 0xFF, 0x80 | (6 + n % 6),
                                   (0x50 + (n % 9) * 0x10 & 0xF0) | n % 9, 0])
        assert len(rec) == 360
        data += rec
    badges = png(20, 20 * len(teams), [(0, 0, 0), (180, 180, 180)], 1, depth=8)
    data += struct.pack(">i", len(badges)) + badges
    assert len(data) <= 13175, len(data)
    return bytes(data)


def team_names(count, seed):
    names, codes = [], set()
    for t in range(count):
        n = SYL[(t + seed) % 30] + SYL[(t * 7 + (t + seed) // 30 * 4 + 5) % 30]
        n = n[0].upper() + n[1:]
        code = next(c for c in ((n[0] + n[i] + n[-1]).upper() for i in range(1, len(n) - 1)) if c not in codes)
        codes.add(code)
        names.append((n[:15], code))
    assert len(set(c for _, c in names)) == count, names
    return names


# ---------------------------------------------------------------- match data
def sin_table():
    return b"".join(struct.pack("<H", round(65536 * math.sin(2 * math.pi * k / 256))) for k in range(64))


def atan_table():
    def f(r):
        return 0 if r == 0 else 32 if r >= 63 else round(math.atan((r + 0.5) / 64) * 128 / math.pi)
    bits = [1 if f(r + 1) > f(r) else 0 for r in range(64)]
    out = bytearray()
    for start, step in [(0, 1), (64, -1), (128, -1), (64, 1), (0, -1), (192, 1), (128, 1), (192, -1)]:
        out += bytes([start & 0xFF, step & 0xFF])
    for k in range(8):
        out.append(sum(bits[8 * k + i] << (7 - i) for i in range(8)))
    out += bytes([32, 32, 96, 96, 224, 224, 160, 160])
    return bytes(out)


FORMATIONS = [
    [[(2, 3), (3, 2), (4, 2), (5, 1)], [], [(6, 6), (7, 5), (8, 5), (9, 4)], [], [(10, 9), (11, 7)]],
    [[(2, 3), (3, 2), (4, 2), (5, 1)], [], [(6, 6), (7, 5), (8, 4)], [], [(9, 9), (10, 8), (11, 7)]],
    [[(2, 3), (3, 2), (4, 1)], [(5, 5)], [(6, 6), (7, 5), (8, 5), (9, 4)], [], [(10, 9), (11, 7)]],
    [[(2, 3), (3, 2), (4, 2), (5, 2), (6, 1)], [], [(7, 6), (8, 5), (9, 4)], [], [(10, 9), (11, 7)]],
    [[(2, 3), (3, 2), (4, 2), (5, 1)], [], [(6, 6), (7, 5), (8, 5), (9, 5), (10, 4)], [], [(11, 8)]],
    [[(2, 3), (3, 2), (4, 1)], [], [(5, 6), (6, 5), (7, 5), (8, 4)], [], [(9, 9), (10, 8), (11, 7)]],
    [[(2, 3), (3, 2), (4, 2), (5, 1)], [(6, 5), (7, 5)], [], [(8, 6), (9, 5), (10, 4)], [(11, 8)]],
]


def forms():
    out = bytearray()
    for f in FORMATIONS:
        for line in f:
            rec = [len(line)] + [v for pair in line for v in pair]
            out += bytes(rec + [0] * (11 - len(rec)))
    return bytes(out)


PSTATE = [(32, 2, 1, 0), (32, 2, 3, 0), (0, 2, 3, 18), (0, 0, 3, 6), (32, 0, 3, 1), (0, 0, 3, 6), (0, 0, 3, 6),
          (0, 2, 18, 2), (32, 2, 3, 0), (0, 0, 3, 6), (32, 2, 11, 0), (0, 2, 3, 2), (32, 2, 13, 1), (100, 2, 3, 14),
          (32, 2, 15, 1), (0, 2, 3, 22), (32, 2, 17, 0), (0, 2, 3, 2), (32, 2, 18, 0), (32, 2, 19, 0),
          (20, 2, 3, 34), (32, 2, 3, 0), (32, 2, 23, 1), (0, 2, 3, 14), (32, 2, 25, 1), (0, 2, 3, 22),
          (32, 2, 27, 1), (0, 2, 3, 22), (32, 2, 29, 1), (0, 2, 3, 22), (100, 2, 3, 0), (20, 2, 3, 34),
          (32, 2, 33, 1), (0, 2, 3, 22), (32, 2, 7, 0), (32, 2, 18, 0), (0, 0, 3, 6), (24, 2, 3, 2),
          (24, 2, 3, 2), (4, 2, 41, 0), (12, 2, 42, 0), (4, 2, 43, 34), (12, 2, 43, 34), (4, 2, 3, 2),
          (24, 2, 3, 2), (20, 2, 3, 2)]


def frames(records):
    return b"".join(bytes(r) for r in records)


def wav():
    pcm = b"\x80" * 800
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt + b"data" + struct.pack("<I", len(pcm)) + pcm
    return b"RIFF" + struct.pack("<I", len(body)) + body


MIDI = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 12)
        + bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 64, 0, 0xFF, 0x2F, 0]))


def main():
    kit = [(0, 0, 0)] + [(200, 200, 200)] * 6 + [(0, 0, 0)] * 9
    # menus
    put("menu_en.bin", menu_file())
    for lang in ("fr", "de", "it", "es"):
        put("menu_%s.bin" % lang, menu_file())
    put("menu_font.png", menu_font_png())
    put("menu_font.bin", font_table(99))
    put("font_pals.bin", font_palettes())
    put("bg.png", solid(176, 188, (24, 60, 40)))
    put("ml.png", blank(40, 14))
    put("fade.png", blank(88, 16))
    put("divider.png", solid(136, 1, (120, 120, 120)))
    put("frame.png", blank(12, 12))
    put("frame.bin", frames([(4, 4, 0, 8), (4, 4, 0, 4), (4, 4, 0, 0), (4, 4, 4, 8), (4, 4, 4, 0), (4, 4, 8, 8),
                             (4, 4, 8, 4), (4, 4, 8, 0)]))
    put("arrows.png", solid(28, 7, (255, 255, 255)))
    put("arrows.bin", frames([(7, 7, 0, 0), (7, 7, 7, 0), (7, 7, 14, 0), (7, 7, 21, 0)]))
    put("sp.png", solid(64, 100, (40, 120, 40)))
    put("small_injury.png", blank(8, 8))
    put("celebrate.png", blank(64, 64))
    put("defeat.png", blank(64, 64))
    put("controls.png", blank(80, 16))
    put("controls.bin", frames([(8, 8, 8 * i, 0) for i in range(8)] + [(20, 16, 0, 0), (8, 8, 0, 0)]))
    put("user.png", blank(32, 32))
    put("user.bin", frames([(16, 32, 0, 0, 8, 32), (16, 32, 16, 0, 8, 32)]))
    put("music.mid", MIDI)
    # packs
    names = team_names(32, 0)
    put("International", team_pack("International", names, 0))
    tr = bytearray()
    for lang in range(5):
        tr += b"International".ljust(16, b"\x00")
    for tname, code in names:
        for lang in range(5):
            tr += tname.encode("latin-1").ljust(16, b"\x00") + code.encode("latin-1")
    assert len(tr) == 3120
    put("International_Translations", bytes(tr))
    put("legends.pack", team_pack("Legends", team_names(12, 40), 40, rounds=2), os.path.join(ROOT, "stubs", "packs"))
    # match
    put("sin.bin", sin_table())
    put("atan.bin", atan_table())
    put("forms.bin", forms())
    put("pstate.bin", frames(PSTATE))
    put("players_new.png", png(144, 180, kit, 4, pad_to=11785))
    put("players_new.bin", frames([(12, 20, (i % 12) * 12, (i // 12) * 20, 6, 19) for i in range(108)]))
    put("goalbits.png", solid(124, 20, (230, 230, 230)))
    put("goalbits.bin", frames([(24, 13, 0, 0), (3, 14, 24, 0), (72, 20, 28, 0), (24, 16, 100, 0)]))
    put("marker.png", solid(120, 8, (255, 255, 0)))
    put("markoff.bin", frames([(8, 8, 8 * i, 0) for i in range(15)]))
    put("ball.png", solid(12, 102, (255, 255, 255)))
    put("HUD.png", solid(68, 12, (20, 20, 60)))
    put("HUD.bin", bytes.fromhex("040a0000060a0400040a0a00080c0e00080c1600080c1e00080c2600080c2e00"
                                 "040836000408 3a00 04083e00 02084200".replace(" ", "")))
    put("HUD_bar.png", solid(49, 4, (220, 40, 40)))
    put("penalties.png", solid(24, 8, (255, 255, 255)))
    put("penalties.bin", frames([(8, 8, 0, 0), (8, 8, 8, 0), (8, 8, 16, 0)]))
    put("target.png", solid(9, 9, (255, 0, 0)))
    put("injury.png", blank(8, 8))
    put("font.png", solid(96, 56, (255, 255, 255)))
    put("font.bin", font_table(98))
    put("higher_pitch_arc.png", blank(64, 24))
    put("lower_pitch_arc.png", blank(64, 24))
    for i in range(4):
        put("logo%d.png" % i, blank(64, 32))
    put("whistle1.wav", wav())
    put("whistle2.wav", wav())


if __name__ == "__main__":
    main()
