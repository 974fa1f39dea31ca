/*
 * Builds file names and paths for recorded, live and imported media inside one app storage folder,
 * and parses such names back into upload records. It also has small helpers for copying, free
 * space, timestamps, durations, origins and XML escaping. getLiveUPath finds the folder and caches
 * it. The name builders join an id, a timestamp from the shared formatters, a suffix from
 * fileSuffixes and often a video format suffix, and createRecordFromFile splits such a name on
 * underscores to get the parts back. The "filenameDate" preference selects local time when it
 * parses to 1 and GMT otherwise. fixMoovAtom scans a recorded MP4 for its "mdat" box and appends
 * an 8-byte trailer with that box's offset and the four bytes before its type.
 */
package app.metadata;

import app.camera.Camera1Manager;
import app.camera.VideoFormat;
import app.db.BackendPreset;
import app.upload.UploadItem;

import app.log.Logger;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility routines related to file-system tasks.
 */
public abstract class FileUtils {

    private static final String TAG = "Utils";

    /**
     * Code picks entries by index: 0 for a stored recording (type 0), 1 for a live recording that
     * is also stored (type 1), 2 for an imported file (type 2), and 3 for the live stream's XML
     * metadata name. Reordering the entries changes every name built here and how
     * createRecordFromFile parses them.
     */
    public static final String[] fileSuffixes = {"_store", "_livestore", "_importedFile", "_livestream"};

    /**
     * These formatters are shared and mutable, so each method sets the time zone on them right
     * before it formats. A zone set by one call stays in place for the next user. The filename
     * variant puts dashes in the time so the result can be used in file names.
     */
    public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static final SimpleDateFormat isoFormatFilename = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");

    /**
     * Copies in chunks of at most 10 MiB. transferFrom may move fewer bytes than asked, so the
     * loop keeps going until remaining reaches 0. A missing source returns without touching dst.
     * The channels are closed even if an exception is thrown.
     */
    private static void copyFile(File src, File dst) throws IOException {
        if (!src.exists()) {
            return;
        }

        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();

            if (outChannel != null && inChannel != null) {
                long remaining = inChannel.size();
                long position = 0;
                long count;
                long size = 10*1024*1024;
                while (remaining > 0) {
                    count = outChannel.transferFrom(inChannel, position, Math.min(remaining, size));
                    position += count;
                    remaining -= count;
                    // transferFrom writes at the given position in dst and moves the source's
                    // position forward itself, so this keeps the source read offset equal to the
                    // number of bytes written so far.
                    inChannel.position(position);
                }
            }
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    static String createMetadataFile(Context context, String id, String timeStamp) {
        // Only builds and logs a path. Nothing is created on disk. Replacing colons turns an
        // isoFormat-style timestamp into the dash form that file names here use.
        String path = getLiveUPath(context) + File.separator + id + timeStamp.replaceAll(":", "-") + fileSuffixes[3] + ".xml";
        Logger.info(TAG, "createMetadataFile= " + path);
        return path;
    }

    /** The file in which the engine logs what it stores. */
    public static String getInfoFilePath(Context context) {
        return getLiveUPath(context) + File.separator + "info.log";
    }

    public static UploadItem createImportFile(Context context, File orgFile, String id, VideoFormat videoFormat) {
        String metaID = id;
        String liveUPath = getLiveUPath(context);

        // Returns null in three cases: the source is already in the folder, the name has no
        // extension, or a file with the target name already exists. Callers must handle null.
        if (liveUPath.equals(orgFile.getParent())) {
            Logger.info(TAG, "same filename");
            return null; // No file - File already in folder.
        }
        Logger.info(TAG, "different filename " + orgFile.getParent() + " liveu path" + liveUPath);

        String orgFileName = orgFile.getName();
        int dotIndex = orgFileName.lastIndexOf(".");
        if (dotIndex == -1)
            return null;
        String postFix = orgFileName.substring(dotIndex);
        Date date = new Date(orgFile.lastModified());
        // Integer.parseInt throws NumberFormatException if the stored preference is not an
        // integer. A missing preference defaults to "0", which means GMT.
        int local = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("filenameDate", "0"));
        // The timestamp comes from the source file's last-modified time, not the current time.
        isoFormatFilename.setTimeZone(local == 1 ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
        String timestamp = isoFormatFilename.format(date);

        String fileName = metaID + timestamp + fileSuffixes[2];

        // The comparison is case-sensitive. A name ending in ".JPG" takes the video branch and
        // gets the video format suffix inserted before its extension.
        if (postFix.equals(".jpg") ||
                postFix.equals(".png") ||
                postFix.equals(".jpeg"))
            fileName = fileName + postFix;
        else
            fileName = fileName + videoFormat.getFileSuffix() + postFix;


        // The title is the file name without extension or format suffix. The size is the length of
        // the source file, and type 2 is the value createRecordFromFile gives to "importedFile"
        // names.
        UploadItem item = new UploadItem(context, fileName, (metaID + timestamp + fileSuffixes[2]), metaID, timestamp,
                3, videoFormat, orgFile.length(), 2, 0, "");

        File newFile = new File(liveUPath + File.separator + fileName);
        if (newFile.exists()) {
            Logger.info(TAG, "createNameFile: Same file exists in folder, will not create");
            return null; // No file - File already in folder.
        }
        return item;

    }


    public static UploadItem createStoreFile(Context context, String backendId, boolean isLive, VideoFormat videoFormat) {
        int local = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("filenameDate", "0"));
        String timestamp;
        if (local == 1)
            timestamp = getLocalTimestamp(true);
        else
            timestamp = getGmtTimestamp(true);

        Logger.e("createStoreFile", timestamp);

        // Type 0 with "_store" is a plain recording and type 1 with "_livestore" is a live one.
        // createRecordFromFile maps these suffixes back to the same types.
        int type = 0;
        String fileAddToPath = fileSuffixes[0];
        if (isLive) {
            type = 1;
            fileAddToPath = fileSuffixes[1];
        }


        String fileName = backendId + timestamp + fileAddToPath + videoFormat.getFileSuffix() + ".mp4";

        // The size is 0 because the recording does not exist yet when this item is created.
        UploadItem item = new UploadItem(context, fileName, (backendId + timestamp + fileAddToPath), backendId, timestamp,
                3, videoFormat, 0, type, 0, "");
        return item;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Turns whole seconds into HH:MM:SS. For example, 3725 gives 1 hour, 2 minutes and 5 seconds,
     * which is "01:02:05". Hours do not wrap, so 90000 gives "25:00:00". Zero or negative input
     * gives an empty string.
     */
    public static String formatDuration(int duration) {
        if (duration <= 0) {
            return "";
        }
        int minutes = (duration % 3600) / 60;
        int hours = duration / 3600;
        int seconds = duration % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }


    public static long getFreeBytes() {
        long freeBytes = 0;
        if (FileUtils.isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            Logger.d(TAG, "GetFreeBytes - path: " + path.getAbsolutePath());


            StatFs stat = new StatFs(path.getPath());
            freeBytes = stat.getAvailableBytes();
            // Keeps back a 50 MiB reserve. If 30 MiB is available, the result is clamped to 0 and
            // does not go negative. Without mounted external storage the result is also 0.
            freeBytes -= 50 * 1024 * 1024; // keep 50 megs
            if (freeBytes < 0) {
                freeBytes = 0;
            }

        }
        return freeBytes;
    }

    /**
     * Once set, it is never cleared, so every later call returns the first folder that was
     * resolved, including a fallback folder.
     */
    private static String cachedPath = "";
    /**
     * Synchronized so that concurrent first callers resolve and create the folder only once. It
     * tries the external Movies folder, then the external files root, then an internal "movies"
     * folder. Under that base it uses "liveU", or "liveU_dir" if "liveU" is a plain file. If none
     * of that gives a usable folder, it uses an internal "liveu_fallback" folder.
     */
    public static synchronized String getLiveUPath(Context context) {
        if (cachedPath != null && !cachedPath.isEmpty()) {
            return cachedPath;
        }

        Context appContext = context.getApplicationContext();
        File baseDir = null;

        try {
            baseDir = appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        } catch (Exception e) {
            Logger.e(TAG, "getExternalFilesDir failed: " + e);
        }

        if (baseDir == null) {
            try {
                baseDir = appContext.getExternalFilesDir(null);
            } catch (Exception e) {
                Logger.e(TAG, "getExternalFilesDir(null) failed: " + e);
            }
        }

        if (baseDir == null) {
            baseDir = new File(appContext.getFilesDir(), "movies");
        }

        // The leading slash in the child name still yields a folder under baseDir, because File
        // joins parent and child with one separator.
        File metaDir = new File(baseDir, "/liveU");

        if (metaDir.exists() && !metaDir.isDirectory()) {
            Logger.warn(TAG, "LiveU path exists but is not a directory: " + metaDir.getAbsolutePath());
            metaDir = new File(baseDir, "/liveU_dir");
        }

        if (!metaDir.exists()) {
            boolean status = false;
            try {
                status = metaDir.mkdirs();
            } catch (Exception e) {
                Logger.e(TAG, "mkdirs failed: " + e);
            }
            Logger.d(TAG, "LiveU folder created=" + status + " path=" + metaDir.getAbsolutePath());
        }

        if (!metaDir.exists() || !metaDir.isDirectory()) {
            Logger.warn(TAG, "LiveU folder not usable, using internal fallback");
            metaDir = new File(appContext.getFilesDir(), "liveu_fallback");

            if (!metaDir.exists()) {
                metaDir.mkdirs();
            }
        }

        cachedPath = metaDir.getAbsolutePath();
        Logger.d(TAG, "S&F path at: " + cachedPath);
        return cachedPath;
    }

    /**
     * Appends an 8-byte trailer to the file at path and otherwise leaves its contents unchanged.
     * If the file has no "mdat", it returns without writing anything.
     */
    public static void fixMoovAtom(String path) {
        Logger.e(Camera1Manager.TAG, "get mDat");
        File oldfile = new File(path);
        int count = 0;
        byte[] valMoov = new byte[4];
        long offMdat = 0;
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(oldfile);
            int read = 0;
            boolean foundMdat = false;
            byte[] seek = new byte[4];
            while (!foundMdat) {
                // FileInputStream.read() returns one byte from 0 to 255, or -1 at end of file.
                // Because the stream is unbuffered, the channel position below matches the bytes
                // read so far.
                read = fileStream.read();
                if (read == 'm') {
                    // Reads the 4 bytes after an 'm'. If they do not match, the position steps
                    // back over them so they are scanned again.
                    // Only the first three of the four bytes are compared.
                    int got = fileStream.read(seek, 0, 4);
                    if (seek[0] == 'd' &&
                            seek[1] == 'a' &&
                            seek[2] == 't')
                    {
                        foundMdat = true;
                        // If the 'm' sits at offset p, five reads leave the position at p+5, and
                        // minus 9 gives p-4. That is the start of the four bytes just before
                        // "mdat", which is where an MP4 box header begins.
                        offMdat = fileStream.getChannel().position() - 9;
                        Logger.e(Camera1Manager.TAG, "mdat found at " + offMdat);
                    } else {
                        if (got > 0) {
                            fileStream.getChannel().position(fileStream.getChannel().position() - got);
                        }
                        valMoov[count] = (byte) read;
                        count++;
                        if (count == 4) count = 0;
                    }
                } else {
                    // valMoov is a 4-slot ring of the most recent bytes, leaving out the 'm' that
                    // starts "mdat". count
                    // always points at the oldest slot, which is the next one to be overwritten.
                    valMoov[count] = (byte) read;
                    count++;
                    if (count == 4) count = 0;
                }

                // EOF reached?
                if (read == -1) {
                    Logger.e(Camera1Manager.TAG, "no mdat found");
                    return;
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
            return;
        } catch (IOException e) {
            Logger.e(Camera1Manager.TAG, "Couldn't skip mp4 header :/");
            return;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // The first four trailer bytes hold the low 32 bits of offMdat, in big-endian order. For
        // example, an offset of 0x1234 becomes 00 00 12 34. Bits above 32 are dropped.
        byte[] newMdat = new byte[8];
        newMdat[0] = (byte) ((offMdat >> 24) & 0xFF);
        newMdat[1] = (byte) ((offMdat >> 16) & 0xFF);
        newMdat[2] = (byte) ((offMdat >> 8) & 0xFF);
        newMdat[3] = (byte) (offMdat & 0xFF);

        // Starting at count and wrapping around reads the ring from oldest to newest. That gives
        // the four bytes just before "mdat" in file order, which in an MP4 box header is its
        // 32-bit size.
        newMdat[4] = valMoov[count++];
        if (count == 4) count = 0;
        newMdat[5] = valMoov[count++];
        if (count == 4) count = 0;
        newMdat[6] = valMoov[count++];
        if (count == 4) count = 0;
        newMdat[7] = valMoov[count];

        Logger.e(Camera1Manager.TAG, "valMdat:" + newMdat[4] + " "
                + newMdat[5] + " "
                + newMdat[6] + " "
                + newMdat[7]
        );

        // Only the first three size bytes are checked. When they are all zero, the second half of
        // the trailer comes from readMdatHeader instead.
        if ((newMdat[4] == 0) && (newMdat[5] == 0) && (newMdat[6] == 0))
        {
            Logger.e(TAG, "apply workaround for moov bytes located after mdat");
            newMdat = readMdatHeader(path);
        }

        try {
            // The true flag opens the file in append mode, so the trailer goes after the existing
            // data.
            FileOutputStream out = new FileOutputStream(oldfile, true);
            try {
                out.write(newMdat);
                out.flush();
            } finally {
                out.close();
            }

        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Finds the first "mdat" the same way and builds the same 8-byte layout. The offset comes
     * first, and the last four bytes are the second 4-byte group after the type, not the bytes
     * before it. This method appends the 8 bytes to the file itself before returning them.
     */
    private static byte[] readMdatHeader(String path) {
        Logger.e(Camera1Manager.TAG, "get mDat");
        File file = new File(path);
        int count = 0;
        byte[] valMdat = new byte[4];
        long offMdat = 0;
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(file);
            int read = 0;
            boolean foundMdat = false;
            while (!foundMdat) {
                read = fileStream.read();
                if (read == 'm') {
                    // The && stops reading at the first byte that differs. Bytes consumed by a
                    // failed match are not scanned again.
                    if (fileStream.read() == 'd' &&
                            fileStream.read() == 'a' &&
                            fileStream.read() == 't')
                    {
                        foundMdat = true;
                        // After "mdat" has been read from offset p, the position is p+4, and minus
                        // 8 gives p-4, the header start.
                        offMdat = fileStream.getChannel().position() - 8;
                        Logger.e(Camera1Manager.TAG, "mdat found at " + offMdat);
                        // skip four bytes, then keep the following four
                        for (int x = 0; x < 4; x++) {
                            fileStream.read();
                        }
                        // In the MP4 extended-size form, the eight bytes after the type hold a
                        // 64-bit size. Keeping the second four bytes gives its low half.
                        for (int x = 0; x < 4; x++) {
                            valMdat[x] = (byte) fileStream.read();
                        }
                    }
                } else {
                    continue;
                }

                if (read == -1) {
                    Logger.e(Camera1Manager.TAG, "no mdat found");
                    return null;
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.e(Camera1Manager.TAG, "Couldn't skip mp4 header :/");
            return null;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        byte[] newMdat = new byte[8];
        newMdat[0] = (byte) ((offMdat >> 24) & 0xFF);
        newMdat[1] = (byte) ((offMdat >> 16) & 0xFF);
        newMdat[2] = (byte) ((offMdat >> 8) & 0xFF);
        newMdat[3] = (byte) (offMdat & 0xFF);

        for (int x = 4; x < 8; x++) {
            newMdat[x] = valMdat[count];
            count++;
        }

        Logger.e(Camera1Manager.TAG, "valMdat:" + newMdat[4] + " "
                + newMdat[5] + " "
                + newMdat[6] + " "
                + newMdat[7]
        );

        try {
            // This writes the trailer here, so the caller gets back bytes that are already in the
            // file.
            FileOutputStream out = new FileOutputStream(file, true);
            out.write(newMdat);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();

        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return newMdat;
    }

    /**
     * Reads back names in the id-timestamp-suffix layout built above. Any exception, such as a
     * name with too few underscores, gives null.
     */
    public static UploadItem createRecordFromFile(Context context, File file) {
        try {
            String fileName = file.getName();
            long size = file.length();

            StringBuffer title;

            String[] splits = fileName.split("_");
            int apps_index_add = 0;
            String metadataId = "";
            // A first piece that does not start with "20" is taken as the metadata id, and the
            // pieces after it shift by one. For pieces "X", "T", "store", metadataId becomes "X_",
            // the timestamp becomes "T" and the type becomes 0.
            if (!splits[0].startsWith("20")) {
                apps_index_add = 1;
                metadataId = splits[0] + "_";
            }
            String timestamp = splits[apps_index_add++];
            int type = 1;
            // Only exact matches count: "importedFile" gives 2 and "store" gives 1's fallback is
            // replaced by 0. Any other piece, such as "livestore", stays at type 1.
            if (splits[apps_index_add].equals("importedFile"))
                type = 2;
            else if (splits[apps_index_add].equals("store"))
                type = 0;


            title = new StringBuffer().append(metadataId).append(' ').append(timestamp).append(' ').append(splits[apps_index_add]);

            VideoFormat videoFormat = VideoFormat.FULL_HD_NTSC;
            // The first format whose suffix appears anywhere in the name wins, so the declaration
            // order matters when one suffix contains another. If none matches, FULL_HD_NTSC is
            // used.
            for (VideoFormat format : VideoFormat.values()) {
                if (fileName.contains(format.getFileSuffix())) {
                    videoFormat = format;
                    break;
                }
            }

            UploadItem record;
            Logger.e("getRecordFromFile", timestamp);
            record = new UploadItem(context, fileName, title.toString(), metadataId, timestamp,
                    3, videoFormat, size, type, 0, "");
            return record;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static String getFilenameTimestamp(Context context) {
        // Uses the same preference rule as createStoreFile: 1 means local time, and any other
        // integer means GMT.
        int local = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("filenameDate", "0"));
        String timestamp;
        if (local == 1)
            timestamp = getLocalTimestamp(true);
        else
            timestamp = getGmtTimestamp(true);

        return timestamp;
    }

    public static String formatDateTime(long timestampInMilliseconds) {
        Date date = new Date(timestampInMilliseconds);
        DateFormat formatter = DateFormat.getDateTimeInstance();
        return formatter.format(date);
    }

    public static String getLocalTimestamp(Boolean brief) {
        Date localDate = new Date();

        // Passing true selects the dash form for file names. Passing false selects the colon form.
        SimpleDateFormat dateFormat = brief ? isoFormatFilename : isoFormat;
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(localDate);
    }

    public static String getGmtTimestamp(Boolean brief) {
        Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The Calendar's zone does not change the instant. The GMT output comes from the zone set
        // on the formatter.
        Date gmtDate = utcTime.getTime();

        SimpleDateFormat dateFormat = brief ? isoFormatFilename : isoFormat;
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(gmtDate);
    }

    public static String getOrigin(String uri) {

        try {
            URI mUri = new URI(uri);
            int iPort = mUri.getPort();

            if (iPort < 0)
                return mUri.getScheme() + "://" + mUri.getHost() + ':' + 443;
            else
                return mUri.getScheme() + "://" + mUri.getHost() + ':' + iPort;

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return BackendPreset.CENTRAL.url; // default
    }


    public static void copyIfMissing(String src, String dst) {
        //copy if dst missing
        File dstFile = new File(dst);
        // Nothing happens if dst already exists. Otherwise an empty dst is created first. If src
        // is missing, copyFile writes nothing and the empty dst is deleted. An IOException also
        // deletes dst.
        if (!dstFile.exists()) {
            try {
                dstFile.createNewFile();
                File srcFile = new File(src);
                copyFile(srcFile, dstFile);
                if (!srcFile.exists()) {
                    dstFile.delete();
                }
            } catch (IOException e) {
                dstFile.delete();
                e.printStackTrace();
            }
        }
    }

    public static void importFile(Context ctx, Uri src, String dst) {
        //copy if dst missing
        File dstFile = new File(dst);
        if (!dstFile.exists()) {
            try {
                // Creates the empty file before copying. When the copy fails, dst is removed
                // again so a later call can retry.
                dstFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = ctx.getContentResolver().openInputStream(src);
                out = new FileOutputStream(dst);

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception ex) {
                Logger.d(TAG, "Failed to import file: "  + ex.getLocalizedMessage());
                dstFile.delete();
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static int getTotalStorageGb() {
        if (FileUtils.isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Shifting right by 30 divides by 2^30 and truncates. For example, 63.9 GiB gives 63.
            // Without mounted external storage the result is 0.
            return (int) (stat.getTotalBytes() >> 30);

        }
        return 0;
    }


    /**
     * Replaces the five XML special characters with their entities, and turns null into an empty
     * string. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Each character is handled
     * once, so text that already contains entities is escaped again: "&amp;" becomes "&amp;amp;".
     */
    public static String escapeXml(String xml)
	{
		if (xml == null){
			return "";
		}
		StringBuilder escapedXml = new StringBuilder();
		for (int i = 0; i < xml.length(); i++) {
			char character = xml.charAt(i);
			switch (character) {
				case '&':
					escapedXml.append("&amp;");
					break;
				case '<':
					escapedXml.append("&lt;");
					break;
				case '>':
					escapedXml.append("&gt;");
					break;
				case '"':
					escapedXml.append("&quot;");
					break;
				case '\'':
					escapedXml.append("&apos;");
					break;
				default:
					escapedXml.append(character);
			}
		}
		return escapedXml.toString();
	}
}
