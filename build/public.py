#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource the app defines keeps the id that the
committed R.java gives it. Types the app does not define get one library entry, so that aapt
puts each type in the slot R.java (or, for library-only types, a free slot) expects.
Usage: public.py R.java APP_RES [-S LIB_RES ...]"""
import os, re, sys, xml.etree.ElementTree as ET

r_java, app_res, lib_res = sys.argv[1], sys.argv[2], [a for a in sys.argv[3:] if a != "-S"]
# Slots for types only the libraries have (0x7f01 must stay empty: aapt wants attr first).
LIB_SLOTS = {"animator": 0x02, "bool": 0x05, "interpolator": 0x0c, "anim": 0x0e, "raw": 0x12,
             "plurals": 0x11, "transition": 0x15}

ids, cur = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"public static final class (\w+)", line)
    if m:
        cur = m.group(1)
        continue
    m = re.search(r"public static final int (\w+) = (0x[0-9a-fA-F]{8});", line)
    if m and cur not in ("styleable",):
        ids.setdefault(cur, {})[m.group(1)] = int(m.group(2), 16)
ids.pop("anim", None)  # R.java's anim slot is 0x7f01, which aapt 1 cannot give

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "string-array": "array", "integer-array": "array", "array": "array",
              "integer": "integer", "bool": "bool", "attr": "attr", "drawable": "drawable",
              "plurals": "plurals", "fraction": "fraction"}


def defined(res):
    out = {}
    if not os.path.isdir(res):
        return out
    for d in sorted(os.listdir(res)):
        t = d.split("-")[0]
        for f in sorted(os.listdir(os.path.join(res, d))):
            p = os.path.join(res, d, f)
            if t != "values":
                out.setdefault(t, []).append(f.split(".")[0])
                continue
            if f == "public.xml" or not f.endswith(".xml"):
                continue
            for e in ET.parse(p).getroot():
                name = e.get("name")
                if not name:
                    continue
                if e.tag == "item":
                    out.setdefault(e.get("type"), []).append(name)
                elif e.tag == "declare-styleable":
                    for a in e.findall("attr"):
                        out.setdefault("attr", []).append(a.get("name"))
                elif e.tag in VALUE_TAGS:
                    out.setdefault(VALUE_TAGS[e.tag], []).append(name)
    return out


app = defined(app_res)
lib = {}
for r in lib_res:
    for t, names in defined(r).items():
        lib.setdefault(t, []).extend(n for n in names if not n.startswith("android:"))

rows = []
for t in sorted(set(app) | set(lib) | set(ids)):
    table = ids.get(t, {})
    pinned = set()
    for name in sorted(set(app.get(t, []))):
        rid = table.get(name.replace(".", "_"))
        if rid is not None:
            rows.append((t, name, rid))
            pinned.add(rid)
    if pinned or not lib.get(t):
        continue
    if t in table.keys() or table:
        byte = next(iter(table.values())) >> 16 & 0xff
    elif t in LIB_SLOTS:
        byte = LIB_SLOTS[t]
    else:
        sys.exit(f"public.py: no slot for library type {t}")
    used = {v & 0xffff for v in table.values()}
    entry = next(i for i in range(0x10000) if i not in used)
    rows.append((t, sorted(lib[t])[0], 0x7f000000 | byte << 16 | entry))

with open(os.path.join(app_res, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/public.py from R.java: do not edit. -->\n<resources>\n')
    for t, name, rid in rows:
        f.write(f'    <public type="{t}" name="{name}" id="0x{rid:08x}"/>\n')
    f.write("</resources>\n")
