package app.metadata;

import android.content.Context;
import android.preference.PreferenceManager;

import app.db.ReportInfo;
import app.log.Logger;
import app.upload.UploadItem;

import com.lu.smartHD.sdk.service.LiveUSdkService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the XML metadata sidecar of a recording: the active one while it runs (..._active.xml)
 * and the final one beside the file (.xml).
 */
public class MetadataCreator {

    private final Context context;
    private UploadItem item;
    private String fileName;
    private String prefix = "";
    private boolean active;
    private long startTime;
    private long endTime;
    private long duration;
    private long fileSize;
    private int bitrate;

    public MetadataCreator(Context context, LiveUSdkService service) {
        this.context = context;
    }

    public void setItem(UploadItem item) {
        this.item = item;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /** Takes the name and size of the recording's file as they are now. */
    public void updateInfo() {
        if (item != null) {
            fileName = item.getFileName();
            fileSize = new File(item.getPath()).length();
        }
    }

    private String getTargetPath() {
        if (item != null) {
            String path = item.getPath();
            return active ? item.getActiveXmlPath() : path.substring(0, path.lastIndexOf('.')) + ".xml";
        }
        if (fileName == null) {
            return null;
        }
        String name = active ? fileName : fileName.replace("_active.xml", ".xml");
        return FileUtils.getLiveUPath(context) + File.separator + prefix + name;
    }

    private static void element(StringBuilder xml, String name, Object value) {
        xml.append("  <").append(name).append('>').append(FileUtils.escapeXml(String.valueOf(value)))
                .append("</").append(name).append(">\n");
    }

    public void write(LiveUSdkService service, ReportInfo info) {
        String path = getTargetPath();
        if (path == null || info == null) {
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n");
        element(xml, "fileName", fileName);
        element(xml, "active", active);
        element(xml, "startTime", startTime);
        element(xml, "endTime", endTime);
        element(xml, "duration", duration);
        element(xml, "fileSize", fileSize);
        element(xml, "bitrate", bitrate);
        element(xml, "mmhVersion", PreferenceManager.getDefaultSharedPreferences(context).getString("mmh_version", ""));
        element(xml, "event", info.getEvent());
        element(xml, "storyId", info.getStoryId());
        element(xml, "reporter", info.getReporter());
        element(xml, "crewName", info.getCrewName());
        element(xml, "phoneNumber", info.getPhoneNumber());
        element(xml, "keywords", info.getKeywords());
        element(xml, "comments", info.getComments());
        element(xml, "provider", info.getProvider());
        element(xml, "restrictions", info.getRestrictions());
        xml.append("</metadata>\n");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            writer.write(xml.toString());
        } catch (IOException e) {
            Logger.error("MetadataCreator", "write " + path + " failed: " + e);
        }
    }

    /** Forgets the current recording. */
    public void release() throws IOException {
        item = null;
        fileName = null;
        active = false;
    }
}
