/*
 * Serves the apk that PatchInstaller.installApkWithSystem hands to the system installer screen.
 * PatchInstaller sets file before it opens the screen; the provider opens that file read-only for
 * the uri whose last path segment is its name.
 */
package com.fenronor.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider
{
    // The apk being offered, null until PatchInstaller sets it.
    public static volatile File file = null;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        File apk = file;

        if (apk == null || !apk.getName().equals(uri.getLastPathSegment()))
            throw new FileNotFoundException(uri.toString());

        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        return "application/vnd.android.package-archive";
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
