// Stand-in for Media Heartbeat's MediaObject (see MediaHeartbeat): the named values of a media, ad
// break, ad or chapter.
package com.adobe.primetime.va.simple;

import java.util.TreeMap;

public class MediaObject {

    private final TreeMap<String, Object> values = new TreeMap<>();

    MediaObject(Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
