package org.velrovik.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntToLongFunction;

/**
 * Extracts a background picture for the launcher from the game's "nxeart"
 * package file.
 *
 * The package is an STFS container ("CON ", "LIVE" or "PIRS"). Only enough of it
 * is parsed to read the file table and pull out a .jpg or .png file: one whose
 * name contains "bg" wins, otherwise the largest picture is taken.
 *
 * Header fields used:
 *   0x340          header size (BE); rounded up to 4 KB it is where blocks start
 *   0x379          volume descriptor: byte 2 flags, bytes 3..4 file table block
 *                  count (LE), bytes 5..7 file table first block (LE)
 * File table: 64-byte entries. Entry:
 *   offset 40      name length (low 6 bits; entries with 0x80 set are skipped)
 *   offset 41..43  block count (3 LE bytes), 47..49 first block (3 LE bytes)
 *   offset 52      file size (4 BE bytes)
 */
final class NxeArt {
    private NxeArt() {}

    static File backgroundFile(Context context) {
        return new File(context.getFilesDir(), "art/launcher_bg.jpg");
    }

    /**
     * Ensure the background picture is on disk; extract it from the installed
     * nxeart package when needed. Returns true when the file exists afterwards.
     * Best effort: any parsing problem just means no picture.
     */
    static boolean ensureBackground(Context context) {
        File bg = backgroundFile(context);
        // A zero-length file counts as missing and is extracted again.
        if (bg.isFile() && bg.length() > 0) return true;
        try {
            File pkg = new File(LaunchConfig.gameDataRoot(context), "nxeart");
            if (!pkg.isFile()) return false;
            try (RandomAccessFile raf = new RandomAccessFile(pkg, "r")) {
                byte[] image = findBackground(raf);
                if (image == null) return false;
                bg.getParentFile().mkdirs();
                // Written to a .tmp file and then renamed, so a partly written picture never
                // passes the check above. The rename result is the return value.
                File tmp = new File(bg.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(image);
                }
                return tmp.renameTo(bg);
            }
        } catch (Exception e) {
            Log.w("rb2", "nxeart background", e);
            return false;
        }
    }

    static void clear(Context context) {
        backgroundFile(context).delete();
    }

    private static byte[] read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] out = new byte[length];
        raf.seek(offset);
        raf.readFully(out);
        return out;
    }

    private static int be32(byte[] b, int o) {
        return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
    }

    private static int le24(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16;
    }

    /** @return the picture bytes, or null (package not STFS / no picture) */
    private static byte[] findBackground(RandomAccessFile f) throws IOException {
        byte[] head = read(f, 0, 0x400);
        // ISO_8859_1 maps each byte to exactly one char, so the magic compares byte for byte.
        String magic = new String(head, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (!magic.equals("CON ") && !magic.equals("LIVE") && !magic.equals("PIRS")) return null;
        boolean con = magic.equals("CON ");

        // Together with the mask below this rounds the header size up to a 4 KB boundary. For
        // example, 0x971A + 0xFFF = 0xA719, and masking gives 0xA000.
        int headerEnd = be32(head, 0x340) + 0xFFF;

        byte[] desc = new byte[36];          // volume descriptor
        System.arraycopy(head, 0x379, desc, 0, 36);
        byte flags = desc[2];
        int tableBlocks = (desc[3] & 0xff) | (desc[4] & 0xff) << 8;
        int tableFirst = le24(desc, 5);

        int flagShift = con && (flags & 1) == 0 ? 1 : 0;
        long dataBase = headerEnd & 0xFFFFF000L;
        // When the rounded end's 0xF000 bits equal 0xB000, CON uses 1 and the others 0. Otherwise
        // flag bit 0 decides. A shift of 1 counts each hash table as two blocks.
        int shift = (headerEnd & 0xF000) == 0xB000 ? (con ? 1 : 0) : flagShift;

        // Data block index -> file offset, skipping the hash table blocks that
        // sit before every 170, 170^2 and 170^3 data blocks.
        IntToLongFunction blockLocation = i -> {
            // Example with shift 0: index 0 maps to block 1, and index 170 maps to 170 + 2 + 1 =
            // 173, at dataBase + 173 * 4096.
            long block = i + ((long) ((i + 170) / 170) << shift);
            if (i >= 170) {
                block += (long) ((i + 28900) / 28900) << shift;
                if (i >= 28900) block += (long) ((i + 4913000) / 4913000) << shift;
            }
            return dataBase + (block << 12);
        };

        // gather the file table
        byte[] tableRegion = new byte[tableBlocks * 4096];
        for (int t = 0; t < tableBlocks; t++) {
            long block = blockLocation.applyAsLong(tableFirst + t);
            System.arraycopy(read(f, block, 4096), 0, tableRegion, t * 4096, 4096);
        }

        byte[] best = null;
        for (int entry = 0; entry + 64 <= tableRegion.length; entry += 64) {
            int meta = tableRegion[entry + 40] & 0xff;
            // Six bits limit names to 63 bytes. A zero length marks an unused entry.
            int nameLen = meta & 0x3f;
            if (nameLen == 0 || (meta & 0x80) != 0) continue;
            String name = new String(tableRegion, entry, nameLen,
                    java.nio.charset.StandardCharsets.ISO_8859_1).toLowerCase(Locale.US);
            int blocks = le24(tableRegion, entry + 41);
            int first = le24(tableRegion, entry + 47);
            int size = be32(tableRegion, entry + 52);
            // Non-positive sizes and sizes over 8 MB are skipped. Arrays.copyOf then trims the
            // block padding down to the byte size.
            if (size <= 0 || size > 8 * 1024 * 1024) continue;
            if (!name.endsWith(".jpg") && !name.endsWith(".png")) continue;
            // Read the file's blocks, then cut to the byte size.
            byte[] data = new byte[blocks * 4096];
            for (int b = 0; b < blocks; b++) {
                long block = blockLocation.applyAsLong(first + b);
                System.arraycopy(read(f, block, 4096), 0, data, b * 4096, 4096);
            }
            byte[] pic = Arrays.copyOf(data, size);
            // The first "bg" name returns at once, so later entries are not read. Otherwise the
            // largest picture wins, and on a tie the earlier one is kept.
            if (name.contains("bg")) return pic;       // a name with "bg" is the backdrop
            if (best == null || pic.length > best.length) best = pic;
        }
        return best;
    }
}
