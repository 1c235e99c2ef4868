/*
 * Content provider that serves two bundled MP3 assets for read-only opening, chosen by URI path
 * /adhan or /fajr. On first open each asset is copied from prayer/ in the assets to a file in the
 * cache directory, and that file is returned as a read-only descriptor; inserts, updates and
 * deletes throw, and query returns null.
 */
package com.melmedor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PrayerSound extends ContentProvider {
    private String asset(Uri uri) {
        var path = uri.getPath();
        // Any other path maps to null, which openFile rejects and getType answers with null.
        return "/adhan".equals(path) ? "adhan.mp3" : "/fajr".equals(path) ? "fajr.mp3" : null;
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        var name = asset(uri);
        // Only mode "r" is served; anything else fails as not found.
        if (name == null || !"r".equals(mode)) throw new FileNotFoundException();
        var context = getContext();
        // ParcelFileDescriptor.open needs a real file, so the asset is copied here once and reused
        // on later opens.
        var cache = new File(context.getCacheDir(), "prayer-" + name);
        if (!cache.isFile()) {
            try {
                // Copying into a temp file and renaming keeps a partial copy from ever sitting
                // under the final name; the method is synchronized so two opens don't copy at
                // once.
                var temp = File.createTempFile("prayer", ".part", context.getCacheDir());
                try (var input = context.getAssets().open("prayer/" + name);
                     var output = new FileOutputStream(temp)) {
                    var buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                }
                if (!temp.renameTo(cache)) throw new IOException();
            } catch (IOException error) {
                // Copy or rename failures surface as FileNotFoundException, the only checked
                // exception openFile may throw.
                throw new FileNotFoundException(name);
            }
        }
        return ParcelFileDescriptor.open(cache, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return asset(uri) == null ? null : "audio/mpeg"; }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
