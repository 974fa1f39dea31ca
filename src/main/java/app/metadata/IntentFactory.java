package app.metadata;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Resolves media shared with the app and builds the intents that open a media file.
 */
public abstract class IntentFactory {

    private static String getMimeType(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type;
    }

    /**
     * The path (or, for content without a file, the name) of an image or video; null for any
     * other kind of content.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String type = getMimeType(context, uri);
        if (type == null || !(type.startsWith("image/") || type.startsWith("video/"))) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (data >= 0 && cursor.getString(data) != null) {
                    path = cursor.getString(data);
                } else if (name >= 0 && cursor.getString(name) != null) {
                    path = new File(context.getCacheDir(), cursor.getString(name)).getPath();
                }
            }
        }
        return path;
    }

    /** Opens the media at the given uri in a viewer. */
    public static Intent createIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(context, uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
