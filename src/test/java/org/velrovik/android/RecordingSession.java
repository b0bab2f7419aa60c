/*
 * A Robolectric shadow for PackageInstaller.Session that copies every byte written through
 * openWrite into a static buffer. Tests can then compare what reached the installer against the
 * downloaded file.
 */
package org.velrovik.android;

import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Robolectric's PackageInstaller session, keeping what is written to it (robolectric.properties names it). */
@Implements(PackageInstaller.Session.class)
public class RecordingSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Shared across all sessions and cleared on each openWrite, so it holds only the bytes of the
     * latest write.
     */
    static final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) throws IOException {
        written.reset();
        // FilterOutputStream sends array writes through write(int) one byte at a time, so this one
        // override sees every byte.
        return new FilterOutputStream(super.openWrite(name, offset, length)) {
            @Override public void write(int b) throws IOException {
                super.write(b);
                written.write(b);
            }
        };
    }
}
