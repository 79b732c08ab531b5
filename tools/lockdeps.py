#!/usr/bin/env python3
"""Writes the dependency list of pom.xml (between deps:begin and deps:end): every artifact the app needs, flat, typed and without transitives.

Gradle-published androidx POMs name AAR dependencies without a type and pin exact ranges, so
Maven's own resolution fails on them. This walks the POMs the way Gradle would (the highest
version wins, exact ranges count as their version, exclusions apply per path) and lists each
artifact once, with <type>aar</type> where its packaging is aar and a *:* exclusion.
Input, tools/roots.txt, one entry a line:
  g:a:v        a root            test:g:a:v   a test-only root
  !g:a:v       force a version   -g:a         drop an artifact and what only it brings
POMs come through Maven itself (dependency:resolve on a generated POM, in batches).
Needed only when roots change; `mvn test` needs no Python.
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'


def vkey(v):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r'[.\-]', v)]


def pom_path(g, a, v):
    return os.path.join(REPO, g.replace('.', '/'), a, v, f'{a}-{v}.pom')


def fetch(gavs):
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not gavs:
        return
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   f'</exclusion></exclusions></dependency>' for g, a, v in gavs)
    pom = (f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
           f'<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version>'
           f'<dependencies>{deps}</dependencies></project>')
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, 'pom.xml'), 'w').write(pom)
        subprocess.run(['mvn', '-q', '-B', '-f', os.path.join(d, 'pom.xml'),
                        'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve',
                        '-Dmaven.artifact.threads=8', '-DfailOnMissing=false'], check=False)


def text(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


_models = {}


def model(g, a, v):
    """(packaging, deps, managed, props) of a POM with its parents' properties merged."""
    key = (g, a, v)
    if key in _models:
        return _models[key]
    path = pom_path(g, a, v)
    if not os.path.exists(path):
        fetch([key])
    if not os.path.exists(path):
        sys.exit(f'missing POM {g}:{a}:{v}')
    root = ET.parse(path).getroot()
    props, pmanaged = {}, {}
    parent = root.find(NS + 'parent')
    if parent is not None:
        pg, pa, pv = text(parent, 'groupId'), text(parent, 'artifactId'), text(parent, 'version')
        props.update(model(pg, pa, pv)[3])
        pmanaged = dict(model(pg, pa, pv)[2])
        props.update({'project.parent.version': pv})
    pr = root.find(NS + 'properties')
    if pr is not None:
        for p in pr:
            props[p.tag.replace(NS, '')] = (p.text or '').strip()
    props.update({'project.version': v, 'project.groupId': g, 'pom.version': v, 'version': v})
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: sub(props.get(m.group(1), '')), s) if s else s

    def deps_of(node):
        out = []
        if node is None:
            return out
        for d in node.findall(NS + 'dependency'):
            ex = {(text(x, 'groupId'), text(x, 'artifactId')) for x in d.findall(f'{NS}exclusions/{NS}exclusion')}
            out.append(dict(g=sub(text(d, 'groupId')), a=sub(text(d, 'artifactId')), v=sub(text(d, 'version')),
                            scope=text(d, 'scope') or 'compile', type=text(d, 'type') or 'jar',
                            optional=text(d, 'optional') == 'true', ex=ex))
        return out
    managed = pmanaged
    managed.update({(d['g'], d['a']): d['v'] for d in deps_of(root.find(f'{NS}dependencyManagement/{NS}dependencies'))
               if d['v'] and d['type'] != 'pom'})
    res = (text(root, 'packaging') or 'jar', deps_of(root.find(NS + 'dependencies')), managed, props)
    _models[key] = res
    return res


def plain(v):
    if not v:
        return None
    m = re.fullmatch(r'\[([^,\]]+)(,\s*\1)?\]|\[([^,]+),\s*\)|([^\[\(].*)', v or '')
    if not m:
        m2 = re.search(r'[\[\(]([^,]*),', v)
        return m2.group(1) if m2 and m2.group(1) else None
    return m.group(1) or m.group(3) or m.group(4)


def main():
    roots, forced, dropped = [], {}, set()
    for line in open(os.path.join(HERE, 'roots.txt')):
        line = line.split('#')[0].strip()
        if not line:
            continue
        if line.startswith('!'):
            g, a, v = line[1:].split(':')
            forced[(g, a)] = v
        elif line.startswith('-'):
            dropped.add(tuple(line[1:].split(':')))
        else:
            test = line.startswith('test:')
            g, a, v = line[5:].split(':') if test else line.split(':')
            roots.append((g, a, v, test))
    while True:
        versions, scope, constraints = {}, {}, {}
        queue = [(g, a, v, t, frozenset()) for g, a, v, t in roots]
        seen = set()
        while queue:
            missing = {(x[0], x[1], forced.get((x[0], x[1])) or x[2]) for x in queue}
            if not os.path.exists(pom_path(*next(iter([(queue[0][0], queue[0][1], forced.get(tuple(queue[0][:2])) or queue[0][2])])))):
                fetch(sorted(missing))
            g, a, v, test, ex = queue.pop(0)
            ga = (g, a)
            if ga in dropped or (g, a) in ex or ('*', '*') in ex:
                continue
            v = forced.get(ga) or v
            if ga not in versions or vkey(v) > vkey(versions[ga]):
                versions[ga] = v
            scope[ga] = scope.get(ga, True) and test
            if (ga, versions[ga], test) in seen:
                continue
            seen.add((ga, versions[ga], test))
            packaging, deps, managed, _ = model(g, a, versions[ga])
            for k, mv in managed.items():
                pv = plain(mv)
                if pv and (k not in constraints or vkey(pv) > vkey(constraints[k])):
                    constraints[k] = pv
            todo = []
            for d in deps:
                if d['scope'] not in ('compile', 'runtime') or d['optional'] or d['type'] == 'pom':
                    continue
                dv = plain(d['v']) or plain(managed.get((d['g'], d['a']))) or constraints.get((d['g'], d['a']))
                if not dv:
                    print(f'no version for {d["g"]}:{d["a"]} in {g}:{a}', file=sys.stderr)
                    continue
                todo.append((d['g'], d['a'], dv, test, frozenset(ex | d['ex'])))
            queue.extend(todo)
        changed = False
        for k, cv in constraints.items():
            if k in versions and k not in forced and vkey(cv) > vkey(versions[k]):
                forced[k] = cv
                changed = True
        if not changed:
            break
    out = ['    <!-- deps:begin: written by tools/lockdeps.py from tools/roots.txt -->']
    for (g, a), v in sorted(versions.items()):
        packaging = model(g, a, v)[0]
        typ = '<type>aar</type>' if packaging == 'aar' else ''
        sc = '<scope>test</scope>' if scope[(g, a)] else ''
        if (g, a) == ('org.robolectric', 'android-all-instrumented') or a == 'android-all':
            sc = '<scope>provided</scope>'
        ver = '' if a == 'nativeruntime-dist-compat' else f'<version>{v}</version>'  # pinned in dependencyManagement
        out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>{ver}{typ}{sc}'
                   f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    out.append('    <!-- deps:end -->')
    pom = os.path.join(HERE, '..', 'pom.xml')
    text_ = open(pom).read()
    a_, b_ = text_.index('    <!-- deps:begin'), text_.index('<!-- deps:end -->') + len('<!-- deps:end -->')
    open(pom, 'w').write(text_[:a_] + '\n'.join(out) + text_[b_:])
    print(f'{len(versions)} artifacts, {sum(1 for k, v in versions.items() if model(*k, v)[0] == "aar")} AARs, '
          f'{sum(1 for k in versions if scope[k])} test-only')


main()
