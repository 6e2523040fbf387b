// Stand-in for Flutter's StandardMessageCodec: Dart values arrive as null, Boolean, Integer (Long when
// it does not fit), Double, String, List and Map, the types the real codec decodes to.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    @Override
    public String encodeMessage(Object message) {
        // Typed arrays become JSON arrays and decode back as Lists, where Flutter's codec gives
        // byte[], int[], long[] or double[].
        Object json = JSONObject.wrap(message);
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    @Override
    public Object decodeMessage(String message) {
        if (message == null || message.trim().isEmpty()) return null;
        try {
            return toValue(new JSONTokener(message).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Message corrupted: " + message, e);
        }
    }

    private static Object toValue(Object json) throws JSONException {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // Keys are always Strings, since JSON allows no other kind, while Flutter's codec
            // keeps map keys of any type.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toValue(array.get(i)));
            return list;
        }
        return json;
    }
}
