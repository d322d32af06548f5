#!/usr/bin/env python3
"""Makes the placeholder art and sound of src/main/res (run from the project root).

Every drawable name the Java code uses (R.drawable.x), every name pinned in values/public.xml and
every @drawable/x that a res XML file refers to gets a 48x48 PNG with one solid shape in its own
colour, unless res/drawable already holds an XML drawable of that name. The hue comes from the name
with its state suffix removed, so the states of one control share a hue and differ in shade (the
"on" state darker, the "off" state lighter, text stays readable on both); play/start and
pause/stop images get fixed, different hues; the frames of an animation (name_1, name_2, ...)
differ in hue. Also writes mipmap/ic_launcher.png, mipmap/icon_story_app.png and raw/storyapp.wav
(a quarter second of silence).
"""
import colorsys, glob, os, re, struct, wave, zlib

RES = 'src/main/res'
SIZE = 48
ON = ('true', 'select', 'selected', 'checked', 'on', 'press', 'pressed', 'have', 'new', 'down')
OFF = ('false', 'flase', 'normal', 'off', 'no', 'gray', 'up')


def png(path, pixels):
    raw = b''.join(b'\0' + bytes(c for px in row for c in px) for row in pixels)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', SIZE, SIZE, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def colour(name):
    words = name.split('_')
    state = next((w for w in reversed(words) if w in ON + OFF), None)
    base = '_'.join(w for w in words if w != state)
    action = next((w for w in reversed(words) if w in ('play', 'start', 'pause', 'pau', 'stop')), None)
    if action in ('play', 'start'): hue = 0.33
    elif action: hue = 0.08
    else: hue = (zlib.crc32(base.encode()) % 360) / 360.0
    if words[-1].isdigit(): hue = (hue + 0.12 * int(words[-1])) % 1.0  # animation frames
    sat, val = (0.75, 0.80) if state in ON else (0.30, 0.97) if state in OFF else (0.55, 0.90)
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(hue, sat, val))


def shape(name):
    if re.search(r'picture|default|pic|erro|error|machine|welcome|payment', name): return 'full'
    if re.search(r'spot|point|ntf|launcher|icon|play|pau|record|radio|check|model', name): return 'circle'
    return 'round'


def draw(name, path):
    r, g, b = colour(name)
    kind = shape(name)
    rows = []
    c = (SIZE - 1) / 2.0
    for y in range(SIZE):
        row = []
        for x in range(SIZE):
            if kind == 'full': inside = True
            elif kind == 'circle': inside = (x - c) ** 2 + (y - c) ** 2 <= (SIZE / 2.0 - 2) ** 2
            else:
                dx, dy = max(0, abs(x - c) - 14), max(0, abs(y - c) - 14)
                inside = dx * dx + dy * dy <= 64
            row.append((r, g, b, 255) if inside else (0, 0, 0, 0))
        rows.append(row)
    png(path, rows)


def main():
    names = set()
    for p in glob.glob('src/main/java/**/*.java', recursive=True):
        names |= set(re.findall(r'(?<![\w.])R\.drawable\.(\w+)', open(p, encoding='utf-8').read()))
    names |= set(re.findall(r'type="drawable" name="(\w+)"', open(RES + '/values/public.xml').read()))
    for p in glob.glob(RES + '/*/*.xml'):
        names |= set(re.findall(r'@drawable/(\w+)', open(p, encoding='utf-8').read()))
    os.makedirs(RES + '/drawable', exist_ok=True)
    made = 0
    for n in sorted(names):
        if os.path.exists('%s/drawable/%s.xml' % (RES, n)): continue
        draw(n, '%s/drawable/%s.png' % (RES, n)); made += 1
    os.makedirs(RES + '/mipmap', exist_ok=True)
    for n in ('ic_launcher', 'icon_story_app'):
        draw(n, '%s/mipmap/%s.png' % (RES, n))
    os.makedirs(RES + '/raw', exist_ok=True)
    with wave.open(RES + '/raw/storyapp.wav', 'wb') as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
        w.writeframes(b'\x80' * 2000)
    print('drawables:', made)


if __name__ == '__main__':
    main()
