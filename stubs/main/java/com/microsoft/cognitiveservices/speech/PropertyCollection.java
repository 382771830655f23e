// Stand-in for the Azure Speech SDK (PropertyCollection): only what this app calls.
package com.microsoft.cognitiveservices.speech;

import java.util.EnumMap;
import java.util.Map;

/** Properties of a result; getProperty gives null for one that is not set. */
public final class PropertyCollection {
    private final Map<PropertyId, String> values = new EnumMap<>(PropertyId.class);

    PropertyCollection() {
    }

    void put(PropertyId id, String value) {
        values.put(id, value);
    }

    public String getProperty(PropertyId id) {
        return values.get(id);
    }
}
