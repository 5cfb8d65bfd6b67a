#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the chunk tables (/dbmeta, /db), the
string files (/wwex + language), fonts (/fnt), sprites (/outfits, /images), sounds (/audio),
splash and catalogue images, the stand-in M3G scene files, the texture files and the four settings files.
Run from the repository root:  python3 data/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
W, H = 240, 320


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def u8(v):
    return struct.pack('>B', v & 0xff)


def u16(v):
    return struct.pack('>H', v & 0xffff)


def be(v, width):
    return (v & ((1 << (8 * width)) - 1)).to_bytes(width, 'big')


# ---------------------------------------------------------------- handleCommand numbers
CMD = dict(stopAllSounds=1, startLoaderThread=2, checkLoadProgress=3, soundOn=4, soundOff=5,
           advanceStage=6, refreshScene=7, swapIfUnflipped=8, swapIfFlipped=9, initMenu=10,
           clearMenu=11, resetCounters=12, toggleSound=13, resetPositions=14, updatePhase=15,
           resumeGame=16, endSequence=17, advanceSequence=18, resetAi=19, scoreAiActions=20,
           startStage=21, updateStage=22, resetEventBuffer=23, startMusic=24, stopMusic=25,
           updateScene=26, resetFrameTimer=27, resetScroll=28, listSelection=29, resetListCursor=30,
           updateEntryState=31, resetCamera=32, showSimpleMoreGames=33, hideMoreGames=34,
           applyPending=35, refreshMenuLabel=36, loadSplashImage=37, pageAbout=38, pageDifficulty=39,
           pageMatchType=40, pageArena=41, volumeDown=42, volumeUp=43, startMatch=44, updateMatch=45,
           beginBout=46, dodge=47, openUrl=48, turnCataloguePage=49, startEntrance=50,
           updateEntrance=51)

# checkCondition codes (128 + code negates)
NOT = 128
C_ALWAYS, C_NEVER = 0, 6
C_DIRTY_LANGUAGE, C_LANGUAGES, C_LANGUAGE_CHANGED = 5, 13, 14
C_READY = 24            # loader done and the last splash shown
C_VOLUME_ROW = 4
C_MORE_GAMES, C_CATALOGUE = 35, 2
C_ENTER_RING, C_LEAVE_RING = 27, 28
C_DIALOG = 32           # the entrance's dialog box shows
C_DEMO_STAGE, C_DEMO_ARENA, C_BLOCKED = 21, 22, 20   # demo mode: only the first match type, arena 2, wrestlers 1, 6, 10

# ---------------------------------------------------------------- chunk 8: load masks
# Item rows (strings, sprites, sounds, load steps) are tested against the mask of the load.
ALWAYS, SCENE, LANGUAGE, STARTUP, SAVE, SETTINGS = 2, 5, 6, 7, 9, 11
MASKS = {1: 0x09,       # the loader thread's startup load: everything always wanted + startup steps
         2: 0x01, 3: 0x02, 4: 0x05, 5: 0x02, 6: 0x04, 7: 0x08,
         8: 0x03,       # the 3D scene: steps 9-12
         9: 0x10, 10: 0x11,     # the settings save: step 0
         11: 0x0c,      # loaded with the settings files, at startup and with a language
         48: 0x01}
R_STARTUP, R_LANGUAGE, R_SCENE, R_SAVE = 1, 4, 8, 10

# ---------------------------------------------------------------- screens (chunk 0) and slots
screens = {}
rows = {}       # (screen, slot) -> (cond, cmd, target)
chains = []     # list of [(cond, cmd, target)]


def screen(s, every=0, leave=0, enter=0, first=0, repaint=1, thread=255, limit=0, kind=0, layer=0,
           text=0, record=0):
    c2 = kind | (record if kind == 3 else layer) << 8 | text << 16
    screens[s] = (every | leave << 8 | enter << 16 | first << 24, repaint | thread << 8 | limit << 16, c2)


def row(s, slot, target=0, cond=0, cmd=0):
    rows[(s, slot)] = (cond, cmd, target)


def chain(*links):
    chains.append(links)
    return 64 + len(chains) - 1


def wait_for(s, event, target, cmd=0, **kw):
    """A screen that moves on when the pending event comes: applyPending runs every frame."""
    screen(s, every=CMD['applyPending'], **kw)
    row(s, event, target, cmd=cmd)


LIST, TEXT, LOAD = 2, 1, 3
SELECT, BACK = -2, -4

# start: blank, then the loader's progress, then language (first start), sound prompt, splashes
screen(11, limit=1)
row(11, 64, 51)
# once the time limit has passed, checkLoadProgress raises 88 when the loader is done
wait_for(51, 88, chain((C_DIRTY_LANGUAGE, 0, 17), (0, 0, 52)), limit=300, thread=3)
row(51, 64, cmd=CMD['checkLoadProgress'])
screen(17, kind=LIST, every=CMD['listSelection'])
# a changed language, or the first choice, is set (and saved) by loading it
row(17, 6, chain((C_LANGUAGE_CHANGED, 0, 35), (C_READY, 0, 1), (0, 0, 35)))
row(17, 7, BACK, cond=C_READY)
# the images are let go while the language loads, so this screen draws none
wait_for(35, 92, chain((C_READY, 0, 1), (0, 0, 52)), kind=LOAD, record=R_LANGUAGE)
screen(52)
row(52, 56, 37, cmd=CMD['soundOn'])
row(52, 57, 37, cmd=CMD['soundOff'])
screen(37, enter=CMD['loadSplashImage'])
row(37, 61, 2, cond=C_READY)
row(37, 65, 2, cond=C_READY)

# main menu: options are its slots in slot order
screen(2, every=CMD['listSelection'])
row(2, 6, SELECT)
row(2, 9, -1)
row(2, 34, 15, cmd=CMD['initMenu'])
row(2, 35, 1)
row(2, 36, 26)
row(2, 40, 60, cmd=CMD['resetCounters'])
row(2, 41, 19)
row(2, 42, 14, cond=C_MORE_GAMES, cmd=CMD['showSimpleMoreGames'])
row(2, 43, 10, cond=C_CATALOGUE)
row(2, 44, 12)
row(2, 45, -1)

# options (help, sound, language) and the pause menu share their select, help and sound rows
for s in (1, 6):
    screen(s, every=CMD['listSelection'])
    row(s, 6, SELECT)
    row(s, 17, 26)
    row(s, 31, -3, cmd=CMD['toggleSound'])
    row(s, -2, -3, cond=C_VOLUME_ROW, cmd=CMD['volumeDown'])
    row(s, -5, -3, cond=C_VOLUME_ROW, cmd=CMD['volumeUp'])
row(1, 47, 17, cond=C_LANGUAGES)
# leaving the options or the pause menu saves the settings on a load screen
row(1, 7, 18)
for s, target in ((18, 2), (57, 41), (61, 2)):
    wait_for(s, 92, target, kind=LOAD, record=R_SAVE)

# help (scrolling text), about (two pages), topics and their texts
screen(26, kind=TEXT, layer=2, text=1)
row(26, 0, BACK)
screen(19, kind=TEXT, layer=3, enter=CMD['resetFrameTimer'], every=CMD['pageAbout'])
row(19, 7, BACK)
screen(12, kind=LIST, every=CMD['listSelection'])
row(12, 18, 13)
row(12, 7, BACK)
screen(13, kind=TEXT, layer=4)
row(13, 7, BACK)
for s in (14, 16):
    screen(s, kind=TEXT, layer=2)
    row(s, 3, BACK, cmd=CMD['openUrl'])
    row(s, 4, BACK, cmd=CMD['hideMoreGames'])
# the offer to buy the full game: OK opens its page as the game ends
screen(15, kind=TEXT, layer=2)
row(15, 0, BACK, cmd=CMD['openUrl'])
# the catalogue: the arrows turn its pages, Open opens the page shown
screen(10, every=CMD['turnCataloguePage'])
row(10, 8, BACK, cmd=CMD['openUrl'])
row(10, 19, BACK)

# a match: load the scene, choose type, arena, level and wrestler, then fight
wait_for(60, 92, 21, kind=LOAD, record=R_SCENE, enter=CMD['advanceStage'])
for s, page in ((21, 'pageMatchType'), (22, 'pageArena'), (20, 'pageDifficulty')):
    screen(s, kind=TEXT, layer=3, every=CMD[page])
    row(s, 7, BACK)
row(21, 6, 22, cond=NOT + C_DEMO_STAGE)
row(22, 6, 20, cond=NOT + C_DEMO_ARENA)
row(20, 6, 32)
screen(32, kind=LIST, every=CMD['listSelection'])
row(32, 6, 34, cond=NOT + C_BLOCKED, cmd=CMD['startMatch'])
row(32, 7, BACK)
row(32, 15, 15, cond=C_BLOCKED, cmd=CMD['initMenu'])
screen(34, kind=TEXT, layer=4)
row(34, 28, 59)
row(34, 7, BACK)
wait_for(59, 92, 45, kind=LOAD, record=R_SCENE, enter=CMD['refreshScene'])
# the entrance: its steps run out (the dialog's Continue ends one sooner), then the fight; Skip fights at once
screen(45, enter=CMD['startEntrance'], every=CMD['updateEntrance'], leave=CMD['endSequence'])
row(45, 10, -3, cond=C_DIALOG, cmd=CMD['advanceSequence'])
for slot in (25, 92):
    row(45, slot, 41, cmd=CMD['beginBout'])
screen(41, every=CMD['updateMatch'])
row(41, 12, 6)
row(41, 87, 43, cmd=CMD['stopMusic'])
row(41, 84, 47, cmd=CMD['stopMusic'])
# leaving or entering the ring: the soft key shows it when possible, keys 1 and 3 do it too
for slot, cond in ((21, C_ENTER_RING), (22, C_LEAVE_RING), (-11, C_ENTER_RING), (-12, C_LEAVE_RING)):
    row(41, slot, -3, cond=cond, cmd=CMD['dodge'])
row(41, 29, cond=C_NEVER)
row(6, 16, 57)
row(6, 44, 12)
row(6, 50, 59, cmd=CMD['stopMusic'])
row(6, 51, 61, cmd=CMD['stopMusic'])
screen(43)
screen(47, kind=TEXT, layer=2)
row(47, 15, 15, cmd=CMD['initMenu'])
row(47, 20, 2)
row(43, 10, 44)
screen(44, kind=LIST, every=CMD['listSelection'])
row(44, 6, chain((26, 0, 59), (0, 0, 2)))

for s in range(64):
    screens.setdefault(s, (0, 1 | 255 << 8, 0))

# slot types (chunk 1): 5 = left soft key and FIRE, 1 = right soft key, 2 = menu option
SLOT_TYPES = {0: 5, 3: 5, 4: 1, 6: 5, 7: 1, 8: 5, 9: 1, 10: 5, 12: 1, 15: 5, 18: 5, 19: 1, 20: 1,
              21: 0, 22: 3, 25: 1, 28: 5, 29: 0, 53: 5, 54: 1, 56: 5, 57: 1, 61: 5}
for s in (16, 17, 31, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 47, 50, 51):
    SLOT_TYPES[s] = 2

# ---------------------------------------------------------------- FighterAi tables
# chunk 10: animations (user ID of the controller, length ms, loops)
LOOPING = {0, 2, 3, 5, 6, 7, 8, 10, 11}
anims = [(i + 2, 1000, 1 if i in LOOPING else 0) for i in range(111)]
# chunk 11: wrestlers: unused, AI style, 8 attributes
wrestlers = [(0, i % 7, 5, 5, 5, 5, 5, 5, 5, 5) for i in range(11)]
# chunk 12: moves: delay ms, damage, morale damage, attacker morale cost, power gain, guard gain,
# attacker guard gain, stun ms, attacker recovery ms
moves = [(300, 6, 4, 1, 5, 8, 0, 800, 300) for _ in range(29)]
moves[5] = (300, 6, 4, 1, 20, 8, 0, 800, 300)
for r in range(19, 25):
    moves[r] = (400, 12, 6, 1, 5, 10, 0, 1000, 400)
# chunk 14: states: move row started by the state (-1 none), duration ms (-1 = animation length)
states = [(-1, -1) for _ in range(92)]
for state, move in ((9, 0), (32, 1), (65, 3), (15, 4), (21, 6), (59, 7), (55, 9), (83, 19), (69, 20),
                    (89, 23), (63, 10), (13, 11), (18, 12)):
    states[state] = (move, -1)
states[61] = (-1, 3000)

# ---------------------------------------------------------------- chunk tables
chunk2 = []
chunk3 = []
for links in chains:
    chunk2.append(len(chunk3))
    for cond, cmd, target in links:
        chunk3.append(cond | cmd << 8 | target << 16)

# each chunk: (column widths, columns of values)
chunks = [
    ([4, 4, 4], [[screens[s][c] for s in range(64)] for c in range(3)]),
    ([1], [[SLOT_TYPES.get(s, 0) for s in range(72)]]),
    ([1], [chunk2 or [0]]),
    ([4], [chunk3 or [0]]),
    ([4, 4], [[s | slot << 16 for (s, slot) in rows],
              [c | m << 8 | t << 16 for (c, m, t) in rows.values()]]),
    ([1], [[ALWAYS] * 309]),
    ([1], [[ALWAYS] * 70]),
    ([1], [[ALWAYS] * 38]),
    ([6], [[MASKS.get(r, 0) << 40 for r in range(49)]]),
    ([1], [[{0: SAVE, 1: STARTUP, 9: SCENE, 10: SCENE, 11: SCENE, 12: SCENE, 14: LANGUAGE, 15: STARTUP,
             19: STARTUP, 21: STARTUP, 22: SETTINGS, 23: STARTUP, 24: STARTUP}.get(k, 0) for k in range(25)]]),
    ([1, 2, 1], [list(c) for c in zip(*anims)]),
    ([1] * 10, [list(c) for c in zip(*wrestlers)]),
    ([2, 1, 1, 1, 1, 1, 1, 2, 2], [list(c) for c in zip(*moves)]),
    ([1], [[]]),
    ([1, 2], [list(c) for c in zip(*states)]),
]
meta = b'\0\0\0' + u8(len(chunks)) + u8(0)
db = b'\0\0\0\0'
for widths, columns in chunks:
    count = len(columns[0])
    meta += u8(len(widths)) + bytes(widths) + u16(count)
    body = b''.join(be(v, w) for w, column in zip(widths, columns) for v in column)
    db += u16(len(body)) + body
meta += bytes(len(chunks))
write('dbmeta', meta)
write('db', db)

# ---------------------------------------------------------------- strings
S = {i: 'String %d' % i for i in range(309)}
S.update({0: 'About', 1: 'Credits', 2: 'Version {0} of {1}', 3: 'Credits', 4: 'Back',
          5: 'More games online.', 57: 'Loading', 61: 'Topics', 64: 'Language', 72: 'Demo', 73: 'Demo over',
          75: 'Demo limit', 76: 'Demo ended', 77: 'Buy the full game?', 78: 'Later',
          102: 'Offline', 103: 'Online', 105: 'Full game only', 119: '{0} vs {1}|{2}, {3}, {4}',
          125: 'Message', 129: 'Players', 131: 'Strike!', 136: 'Slam!', 139: 'Finisher!',
          150: 'Pin!', 151: 'Pinned!', 152: 'Submission!', 153: 'Submitted!', 154: 'Pin attempt',
          155: 'Submission attempt', 157: '{0} wins!', 171: '{0}', 172: 'Rematch', 173: 'Main menu',
          174: 'You win!', 175: 'You lose!', 176: 'More games', 177: 'Open', 178: 'Cancel',
          179: 'More games', 180: 'Moves', 181: 'Pins', 182: 'Weapons', 183: 'Attack with fire, '
          'grapple near the opponent.', 184: 'Pin a downed opponent for three counts.',
          185: 'Pick up weapons from the floor.', 186: 'Announcer', 187: '{0} enters the ring.',
          188: '{1} answers.', 189: 'Fight!', 196: 'Paused', 197: 'Loading', 198: 'Loading',
          201: 'Options', 203: 'Topic', 204: 'About', 205: 'Level', 208: 'Match type', 209: 'Arena',
          210: 'Match', 211: '{0}/{1}', 212: 'Message', 216: 'Message', 217: 'Message',
          219: 'Notice', 220: 'Notice text', 221: '{0}: {1}', 222: 'On', 223: 'Off',
          224: 'Level 1', 225: 'Level 2', 226: 'Level 3', 227: 'Level 4',
          228: 'Walk with the arrows, run with a double tap. Fire attacks or grapples; '
               '1 and 3 dodge. Pin or submit the opponent to win.'})
for i, name in enumerate(['Brawler', 'Giant', 'Flyer', 'Technician', 'Showman', 'Veteran', 'Rookie',
                          'Champion', 'Bruiser', 'Acrobat', 'Legend']):
    S[6 + i] = name
SLOT_LABELS = {0: 'OK', 3: 'OK', 4: 'Back', 6: 'Select', 7: 'Back', 8: 'Open', 9: 'Exit',
               10: 'Continue', 12: 'Pause', 15: 'Buy', 16: 'Resume', 17: 'Help', 18: 'OK',
               19: 'Back', 20: 'Back', 25: 'Skip', 28: 'Fight', 31: 'Sound', 34: 'Buy', 35: 'Options',
               36: 'Help', 40: 'Play', 41: 'About', 42: 'More games', 43: 'Catalogue', 44: 'Topics',
               45: 'Exit', 47: 'Language', 50: 'Restart', 51: 'Quit match'}
for slot, text in SLOT_LABELS.items():
    S[17 + slot] = text
for i in range(4):
    S[80 + i], S[84 + i] = 'Level %d' % (i + 1), 'Opponent level %d.' % (i + 1)
for i, name in enumerate(['Normal', 'Hardcore', 'Cage', 'Timed', 'Submission', 'Iron man', 'Ladder']):
    S[88 + i], S[95 + i] = name, name + ' match.'
for i, name in enumerate(['Arena', 'Stadium', 'Hall', 'Ring', 'Club', 'Dome']):
    S[106 + i], S[113 + i] = name, 'Fight in the ' + name.lower() + '.'
S[122], S[123], S[124] = 'One player', 'Two players', 'Watch'
strings = b''.join(u16(k) + u16(len(v.encode('utf-8')) + 2) + u16(len(v.encode('utf-8'))) + v.encode('utf-8')
                   for k, v in sorted(S.items()))
for lang in ('en', 'de', 'es', 'fr', 'it'):
    write('wwex' + lang, b'\0\0\0' + u16(len(S)) + strings)

# ---------------------------------------------------------------- fonts: six system fonts
COLOURS = [0xffffff, 0xffffff, 0x000000, 0xffffff, 0x0069a6, 0xffffff]
FLAGS = [0, 1, 0, 1, 0, 1]          # plain or bold, medium size
fnt = b'\0\0\0' + u8(0) + u8(6)
for f in range(6):
    fnt += b'\0\0' + u16(7) + bytes([0, FLAGS[f]]) + COLOURS[f].to_bytes(3, 'big') + b'\0\0'
write('fnt', fnt)

# ---------------------------------------------------------------- sprites: blank placeholders
# (w, h) per sprite; frame sets and panels are flat grey and the background tiles dark so the
# layout shows; the rest are transparent
SIZES = {0: (16, 10), 1: (16, 10), 2: (10, 16), 3: (10, 16), 4: (12, 18), 5: (12, 18), 6: (16, 10),
         7: (16, 10), 8: (10, 16), 9: (10, 16), 10: (16, 16), 11: (20, 20), 12: (20, 20), 44: (104, 22),
         45: (18, 30), 50: (208, 208), 51: (208, 208), 52: (208, 208), 53: (208, 208), 62: (24, 16),
         63: (24, 16), 64: (32, 32), 69: (120, 80)}
GREY = set(range(46, 50)) | set(range(54, 62)) | {62, 63}
for s in GREY:
    SIZES.setdefault(s, (24, 41) if s in (46, 48, 54, 56, 58, 60) else (24, 24))
images = []
slots = []
frames = []
for s in range(70):
    w, h = SIZES.get(s, (1, 1))
    images.append((w, h, 1 if s in GREY | {45} else 2 if 50 <= s <= 53 else 0, 0))
    slots.append([s])
    frames.append([])
# a frame set shows its highlighted frames when selected: edges and fills frame 1, corners and
# sides frames 2 and 3; those frames use a highlighted copy of the image
for s in sorted(GREY - {62, 63}):
    images.append(images[s][:3] + (1,))
    slots[s] = [s, len(images) - 1]
    frames[s] = [0, 1] if s in (46, 47, 54, 55, 58, 59) else [0, 0, 1, 1]
outfits = b'\0\0\0' + u16(len(images)) + b''.join(bytes([0, 0, i]) for i in range(len(images)))
outfits += u16(70) + b'\0'
for s in range(70):
    outfits += b''.join(u16(v) for v in (images[s][2], 20, 1, 0, 0, 0, 0)) + u16(len(frames[s]))
    outfits += b''.join(u16(f) + u16(0) * 3 for f in frames[s])
    outfits += u16(len(slots[s])) + b''.join(u16(i) for i in slots[s])
# palette 0: one transparent colour (alpha block: count 1, 4 unused bytes, alpha 0); palette 1:
# grey and its highlight; palette 2: dark blue-grey
outfits += u16(3) + u16(1) + b'\0\0\0' + u16(9) + struct.pack('>I', 1) + bytes(5)
outfits += u16(2) + (0x808080).to_bytes(3, 'big') + (0x80b0e0).to_bytes(3, 'big') + u16(0)
outfits += u16(1) + (0x404860).to_bytes(3, "big") + u16(0)
write('outfits', outfits)
write('images', b'\0' * 5 + b''.join(u16(w) + u16(h) + bytes([pixel]) * (w * h) for w, h, _, pixel in images))

# ---------------------------------------------------------------- sounds: entries, no data
audio = b'\0\0\0' + u8(38)
for i in range(38):
    channel = 1 if i == 0 or 32 <= i <= 36 else 2
    audio += b'\1' + bytes([0, channel, 1, 0, 0]) + b'\xff' + struct.pack('>i', 0)
write('audio', audio)


# ---------------------------------------------------------------- splash images: blank PNGs
def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))

    def part(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + part(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + part(b'IDAT', zlib.compress(raw, 9)) + part(b'IEND', b''))


for name, rgb in (('splash-thq', (0, 0, 0)), ('splash-uni', (32, 32, 32)), ('splash-licensor', (64, 64, 64)),
                  ('splash-game', (96, 96, 96))):
    write(name + '.png', png(W, H, rgb))
# the catalogue's pages
PAGES = 3
for p in range(1, PAGES + 1):
    write('catalogue%d.png' % p, png(160, 200, (64 * p, 64 * p, 64 * p)))

# ---------------------------------------------------------------- scenes for the M3G stand-in
character = '# a wrestler mesh with one animation controller per chunk-10 row\nmesh 1 1\n' + \
    ''.join('anim %d %d\n' % (uid, ms) for uid, ms, _ in anims)
for name in ('character', 'character1', 'character2', 'character3'):
    write(name + '.m3g', character.encode())
write('stage.m3g', b'# the ring: three submeshes\nmesh 10 3\n')
write('weapons.m3g', ('# weapon mesh: 10 on the floor, 5/6 thrown, the rest held effects\nmesh 1 1\n'
                      + ''.join('anim %d 1000\n' % i for i in (2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14))).encode())
write('stage.tex', b'\0\0')
write('character.tex', b'\0\0')

# ---------------------------------------------------------------- settings files
write('free-content.txt', b'FreeContentEnabled=FALSE\n')
LANGS = ('en', 'de', 'es', 'fr', 'it')
# the more-games link and the catalogue's pages point at this machine
write('get-more-games-simple.txt', ('GetMoreGamesSimpleEnabled=TRUE\n' + ''.join(
    'MenuItem-%s=More games\nUrl-%s=http://localhost/more-games\n' % (l, l) for l in LANGS)).encode())
write('get-more-games-catalogue.txt', ('GetMoreGamesCatalogueEnabled=TRUE\nNumberOfPages=%d\n' % PAGES + ''.join(
    'MenuItem-%s=Catalogue\n' % l for l in LANGS) + ''.join('Page-%d-Image=/catalogue%d.png\n' % (p, p) + ''.join(
        'Page-%d-Url-%s=http://localhost/catalogue/%d\n' % (p, l, p) for l in LANGS) for p in range(1, PAGES + 1))).encode())
# the trial stays in force; its offer points at this machine
write('demo-mode.txt', ('DemoModeEnabled=TRUE\n' + ''.join('MenuItem-%s=Buy\nUrl-%s=http://localhost/\n' % (l, l)
                                                           for l in LANGS)).encode())
