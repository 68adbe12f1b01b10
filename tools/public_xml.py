#!/usr/bin/env python3
"""public_xml.py <R.java> <res dir> <public.xml>: one <public> per field of the source R.java, so
that aapt gives each resource the id the code was compiled with. A name that res/ lacks is left
out (aapt refuses to pin it) and reported."""
import os, re, sys
src, res, dst = sys.argv[1:4]
have = set()
real = {}
for d in os.listdir(res) if os.path.isdir(res) else []:
    typ = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        p = os.path.join(res, d, f)
        if typ != 'values':
            have.add((typ, f.split('.')[0]))
        if f.endswith('.xml'):
            t = open(p, encoding='utf-8').read()
            for m in re.finditer(r'<(string|color|style|dimen|bool|integer|array|string-array|integer-array|plurals|item)\b([^>]*)>', t):
                name = re.search(r'\bname="([^"]+)"', m.group(2))
                if not name: continue
                k = m.group(1)
                if k == 'item':
                    ty = re.search(r'\btype="([^"]+)"', m.group(2))
                    if not ty: continue
                    k = ty.group(1)
                k = {'string-array': 'array', 'integer-array': 'array'}.get(k, k)
                have.add((k, name.group(1).replace('.', '_'))); real[(k, name.group(1).replace('.', '_'))] = name.group(1)
            for m in re.finditer(r'android:id="@\+id/(\w+)"', t):
                have.add(('id', m.group(1)))
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
missing = []
for typ, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', open(src).read(), re.S):
    for name, val in re.findall(r'public static (?:final )?int (\w+) = (0x[0-9a-fA-F]+);', body):
        if (typ, name) in have:
            out.append(f'  <public type="{typ}" name="{real.get((typ, name), name)}" id="{val}" />')
        else:
            missing.append(f'{typ}/{name}')
out.append('</resources>')
open(dst, 'w').write('\n'.join(out) + '\n')
if missing:
    print(f'public_xml: {len(missing)} names of R.java have no resource yet, e.g. {", ".join(missing[:5])}')
