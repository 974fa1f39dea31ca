/*
 * SQLite helper for the channels table in Channel.db, schema version 3, which stores one row per
 * ChannelConfig. getChannels turns every row back into a ChannelConfig, and replaceAll wipes the
 * table and writes a new set. getDestinationDetails fetches a single field by channel name.
 * queryAll hands out a cursor that callers must close; getChannels uses it and closes it itself.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.config.ChannelConfig;
import app.log.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ChannelDbHelper extends SQLiteOpenHelper {
    public static final String CHANNEL_TABLE = "channels";
    public static final String _ID = "_id";
    public static final String ID = _ID;
    public static final String NAME = "name";
    public static final String VIRTUAL = "virtual";
    public static final String IDS = "ids";
    public static final String DESTINATION_DETAILS = "destinationDetails";
    public static final String SIP_ACCOUNT = "channelSipAccount";

    public ChannelDbHelper(Context context) {
        super(context, "Channel.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.error("ChannelDbHelper", "on create");
        // Creates the full version 3 layout, so the ALTER statements in onUpgrade only ever run on
        // older files.
        db.execSQL("CREATE TABLE " + CHANNEL_TABLE + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                NAME + " TEXT," +
                VIRTUAL + " Integer," +
                IDS + " TEXT," +
                DESTINATION_DETAILS + " TEXT," +
                SIP_ACCOUNT + " TEXT" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each old version takes exactly one branch. Example 1 to 3: both columns are added with
        // default ''. From 2, only the SIP account column is added.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE " + CHANNEL_TABLE + " ADD COLUMN " + DESTINATION_DETAILS + " TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE " + CHANNEL_TABLE + " ADD COLUMN " + SIP_ACCOUNT + " TEXT DEFAULT ''");
        }
        if (oldVersion == 2) {
            db.execSQL("ALTER TABLE " + CHANNEL_TABLE + " ADD COLUMN " + SIP_ACCOUNT + " TEXT DEFAULT ''");
        }
    }

    /**
     * Empty, so opening the file from an older app keeps the table unchanged instead of throwing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private ContentValues toValues(ChannelConfig config) {
        ContentValues vals = new ContentValues();
        vals.put(NAME, config.getName());
        // Stores the virtual type's int value, and getChannels passes that raw int back to the
        // ChannelConfig constructor.
        vals.put(VIRTUAL, config.getVirtualType().value);
        vals.put(IDS, config.getIds());
        vals.put(DESTINATION_DETAILS, config.getDestinationDetails());
        vals.put(SIP_ACCOUNT, config.getSipAccount());
        return vals;
    }

    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(CHANNEL_TABLE, null, null);
    }

    public Cursor queryAll() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(CHANNEL_TABLE, null, null, null, null, null, null);
    }

    public String getDestinationDetails(String channelName) {
        SQLiteDatabase db = getReadableDatabase();
        // LIKE ignores ASCII case and treats % and _ as wildcards. The method returns "" when no
        // row matches, and null when the matched row's column is SQL NULL.
        Cursor c = db.query(CHANNEL_TABLE, null, NAME + " LIKE ?", new String[]{channelName}, null, null, null);
        String destinationDetails = "";
        if (c.moveToFirst()) {
            destinationDetails = c.getString(c.getColumnIndex(DESTINATION_DETAILS));
        }
        c.close();
        return destinationDetails;
    }

    /**
     * Returns a raw List whose elements are all ChannelConfig, in the order the query yields rows.
     */
    public List getChannels() {
        LinkedList<ChannelConfig> list = new LinkedList<ChannelConfig>();
        Cursor c = queryAll();
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndexOrThrow(NAME));
            String ids = c.getString(c.getColumnIndexOrThrow(IDS));
            int virtual = c.getInt(c.getColumnIndexOrThrow(VIRTUAL));
            String destination = c.getString(c.getColumnIndexOrThrow(DESTINATION_DETAILS));
            String sipAccount = c.getString(c.getColumnIndexOrThrow(SIP_ACCOUNT));
            ChannelConfig channel = new ChannelConfig(name, virtual, ids, destination, sipAccount);
            list.add(channel);
        }
        c.close();
        return list;
    }

    /**
     * Replaces all channels in the database with the given set
     */
    public void replaceAll(Set list) {
        // Every element is cast to ChannelConfig. The delete runs first and no transaction wraps
        // the inserts, so an exception partway through leaves only the rows inserted so far.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(CHANNEL_TABLE, null, null);
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ChannelConfig channel = (ChannelConfig) it.next();
            db.insert(CHANNEL_TABLE, null, toValues(channel));
        }
    }
}
