// Stand-in for the Play-services measurement client (the analytics service behind
// MeasurementWrapper), which is not rebuilt here: it keeps what it is sent and answers from that.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import app.events.EventCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class zzds {
    /** User property names it keeps; a new name past this many is dropped. */
    static final int MAX_USER_PROPERTIES = 25;

    /** "origin/name" of each logged event, in order; raw (uninterceptable) ones end in " raw". */
    public final List<String> events = new ArrayList<>();
    public final List<Bundle> eventParams = new ArrayList<>();
    public final Map<String, Object> userProperties = new LinkedHashMap<>();
    public final List<EventCallback> listeners = new ArrayList<>();
    public Bundle defaultParams;

    public void zza(String origin, String name, Bundle params) {
        events.add(origin + "/" + name);
        eventParams.add(params);
    }

    public void zzb(String origin, String name, Bundle params) {
        events.add(origin + "/" + name + " raw");
        eventParams.add(params);
    }

    /** Conditional user properties: none can be set through this client, so none are held. */
    public List zza(String origin, String name) {
        return new ArrayList<>();
    }

    public int zza(String origin) {
        return MAX_USER_PROPERTIES;
    }

    /** The kept user properties whose names start with name; names starting "_" are internal. */
    public Map zza(String origin, String name, boolean includeInternal) {
        Map<String, Object> found = new HashMap<>();
        for (Map.Entry<String, Object> e : userProperties.entrySet()) {
            if (e.getKey().startsWith(name == null ? "" : name)
                    && (includeInternal || !e.getKey().startsWith("_"))) {
                found.put(e.getKey(), e.getValue());
            }
        }
        return found;
    }

    public void zza(EventCallback listener) {
        listeners.add(listener);
    }

    public void zza(Bundle params) {
        defaultParams = params;
    }

    public void zza(String origin, String name, Object value, boolean fromApp) {
        if (userProperties.containsKey(name) || userProperties.size() < MAX_USER_PROPERTIES) {
            userProperties.put(name, value);
        }
    }
}
