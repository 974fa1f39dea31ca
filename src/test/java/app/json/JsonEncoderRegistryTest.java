package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import data.field.Encoder;
import data.field.EncodingException;
import data.field.FieldDescriptor;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonEncoderRegistryTest {

    static class Place { String city = "Oslo \"N\""; }

    static class Report {
        String title = "Storm";
        int views = 42;
        long size = 5_000_000_000L;
        double score = 1.5;
        boolean live = true;
        String note = null;
        Place place = new Place();
        List<Object> tags = Arrays.asList("a", 7, false);
        Date at = new Date(1577934245006L);
    }

    @Test
    public void encodesAnObjectGraphAndRefusesATypeWithoutEncoder() {
        Encoder encoder = new JsonEncoderRegistry().configure(cfg -> cfg
                .registerEncoder(Place.class, (p, w) -> w.writeObject(FieldDescriptor.of("city"), p.city))
                .registerEncoder(Report.class, (r, w) -> w
                        .writeObject(FieldDescriptor.of("title"), r.title)
                        .writeInt(FieldDescriptor.of("views"), r.views)
                        .writeLong(FieldDescriptor.of("size"), r.size)
                        .writeDouble(FieldDescriptor.of("score"), r.score)
                        .writeBoolean(FieldDescriptor.of("live"), r.live)
                        .writeObject(FieldDescriptor.of("note"), r.note)
                        .writeObject(FieldDescriptor.of("place"), r.place)
                        .writeObject(FieldDescriptor.of("tags"), r.tags)
                        .writeObject(FieldDescriptor.of("at"), r.at)))
                .createEncoder();

        assertEquals("{\"title\":\"Storm\",\"views\":42,\"size\":5000000000,\"score\":1.5,\"live\":true,"
                + "\"place\":{\"city\":\"Oslo \\\"N\\\"\"},\"tags\":[\"a\",7,false],"
                + "\"at\":\"2020-01-02T03:04:05.006Z\"}", encoder.encode(new Report()));

        EncodingException e = assertThrows(EncodingException.class, () -> encoder.encode(new StringBuilder()));
        assertEquals("Couldn't find encoder for type java.lang.StringBuilder", e.getMessage());
    }
}
