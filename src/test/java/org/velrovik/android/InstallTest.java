/*
 * Tests disc-image installs and game-art extraction on small images built in memory. iso assembles
 * a disc image, table writes directory records, and place appends each file's data sector-aligned
 * to the shared img buffer; stfs builds a LIVE package with one data block per file. The images go
 * to temp files and through IsoInstaller.install or the launcher's install button. The tests check
 * the digest refusal, extraction and replacement of the install folder, the errors for broken
 * images, the free-space check and how NxeArt picks a picture. iso resets img, so images must be
 * built one at a time.
 */
package org.velrovik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** Install from a disc image (XDVDFS) and the game art (NxeArt), on images built here. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * Sector size in bytes; start positions in the image are given in sectors.
     */
    private static final int SECTOR = 2048;
    /**
     * The only digest the install helper accepts is this content's SHA-256.
     */
    private static final byte[] XEX = "XEX2 made up for the test".getBytes();
    /**
     * Begins with the PNG signature's first bytes, so it counts as a picture.
     */
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    /**
     * Written by iso, table and place while an image is being built.
     */
    private static ByteArrayOutputStream img;

    /** An XDVDFS image; an entry is {name, bytes} for a file or {name, Object[][]} for a folder. */
    static byte[] iso(Object[]... root) {
        img = new ByteArrayOutputStream();
        // Sectors 0 to 36 are zeros: the magic goes at 0x10000 (32 × 2048), and the root table is
        // copied to sector 33. File data therefore starts at sector 37, and the root table must
        // fit the four sectors from 33.
        img.write(new byte[37 * SECTOR], 0, 37 * SECTOR);    // magic in sector 32, root table from 33
        byte[] table = table(root);
        // Taken after every file has been placed, so the header and root table are written into
        // this copy.
        byte[] out = img.toByteArray();
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).position(0x10000)
                .put("MICROSOFT*XBOX*MEDIA".getBytes()).putInt(33).putInt(table.length);
        System.arraycopy(table, 0, out, 33 * SECTOR, table.length);
        return out;
    }

    /**
     * Each record holds a 2-byte 0, a 2-byte offset/4 of the next record (0 for the last), the
     * start sector, the size, 0x10 for a folder or 0x80 for a file, the name length and the name,
     * padded to 4 bytes. A first record named default.xex gives next = (0+14+11+3)&~3 = 28, stored
     * as 7.
     */
    private static byte[] table(Object[][] entries) {
        ByteBuffer t = ByteBuffer.allocate(4 * SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < entries.length; i++) {
            boolean folder = entries[i][1] instanceof Object[][];
            // A folder's table is built and placed before its own record is written, so its
            // children get sectors first.
            int[] at = place(folder ? table((Object[][]) entries[i][1]) : (byte[]) entries[i][1]);
            byte[] name = ((String) entries[i][0]).getBytes();
            int next = (t.position() + 14 + name.length + 3) & ~3;
            t.putShort((short) 0).putShort((short) (i + 1 < entries.length ? next / 4 : 0)).putInt(at[0]).putInt(at[1])
                    .put((byte) (folder ? 0x10 : 0x80)).put((byte) name.length).put(name).position(next);
        }
        return Arrays.copyOf(t.array(), t.position());
    }

    private static int[] place(byte[] data) {
        // Appends at the current sector boundary and pads to whole sectors. 5000 bytes take 3
        // sectors with 1144 padding bytes. Empty data adds nothing, so its start equals the next
        // entry's.
        int sector = img.size() / SECTOR;
        img.write(data, 0, data.length);
        img.write(new byte[SECTOR], 0, (SECTOR - data.length % SECTOR) % SECTOR);
        return new int[]{sector, data.length};
    }

    /** An STFS ("LIVE") package whose file table lists the given files, one data block each. */
    static byte[] stfs(Object[]... files) {
        // The file table starts at 0xB000 with 64-byte records: the name, its length at +40, the
        // data block number i+1 at +47 and the size at +52. Each file's data must fit its one
        // 4096-byte block.
        byte[] out = new byte[0xC000 + 4096 * files.length];
        ByteBuffer b = ByteBuffer.wrap(out);
        b.put("LIVE".getBytes()).putInt(0x340, 0x971A);      // data blocks start at 0xA000
        out[0x379 + 3] = 1;                                   // one file table block, at block 0
        for (int i = 0; i < files.length; i++) {
            byte[] name = ((String) files[i][0]).getBytes(), data = (byte[]) files[i][1];
            int e = 0xB000 + 64 * i;
            System.arraycopy(name, 0, out, e, name.length);
            out[e + 40] = (byte) name.length;
            out[e + 41] = 1;
            out[e + 47] = (byte) (i + 1);
            b.putInt(e + 52, data.length);
            System.arraycopy(data, 0, out, 0xB000 + 4096 * (i + 1), data.length);
        }
        return out;
    }

    private static String sha256(byte[] data) throws Exception {
        return IsoInstaller.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static Uri file(byte[] data) throws Exception {
        File f = File.createTempFile("image", ".iso");
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    private static File dest() { return LaunchConfig.gameDataRoot(RuntimeEnvironment.getApplication()); }

    /**
     * Accepts exactly one digest and ignores progress.
     */
    private static String install(Uri image, String digest) throws Exception {
        return IsoInstaller.install(RuntimeEnvironment.getApplication(), image, dest(), new String[]{digest},
                (done, total, path) -> { });
    }

    /**
     * Always passes XEX's digest, so any refusal comes from the image checks.
     */
    private static String failure(Uri image) throws Exception {
        try {
            install(image, sha256(XEX));
        } catch (IsoInstaller.Failure e) {
            return e.getMessage();
        }
        throw new AssertionError("installed");
    }

    private static Object[] xex() { return new Object[]{"default.xex", XEX}; }

    @Test
    public void launcherInstallStopsAtTheShaCheckAndKeepsTheOldInstall() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        File old = new File(dest(), "default.xex");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes());
        // The test expects the launcher to reject this made-up default.xex at the digest check.
        // The status then shows the hash, the old file stays byte for byte, and Play is enabled
        // again.
        Host.<android.widget.Button>field(a, "installButton").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file(iso(xex()))));
        assertEquals("Reading the disc image...", Host.text(a, "installStatus"));
        assertFalse(Host.<android.widget.Button>field(a, "playButton").isEnabled());
        Host.settle();
        String status = Host.text(a, "installStatus");
        assertTrue(status, status.startsWith("Not installed: This disc is a version of the game this port does not support")
                && status.endsWith("Your current install was not changed.\n(default.xex SHA-256: " + sha256(XEX) + ")"));
        assertArrayEquals("old".getBytes(), Files.readAllBytes(old.toPath()));
        assertTrue(Host.<android.widget.Button>field(a, "playButton").isEnabled());
    }

    @Test
    public void installExtractsSwapsInAndYieldsTheArt() throws Exception {
        new File(dest(), "stale").mkdirs();
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 7);
        // The $SystemUpdate folder is left out, so three files are installed.
        String result = install(file(iso(new Object[]{"$SystemUpdate", new Object[][]{{"su.bin", data}}},
                new Object[]{"media", new Object[][]{{"intro.bik", data}}},
                new Object[]{"nxeart", stfs(new Object[]{"icon.png", new byte[]{1}}, new Object[]{"menu_bg.png", PICTURE})},
                xex())), sha256(XEX));
        assertTrue(result, result.startsWith("Installed 3 files"));
        assertArrayEquals(data, Files.readAllBytes(new File(dest(), "media/intro.bik").toPath()));
        assertArrayEquals(XEX, Files.readAllBytes(new File(dest(), "default.xex").toPath()));
        assertArrayEquals(new String[]{"default.xex", "media", "nxeart"}, sorted(dest().list()));
        // The old "stale" folder is gone, and no sibling whose name starts with "game" is left
        // besides the install folder.
        assertArrayEquals(new String[]{"game"}, sorted(dest().getParentFile().list((d, n) -> n.startsWith("game"))));

        Context context = RuntimeEnvironment.getApplication();
        // The background comes out of the installed nxeart package as menu_bg.png's bytes.
        assertTrue(NxeArt.ensureBackground(context));
        assertArrayEquals(PICTURE, Files.readAllBytes(NxeArt.backgroundFile(context).toPath()));
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void badImagesAreRefused() throws Exception {
        // 128 KiB of zeros has no magic and is refused.
        assertTrue(failure(file(new byte[0x20000])).startsWith("This is not an Xbox 360 disc image"));
        assertTrue(failure(file(iso(new Object[]{"other.xex", XEX}))).startsWith("No default.xex on this disc image"));
        // b.bin is the last data placed, so cutting 100 bytes leaves its end outside the file.
        byte[] image = iso(new Object[]{"a.bin", new byte[10]}, xex(), new Object[]{"b.bin", new byte[3 * SECTOR]});
        assertTrue(failure(file(Arrays.copyOf(image, image.length - 100)))
                .startsWith("The disc image is incomplete: b.bin runs past the end of the file."));
        // A 64 KiB file of only zeros is refused as blank.
        assertTrue(failure(file(iso(xex(), new Object[]{"blank.bin", new byte[64 << 10]})))
                .startsWith("The disc image is incomplete: blank.bin is empty (all zeros)."));
        // Failed installs leave neither the install folder nor its ".installing" sibling.
        assertFalse(dest().exists());
        assertFalse(new File(dest().getPath() + ".installing").exists());
    }

    @Test
    public void notEnoughSpaceIsRefusedBeforeWriting() throws Exception {
        long free = dest().getParentFile().getUsableSpace();
        // One more part than free space divided by 0xFFFFFFFF, plus the xex. With 10 GB free that
        // is 2+2 entries: three parts of about 4.29 GB each, together more than the free space.
        Object[][] big = new Object[(int) (free / 0xFFFFFFFFL) + 2][];
        for (int i = 0; i < big.length; i++) big[i] = new Object[]{"part" + i, new byte[0]};
        big[big.length - 1] = xex();
        byte[] image = iso(big);
        // Every part becomes 4 GB from the first sector; the image is a sparse file that long.
        ByteBuffer records = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        // Walks the records with the same offset formula as table, setting each part's start
        // sector to 0 and its size to -1 (0xFFFFFFFF).
        for (int i = 0, at = 33 * SECTOR; i < big.length - 1; i++) {
            records.putInt(at + 4, 0).putInt(at + 8, -1);
            at = (at + 14 + ("part" + i).length() + 3) & ~3;
        }
        File f = File.createTempFile("big", ".iso");
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.write(image);
            // 4 GiB + 64 KiB, so every part fits inside the file and the only error left is the
            // free-space one.
            raf.setLength(0x1_0001_0000L);
        }
        String message = failure(Uri.fromFile(f));
        assertTrue(message, message.startsWith("Not enough free space: the game needs "));
        assertFalse(dest().exists());
    }

    @Test
    public void artPrefersABgNameElseTheLargestPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File pkg = new File(dest(), "nxeart");
        pkg.getParentFile().mkdirs();
        Files.write(pkg.toPath(), stfs(new Object[]{"small.jpg", new byte[]{1}}, new Object[]{"large.png", PICTURE},
                new Object[]{"notes.txt", new byte[100]}));
        assertTrue(NxeArt.ensureBackground(context));
        assertArrayEquals(PICTURE, Files.readAllBytes(NxeArt.backgroundFile(context).toPath()));
        NxeArt.clear(context);
        // A package header other than LIVE yields no background file.
        Files.write(pkg.toPath(), Arrays.copyOf("CON?".getBytes(), 0x2000));
        assertFalse(NxeArt.ensureBackground(context));
        assertFalse(NxeArt.backgroundFile(context).exists());
    }
}
