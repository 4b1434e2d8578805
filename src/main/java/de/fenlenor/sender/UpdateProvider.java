/*
 * Serves one file, the staged update APK, read-only through openFile, and only for the URI that
 * carries the current token. The path must be apk/<updateToken> from the verbindung preferences,
 * and the authority must be <package>.updates. The query, insert, delete and update methods change
 * nothing.
 */
package de.fenlenor.sender;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Hands the staged update APK to the package installer, read-only, under
 * content://<package>.updates/apk/<updateToken>; any other URI or an old token is not found.
 */
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String token = getContext().getSharedPreferences("verbindung", 0).getString("updateToken", "");
        // An empty token refuses every request; storing a new token makes every earlier URI fail.
        if (token.isEmpty() || !uri.getPathSegments().equals(Arrays.asList("apk", token))
                || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority()))
            throw new FileNotFoundException(uri.toString());
        // The mode the caller asks for is not read; the file is always opened read-only.
        return ParcelFileDescriptor.open(AppUpdates.staged(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
