#!/usr/bin/env python3
"""Developer tool: grows out-of-build.txt until the rest of src/main/java compiles, then drops the
entries that compile again. Each entry: <path under src/main/java>\t<reason (its first error)>."""
import os, re, subprocess, sys
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIST = os.path.join(ROOT, 'out-of-build.txt')
def load():
    d = {}
    if os.path.exists(LIST):
        for l in open(LIST):
            if l.strip() and not l.startswith('#'):
                p, _, r = l.rstrip('\n').partition('\t')
                d[p.strip()] = r.strip()
    return d
def save(d):
    head = [l for l in open(LIST) if l.startswith('#')] if os.path.exists(LIST) else []
    with open(LIST, 'w') as f:
        f.writelines(head)
        for p in sorted(d):
            if os.path.exists(os.path.join(ROOT, 'src/main/java', p)):
                f.write(f'{p}\t{d[p]}\n')
def compile_errors():
    env = dict(os.environ, ALL='0')
    r = subprocess.run([os.path.join(ROOT, 'tools/check.sh')], capture_output=True, text=True, env=env)
    log = open(os.path.join(os.environ.get('KCHECK_DIR', '/tmp/kcheck'), 'log'), errors='replace').read()
    errs = {}
    for l in r.stdout.splitlines():
        m = re.match(r'([^:]+\.kt):(\d+):(\d+): (.*)', l)
        if m: errs.setdefault(m.group(1), m.group(4)[:160])
    return errs, 'BUILD SUCCESS' in log, log
d = load()
if "--fresh" in sys.argv:
    d = {p: r for p, r in d.items() if not r.startswith("does not compile yet")}
    save(d)
for it in range(60):
    errs, ok, log = compile_errors()
    print(f'iteration {it}: {len(errs)} files with errors, {len(d)} kept out', flush=True)
    if ok: break
    if not errs:
        print(log[-3000:]); sys.exit('build fails without Kotlin errors')
    for p, m in errs.items():
        d[p] = 'does not compile yet: ' + m
    save(d)
save(d)
