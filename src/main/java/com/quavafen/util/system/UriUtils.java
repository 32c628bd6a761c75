/*
 * Maps a uri to a file system path. A file uri gives its path directly, a content uri is queried
 * for the media store data column, and anything else gives null.
 */
package com.quavafen.util.system;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.common.log.LogUtils;

public class UriUtils {

    /**
     * The file path behind a file: uri, or the media store's data column for a content: uri;
     * null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // The scheme match ignores case; a uri without a scheme has a null scheme and ends with
        // null.
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(scheme)) {
            Cursor cursor = null;
            try {
                // Only the DATA column is requested. A provider that lacks it may throw or return
                // no such column, and both cases give null.
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                // Only the first row counts; an empty cursor gives null.
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                // The provider may refuse the query or lack the column.
                LogUtils.printException(e);
            } finally {
                // Runs on every path, including the early return above, so the cursor is always
                // closed.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
