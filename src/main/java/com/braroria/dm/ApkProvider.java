package com.braroria.dm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the APKs that ApkAdministration downloaded (apk_download_* in the app's files folder),
 * read-only, to the package installer, which is granted read access by the install intent.
 */
public class ApkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.braroria.dm.apk";
    private static final String PREFIX = "apk_download_";

    /**
     * The URI of a downloaded file, given its path.
     */
    public static Uri createUri(String path) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(new File(path).getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only downloads by their bare name are served, whatever the mode asked.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || !name.startsWith(PREFIX) || name.indexOf('/') >= 0) {
            throw new FileNotFoundException("Not a downloaded APK: " + uri);
        }
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), name),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
