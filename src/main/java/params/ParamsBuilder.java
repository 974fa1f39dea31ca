package params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON object text that is sent to the engine and the backend.
 */
public class ParamsBuilder {

    final JSONObject object = new JSONObject();

    private ParamsBuilder put(String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return this;
    }

    public ParamsBuilder putString(String key, String value) {
        return put(key, value);
    }

    public ParamsBuilder putNumber(String key, long value) {
        return put(key, value);
    }

    public ParamsBuilder putInt(String key, int value) {
        return put(key, value);
    }

    public ParamsBuilder putArray(String key, ArrayBuilder array) {
        return put(key, array.array);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
