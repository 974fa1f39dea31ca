/*
 * SQLite helper for the backend table in Backend.db, schema version 5, which stores the server
 * addresses the app can connect to. onCreate seeds the CENTRAL preset as the single active row,
 * then adds inactive China, Bangladesh and Indonesia rows. onUpgrade chains version-specific steps
 * that insert, lock and re-point those preset rows. Lookups return the first matching row or null
 * through readAddress. activateAddress moves the active flag by clearing the row findActive
 * returns and then setting the flag on the given address.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;

public class BackendAddressDb extends SQLiteOpenHelper {
    public static final String BACKEND_TABLE = "backend";
    public static final String _ID = "_id";
    public static final String ID = _ID;
    public static final String TITLE = "title";
    public static final String HUB = "hub";
    public static final String LUC = "luc";
    /**
     * ORIGIN_X stores the editable flag and ORIGIN_Y stores the active flag, as both toValues and
     * the BackendAddress cursor constructor map them.
     */
    public static final String ORIGIN_X = "originx";
    public static final String ORIGIN_Y = "originy";

    public BackendAddressDb(Context context) {
        // Raising the version number here makes SQLiteOpenHelper call onUpgrade with the version
        // stored on the device.
        super(context, "Backend.db", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.error("BackendAddressHelper", "on create");
        db.execSQL("CREATE TABLE " + BACKEND_TABLE + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                TITLE + " TEXT," +
                HUB + " TEXT," +
                LUC + " TEXT," +
                ORIGIN_X + " INTEGER," +
                ORIGIN_Y + " INTEGER" + ")");

        // The row built from CENTRAL is marked active so that findActive returns a row on a fresh
        // install.
        BackendAddress defaultServer = new BackendAddress(BackendPreset.CENTRAL);

        defaultServer.setActive(true);
        db.insert(BACKEND_TABLE, null, toValues(defaultServer));

        // A fresh install gets the China, Bangladesh and Indonesia presets as inactive rows. The
        // upgrade-only steps that rewrite URLs do not run here, because these rows already carry
        // the preset values.
        insertDefaultServers(db);
        insertIndonesiaServer(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch runs the steps for its old version up to newVersion. Targets 2 to 4 return
        // early, and a target of 5 falls through to updateIndonesiaServer. Example for 1 to 5:
        // China and Bangladesh are inserted, then China, Bangladesh and Staging are set
        // non-editable, then the China and Bangladesh URLs and hubs are rewritten and an Indonesia
        // row is inserted, and finally the Indonesia row is refreshed.
        if (oldVersion == 1) {
            if (newVersion == 2) {
                insertDefaultServers(db);
                return;
            } else if (newVersion == 3) {
                insertDefaultServers(db);
                disableLegacyServers(db);
                return;
            } else if (newVersion == 4) {
                insertDefaultServers(db);
                disableLegacyServers(db);
                migrateServerUrls(db);
                return;
            } else if (newVersion == 5) {
                insertDefaultServers(db);
                disableLegacyServers(db);
                migrateServerUrls(db);
            } else {
                return;
            }
        } else if (oldVersion == 2) {
            if (newVersion == 3) {
                disableLegacyServers(db);
                return;
            } else if (newVersion == 4) {
                disableLegacyServers(db);
                migrateServerUrls(db);
                return;
            } else if (newVersion == 5) {
                disableLegacyServers(db);
                migrateServerUrls(db);
            } else {
                return;
            }
        } else if (oldVersion == 3) {
            if (newVersion == 4) {
                disableLegacyServers(db);
                migrateServerUrls(db);
                return;
            } else if (newVersion == 5) {
                disableLegacyServers(db);
                migrateServerUrls(db);
            } else {
                return;
            }
        } else if (oldVersion == 4) {
            // From version 4 the only step is the Indonesia refresh after the chain.
            if (newVersion != 5) {
                return;
            }
        } else {
            // Any old version outside 1 to 4 gets an empty table. Unlike onCreate, no preset rows
            // are seeded.
            db.execSQL("DROP TABLE IF EXISTS " + BACKEND_TABLE);
            db.execSQL("CREATE TABLE " + BACKEND_TABLE + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    TITLE + " TEXT," +
                    HUB + " TEXT," +
                    LUC + " TEXT," +
                    ORIGIN_X + " INTEGER," +
                    ORIGIN_Y + " INTEGER" + ")");
            return;
        }

        // every upgrade path that reaches version 5 refreshes the Indonesia entry
        updateIndonesiaServer(db);
    }

    /**
     * Advances the cursor once, so it returns the first row or null for an empty result. The
     * caller still closes the cursor.
     */
    private BackendAddress readAddress(Cursor c) {
        if (c.moveToNext()) {
            return new BackendAddress(c);
        }
        return null;
    }

    /**
     * _id is left out, so an insert lets SQLite assign the id and an update never changes it.
     */
    private ContentValues toValues(BackendAddress config) {
        ContentValues vals = new ContentValues();
        vals.put(TITLE, config.getTitle());
        vals.put(LUC, config.getLuc());
        vals.put(HUB, config.getHub());
        vals.put(ORIGIN_X, config.isEditable() ? 1 : 0);
        vals.put(ORIGIN_Y, config.isActive() ? 1 : 0);
        return vals;
    }

    public void removeAddress(BackendAddress address) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes by content, not by id: every row with this exact luc, hub and editable flag is
        // removed, duplicates included. String.valueOf turns a null luc or hub into the text
        // "null".
        db.delete(BACKEND_TABLE, LUC + "=? AND " + HUB + "=? AND " + ORIGIN_X + "=" + (address.isEditable() ? 1 : 0),
                new String[]{String.valueOf(address.getLuc()), String.valueOf(address.getHub())});
    }

    public BackendAddress findById(long id) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(BACKEND_TABLE, null, _ID + "= ?", new String[]{String.valueOf(id)}, null, null, null);
        BackendAddress address = readAddress(c);
        c.close();
        return address;
    }

    public BackendAddress findByTitle(final SQLiteDatabase db, final String title) {
        // Takes the db handle so that upgrade steps can call it while the helper is still opening.
        // In SQLite, LIKE ignores ASCII case, and any % or _ in the title acts as a wildcard.
        Cursor c = db.query(BACKEND_TABLE, null, TITLE + " LIKE ?", new String[]{title}, null, null, null);
        BackendAddress address = readAddress(c);
        c.close();
        return address;
    }

    public BackendAddress findActive() {
        SQLiteDatabase db = getWritableDatabase();
        // The active flag is matched as the text "1". The column's INTEGER affinity lets this
        // compare equal to a stored 1.
        Cursor c = db.query(BACKEND_TABLE, null, ORIGIN_Y + "= ?",
                new String[]{"1"}, null, null, null);
        BackendAddress address = readAddress(c);
        c.close();
        return address;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryAll() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(BACKEND_TABLE, null, null, null, null, null, null);
    }

    public void ensureAddress(BackendAddress address) {
        SQLiteDatabase db = getWritableDatabase();

        long id;
        Cursor c = db.query(BACKEND_TABLE, null, HUB + " LIKE ? AND " + LUC + " LIKE ? AND " + ORIGIN_X + " = 1 ",
                new String[]{"%" + address.getHub() + "%", "%" + address.getLuc() + "%"}, null, null, null, null);
        if (!c.moveToFirst() || c.getCount() == 0) {
            id = db.insert(BACKEND_TABLE, null, toValues(address));
        } else {
            c.moveToFirst();
            int columnIndex = c.getColumnIndex(ID);
            id = c.getLong(columnIndex);
        }
        c.close();
        address.setId(id);

    }

    /**
     * A null address or one with id 0 is silently ignored. The old active row is cleared first, so
     * if the address is already the active row, it ends up active again. All other fields of the
     * address are written too.
     */
    public void activateAddress(BackendAddress address) {
        if (address != null && address.getId() != 0) {
            BackendAddress activeAddress = findActive();
            if (activeAddress != null) {
                activeAddress.setActive(false);
                updateAddress(activeAddress);
            }
            address.setActive(true);
            updateAddress(address);
        }
    }

    public void updateAddress(BackendAddress address) {
        writeAddress(null, address);
    }

    /**
     * Overwrites every non-id column of the row with the address's id. A null db means the
     * helper's writable database; the upgrade steps pass their own handle.
     */
    public void writeAddress(SQLiteDatabase db, BackendAddress address) {
        SQLiteDatabase dbToUse = db == null ? getWritableDatabase() : db;
        dbToUse.update(BACKEND_TABLE, toValues(address), ID + "= ?",
                new String[]{String.valueOf(address.getId())});
    }

    /**
     * Inserts without checking whether the rows exist, so running it twice leaves duplicate China
     * and Bangladesh rows.
     */
    private void insertDefaultServers(SQLiteDatabase db) {
        BackendAddress china = new BackendAddress(BackendPreset.CHINA);
        china.setActive(false);
        db.insert(BACKEND_TABLE, null, toValues(china));
        BackendAddress bangladesh = new BackendAddress(BackendPreset.BANGLADESH);
        bangladesh.setActive(false);
        db.insert(BACKEND_TABLE, null, toValues(bangladesh));
    }

    /**
     * Sets editable to 0 on the first row titled China, Bangladesh or Northwind-Staging. A title
     * with no row is skipped.
     */
    private void disableLegacyServers(SQLiteDatabase db) {
        BackendAddress china = findByTitle(db, BackendPreset.CHINA.name);
        if (china != null) {
            china.setEditable(false);
            writeAddress(db, china);
        }
        BackendAddress bangladesh = findByTitle(db, BackendPreset.BANGLADESH.name);
        if (bangladesh != null) {
            bangladesh.setEditable(false);
            writeAddress(db, bangladesh);
        }
        BackendAddress staging = findByTitle(db, BackendPreset.STAGING.name);
        if (staging != null) {
            staging.setEditable(false);
            writeAddress(db, staging);
        }
    }

    /**
     * Rewrites the luc and hub of the China and Bangladesh rows from their presets. It always
     * inserts a fresh Indonesia row afterwards.
     */
    private void migrateServerUrls(SQLiteDatabase db) {
        BackendPreset china = BackendPreset.CHINA;
        BackendAddress chinaAddress = findByTitle(db, china.name);
        if (chinaAddress != null) {
            chinaAddress.setLuc(china.url);
            chinaAddress.setHub(china.hubs);
            writeAddress(db, chinaAddress);
        }
        BackendPreset bangladesh = BackendPreset.BANGLADESH;
        BackendAddress bdAddress = findByTitle(db, bangladesh.name);
        if (bdAddress != null) {
            bdAddress.setLuc(bangladesh.url);
            bdAddress.setHub(bangladesh.hubs);
            writeAddress(db, bdAddress);
        }
        insertIndonesiaServer(db);
    }

    private void insertIndonesiaServer(SQLiteDatabase db) {
        BackendAddress indonesia = new BackendAddress(BackendPreset.INDONESIA);
        indonesia.setActive(false);
        db.insert(BACKEND_TABLE, null, toValues(indonesia));
    }

    /**
     * Only the first row matching the Indonesia title is refreshed; the title itself is kept.
     */
    private void updateIndonesiaServer(SQLiteDatabase db) {
        BackendPreset indonesia = BackendPreset.INDONESIA;
        BackendAddress indonesiaAddress = findByTitle(db, indonesia.name);
        if (indonesiaAddress != null) {
            indonesiaAddress.setLuc(indonesia.url);
            indonesiaAddress.setHub(indonesia.hubs);
            writeAddress(db, indonesiaAddress);
        }
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws. An older app therefore
     * opens a newer file and leaves its table as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
