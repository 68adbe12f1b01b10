#!/usr/bin/env python3
"""Copy each library res/ dir to <out>/<lib>/res, rewriting aapt2-only syntax that
aapt v1 rejects. Usage: aapt1_compat.py <out dir> <aar dir>...  Prints the new res dirs."""
import os, re, shutil, sys
out = sys.argv[1]
shutil.rmtree(out, ignore_errors=True)
MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')
dirs = []
for i, aar in enumerate(sys.argv[2:]):
    src = os.path.join(aar, 'res')
    if not os.path.isdir(src) or not os.listdir(src):
        continue
    dst = os.path.join(out, f'{i:03d}-' + os.path.basename(aar), 'res')
    # folders for API 30 and up refer to framework resources newer than Debian's framework-res.apk
    shutil.copytree(src, dst, ignore=lambda d, names: [n for n in names if d == src and re.search(r'-v(3\d|[4-9]\d)\b', n)])
    dirs.append(dst)
files = [os.path.join(r, f) for d in dirs for r, _, fs in os.walk(d) for f in fs if f.endswith('.xml')]
# <macro> (aapt2 only): its uses get its value
macros = {}
for p in files:
    if os.path.basename(os.path.dirname(p)).startswith('values'):
        macros.update(MACRO.findall(open(p, encoding='utf-8').read()))
def unmacro(s):
    for _ in range(5):
        s = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)).strip(), s)
    return s
for p in files:
    values = os.path.basename(os.path.dirname(p)).startswith('values')
    t = open(p, encoding='utf-8').read()
    n = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
    n = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', n)
    n = re.sub(r'<(macro|overlayable|staging-public-group|staging-public-group-final)\b.*?</\1>', '', n, flags=re.S)
    n = re.sub(r'<public\b[^>]*/>', '', n)
    n = unmacro(n)
    # attributes newer than Debian's framework-res.apk (API 29) that aapt -I can't resolve
    n = re.sub(r'\s*android:lStar="[^"]*"', '', n)
    n = re.sub(r'<item name="android:lStar">[^<]*</item>', '', n)
    n = re.sub(r'<attr name="android:lStar"\s*/>', '', n)
    # aapt v1 takes no format on a framework attribute that a styleable re-uses
    n = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', n)
    n = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', n)
    # a fraction as a dimen
    n = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', n)
    if not values:
        # an id used before the view that declares it, in the same file
        n = n.replace('"@id/', '"@+id/')
    if n != t:
        open(p, 'w', encoding='utf-8').write(n)
print('\n'.join(dirs))
