// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric doesn't have:
// just its Downloads collection, content://media/external/downloads[/<id>]. Rows live in SQLite
// (_id, _display_name, mime_type, relative_path, date_modified, _data) and each row's bytes in a
// file under external storage at its relative path, as MediaStore keeps them. It answers query
// (selection, arguments and sort order as given), insert, delete and openFile. A run that needs
// it registers it, e.g. Robolectric.setupContentProvider(DownloadsProvider.class, "media").
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class DownloadsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, date_modified INTEGER, _data TEXT)");
        return true;
    }

    /** The selection, narrowed to the row when the uri names one. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 3) return selection;
        String row = "_id=" + ContentUris.parseId(uri);
        return selection == null ? row : "(" + selection + ") AND " + row;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("downloads", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String folder = values.getAsString(MediaStore.Downloads.RELATIVE_PATH);
        File dir = new File(Environment.getExternalStorageDirectory(), folder == null ? Environment.DIRECTORY_DOWNLOADS : folder);
        File file = new File(dir, values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException failed) {
            return null;
        }
        row.put(MediaStore.Downloads.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        row.put(MediaStore.Downloads.DATA, file.getPath());
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, db.insert("downloads", null, row));
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor rows = query(uri, new String[] {MediaStore.Downloads.DATA}, selection, selectionArgs, null)) {
            while (rows.moveToNext()) new File(rows.getString(0)).delete();
        }
        return db.delete("downloads", where(uri, selection), selectionArgs);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("downloads", values, where(uri, selection), selectionArgs);
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[] {MediaStore.Downloads.DATA}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
