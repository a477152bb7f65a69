#!/usr/bin/env python3
"""Gives the app's string arrays the type id 0x01 that R.java was built with (0x7f01xxxx).

Debian's aapt always keeps type id 0x01 for attr and refuses a public.xml that gives it to array
("First type is not attr!"). The app declares no attr, so this swaps the two type ids in the
package of resources.arsc inside the resource apk: the order of the type names and the id of each
type chunk. Usage: pin_array_type.py RESOURCE_APK
"""
import struct
import sys
import zipfile

RES_TABLE_PACKAGE = 0x0200
RES_TABLE_TYPE = 0x0201
RES_TABLE_TYPE_SPEC = 0x0202


def swap(arsc):
    data = bytearray(arsc)
    pos = struct.unpack_from("<H", data, 2)[0]  # after the table header
    pos += struct.unpack_from("<I", data, pos + 4)[0]  # after the global string pool
    package = pos
    header_size, size = struct.unpack_from("<HI", data, package + 2)
    type_strings = package + struct.unpack_from("<I", data, package + 8 + 4 + 256)[0]
    count = struct.unpack_from("<I", data, type_strings + 8)[0]
    offsets = list(struct.unpack_from("<%dI" % count, data, type_strings + 28))
    start = type_strings + struct.unpack_from("<I", data, type_strings + 20)[0]

    utf8 = struct.unpack_from("<I", data, type_strings + 16)[0] & 0x100

    def name(i):
        at = start + offsets[i]
        if utf8:  # lengths in chars, then bytes; type names are short
            return data[at + 2:at + 2 + data[at + 1]].decode("utf-8")
        return data[at + 2:at + 2 + 2 * struct.unpack_from("<H", data, at)[0]].decode("utf-16-le")

    names = [name(i) for i in range(count)]
    attr, array = names.index("attr") + 1, names.index("array") + 1
    offsets[attr - 1], offsets[array - 1] = offsets[array - 1], offsets[attr - 1]
    struct.pack_into("<%dI" % count, data, type_strings + 28, *offsets)
    pos = package + header_size
    while pos < package + size:
        kind, _, chunk_size = struct.unpack_from("<HHI", data, pos)
        if kind in (RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC):
            data[pos + 8] = {attr: array, array: attr}.get(data[pos + 8], data[pos + 8])
        pos += chunk_size
    return bytes(data)


def main(apk):
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info.filename)) for info in z.infolist()]
    with zipfile.ZipFile(apk, "w") as z:
        for info, content in entries:
            z.writestr(info, swap(content) if info.filename == "resources.arsc" else content)


if __name__ == "__main__":
    main(sys.argv[1])
