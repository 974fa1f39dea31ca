package app.db;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metadata of a recording (its story): kept in the settings, in each file's row and sent to
 * the engine as JSON.
 */
public class ReportInfo {

    private static final String[] KEYS = {"event", "storyId", "reporter", "crewName", "phoneNumber",
            "keywords", "comments", "provider", "restrictions"};

    /** In the order of KEYS. */
    private final String[] values = {"", "", "", "", "", "", "", "", ""};

    public static ReportInfo parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ReportInfo info = new ReportInfo();
        for (int i = 0; i < KEYS.length; i++) {
            info.values[i] = object.optString(KEYS[i], "");
        }
        return info;
    }

    public static String toJson(ReportInfo info) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < KEYS.length; i++) {
                object.put(KEYS[i], info.values[i]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }

    public String getEvent() { return values[0]; }
    public void setEvent(String event) { values[0] = event; }
    public String getStoryId() { return values[1]; }
    public void setStoryId(String storyId) { values[1] = storyId; }
    public String getReporter() { return values[2]; }
    public void setReporter(String reporter) { values[2] = reporter; }
    public String getCrewName() { return values[3]; }
    public void setCrewName(String crewName) { values[3] = crewName; }
    public String getPhoneNumber() { return values[4]; }
    public void setPhoneNumber(String phoneNumber) { values[4] = phoneNumber; }
    public String getKeywords() { return values[5]; }
    public void setKeywords(String keywords) { values[5] = keywords; }
    public String getComments() { return values[6]; }
    public void setComments(String comments) { values[6] = comments; }
    public String getProvider() { return values[7]; }
    public void setProvider(String provider) { values[7] = provider; }
    public String getRestrictions() { return values[8]; }
    public void setRestrictions(String restrictions) { values[8] = restrictions; }
}
