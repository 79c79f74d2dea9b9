#!/usr/bin/env python3
"""Writes the game's asset files into src/main/assets: the data files read by mojo.GameActivity
("mf"), mojo.GameSurfaceView ("shaders") and game.GameLoader ("msg", "atlas", "fonts", "figures",
"game"), plus placeholder images (solid shapes, PNG) and sounds (short tones, WAV) they name.
Python 3, standard library only. Run: python3 tools/make_assets.py"""

import io
import math
import os
import struct
import wave
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')


# ---------------------------------------------------------------------------------------------
# mojo.DataReader primitives (big-endian). Bits go to a side stream that is written first as an
# int array and read LSB-first within each 32-bit word.

class Writer:
    def __init__(self):
        self.out = bytearray()
        self.bit_list = []

    def byte(self, v): self.out += struct.pack('>b', v)
    def ubyte(self, v): self.out += struct.pack('>B', v)
    def index(self, v): self.out += struct.pack('>h', v)
    def ushort(self, v): self.out += struct.pack('>H', v)
    def int(self, v): self.out += struct.pack('>i', v - (1 << 32) if v >= 1 << 31 else v)

    def string(self, s):
        data = s.encode('latin-1')
        self.ushort(len(data))
        self.out += data

    def varcount(self, n):
        if n < 0x8000:
            self.ushort(n)
        else:
            self.ushort(0x8000 | n & 0x7fff)
            self.ubyte(n >> 15)

    def shorts(self, values):
        self.varcount(len(values))
        for v in values:
            self.index(v)

    def ints(self, values):
        self.varcount(len(values))
        for v in values:
            self.int(v)

    def strings(self, values):
        self.ushort(len(values))
        for s in values:
            self.string(s)

    def bit(self, flag):
        self.bit_list.append(1 if flag else 0)
        return flag

    def bits(self, value, n):
        for i in range(n):
            self.bit_list.append(value >> i & 1)

    def bit_words(self):
        words = [0] * ((len(self.bit_list) + 31) // 32)
        for i, b in enumerate(self.bit_list):
            words[i >> 5] |= b << (i & 31)
        return words

    def with_bits(self, head):
        """head bytes, then the bit words as an int array, then the data."""
        w = Writer()
        w.out += head
        w.ints(self.bit_words())
        return bytes(w.out + self.out)


def save(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def argb(rgb, alpha=0xff):
    return alpha << 24 | rgb


# ---------------------------------------------------------------------------------------------
# Placeholder images: one solid shape each (rect or disc), RGBA PNG, read by Platform.loadImage
# through BitmapFactory.

def png(width, height, pixels):
    raw = b''.join(b'\0' + bytes(pixels[y * width * 4:(y + 1) * width * 4]) for y in range(height))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def draw(pixels, width, x0, y0, w, h, shape, rgb):
    r, g, b = rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255
    for y in range(h):
        for x in range(w):
            if shape == 'disc' and (2 * x + 1 - w) ** 2 * h * h + (2 * y + 1 - h) ** 2 * w * w > w * w * h * h:
                continue
            p = ((y0 + y) * width + x0 + x) * 4
            pixels[p:p + 4] = bytes((r, g, b, 255))


def image(width, height, shape, rgb):
    pixels = bytearray(width * height * 4)
    draw(pixels, width, 0, 0, width, height, shape, rgb)
    return png(width, height, pixels)


# ---------------------------------------------------------------------------------------------
# Sounds: 8-bit mono WAV tones, opened with AssetManager.openFd (stored uncompressed).

def tone(seconds, hz, volume):
    rate = 8000
    frames = bytes(128 + int(volume * math.sin(2 * math.pi * hz * i / rate)) for i in range(int(rate * seconds)))
    data = io.BytesIO()
    with wave.open(data, 'wb') as f:
        f.setnchannels(1)
        f.setsampwidth(1)
        f.setframerate(rate)
        f.writeframes(frames)
    return data.getvalue()


# ---------------------------------------------------------------------------------------------
# "mf": Manifest.strings, read by GameActivity.onCreate. Game.getEntry(i) gives the path of entry i.
# Image ids (CodecUtil.loadImage & co.), atlas bases and sound indices share this index space.

SPLASH, IMAGE_PAGE, FIGURE_PAGE, MUSIC, EFFECT, MAP, CARD = 0, 1, 2, 3, 4, 5, 6
MAP_TILE, RANK_TILE, MENU_BACKDROP, BATTLE_BACKDROP = 57, 58, 61, 62
SCROLL_A, SCROLL_B, SIGN_IN = 75, 76, 79

FILES = {   # manifest index: (path, contents)
    SPLASH: ('img/splash.png', lambda: image(240, 120, 'rect', 0xE07020)),
    IMAGE_PAGE: ('img/image.png', None),                              # atlas page, built below
    FIGURE_PAGE: ('img/figure.png', lambda: image(16, 16, 'rect', 0xFFFFFF)),
    MUSIC: ('snd/music.wav', lambda: tone(2.0, 220, 20)),
    EFFECT: ('snd/effect.wav', lambda: tone(0.08, 880, 40)),
    MAP: ('img/map.png', lambda: image(1280, 800, 'rect', 0x2E4A2E)),
    CARD: ('img/card.png', lambda: image(256, 256, 'rect', 0x3060A0)),
    MAP_TILE: ('img/tile_map.png', lambda: image(64, 64, 'rect', 0x1E2A1E)),   # GL_REPEAT: POT
    RANK_TILE: ('img/tile_rank.png', lambda: image(64, 64, 'rect', 0x1E1E2A)),
    MENU_BACKDROP: ('img/menu.png', lambda: image(256, 256, 'rect', 0x202830)),
    BATTLE_BACKDROP: ('img/backdrop.png', lambda: image(512, 256, 'rect', 0x283038)),
    SCROLL_A: ('img/scroll_a.png', lambda: image(512, 128, 'rect', 0x303C48)),  # wider than 340
    SCROLL_B: ('img/scroll_b.png', lambda: image(256, 128, 'rect', 0x3C4854)),
    SIGN_IN: ('img/sign_in.png', lambda: image(128, 128, 'disc', 0x40A040)),
}


def manifest():
    w = Writer()
    w.string('')                                 # ignored
    w.string('Studio')                           # Manifest.vendor
    w.string('Game')                             # Manifest.product
    w.string('2.10.6')                           # Manifest.version
    w.index(0)                                   # keyCodes
    w.index(0)                                   # names/firstValues/lastValues
    count = max(FILES) + 1
    w.index(count)
    for i in range(count):
        w.string(FILES[i][0] if i in FILES else '')
    w.index(0)                                   # aliases
    body = bytes(w.out)
    size = len(body) + 8
    return struct.pack('>HHI', 0xACDC, size, zlib.crc32(body)) + body


# ---------------------------------------------------------------------------------------------
# "shaders": GLSL ES 2.0 sources and programs, read by GameSurfaceView.initialize. Attribute
# slots: 0 position, 1 colour (ubyte4, normalised), 3 texcoord. Uniform slots: 0 MVP (row-major,
# uploaded untransposed, so vec4 * matrix), 1 colour, 2 sampler. Colours come premultiplied
# (Drawable.premultiplyColor) for the blend ONE, ONE_MINUS_SRC_ALPHA.

VERTEX = {
    'p': 'attribute vec4 a_position;\nuniform mat4 u_mvp;\n'
         'void main() { gl_Position = a_position * u_mvp; }\n',
    'pc': 'attribute vec4 a_position;\nattribute vec4 a_color;\nuniform mat4 u_mvp;\nvarying vec4 v_color;\n'
          'void main() { v_color = a_color; gl_Position = a_position * u_mvp; }\n',
    'pt': 'attribute vec4 a_position;\nattribute vec2 a_texcoord;\nuniform mat4 u_mvp;\nvarying vec2 v_texcoord;\n'
          'void main() { v_texcoord = a_texcoord; gl_Position = a_position * u_mvp; }\n',
    'pct': 'attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texcoord;\nuniform mat4 u_mvp;\n'
           'varying vec4 v_color;\nvarying vec2 v_texcoord;\n'
           'void main() { v_color = a_color; v_texcoord = a_texcoord; gl_Position = a_position * u_mvp; }\n',
}
FRAGMENT = {
    'p': 'precision mediump float;\nuniform vec4 u_color;\nvoid main() { gl_FragColor = u_color; }\n',
    'pc': 'precision mediump float;\nuniform vec4 u_color;\nvarying vec4 v_color;\n'
          'void main() { gl_FragColor = u_color * v_color; }\n',
    'pt': 'precision mediump float;\nuniform vec4 u_color;\nuniform sampler2D u_texture;\nvarying vec2 v_texcoord;\n'
          'void main() { gl_FragColor = u_color * texture2D(u_texture, v_texcoord); }\n',
    'pct': 'precision mediump float;\nuniform vec4 u_color;\nuniform sampler2D u_texture;\nvarying vec4 v_color;\n'
           'varying vec2 v_texcoord;\n'
           'void main() { gl_FragColor = u_color * v_color * texture2D(u_texture, v_texcoord); }\n',
}


def shaders():
    kinds = ['p', 'pc', 'pt', 'pct']
    w = Writer()
    w.ushort(len(kinds) * 2)
    for kind in kinds:
        for source in (VERTEX[kind], FRAGMENT[kind]):
            w.int(len(source))
            w.out += source.encode('ascii')
    w.index(len(kinds))
    w.out += bytes(len(kinds) * 2 + 2)           # skipped
    for i, kind in enumerate(kinds):
        w.string('basic_' + kind)
        w.index(i * 2)
        w.index(i * 2 + 1)
        attributes = [('a_position', 0)] + [('a_color', 1)] * ('c' in kind) + [('a_texcoord', 3)] * ('t' in kind)
        uniforms = [('u_mvp', 0), ('u_color', 1)] + [('u_texture', 2)] * ('t' in kind)
        for table in (attributes, uniforms):
            w.index(len(table))
            for name, slot in table:
                w.string(name)
                w.ubyte(0)
                w.ubyte(slot)
    return bytes(w.out)


# ---------------------------------------------------------------------------------------------
# "msg": StringTable groups (GameLoader step 0). Group 4: OptionsScreen reset prompt; group 5:
# the sign-in prompt (MainMenuScreen2). Groups 0-3 are unused and empty.

MESSAGES = [[], [], [], [], ['RESET CAMPAIGN?', 'All campaign progress will be lost.'],
            ['Signing in to Play Games...', 'Please wait.']]


def msg():
    w = Writer()
    w.index(len(MESSAGES))
    for group in MESSAGES:
        w.ubyte(len(group))
    for group in MESSAGES:
        for s in group:
            w.string(s)
    return bytes(w.out)


# ---------------------------------------------------------------------------------------------
# "atlas": SpriteSymbol registry (GameLoader step 0). "image" frames are SpriteItem.obtain(id);
# "figure" has one white square that every figure part scales and tints.

IMAGE_FRAMES = {   # SpriteItem id: (width, height, shape, colour)
    1: (48, 48, 'disc', 0xFFC020),      # badge: tokens to spend
    2: (48, 48, 'disc', 0x707070),      # badge: none
    12: (40, 40, 'rect', 0x506070),     # TextLabel icon clip
    13: (40, 40, 'rect', 0x4060C0),     # GameTables.frameIndexB
    14: (40, 40, 'rect', 0xC04040),
    15: (40, 40, 'disc', 0xC0C0C0),     # TextLabel icons 15+n
    16: (40, 40, 'disc', 0xC08040),
    17: (40, 40, 'disc', 0x40C080),
    18: (40, 40, 'disc', 0x8040C0),
    19: (40, 40, 'rect', 0x40A040),     # GameTables.frameIndexA
    20: (32, 32, 'disc', 0xFFD700),     # coin
    21: (40, 40, 'disc', 0xCD7F32),     # level icons: bronze, silver, gold
    22: (40, 40, 'disc', 0xC0C0C0),
    23: (40, 40, 'disc', 0xFFD700),
    24: (640, 256, 'rect', 0x1C2838),   # panel backdrop (white text on it)
    25: (36, 36, 'disc', 0x608060),     # visited node
    29: (48, 48, 'rect', 0xFF00FF),     # upgrade categories (GameTables.tileIds)
    30: (48, 48, 'rect', 0x3434FF),
    31: (48, 48, 'rect', 0xFFC819),
    32: (48, 48, 'rect', 0x330096),
    33: (48, 48, 'rect', 0x808080),
    34: (48, 48, 'rect', 0x32C8FF),
    35: (48, 48, 'rect', 0xFF1400),
    36: (56, 56, 'disc', 0xE040E0),     # reward
    37: (36, 36, 'disc', 0xFFFFFF),     # open node (tinted by level)
    41: (48, 48, 'rect', 0x808080),     # menu icon
    42: (56, 56, 'rect', 0xD03030),     # exit / back
    43: (56, 56, 'disc', 0x40A040),     # sign-in button
    44: (48, 48, 'disc', 0xE08020),     # news
    45: (48, 48, 'disc', 0xE08020),     # news dialog
    46: (48, 48, 'disc', 0xA0A0A0),     # news, read
    47: (48, 48, 'rect', 0x80A060),     # options icon
    50: (72, 56, 'rect', 0x30A050),     # shop
    51: (240, 60, 'rect', 0x304050),    # picker frame
    61: (28, 28, 'disc', 0x40E040),     # owned marker
    62: (80, 40, 'rect', 0x606060),     # toggle off / volume min
    63: (80, 40, 'rect', 0x30B030),     # toggle on / volume max
    64: (480, 90, 'rect', 0xA02020),    # defeat banner
    65: (480, 90, 'rect', 0x20A020),    # victory banner
    66: (48, 48, 'rect', 0x90A0B0),     # arrow right / slider knob
    67: (48, 48, 'rect', 0x708090),     # arrow left / slider track
    68: (240, 16, 'rect', 0x3080FF),    # slider fill
    69: (32, 32, 'disc', 0xE0E0E0),     # slider thumb
    70: (320, 28, 'rect', 0x303030),    # XP bar
    71: (320, 28, 'rect', 0x3080FF),    # XP bar fill
    72: (56, 56, 'disc', 0x4090D0),     # zoom in
    73: (56, 56, 'disc', 0x2070B0),     # zoom out
}
UNUSED_FRAME = (8, 8, 'rect', 0x404040)


def atlas():
    """Returns the "atlas" data and writes the image page it names."""
    count = max(IMAGE_FRAMES) + 1
    frames = [IMAGE_FRAMES.get(i, UNUSED_FRAME) for i in range(count)]
    # Shelf packing: one rectangle per distinct frame, left to right in rows, 2 pixels apart so
    # texture filtering does not bleed neighbours in.
    page_w, x, y, row_h, rects, placed = 1024, 0, 0, 0, [], {}
    for i, frame in enumerate(frames):
        key = frame if frame is UNUSED_FRAME else i
        if key not in placed:
            w, h = frame[0], frame[1]
            if x + w > page_w:
                x, y, row_h = 0, y + row_h + 2, 0
            placed[key] = (x, y)
            x, row_h = x + w + 2, max(row_h, h)
        rects.append(placed[key] + frame[:2])
    page_h = y + row_h
    pixels = bytearray(page_w * page_h * 4)
    for (px, py, w, h), frame in zip(rects, frames):
        draw(pixels, page_w, px, py, w, h, frame[2], frame[3])
    save(FILES[IMAGE_PAGE][0], png(page_w, page_h, pixels))

    w = Writer()
    symbols = [('image', IMAGE_PAGE, (page_w, page_h), rects), ('figure', FIGURE_PAGE, (16, 16), [(0, 0, 16, 16)])]
    w.index(len(symbols))
    w.out += bytes(len(symbols) * 2 + 2)         # skipped
    for name, base, size, parts in symbols:
        w.string(name)
        w.index(base)                            # first manifest entry of its base images
        w.index(1)                               # one base: texture width, height (plain)
        w.index(size[0])
        w.index(size[1])
        w.index(len(parts))
        for px, py, pw, ph in parts:
            w.index(0)                           # base id
            for v in (px, py, pw, ph):
                w.index(v)
    return bytes(w.out)


# ---------------------------------------------------------------------------------------------
# "fonts": TextMetrics.registry (GameLoader step 0), all type 6 (TextRenderer, LineLayout.render).
# Registry 0 body, 1 menu, 2 menu bold, 3 title, 4 small, 5 medium.

FONTS = [(20, False), (26, False), (26, True), (32, True), (18, False), (22, False)]


def fonts():
    w = Writer()
    for size, bold in FONTS:
        w.index(1)                               # one parameter set
        w.bits(2 if bold else 0, 6)              # bit 1: style byte follows
        w.byte(size)
        if bold:
            w.byte(1)                            # Typeface.BOLD
    head = Writer()
    head.index(len(FONTS))
    for _ in FONTS:
        head.index(6)
    return w.with_bits(head.out)


# ---------------------------------------------------------------------------------------------
# "figures": DisplayItem.displayPool (GameLoader step 2). Every part is the white "figure" square
# (16x16) scaled and tinted; no curves, no paths. An item's frames are all alike.

def part(x, y, w, h, rgb, alpha=0xff, pivot='centre'):
    """A w x h box at (x, y): its centre, or its bottom centre with pivot='bottom'."""
    return (x, y, w, h, argb(rgb, alpha), pivot)


def effect(w, rgb):
    return {'frames': 12, 'parts': [part(0, 0, w, w, rgb, 0xc0)]}


SIDE_COLOURS = [[0x3060FF, 0x30A0FF, 0x6040FF, 0x30D0D0], [0xFF3030, 0xFF8030, 0xD03080, 0xE0C030]]
FACTION_COLOURS = [[0x6090FF, 0x50C0FF, 0x90A0FF, 0xA0FFFF], [0xFF7070, 0xFFB070, 0xFF70C0, 0xFFE0A0]]
EFFECTS = {0: effect(40, 0xFFFFFF), 31: effect(96, 0xFFE040), 35: effect(48, 0xFFA040),
           37: effect(80, 0xC0FFC0), 39: effect(56, 0x8080FF), 42: effect(72, 0xFF6020)}
SHOT, UNIT_ANIMS = 40, 43           # unit anims: 43 + side * 8 + (style 0..3 | 3 + faction 1..3 | 7 special)
REEL_PANEL, REEL_SYMBOLS = 188, 189
SYMBOL_COLOURS = [0xFF6060, 0x60FF60, 0x6060FF]


def unit_anim(side, k):
    if k < 4:
        return {'parts': [part(0, 0, 96, 96, SIDE_COLOURS[side][k], pivot='bottom')]}
    size = 48 if k == 7 else 64
    return {'parts': [part(0, 0, size, size, FACTION_COLOURS[side][k - 4], pivot='bottom')]}


FIGURES = dict(EFFECTS)
FIGURES.update({
    30: {'parts': [part(0, 0, 240, 8, 0xFFC020)]},                               # menu pulse
    SHOT: {'parts': [part(0, 0, 16, 16, 0xFFFF80)]},
    99: {'parts': [part(0, -40, 80, 80, 0x80C0FF, 0x60)]},                        # tier overlays
    100: {'parts': [part(0, -40, 96, 96, 0x80C0FF, 0x60)]},
    101: {'parts': [part(0, -40, 112, 112, 0x80C0FF, 0x60)]},
    140: {'parts': [part(0, -40, 80, 80, 0xFF8080, 0x60)]},
    141: {'parts': [part(0, -40, 96, 96, 0xFF8080, 0x60)]},
    142: {'parts': [part(0, -40, 112, 112, 0xFF8080, 0x60)]},
    176: {'parts': [part(0, 0, 120, 60, 0x606060)]},                              # action button: idle
    177: {'parts': [part(0, 0, 120, 60, 0x30B030)]},                              # ready
    178: {'parts': [part(0, 0, 120, 60, 0xE0C020)]},                              # spinning
    180: {'parts': [part(0, 0, 40, 40, c) for c in                                # shop meters by channel
                    (0x808080, 0xFF6060, 0x60FF60, 0x6060FF, 0xFF9090, 0x90FF90, 0x9090FF, 0xC04040, 0x40C040, 0x4040C0)]},
    186: {'parts': [part(210, 45, 420, 90, 0x203040, 0xe0), part(45, 45, 60, 60, 0x404020),   # map HUD
                    part(170, 45, 160, 60, 0x102030), part(340, 45, 140, 70, 0x304050)]},
    187: {'parts': [part(0, 0, 60, 60, 0xFFFF40, 0x80)]},                         # selection cursor
    REEL_PANEL: {'parts': [part(0, -80, 720, 160, 0x202830, 0xe0), part(-300, -80, 80, 140, 0x303840),
                           part(250, -80, 140, 80, 0x101010), part(-200, -130, 100, 8, 0x505860),
                           part(-200, -30, 100, 8, 0x505860), part(-200, -80, 96, 96, 0x000000),
                           part(-100, -130, 100, 8, 0x505860), part(-100, -80, 96, 96, 0x000000),
                           part(0, -130, 100, 8, 0x505860), part(0, -80, 96, 96, 0x000000),
                           part(110, -120, 60, 40, 0x607080), part(110, -40, 60, 40, 0x607080),
                           part(330, -140, 40, 30, 0x806060)]},
    REEL_SYMBOLS: {'parts': [part(0, 40, 80, 80, SYMBOL_COLOURS[s % 3]) for s in range(12)]},
})
for side in range(2):
    for k in range(8):
        FIGURES[UNIT_ANIMS + side * 8 + k] = unit_anim(side, k)


def figures():
    count = max(FIGURES) + 1
    items = [FIGURES.get(i, {'parts': []}) for i in range(count)]
    total_parts = sum(len(item['parts']) for item in items)
    total_frames = sum(item.get('frames', 1) for item in items)
    w = Writer()
    for v in (0, total_parts, 0, total_frames, 0):       # header: matrix slots, run slots
        w.int(v)
    w.index(0)
    w.index(0)
    for v in (0, 0, 0):
        w.int(v)
    w.shorts([])                                 # curve keys
    w.ints([])                                   # curve values
    w.shorts([])                                 # curves
    w.shorts([])                                 # curve lists
    w.varcount(0)                                # per-part curve counts
    w.shorts([])                                 # skipped
    w.ints([])                                   # skipped
    w.shorts([])                                 # path points
    w.index(0)                                   # shape path infos
    w.index(1)                                   # one group (Adreno 2 path) ...
    w.ushort(1)
    w.index(1)                                   # ... of one lookup range holding every item
    w.ushort(count)
    w.ushort(0)                                  # path origins
    w.ushort(count)
    for item in items:
        frames = item.get('frames', 1)
        w.ushort(0)                              # first frame
        w.ushort(frames - 1)                     # last frame
        w.ushort(1)                              # loops
        w.ushort(frames)
        w.ushort(len(item['parts']))
        for x, y, pw, ph, colour, pivot in item['parts']:
            w.bits(4 | 16 | 32 | 128 | 256, 9)   # argb, scaleX, scaleY, x, y
            w.ushort(0)                          # the white square
            w.index(8)
            w.index(16 if pivot == 'bottom' else 8)
            w.int(colour)
            w.int(pw << 12)                      # 16.16 scale of 16 pixels
            w.int(ph << 12)
            w.int(x << 16)
            w.int(y << 16)
    head = Writer()
    head.ushort(0)                               # skipped
    return w.with_bits(head.out)


# ---------------------------------------------------------------------------------------------
# "game": PooledObject.freePool (GameLoader step 4). Objects at the indices the code looks up;
# the objects they refer to take free slots; the rest are TextEntry(24) fillers (no data).

T = dict(CURVE=3, FONT_CATALOG=7, CAROUSEL=13, PAGE_INDEX=14, TEXT_HEAD=22, TEXT_BODY=23,
         SPACER=24, ICON=25, PURCHASE=49, ITEM_INFO=51, MODIFIERS=52, RESOURCE=53, TICKER=54,
         BATTLE=55, LEVEL=56, SIDE=57, UNIT=60, PROJECTILE=61, CAMPAIGN=63, GROUP=64, NODE=65, LABEL=66,
         LIST_ITEM=67, MENU_STATE=74, IMAGE=75, TILED=76, TIMELINE=79, SOUND=81,
         PLAYER_LIST=21, BORDER_STYLE=28)


class Table:
    def __init__(self, size):
        self.types = [None] * size
        self.writers = [None] * size

    def put(self, index, kind, writer):
        assert self.types[index] is None, index
        self.types[index] = kind
        self.writers[index] = writer
        return index

    def add(self, kind, writer):
        return self.put(self.types.index(None), kind, writer)

    def data(self):
        w = Writer()
        for i, kind in enumerate(self.types):
            if kind is None:
                self.types[i] = T['SPACER']
            elif self.writers[i]:
                self.writers[i](w)
        head = Writer()
        head.ushort(len(self.types))
        for kind in self.types:
            head.index(kind)
        return w.with_bits(head.out)


def scene_node(w, x, y):
    """SceneNode.render: no optional fields, position in 16.16."""
    w.bits(0, 5)
    w.int(x << 16)
    w.int(y << 16)


def inline(w, kind):
    w.ushort(0x8000 | kind)


def game():
    t = Table(222)
    # Reserved first, so that the referenced objects below take other slots.
    for i in list(range(7, 16)) + [52, 53, 54, 60, 93, 97, 98, 101, 102] + list(range(137, 193)) + \
            [201, 203, 206, 208, 209, 210, 217, 218, 220, 221] + list(range(79, 83)) + list(range(86, 90)):
        t.types[i] = 'reserved'

    def at(i, kind, writer):
        t.types[i] = None
        return t.put(i, kind, writer)

    # FontCatalog: weights 1-6 and 9 (AppBase fonts, MenuScreen.canvas) -> registry index.
    def font_catalog(w):
        w.index(1)
        w.strings([])                            # no language names: always active
        pairs = [(1, 1), (2, 2), (3, 3), (4, 4), (5, 5), (2, 6), (1, 9)]
        w.index(len(pairs))
        for registry, weight in pairs:
            w.index(registry)
            w.byte(weight)
    t.add(T['FONT_CATALOG'], font_catalog)

    # GamesConfig (SignInManager.gamesConfig): one achievement for reward group 0, one leaderboard.
    def page_index(w):
        w.index(1)
        w.byte(0)
        w.string('achievement_campaign')
        w.string('')
        w.int(100)
        w.index(1)
        w.byte(0)
        w.string('leaderboard_points')
        w.string('')
    t.add(T['PAGE_INDEX'], page_index)

    # PageCarousel (MORE GAMES): one card.
    def carousel(w):
        w.string('MORE GAMES')
        w.string('')
        w.index(1)
        w.string('studio')
        w.index(CARD)
        w.string('STUDIO')
        w.string('Our other games')
        w.string('http://www.studio.example/')
    t.add(T['CAROUSEL'], carousel)

    # Messages: Message -> pages (MessagePage: BorderStyle, TextEntry refs).
    def border_style(w):
        w.index(0)                               # body (TextEntry 23): font, colour, border %
        w.int(0xDDDDDD)
        w.index(10)
        w.index(3)                               # header (TextEntry 22)
        w.int(0xFFCC33)
        w.index(10)
        w.index(50)                              # spacer (TextEntry 24)
    style = t.add(T['BORDER_STYLE'], border_style)

    def text(kind, s):
        return t.add(kind, lambda w: w.string(s))

    def message(index, pages, group=-1):
        """pages: lists of TextEntry indices."""
        def write(w):
            if w.bit(group != -1):
                w.byte(group)
            w.index(len(pages))
            for page in pages:
                w.index(style)
                w.index(len(page))
                for entry in page:
                    w.index(entry)
        return at(index, T['PLAYER_LIST'], write) if index is not None else t.add(T['PLAYER_LIST'], write)

    def page(head, body):
        return [text(T['TEXT_HEAD'], head), text(T['TEXT_BODY'], body)]

    message(201, [page('NO OPPONENT', 'Could not find an opponent. Try again later.')])
    message(203, [page('TIP', 'Upgrade your units in the shop before the next battle.')])
    message(206, [page('FINAL BATTLES', 'The final battles are open.')])
    message(208, [page('WELCOME', 'Select a node on the map and start a battle.'),
                  page('CAMPAIGN', 'Win battles to gain coins, points and experience.')])
    message(209, [page('LEVEL 1', 'New nodes are open on the map.')])
    message(210, [page('LEVEL 2', 'More nodes are open on the map.')])
    message(217, [page('THANK YOU', 'Coins and tokens were added.')])
    message(218, [page('THANK YOU', 'Your new card style is ready.')])
    message(220, [page('UNLOCKED', 'Free battles are open.')])
    message(221, [page('UNLOCKED', 'Double experience from victories.')])
    reward = message(None, [page('REWARD', 'You conquered the first region.') +
                            [t.add(T['SPACER'], None), t.add(T['ICON'], lambda w: w.index(36))]], group=0)

    # ResourceEntry: deck channels 1..9 at 13, 14, 15, 7..12 (ShopScreen.entryIndices shows them
    # in that order), firing rate per channel level 0..10.
    names = ['Gunner', 'Guard', 'Rocket']
    for i in range(1, 10):
        kind = ['Fire', 'Repair', 'Stun'][(i - 1) // 3]
        def resource(w, i=i, kind=kind):
            w.byte(i)
            w.string('%s %s' % (names[(i - 1) % 3], kind))
            w.string('BLOCKED' if i == 2 else 'IMMUNE' if i == 6 else kind.upper())
            w.string('+1 %s' % kind)
            w.varcount(11)
            w.out += bytes(level * 10 for level in range(11))
        at(12 + i if i <= 3 else 3 + i, T['RESOURCE'], resource)

    # CurveSamplers (keys in frames, 16.16 values): 53 map cursor pulse, 54 title pulse, 52
    # TintedPanel's focus blink (alpha, full to half and back).
    def curve(ys):
        def write(w):
            w.ints([0, 15, 30])
            w.ints(ys)
            w.ubyte(1)
            w.ubyte(0)
        return write
    at(53, T['CURVE'], curve([65536, 72090, 65536]))
    at(54, T['CURVE'], curve([65536, 72090, 65536]))
    at(52, T['CURVE'], curve([65536, 32768, 65536]))

    # Battle units and their shot.
    def projectile(w):
        w.index(SHOT)
        w.index(-1)                              # no launch effect
        w.index(35)                              # hit effect
        w.bit(False)
        w.int(32 << 16)                          # 16.16 pixels per tick at width 1024
        w.int(65536)
    shot = t.add(T['PROJECTILE'], projectile)

    def unit(faction, side, anim):
        def write(w):
            w.byte(faction)
            w.byte(side)
            w.index(anim)
            for _ in range(3):                   # idle variants, hit, attack
                w.shorts([anim])
            w.index(anim)                        # default
            w.index(anim)                        # dying
            w.index(42)                          # death effect
            w.int(65536)
            w.index(0)                           # part shape looked up for label/frame position
            w.index(0)
            w.index(shot)
        return write
    leaders = [[at(first + style_, T['UNIT'], unit(0, side, UNIT_ANIMS + side * 8 + style_))
                for style_ in range(4)] for side, first in ((0, 79), (1, 86))]
    units = []
    for side in range(2):
        troops = [t.add(T['UNIT'], unit(f, side, UNIT_ANIMS + side * 8 + 3 + f)) for f in (1, 2, 3)]
        special = t.add(T['UNIT'], unit(6, side, UNIT_ANIMS + side * 8 + 7))
        units += [leaders[side][0]] + troops + [troops[0], troops[0], special]   # by faction 0..6

    # Base stats by faction * 4 + tier: cost (max HP), power, range, speed, damage, armor, coins, bonus.
    def item_info(ident, name, hp, damage, armor):
        def write(w):
            w.byte(ident)
            w.string(name)
            w.string('')
            for value in (hp, None, None, None, damage, armor, None, None):
                if w.bit(value is not None):
                    w.index(value)
        return t.add(T['ITEM_INFO'], write)
    leader_stats = item_info(0, 'Commander', 24, 6, 0)        # low HP keeps battles short
    special_stats = item_info(24, 'Drone', 30, 3, 0)
    troop_stats = [[item_info(f * 4 + tier, names[f - 1], 20 + 20 * tier, 4 + 2 * tier, tier) for tier in range(4)]
                   for f in (1, 2, 3)]
    stats = [leader_stats] * 4 + sum(troop_stats, []) + troop_stats[0] * 2 + [special_stats] * 4

    # Upgrades, one per player level 1..30 (BattleScreen.tileSets, UpgradeScreen); 101/102 level-up pages.
    stat_names = {0: 'armour plating', 4: 'weapons', 5: 'shields'}
    def modifiers(category, title, description, entries):
        def write(w):
            w.byte(category)
            w.string(title)
            w.string(description)
            w.index(len(entries))
            for faction, stat, mode, value in entries:
                w.byte(faction)
                w.byte(stat)
                w.byte(mode)
                w.int(value)
        return write
    upgrades = []
    for level in range(30):
        faction, stat = level % 3 + 1, [4, 0, 5][level // 3 % 3]
        value = 10 if stat == 0 else 1
        upgrades.append(t.add(T['MODIFIERS'], modifiers(
            level % 6, '%s %s' % (names[faction - 1], stat_names[stat].upper()),
            '%s %s +%d' % (names[faction - 1], stat_names[stat], value), [(faction, stat, 1, value)])))
    at(101, T['MODIFIERS'], modifiers(0, 'NEW TOKEN', 'Spend it in the shop on a unit level.', []))
    at(102, T['MODIFIERS'], modifiers(1, 'LEVEL UP!', 'New upgrades are installed.', []))

    # Battle field (also the ranked screen's scene, freePool[60]): timeline with a tiled
    # background, backdrop image, two sides of tiles on the 1024x600 grid.
    def tile(w, x, y, depth):
        w.index(x)
        w.index(y)
        w.byte(depth)
        w.byte(0)
        w.index(0)

    def side_group(side):
        def write(w):
            mirror = (lambda x: x) if side == 0 else (lambda x: 1024 - x)
            w.byte(side)
            tile(w, mirror(110), 400, 4)         # leader
            tile(w, mirror(110), 220, 1)         # special unit
            w.index(6)
            for row in range(3):
                for column in range(2):
                    tile(w, mirror(240 + column * 130), 230 + row * 90, 2 + row)
        return t.add(T['SIDE'], write)
    sides = [side_group(0), side_group(1)]

    def field_timeline(w):
        w.index(0)                               # loops forever
        w.int(60)
        w.index(1)
        inline(w, T['TILED'])
        scene_node(w, 0, 0)
        w.int(0)                                 # scroll speed
        w.index(RANK_TILE)
        w.index(0)                               # no tracks
    timeline = t.add(T['TIMELINE'], field_timeline)

    def level_data(w):
        w.index(timeline)
        w.index(BATTLE_BACKDROP)
        w.index(0)
        w.index(sides[0])
        w.index(sides[1])
    at(60, T['LEVEL'], level_data)

    # BattleScreen's reader: fields, unit templates by side * 7 + faction, stats by
    # faction * 4 + tier, upgrades by level, shop meter part per channel, reel figures.
    def battle(w):
        for table in ([60], units, stats, upgrades):
            w.index(len(table))
            for i in table:
                w.index(i)
        w.ints(list(range(10)))
        w.index(REEL_PANEL)
        w.index(REEL_SYMBOLS)
    t.add(T['BATTLE'], battle)

    # Menu background timeline (MainMenuActivity, freePool[97]): nothing animated.
    def menu_timeline(w):
        w.index(0)
        w.int(1)
        w.index(0)
        w.index(0)
    at(97, T['TIMELINE'], menu_timeline)

    # Deck weights (computer deck, freePool[98]): channels 1..9 alike.
    def ticker(w):
        w.index(9)
        for i in range(1, 10):
            w.byte(i)
            w.byte(1)
    at(98, T['TICKER'], ticker)

    # Sounds 137..189 (VoiceManager): one effect file for all.
    for i in range(137, 190):
        at(i, T['SOUND'], lambda w: w.index(EFFECT))

    # Stores: 190 coin packs (1..3), 191 card styles (4..6 -> style 1..3), 192 upgrades (7, 8).
    def store(head1, head2, products):
        def write(w):
            w.string(head1)
            w.string(head2)
            w.string('')
            w.index(len(products))
            for index, key, title, description, icon, colour in products:
                w.byte(index)
                w.string(key)
                w.string(title)
                w.string(description)
                w.index(icon)
                w.int(colour)
        return write
    at(190, T['PURCHASE'], store('COINS', 'Coins pay for battles.', [
        (1, 'coins_100', '100 COINS', '100 coins and 2 tokens for $1', 20, 0x806020),
        (2, 'coins_300', '300 COINS', '300 coins and 5 tokens for $1', 20, 0x906820),
        (3, 'coins_600', '600 COINS', '600 coins and 10 tokens for $1', 20, 0xA07020)]))
    at(191, T['PURCHASE'], store('CARD STYLES', 'New looks for your commander.', [
        (4, 'style_1', 'STYLE 1', 'Card style 1 for $1', 21, 0x30A0FF),
        (5, 'style_2', 'STYLE 2', 'Card style 2 for $1', 22, 0x6040FF),
        (6, 'style_3', 'STYLE 3', 'Card style 3 for $1', 23, 0x30D0D0)]))
    at(192, T['PURCHASE'], store('UPGRADES', 'Unlock more of the campaign.', [
        (7, 'double_xp', 'DOUBLE XP', 'Double experience from victories for $1', 30, 0x3434FF),
        (8, 'free_battles', 'FREE BATTLES', 'Battles on free nodes for $1', 29, 0xFF00FF)]))

    # Campaign (GameScreen2, freePool[93]): map nodes (cell 0 start, 1 and 3 normal and sharing the
    # reward, 2 normal, 4 free, the last two entries final), a label, the map image.
    def node(name, x, y, cost, level, skin, description, has_reward=False):
        def write(w):
            inline(w, T['NODE'])
            w.string(name)
            inline(w, T['MENU_STATE'])
            scene_node(w, x, y)
            w.index(0)
            w.index(cost)
            w.index(level)
            w.byte(skin)
            w.string(description)
            if w.bit(has_reward):
                w.index(reward)
            w.bit(False)                         # seed: 0
        return write

    def label(w):
        inline(w, T['LABEL'])
        w.string('THE FRONT')
        inline(w, T['MENU_STATE'])
        scene_node(w, 640, 80)
        w.index(0)

    def map_image(w):
        inline(w, T['LIST_ITEM'])
        w.string('')
        inline(w, T['IMAGE'])
        scene_node(w, 0, 0)
        w.index(MAP)

    entries = [node('Base', 200, 600, 10, 0, 0, 'Your base.'),
               node('Outpost', 420, 520, 10, 0, 0, 'A small outpost.', True),
               node('Camp', 560, 600, 10, 0, 1, 'A camp by the road.'),
               node('Bridge', 640, 420, 20, 1, 1, 'The bridge over the river.', True),
               node('Depot', 420, 300, 0, 0, 2, 'An abandoned depot.'),
               label, map_image,
               node('Fortress', 880, 320, 30, 2, 1, 'The enemy fortress.'),
               node('Citadel', 1080, 200, 30, 2, 3, 'The enemy citadel.')]

    def group(w):
        w.string('')
        w.index(len(entries))
        for entry in entries:
            entry(w)
    campaign_map = t.add(T['GROUP'], group)

    def campaign(w):
        w.index(MAP_TILE)
        w.index(campaign_map)
    at(93, T['CAMPAIGN'], campaign)

    assert 'reserved' not in t.types
    return t.data()


def main():
    save('mf', manifest())
    save('shaders', shaders())
    save('msg', msg())
    save('atlas', atlas())
    save('fonts', fonts())
    save('figures', figures())
    save('game', game())
    for index, (path, contents) in FILES.items():
        if contents:
            save(path, contents())


if __name__ == '__main__':
    main()
