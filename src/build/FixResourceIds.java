/*
 * Build step: renumbers the resource types in the .ap_ that Debian's aapt packaged, so that the
 * ids match the committed R.java. aapt v1 always puts the attr type first (type 1) and refuses a
 * public.xml that gives another type that id, while R.java keeps drawable 0x7F01, mipmap 0x7F02
 * and raw 0x7F03. Usage: java FixResourceIds.java resources.ap_ drawable mipmap raw
 * The named types take ids 1, 2, 3...; the others follow in aapt's order. The type string pool's
 * index, the type and type-spec chunks, and the references in the compiled XML files follow.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FixResourceIds {
    static final int[] map = new int[256];

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, Integer> methods = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                files.put(e.getName(), zip.getInputStream(e).readAllBytes());
                methods.put(e.getName(), e.getMethod());
            }
        }
        for (int i = 0; i < 256; i++) map[i] = i;
        renumber(ByteBuffer.wrap(files.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN),
                Arrays.asList(args).subList(1, args.length));
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (f.getKey().endsWith(".xml")) references(ByteBuffer.wrap(f.getValue()).order(ByteOrder.LITTLE_ENDIAN));
        }
        Path out = Path.of(args[0] + ".tmp");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                ZipEntry e = new ZipEntry(f.getKey());
                byte[] data = f.getValue();
                if (methods.get(f.getKey()) == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCompressedSize(data.length);
                    e.setCrc(crc.getValue());
                }
                zip.putNextEntry(e);
                zip.write(data);
                zip.closeEntry();
            }
        }
        Files.move(out, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Reorders the package's type string index and rewrites the type ids of its chunks. */
    static void renumber(ByteBuffer b, List<String> first) {
        int pkg = b.getShort(2);                                  // table header size
        pkg += b.getInt(pkg + 4);                                 // skip the global string pool
        int typeStrings = pkg + b.getInt(pkg + 268);
        int count = b.getInt(typeStrings + 8);
        int flags = b.getInt(typeStrings + 16);
        int stringsStart = typeStrings + b.getInt(typeStrings + 20);
        int index = typeStrings + b.getShort(typeStrings + 2);
        int[] offsets = new int[count];
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            offsets[i] = b.getInt(index + 4 * i);
            names.add(string(b, stringsStart + offsets[i], (flags & 0x100) != 0));
        }
        List<Integer> order = new ArrayList<>();
        for (String n : first) if (names.contains(n)) order.add(names.indexOf(n));
        for (int i = 0; i < count; i++) if (!order.contains(i)) order.add(i);
        for (int newIndex = 0; newIndex < count; newIndex++) {
            int old = order.get(newIndex);
            map[old + 1] = newIndex + 1;
            b.putInt(index + 4 * newIndex, offsets[old]);
        }
        int end = pkg + b.getInt(pkg + 4);
        for (int c = pkg + b.getShort(pkg + 2); c < end; c += b.getInt(c + 4)) {
            int type = b.getShort(c) & 0xffff;
            if (type == 0x0201 || type == 0x0202) b.put(c + 8, (byte) map[b.get(c + 8) & 0xff]);
        }
    }

    static String string(ByteBuffer b, int at, boolean utf8) {
        if (!utf8) {
            int len = b.getShort(at) & 0xffff;
            char[] chars = new char[len];
            for (int i = 0; i < len; i++) chars[i] = b.getChar(at + 2 + 2 * i);
            return new String(chars);
        }
        at += (b.get(at) & 0x80) != 0 ? 2 : 1;                    // length in characters
        int len = b.get(at) & 0xff;
        if ((len & 0x80) != 0) len = ((len & 0x7f) << 8) | (b.get(++at) & 0xff);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int i = 1; i <= len; i++) s.write(b.get(at + i));
        return s.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Rewrites the app's resource references in the attributes of a compiled XML file. */
    static void references(ByteBuffer b) {
        if (b.getShort(0) != 0x0003) return;
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            if (b.getShort(c) != 0x0102) continue;                // start element
            int attrs = c + 16 + (b.getShort(c + 24) & 0xffff);
            int size = b.getShort(c + 26) & 0xffff;
            int count = b.getShort(c + 28) & 0xffff;
            for (int i = 0; i < count; i++) {
                int value = attrs + i * size + 12;
                int data = b.getInt(value + 4);
                if (b.get(value + 3) == 0x01 && (data >>> 24) == 0x7f) {
                    b.putInt(value + 4, (data & 0xff00ffff) | (map[(data >>> 16) & 0xff] << 16));
                }
            }
        }
    }
}
