package org.velrovik.android;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Extracts an Xbox 360 disc image (XDVDFS file system) into a plain folder.
 *
 * <p>The partition holding the file system is located by its magic, the directory
 * records are walked, every file is copied into a sibling folder, and default.xex's
 * SHA-256 is checked against the supported versions before the new folder is swapped
 * into place; a working install is left alone when anything fails.</p>
 */
final class IsoInstaller {

    interface Listener {
        void progress(long done, long total, String path);
    }

    /** A problem described by a user-readable message. */
    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private static final int SECTOR = 2048;

    // Candidate partition offsets, and the magic found 0x10000 bytes into the partition
    // that holds the file system.
    private static final long[] PARTITIONS = {0x00000000L, 0x02080000L, 0x0FD90000L, 0x18300000L};
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);

    private static final class Entry {
        final String path;
        final long sector;
        final long size;

        Entry(String path, long sector, long size) {
            this.path = path;
            this.sector = sector;
            this.size = size;
        }
    }

    /**
     * Installs the content of {@code image} into {@code destination}, replacing an
     * existing folder only once the new one is extracted and verified. Returns a
     * one-line summary on success.
     */
    static String install(Context context, Uri image, File destination, String[] expectedDefaultXexSha256, Listener listener)
            throws Failure {
        try {
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(image, "r")) {
                if (pfd == null) {
                    throw new Failure("Could not open the selected file.");
                }
                try (FileInputStream raw = new FileInputStream(pfd.getFileDescriptor());
                     FileChannel chan = raw.getChannel()) {
                    return extract(chan, destination, expectedDefaultXexSha256, listener);
                }
            }
        } catch (IOException e) {
            // Failure is not an IOException, so its message passes through unchanged.
            throw new Failure("Reading the disc image failed: " + e.getMessage());
        }
    }

    private static String extract(FileChannel chan, File dest, String[] expectedDefaultXexSha256, Listener listener)
            throws IOException, Failure {
        long size = chan.size();
        long base = -1;
        long rootSector = 0;
        long rootSize = 0;
        for (long candidate : PARTITIONS) {
            ByteBuffer sb = read(chan, candidate + 0x10000L, 28);
            // null means the image is too short to hold this candidate.
            if (sb == null) continue;
            byte[] magic = new byte[MAGIC.length];
            sb.get(magic);
            if (!Arrays.equals(magic, MAGIC)) continue;
            // The 20-byte magic is followed by the root table's sector and size as unsigned
            // little-endian ints, which makes the 28 bytes read.
            rootSector = sb.getInt() & 0xFFFFFFFFL;
            rootSize = sb.getInt() & 0xFFFFFFFFL;
            base = candidate;
            break;
        }
        if (base < 0) {
            throw new Failure("This is not an Xbox 360 disc image (no XDVDFS file system found).");
        }

        List<Entry> files = new ArrayList<>();
        List<String> dirs = new ArrayList<>();
        walk(chan, base, rootSector, rootSize, "", files, dirs, 0);

        long total = 0;
        boolean hasDefault = false;
        for (Entry e : files) {
            total += e.size;
            // Checked before anything is written, so a truncated image fails without touching the
            // disk.
            if (base + e.sector * SECTOR + e.size > size) {
                throw new Failure("The disc image is incomplete: " + e.path
                        + " runs past the end of the file. Copy or dump the disc again.");
            }
            // Only a top-level default.xex counts; one in a subfolder has a prefixed path.
            hasDefault |= e.path.equals("default.xex");
        }
        if (!hasDefault) {
            throw new Failure("No default.xex on this disc image - is it the right game?");
        }

        // Space check: the summed file sizes plus 256 MB of headroom.
        File parent = dest.getParentFile();
        if (parent != null) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        long free = parent == null ? 0 : parent.getUsableSpace();
        // The headroom is 256 << 20 = 268,435,456 bytes; with no parent, free is 0 and this always
        // fails.
        if (free < total + (256L << 20)) {
            throw new Failure(String.format(Locale.US,
                    "Not enough free space: the game needs %.1f GB, %.1f GB are free.", total / 1e9, free / 1e9));
        }

        // Extract to a sibling and swap it into place at the end, so a failed
        // run does not clobber a working installation.
        File temp = new File(dest.getPath() + ".installing");
        // Clears leftovers from an earlier run that was cut off.
        deleteTree(temp);
        //noinspection ResultOfMethodCallIgnored
        temp.mkdirs();
        for (String d : dirs) {
            //noinspection ResultOfMethodCallIgnored
            new File(temp, d).mkdirs();
        }

        // One 4 MB buffer and array are reused for every file, and the limit keeps each read
        // inside the current file.
        ByteBuffer buf = ByteBuffer.allocateDirect(4 << 20);
        byte[] chunk = new byte[4 << 20];
        long done = 0;
        String sha = null;
        try {
            for (Entry e : files) {
                File outFile = new File(temp, e.path);
                boolean isDefault = e.path.equals("default.xex");
                MessageDigest md = isDefault ? MessageDigest.getInstance("SHA-256") : null;
                byte[] lastSector = new byte[0];
                boolean emptyStart = true;
                boolean firstChunk = true;
                long pos = base + e.sector * SECTOR;
                long remaining = e.size;
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    while (remaining > 0) {
                        ((Buffer) buf).clear();
                        ((Buffer) buf).limit((int) Math.min(buf.capacity(), remaining));
                        int got = chan.read(buf, pos);
                        if (got <= 0) {
                            throw new Failure("The disc image ended early while reading " + e.path + ".");
                        }
                        ((Buffer) buf).flip();
                        buf.get(chunk, 0, got);
                        fos.write(chunk, 0, got);
                        if (md != null) {
                            md.update(chunk, 0, got);
                        }
                        if (firstChunk) {
                            // Only the first sector of the first chunk counts; later chunks never
                            // change emptyStart.
                            emptyStart = allZero(chunk, 0, Math.min(got, SECTOR));
                            firstChunk = false;
                        }
                        remaining -= got;
                        // Only the final chunk leaves remaining below one sector, so lastSector
                        // ends up as at most the last 2048 bytes of that chunk.
                        if (remaining < SECTOR) {
                            lastSector = Arrays.copyOfRange(chunk, got - Math.min(got, SECTOR), got);
                        }
                        pos += got;
                        done += got;
                        listener.progress(done, total, e.path);
                    }
                }
                // A file of at least 64 KB whose first sector is blank, or one of at least
                // 16 MB whose last sector is blank, points to a bad dump.
                if (e.size >= (64 << 10) && (emptyStart
                        || (e.size >= (16 << 20) && allZero(lastSector, 0, lastSector.length)))) {
                    throw new Failure("The disc image is incomplete: " + e.path
                            + " is empty (all zeros). Copy or dump the disc again.");
                }
                // Only default.xex sets sha, and the earlier check guarantees it exists, so sha is
                // non-null by the comparison below.
                if (md != null) sha = hex(md.digest());
            }
        } catch (Failure | IOException e) {
            deleteTree(temp);
            throw e;
        } catch (NoSuchAlgorithmException e) {
            deleteTree(temp);
            throw new IOException(e);
        }

        // Game validation: only a default.xex whose SHA-256 is in the expected list is
        // accepted; otherwise the error names the version and shows the digest.
        boolean matches = false;
        for (String expected : expectedDefaultXexSha256) {
            // hex() gives lowercase, so the expected digests may be given in either case.
            if (expected.equalsIgnoreCase(sha)) matches = true;
        }
        if (!matches) {
            deleteTree(temp);
            boolean rev0 = sha.toLowerCase(Locale.US).startsWith("a7008a47c69d5620");
            throw new Failure((rev0
                    ? "This is the original USA release (v1.0) of Raging Blast 2."
                    + " This port supports only the later USA \"Rev 1\" disc for now."
                    : "This disc is a version of the game this port does not support"
                    + " (it needs the USA \"Rev 1\" disc).")
                    + "\nYour current install was not changed.\n(default.xex SHA-256: " + sha + ")");
        }

        // Swap into place: keep the old tree until the new one is in, so any failure
        // above already left the previous installation untouched.
        File stash = new File(dest.getPath() + ".old");
        deleteTree(stash);
        // If the old folder cannot be moved aside, the new tree is discarded and the old one stays
        // as it was.
        if (dest.exists() && !dest.renameTo(stash)) {
            deleteTree(temp);
            throw new Failure("Could not replace the existing game folder " + dest + ".");
        }
        if (!temp.renameTo(dest)) {
            // Puts the previous install back when the new one cannot take its name.
            if (stash.exists()) stash.renameTo(dest);
            deleteTree(temp);
            throw new Failure("Could not move the extracted game into place.");
        }
        // The old tree is deleted only once the new one is in place.
        deleteTree(stash);
        return String.format(Locale.US, "Installed %d files (%.2f GB). default.xex verified.",
                files.size(), total / 1e9);
    }

    // --- XDVDFS directory records ----------------------------------------------------

    /** Walks one directory table; limited in depth and size. */
    private static void walk(FileChannel chan, long base, long sector, long size, String prefix,
                             List<Entry> files, List<String> dirs, int depth)
            throws IOException, Failure {
        if (size == 0) return;
        // With the 64 MB cap, the int cast in the read below cannot overflow; depth beyond 32 is
        // treated as a damaged table.
        if (depth > 32 || size > (64L << 20)) {
            throw new Failure("The disc's directory table is damaged.");
        }
        ByteBuffer dir = read(chan, base + sector * SECTOR, (int) size);
        if (dir == null) {
            throw new Failure("The disc image is incomplete (a directory is missing).");
        }
        // Each table gets its own visited set, because offsets are relative to that table.
        node(chan, base, dir, 0, prefix, files, dirs, depth, new HashSet<>());
    }

    /** One directory-tree node, visited left, self, right; offsets already visited
     *  are skipped so a looping table cannot recurse forever. */
    private static void node(FileChannel chan, long base, ByteBuffer dir, int offset,
                             String prefix, List<Entry> files, List<String> dirs, int depth,
                             Set<Integer> visited) throws IOException, Failure {
        // A record header is 14 bytes: left and right links (2 bytes each), start sector and size
        // (4 each), flags and name length (1 each).
        if (visited.contains(offset) || offset + 14 > dir.limit()) return;
        visited.add(offset);
        // Child links count 4-byte units from the start of this table, so left = 3 means the
        // record at byte 12.
        int left = dir.getShort(offset) & 0xFFFF;
        int right = dir.getShort(offset + 2) & 0xFFFF;
        long recSector = dir.getInt(offset + 4) & 0xFFFFFFFFL;
        long recSize = dir.getInt(offset + 8) & 0xFFFFFFFFL;
        int flags = dir.get(offset + 12) & 0xFF;
        int nameLen = dir.get(offset + 13) & 0xFF;
        // A run filled with 0xFF bytes is unused space in the table.
        if (left == 0xFFFF && right == 0xFFFF && recSector == 0xFFFFFFFFL) {
            return; // padding, not a record
        }
        // A name that runs past the table end drops the record and its subtrees without an error.
        if (offset + 14 + nameLen > dir.limit()) return;
        byte[] nameBytes = new byte[nameLen];
        for (int i = 0; i < nameLen; i++) nameBytes[i] = dir.get(offset + 14 + i);
        String name = new String(nameBytes, StandardCharsets.ISO_8859_1);
        // Rejecting separators and dot names keeps every built path inside the temp folder.
        if (name.contains("/") || name.contains("\\") || name.equals("..") || name.equals(".")) {
            throw new Failure("The disc's directory table is damaged.");
        }
        if (left != 0) node(chan, base, dir, left * 4, prefix, files, dirs, depth, visited);
        String path = prefix.isEmpty() ? name : prefix + "/" + name;
        // Flag 0x10 marks a subdirectory, whose sector and size point at its own table.
        if ((flags & 0x10) != 0) {
            if (prefix.isEmpty() && name.equalsIgnoreCase("$SystemUpdate")) {
                // The top-level $SystemUpdate folder is not installed.
            } else {
                dirs.add(path);
                walk(chan, base, recSector, recSize, path, files, dirs, depth + 1);
            }
        } else {
            files.add(new Entry(path, recSector, recSize));
        }
        if (right != 0) node(chan, base, dir, right * 4, prefix, files, dirs, depth, visited);
    }

    private static ByteBuffer read(FileChannel chan, long pos, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            // Reading at pos + position continues after a partial read; end of file gives null
            // rather than an exception.
            int got = chan.read(b, pos + b.position());
            if (got <= 0) return null;
        }
        ((Buffer) b).flip();
        return b;
    }

    private static boolean allZero(byte[] d, int from, int to) {
        for (int i = from; i < to; i++) if (d[i] != 0) return false;
        return true;
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // A byte formats as two unsigned hex digits, so a SHA-256 gives 64 characters.
        for (byte b : data) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    static void deleteTree(File path) {
        if (path == null || !path.exists()) return;
        File[] kids = path.listFiles();
        // listFiles returns null for a plain file, which is then deleted directly.
        if (kids != null) for (File child : kids) deleteTree(child);
        //noinspection ResultOfMethodCallIgnored
        path.delete();
    }
}
