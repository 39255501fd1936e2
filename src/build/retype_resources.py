"""Gives the resource types in an aapt-built APK the ids that R.java gives them.

aapt v1 always makes attr type 1 and numbers the other types in its own order, while the
committed R.java has drawable 1, string 2 and so on. This renumbers the type chunks, reorders
the type names to match and rewrites the 0x7f references in resources.arsc and the binary XML.
Usage: retype_resources.py APK R.java
"""
import re
import struct
import sys
import zipfile

apk, r_java = sys.argv[1:]
wanted = re.findall(r"static final class (\w+)", open(r_java).read())
with zipfile.ZipFile(apk) as zin:
    files = [(info, zin.read(info)) for info in zin.infolist()]

arsc = bytearray(next(data for info, data in files if info.filename == "resources.arsc"))
u16 = lambda at: struct.unpack_from("<H", arsc, at)[0]
u32 = lambda at: struct.unpack_from("<I", arsc, at)[0]
package = 12 + u32(12 + 4)  # after the table header and the global string pool
pool = package + u32(package + 268)  # ResTable_package.typeStrings
count, flags, strings_start = u32(pool + 8), u32(pool + 16), pool + u32(pool + 20)
offsets = [u32(pool + u16(pool + 2) + 4 * i) for i in range(count)]


def type_name(offset):
    at = strings_start + offset
    if flags & 0x100:  # UTF-8: character count, byte count, bytes
        return arsc[at + 2:at + 2 + arsc[at + 1]].decode()
    return arsc[at + 2:at + 2 + 2 * u16(at)].decode("utf-16-le")


old = [type_name(offset) for offset in offsets]
order = wanted + [name for name in old if name not in wanted]
new_id = {old_id: order.index(name) + 1 for old_id, name in enumerate(old, 1)}
for old_id, offset in enumerate(offsets, 1):
    struct.pack_into("<I", arsc, pool + u16(pool + 2) + 4 * (new_id[old_id] - 1), offset)

at = package + u16(package + 2)
while at < package + u32(package + 4):
    if u16(at) in (0x0201, 0x0202):  # RES_TABLE_TYPE_TYPE, RES_TABLE_TYPE_SPEC_TYPE
        arsc[at + 8] = new_id[arsc[at + 8]]
    at += u32(at + 4)


def references(data):
    """Res_value of size 8 holding a reference (1) or attribute reference (2) into 0x7f."""
    return re.sub(rb"(\x08\x00\x00[\x01\x02]..)([\x01-\xff])\x7f", lambda m: m.group(1)
                  + bytes([new_id[m.group(2)[0]]]) + b"\x7f", bytes(data), flags=re.S)


with zipfile.ZipFile(apk, "w") as zout:
    for info, data in files:
        if info.filename == "resources.arsc":
            data = references(arsc)
        elif info.filename.endswith(".xml"):
            data = references(data)
        zout.writestr(info, data)
