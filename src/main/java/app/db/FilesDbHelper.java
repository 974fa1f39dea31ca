/*
 * SQLite helper for the files table in Files.db, schema version 6, which persists UploadItem
 * records and their ReportInfo metadata. When the table is created or rebuilt, importFiles copies
 * .3gp and .mp4 files from a legacy folder into the media folder and inserts a row for each file
 * there. getFiles rebuilds the items and deletes rows whose file no longer exists; addFile,
 * updateFile and removeFile work by _id. Several columns hold values other than their names
 * suggest, and getFiles reads them back into the same UploadItem constructor positions.
 */
package app.db;

import app.camera.VideoFormat;

import app.metadata.FileUtils;

import app.upload.UploadItem;

import app.log.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FilesDbHelper extends SQLiteOpenHelper {
    /**
     * Kept for importFiles and for the UploadItem objects that getFiles builds.
     */
    private Context context;

    public static final String FILES_TABLE = "files";
    public static final String _ID = "_id";
    public static final String ID = _ID;
    public static final String PROVIDER_URN = "fileName";
    public static final String DISPLAY_NAME = "displayName";
    public static final String PREFIX = "prefix";
    public static final String TIME_STAMP = "timestamp";
    public static final String SIZE = "size";
    public static final String STATE = "state";
    public static final String LAST_UPLOAD = "lastUpload";
    public static final String QUALITY = "quality";
    public static final String TYPE = "type";
    public static final String PROGRESS = "progress";

    public static final String EVENT = "event";
    public static final String STORY_ID = "storyID";
    public static final String CREW_NAME = "crewName";
    public static final String PHONENUMBER = "phonenumber";
    public static final String REPORTER = "reporter";
    public static final String KEYWORDS = "keywords";
    public static final String COMMENTS = "comments";
    public static final String PROVIDER = "provider";
    public static final String RESTRICTIONS = "restrictions";
    public static final String CHANNEL_NAME = "channelName";

    public FilesDbHelper(Context context) {
        super(context, "Files.db", null, 6);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + FILES_TABLE + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                PROVIDER_URN + " TEXT," +
                DISPLAY_NAME + " TEXT," +
                PREFIX + " TEXT," +
                TIME_STAMP + " TEXT," +
                SIZE + " INTEGER," +
                STATE + " INTEGER," +
                LAST_UPLOAD + " INTEGER," +
                QUALITY + " INTEGER," +
                TYPE + " INTEGER," +
                PROGRESS + " INTEGER," +
                EVENT + " TEXT," +
                STORY_ID + " TEXT," +
                CREW_NAME + " TEXT," +
                REPORTER + " TEXT," +
                PHONENUMBER + " TEXT," +
                KEYWORDS + " TEXT," +
                COMMENTS + " TEXT," +
                PROVIDER + " TEXT," +
                RESTRICTIONS + " TEXT" + ")");

        // channelName is added after the CREATE, which puts it last. This is the same position
        // migrateFilesTable gives it.
        db.execSQL("ALTER TABLE " + FILES_TABLE + " ADD COLUMN " + CHANNEL_NAME + " TEXT DEFAULT ''");

        // Importing during onCreate makes the files already on disk the table's initial content.
        importFiles(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A SQLiteException, such as one raised when the column already exists, is swallowed so
        // that the upgrade continues. Every version below 3 also takes the rebuild below, which
        // drops this table.
        if (oldVersion < 3) {
            try {
                db.execSQL("ALTER TABLE " + FILES_TABLE + " ADD COLUMN " + CHANNEL_NAME + " TEXT DEFAULT ''");
            } catch (SQLiteException e) {
                // ignored
            }
        }
        // Below version 4 the table is dropped and rebuilt, so all stored states, progress and
        // report metadata are lost. The rows then come back only from the media files found on
        // disk.
        if (oldVersion < 4) {
            Logger.info("FilesdbHelper", "Rebuilding files table (v4)");
            db.execSQL("DROP TABLE IF EXISTS " + FILES_TABLE);
            db.execSQL("CREATE TABLE " + FILES_TABLE + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    PROVIDER_URN + " TEXT," +
                    DISPLAY_NAME + " TEXT," +
                    PREFIX + " TEXT," +
                    TIME_STAMP + " TEXT," +
                    SIZE + " INTEGER," +
                    STATE + " INTEGER," +
                    LAST_UPLOAD + " INTEGER," +
                    QUALITY + " INTEGER," +
                    TYPE + " INTEGER," +
                    PROGRESS + " INTEGER," +
                    EVENT + " TEXT," +
                    STORY_ID + " TEXT," +
                    CREW_NAME + " TEXT," +
                    REPORTER + " TEXT," +
                    PHONENUMBER + " TEXT," +
                    KEYWORDS + " TEXT," +
                    COMMENTS + " TEXT," +
                    PROVIDER + " TEXT," +
                    RESTRICTIONS + " TEXT" + ")");

            db.execSQL("ALTER TABLE " + FILES_TABLE + " ADD COLUMN " + CHANNEL_NAME + " TEXT DEFAULT ''");

            importFiles(db);
        } else if (oldVersion < 6) {
            boolean hasCrewName = hasColumn(db, FILES_TABLE, CREW_NAME);
            if (!hasCrewName) {
                Logger.info("FilesdbHelper", "Migrating photographer \u2192 crewName");
                migrateFilesTable(db);
            }
        }
    }

    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (columnName.equals(name)) return true;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Renames photographer to crewName by copying into files_new, dropping files and renaming
     * files_new back. If any statement throws, setTransactionSuccessful is skipped and
     * endTransaction rolls everything back, leaving the old table. The copy expects the old table
     * to have both photographer and channelName.
     */
    private void migrateFilesTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE files_new (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    PROVIDER_URN + " TEXT," +
                    DISPLAY_NAME + " TEXT," +
                    PREFIX + " TEXT," +
                    TIME_STAMP + " TEXT," +
                    SIZE + " INTEGER," +
                    STATE + " INTEGER," +
                    LAST_UPLOAD + " INTEGER," +
                    QUALITY + " INTEGER," +
                    TYPE + " INTEGER," +
                    PROGRESS + " INTEGER," +
                    EVENT + " TEXT," +
                    STORY_ID + " TEXT," +
                    CREW_NAME + " TEXT," +
                    REPORTER + " TEXT," +
                    PHONENUMBER + " TEXT," +
                    KEYWORDS + " TEXT," +
                    COMMENTS + " TEXT," +
                    PROVIDER + " TEXT," +
                    RESTRICTIONS + " TEXT," +
                    CHANNEL_NAME + " TEXT" + ")");

            // _id values are copied explicitly, so the ids that items hold stay valid after the
            // migration.
            db.execSQL("INSERT INTO files_new (" +
                    _ID + ", " + PROVIDER_URN + ", " + DISPLAY_NAME + ", " + PREFIX + ", " +
                    TIME_STAMP + ", " + SIZE + ", " + STATE + ", " + LAST_UPLOAD + ", " +
                    QUALITY + ", " + TYPE + ", " + PROGRESS + ", " + EVENT + ", " + STORY_ID + ", " +
                    CREW_NAME + ", " + REPORTER + ", " + PHONENUMBER + ", " + KEYWORDS + ", " +
                    COMMENTS + ", " + PROVIDER + ", " + RESTRICTIONS + ", " + CHANNEL_NAME + ") " +
                    "SELECT " +
                    _ID + ", " + PROVIDER_URN + ", " + DISPLAY_NAME + ", " + PREFIX + ", " +
                    TIME_STAMP + ", " + SIZE + ", " + STATE + ", " + LAST_UPLOAD + ", " +
                    QUALITY + ", " + TYPE + ", " + PROGRESS + ", " + EVENT + ", " + STORY_ID + ", " +
                    "photographer, " +
                    REPORTER + ", " + PHONENUMBER + ", " + KEYWORDS + ", " +
                    COMMENTS + ", " + PROVIDER + ", " + RESTRICTIONS + ", " + CHANNEL_NAME + " " +
                    "FROM " + FILES_TABLE);

            db.execSQL("DROP TABLE " + FILES_TABLE);
            db.execSQL("ALTER TABLE files_new RENAME TO " + FILES_TABLE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void importFiles(SQLiteDatabase db) {
        // The legacy folder is "northwind" under the external storage root. The target folder
        // comes from FileUtils.getLiveUPath.
        File oldMediaDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/northwind");
        File mediaDir = new File(FileUtils.getLiveUPath(context));

        // The suffix match is case-sensitive, so a name ending in ".MP4" is skipped.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith(".3gp") || name.endsWith(".mp4");
            }
        };
        // listFiles returns null when the folder is missing or unreadable, and that case skips the
        // copy step.
        File[] oldFiles = oldMediaDir.listFiles(filter);
        if (oldFiles != null) {
            Logger.debug("FilesdbHelper", "old files " + oldFiles.toString());

            for (File file : oldFiles) {
                String newFilePath = mediaDir.getAbsolutePath() + "/" + file.getName();
                Logger.debug("FilesdbHelper", "moving " + file.getAbsolutePath() + "\n to: " + newFilePath);
                FileUtils.copyIfMissing(file.getAbsolutePath(), newFilePath);
            }
        }

        Logger.debug("FilesdbHelper", "Scanning for files in: " + mediaDir.getAbsolutePath());
        // This scan covers the files just copied plus any files already in the media folder, and
        // each one gets a new row.
        File[] files = mediaDir.listFiles(filter);
        if (files == null) return;

        for (File file : files) {
            // Files for which FileUtils returns no record get no row.
            UploadItem record = FileUtils.createRecordFromFile(context, file);
            if (record != null) {
                long id = db.insert(FILES_TABLE, null, toValues(record));
                record.setId(id);
            }
        }
    }

    /**
     * _id is omitted, so an insert gets a new id and an update keeps the existing one. When the
     * item has no request, the metadata columns are left out: an insert stores NULL in them and an
     * update leaves their old values in place.
     */
    private ContentValues toValues(UploadItem info) {
        ContentValues vals = new ContentValues();
        vals.put(PROVIDER_URN, info.getFileName());
        vals.put(DISPLAY_NAME, info.getUploadUrl());
        vals.put(PREFIX, info.getFolder());
        vals.put(TIME_STAMP, info.getRemoteId());
        vals.put(SIZE, info.getTotalBytes());
        vals.put(STATE, info.getStatus());
        vals.put(LAST_UPLOAD, info.getLastUpdated());
        vals.put(CHANNEL_NAME, info.getTitle());
        // The storage format is stored as its enum ordinal, and getFiles indexes
        // VideoFormat.values() with it. Reordering VideoFormat therefore changes what stored rows
        // mean, and an out-of-range number throws ArrayIndexOutOfBoundsException.
        vals.put(QUALITY, info.getStorage().ordinal());
        vals.put(TYPE, info.getTypeIndex());
        vals.put(PROGRESS, info.getProgress());

        ReportInfo story = info.getRequest();
        if (story != null) {
            vals.put(EVENT, story.getEvent());
            vals.put(STORY_ID, story.getStoryId());
            vals.put(CREW_NAME, story.getCrewName());
            vals.put(PHONENUMBER, story.getPhoneNumber());
            vals.put(REPORTER, story.getReporter());
            vals.put(KEYWORDS, story.getKeywords());
            vals.put(COMMENTS, story.getComments());
            vals.put(PROVIDER, story.getProvider());
            vals.put(RESTRICTIONS, story.getRestrictions());
        }
        return vals;
    }

    /**
     * The fixed metadata columns are read by name and throw if missing. For crew name, the reader
     * falls back to a photographer column, as in a version 5 table that was never migrated. If
     * neither column exists, the crew name is null.
     */
    private ReportInfo readStory(Cursor c) {
        final ReportInfo story = new ReportInfo();

        story.setEvent(c.getString(c.getColumnIndexOrThrow(EVENT)));
        story.setStoryId(c.getString(c.getColumnIndexOrThrow(STORY_ID)));
        story.setPhoneNumber(c.getString(c.getColumnIndexOrThrow(PHONENUMBER)));
        story.setReporter(c.getString(c.getColumnIndexOrThrow(REPORTER)));
        story.setKeywords(c.getString(c.getColumnIndexOrThrow(KEYWORDS)));
        story.setComments(c.getString(c.getColumnIndexOrThrow(COMMENTS)));
        story.setProvider(c.getString(c.getColumnIndexOrThrow(PROVIDER)));
        story.setRestrictions(c.getString(c.getColumnIndexOrThrow(RESTRICTIONS)));
        int idx = c.getColumnIndex(CREW_NAME);
        if (idx == -1) idx = c.getColumnIndex("photographer");
        story.setCrewName(idx != -1 ? c.getString(idx) : null);

        return story;
    }

    public void removeFile(UploadItem file) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(FILES_TABLE, _ID + "= ?", new String[]{String.valueOf(file.getId())});
    }

    /**
     * Returns a raw List of UploadItem.
     */
    public List getFiles() {
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(FILES_TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {

            String fileName = c.getString(c.getColumnIndexOrThrow(PROVIDER_URN));
            String display_name = c.getString(c.getColumnIndexOrThrow(DISPLAY_NAME));
            String prefix = c.getString(c.getColumnIndexOrThrow(PREFIX));
            String time_stamp = c.getString(c.getColumnIndexOrThrow(TIME_STAMP));
            long size = c.getLong(c.getColumnIndexOrThrow(SIZE));
            int state = c.getInt(c.getColumnIndexOrThrow(STATE));
            long lastUpdated = c.getLong(c.getColumnIndexOrThrow(LAST_UPLOAD));
            String title = c.getString(c.getColumnIndexOrThrow(CHANNEL_NAME));
            VideoFormat format = VideoFormat.values()[c.getInt(c.getColumnIndexOrThrow(QUALITY))];

            int type = c.getInt(c.getColumnIndexOrThrow(TYPE));

            // The argument order mirrors toValues: display_name carries the upload URL, prefix the
            // folder, time_stamp the remote id and title the channelName column.
            UploadItem file = new UploadItem(context, fileName, display_name, prefix, time_stamp, state, format, size, type, lastUpdated, title);
            ReportInfo story = readStory(c);
            file.setRequest(story);
            long rowId = c.getLong(c.getColumnIndexOrThrow(_ID));
            file.setId(rowId);

            // A row whose file is gone is deleted from the table and left out of the list.
            File f = new File(file.getPath());
            if (!f.exists()) {
                Logger.error("FilesdbHelper", "file does not exist " + f.getAbsolutePath());
                // The row is deleted through a separate writable handle while this cursor is still
                // iterating.
                removeFile(file);
                continue;
            }
            list.add(file);
        }
        c.close();
        return list;
    }

    /**
     * The new row id is written back into the item; a failed insert sets -1.
     */
    public void addFile(UploadItem file) {
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(FILES_TABLE, null, toValues(file));
        file.setId(id);
    }

    /**
     * Updates the row by the item's id. An item with no request leaves the row's metadata columns
     * unchanged.
     */
    public void updateFile(UploadItem file) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(FILES_TABLE, toValues(file), _ID + "= ?",
                new String[]{String.valueOf(file.getId())});
    }

}
