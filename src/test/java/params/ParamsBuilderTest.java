package params;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ParamsBuilderTest {

    @Test
    public void buildsNestedJsonTheEngineCanParse() throws Exception {
        ParamsBuilder listing = new ParamsBuilder();
        listing.putNumber("errorCode", 0);
        listing.putString("name", "/store/a \"b\"");
        ArrayBuilder children = new ArrayBuilder();
        children.add(new ParamsBuilder().putString("name", "clip.mp4").putNumber("size", 5_000_000_000L));
        children.add(new ParamsBuilder().putInt("numOfIfbInterfaces", 1));
        listing.putArray("children", children);

        JSONObject parsed = new JSONObject(listing.toString());
        assertEquals(0, parsed.getInt("errorCode"));
        assertEquals("/store/a \"b\"", parsed.getString("name"));
        assertEquals(2, parsed.getJSONArray("children").length());
        assertEquals(5_000_000_000L, parsed.getJSONArray("children").getJSONObject(0).getLong("size"));
        assertEquals(1, parsed.getJSONArray("children").getJSONObject(1).getInt("numOfIfbInterfaces"));
    }
}
