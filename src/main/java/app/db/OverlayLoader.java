package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;
import overlay.ImageOverlayObject;
import overlay.OverlayItem;
import overlay.TextOverlayObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the overlay items in Overlay.db, table overlays, in drawing order. An image whose file can
 * no longer be read is left out when loading.
 */
public class OverlayLoader extends SQLiteOpenHelper {
    static final String TABLE = "overlays";
    static final String _ID = "_id";
    static final String IMAGE = "image";
    static final String CONTENT = "content";
    static final String X = "x";
    static final String Y = "y";
    static final String OPACITY = "opacity";

    public OverlayLoader(Context context) {
        super(context, "Overlay.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                IMAGE + " INTEGER," +
                CONTENT + " TEXT," +
                X + " INTEGER," +
                Y + " INTEGER," +
                OPACITY + " INTEGER" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List loadOverlays() {
        List<OverlayItem> items = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, _ID);
        try {
            while (c.moveToNext()) {
                String content = c.getString(c.getColumnIndexOrThrow(CONTENT));
                OverlayItem item;
                if (c.getInt(c.getColumnIndexOrThrow(IMAGE)) == 1) {
                    try {
                        item = new ImageOverlayObject(content);
                    } catch (InstantiationException e) {
                        Logger.w("OverlayLoader", "overlay image gone: " + content);
                        continue;
                    }
                } else {
                    item = new TextOverlayObject(content);
                }
                item.moveTo(c.getInt(c.getColumnIndexOrThrow(X)), c.getInt(c.getColumnIndexOrThrow(Y)));
                item.setOpacity(c.getInt(c.getColumnIndexOrThrow(OPACITY)));
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** Replaces the stored items by these. */
    public void saveOverlays(List overlays) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            for (Object o : overlays) {
                OverlayItem item = (OverlayItem) o;
                ContentValues values = new ContentValues();
                values.put(IMAGE, item instanceof ImageOverlayObject ? 1 : 0);
                values.put(CONTENT, item.getText());
                values.put(X, item.getX());
                values.put(Y, item.getY());
                values.put(OPACITY, item.getOpacity());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
