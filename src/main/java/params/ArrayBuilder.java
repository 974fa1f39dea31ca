package params;

import org.json.JSONArray;

/**
 * Builds a JSON array of objects for a ParamsBuilder.
 */
public class ArrayBuilder {

    final JSONArray array = new JSONArray();

    public ArrayBuilder add(ParamsBuilder item) {
        array.put(item.object);
        return this;
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
