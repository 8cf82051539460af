#!/usr/bin/env python3
"""Writes the resource pack (src/main/resources/<path><chunk>) from tools/pack.txt.

Pack: int total size, int chunk size, short node count, one int offset per node, then the nodes.
Node: flag byte 0, count of skipped records 0, object count, temp count, then the objects.
Counts are unsigned 16-bit, all numbers big-endian. Object tags are those of GameUtils.readValue.
Usage: python3 tools/packgen.py  (from the repository root)
"""
import os, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ACTOR_KIND, PANEL_KIND = 3, 4


def u8(v): return struct.pack('>B', v & 0xFF)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def s32(v): return struct.pack('>i', v)


def png(w, h):
    raw = b''.join(b'\0' + b'\xc0\xc0\xc0\xff' * w for _ in range(h))
    def chunk(t, d): return s32(len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav(ms):
    n = 8 * ms
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


def ref(r):
    if r in (None, '-'): return u8(0)
    if r.startswith('@'): return u8(1) + u16(int(r[1:]))
    node, el = r.split(':')
    return u8(2) + s32(node_id(int(node))) + u16(int(el))


def node_id(index):
    return index << 15 | index


def text(name):
    return u8(3) + s16(len(name) + 1) + b''.join(s16(ord(c)) for c in name) + s16(0)


def ints(vals):
    return u8(4) + s32(len(vals)) + b''.join(s32(v) for v in vals)


def shorts(vals):
    return u8(5) + s16(len(vals)) + b''.join(s16(v) for v in vals)


def nums(s):
    return [int(v) for v in s.split(',')] if s else []


def actor_body(a, e, name, children=b'', count=0):
    x, y = int(a.get('x', (e % 4) * 44)), int(a.get('y', 20 + (e // 4 % 14) * 14))
    body = s16(x) + s16(y) + s16(int(a.get('w', 44))) + s16(int(a.get('h', 14))) + u8(int(a.get('tracked', 1)))
    body += s16(int(a.get('id', e))) + u8(int(a.get('bits', 7)))
    body += ref(a.get('font', FONT)) + (text('%s.%d' % (name, e)) if a.get('text') == 'name' else ref(a.get('text')))
    body += ref(a.get('rect')) + ref(a.get('anim'))
    body += shorts(nums(a['values'])) if 'values' in a else u8(0)
    kids = [k for k in a.get('children', '').split(',') if k]
    return body + u16(len(kids) + count) + b''.join(ref(k) for k in kids) + children


def plain(x, y, w, h, e, name, children=b'', count=0, bits=7):
    return u8(12) + u8(ACTOR_KIND) + actor_body({'x': x, 'y': y, 'w': w, 'h': h, 'bits': bits}, e, name, children, count)


def element(kind, a, e, name):
    if kind == 'null': return u8(0)
    if kind == 'ref': return ref(a['to'])
    if kind == 'text': return text(a.get('name', '%s.%d' % (name, e)))
    if kind == 'ints': return ints(nums(a.get('v', '')))
    if kind == 'shorts': return shorts(nums(a.get('v', '')))
    if kind == 'wav':
        d = wav(int(a.get('ms', 60)))
        return u8(6) + s32(len(d)) + d
    if kind == 'png':
        d = png(int(a['w']), int(a['h']))
        return u8(7) + s32(len(d)) + d
    if kind == 'bounds':
        return (u8(8) + b''.join(s16(int(a.get(k, 0))) for k in ('x', 'y', 'w', 'h', 'ox', 'oy'))
                + ref(a.get('img')))
    if kind == 'anim':
        n, fw, fh = int(a['frames']), int(a['fw']), int(a['fh'])
        fr = []
        for i in range(n):
            fr += [i * fw, 0, fw, fh, 0, 0, fw + int(a.get('gap', 0)), fh]
        return u8(9) + shorts(fr) + ref(a.get('img'))
    if kind == 'keys':
        first, last = int(a['first']), int(a['last'])
        ent = []
        for i, ch in enumerate(range(first, last + 1)):
            ent += [i, 0, 0, 0, 0, 0, 0, ch]
        metrics = bytes(nums(a['metrics']))
        return u8(11) + u8(6) + s32(len(metrics)) + metrics + shorts(ent)
    if kind == 'font':
        return u8(10) + ref(a['glyphs']) + ref(a['keys'])
    if kind == 'actor':
        return u8(12) + u8(int(a.get('kind', ACTOR_KIND))) + actor_body(a, e, name)
    if kind == 'textpanel':
        # linked children: content, arrows (prev, next); the label is the panel's list child, wrapped (bit 8)
        x, y, w, h = (int(a.get(k, d)) for k, d in (('x', 0), ('y', 200), ('w', 240), ('h', 80)))
        arrows = plain(w - 24, h - 10, 24, 10, e, name, plain(0, 0, 12, 10, e, name) + plain(12, 0, 12, 10, e, name), 2)
        body = actor_body(a, e, name, plain(0, 0, w, h, e, name) + arrows, 2)
        return (u8(15) + u8(PANEL_KIND) + body + u8(0) + u8(0) + u8(0) + u8(0) + u8(0)
                + u16(1) + u16(1) + plain(0, 0, w, h, e, name, bits=15))
    sys.exit('unknown element type %s' % kind)


def board(cells, continents, markers, first_cell, first_cont):
    els = {}
    for n, (x, y, c, links) in cells.items():
        pos, frames = [], []
        for link in links:
            if link < 0:
                pos += [x, y]; frames.append(0); continue
            link_x, link_y = cells[link][0], cells[link][1]
            pos += [x + (link_x - x) * 2 // 5, y + (link_y - y) * 2 // 5]
            frames.append(direction(link_x - x, link_y - y))
        els[markers[0] + n] = ints(pos)
        els[markers[1] + n] = ints(frames)
        els[first_cell + n] = ints([x, y, c] + links)
        for link in links:
            if link >= 0 and n not in cells[link][3]:
                sys.exit('link %d-%d is not symmetric' % (n, link))
    for c, bonus in continents.items():
        ids = [n for n in sorted(cells) if cells[n][2] == c]
        els[first_cont + c] = ints([bonus, len(ids)] + ids)
    return els


def direction(dx, dy):
    # 0 up-left, 1 up, 2 up-right, 3 right, 4 down-right, 5 down, 6 down-left, 7 left
    sx = (dx > 8) - (dx < -8)
    sy = (dy > 8) - (dy < -8)
    return {(-1, -1): 0, (0, -1): 1, (1, -1): 2, (1, 0): 3, (1, 1): 4, (0, 1): 5, (-1, 1): 6, (-1, 0): 7}[(sx, sy)]


FONT = None


def main():
    global FONT
    lines = open(os.path.join(ROOT, 'tools', 'pack.txt')).read().split('\n')
    nodes, names, path, chunk, count = {}, {}, None, 8192, 0
    cells, continents, board_spec = {}, {}, None
    cur, kinds = None, {}
    for ln in lines:
        ln = ln.split('#')[0].strip()
        if not ln: continue
        w = ln.split()
        a = dict(t.split('=', 1) for t in w[2:] if '=' in t)
        if w[0] == 'pack': path, chunk, count = w[1], int(w[2]), int(w[3]); continue
        if w[0] == 'font': FONT = w[1]; continue
        if w[0] == 'node':
            lo, hi = (int(v) for v in (w[1].split('-') * 2)[:2])
            cur = list(range(lo, hi + 1))
            for i in cur:
                nodes[i], names[i], kinds[i] = {}, w[2], {}
            continue
        if w[0] == 'cell':
            v = [int(t) for t in w[1:]]
            cells[v[0]] = (v[1], v[2], v[3], v[4:10]); continue
        if w[0] == 'continent':
            v = [int(t) for t in w[1:]]
            continents[v[0]] = v[1]; continue
        if w[0] == 'board':
            board_spec = (int(w[1]), [int(w[2]), int(w[3])], int(w[4]), int(w[5])); continue
        lo, hi = (int(v) for v in (w[0].split('-') * 2)[:2])
        for i in cur:
            for e in range(lo, hi + 1):
                attrs = dict((k, str(eval(v, {'r': e - lo})) if k in 'xywh' else v) for k, v in a.items())
                if w[1] == 'root':
                    attrs['children'] = ','.join('@%d' % k for k in sorted(kinds[i]) if kinds[i][k] in ('actor', 'textpanel'))
                nodes[i][e] = element('actor' if w[1] == 'root' else w[1], attrs, e, names[i])
                kinds[i][e] = w[1]
    if board_spec:
        nodes[board_spec[0]].update(board(cells, continents, *board_spec[1:]))
    out = []
    for i in range(count):
        els = nodes.get(i, {})
        n = max(els) + 1 if els else 0
        out.append(u8(0) + u16(0) + u16(n) + u16(n) + b''.join(els.get(e, u8(0)) for e in range(n)))
    head = 10 + 4 * count
    offsets, pos = [], head
    for node in out:
        offsets.append(pos); pos += len(node)
    data = s32(pos) + s32(chunk) + s16(count) + b''.join(s32(o) for o in offsets) + b''.join(out)
    res = os.path.join(ROOT, 'src', 'main', 'resources')
    os.makedirs(res, exist_ok=True)
    base = path.lstrip('/')
    for f in os.listdir(res):
        if f.startswith(base) and f[len(base):].isdigit(): os.remove(os.path.join(res, f))
    for k in range(0, len(data), chunk):
        open(os.path.join(res, base + str(k // chunk)), 'wb').write(data[k:k + chunk])
    print('%d bytes, %d nodes, %d chunks' % (len(data), count, (len(data) + chunk - 1) // chunk))


main()
