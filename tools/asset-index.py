#!/usr/bin/env python3
"""Writes com.elrotro.mgarden.R.R, the game's asset index: a nested class for each folder of src/main/assets, and a
public static final String field holding the path of each file in it. Run by tools/android-build.sh."""
import os, re, sys

assets, out = sys.argv[1], sys.argv[2]
JAVA = {'abstract', 'assert', 'boolean', 'break', 'byte', 'case', 'catch', 'char', 'class', 'const', 'continue', 'default',
        'do', 'double', 'else', 'enum', 'extends', 'final', 'finally', 'float', 'for', 'goto', 'if', 'implements', 'import',
        'instanceof', 'int', 'interface', 'long', 'native', 'new', 'package', 'private', 'protected', 'public', 'return',
        'short', 'static', 'strictfp', 'super', 'switch', 'synchronized', 'this', 'throw', 'throws', 'transient', 'try',
        'void', 'volatile', 'while', 'true', 'false', 'null'}


def name(text, taken):
    ident = re.sub(r'\W', '_', text)
    if ident[0].isdigit() or ident in JAVA:
        ident = '_' + ident
    while ident in taken:
        ident += '_'
    return ident


def folder(path, rel, enclosing, depth):
    pad = '    ' * depth
    lines = []
    taken = set(enclosing)
    for entry in sorted(os.listdir(path)):
        full, sub = os.path.join(path, entry), (rel + '/' + entry).lstrip('/')
        if os.path.isdir(full):
            cls = name(entry, taken)
            taken.add(cls)
            lines.append('%spublic static final class %s {' % (pad, cls))
            lines += folder(full, sub, enclosing + [cls], depth + 1)
            lines.append('%s}' % pad)
        else:
            field = name(entry, taken)
            taken.add(field)
            lines.append('%spublic static final String %s = "%s";' % (pad, field, sub))
    return lines


body = folder(assets, '', ['R'], 1)
os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, 'w') as f:
    f.write('package com.elrotro.mgarden.R;\n\n/** The game\'s asset index, made from src/main/assets by the build. */\npublic final class R {\n%s\n}\n'
            % '\n'.join(body))
