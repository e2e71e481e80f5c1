// Stand-in for the app-UI engine's JSON method codec (no such engine runs here), over org.json:
// a call is {"method", "args"}, a success [result], an error [code, message, details].
package messaging;

import app.text.NotificationStyle;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallCodec {
    public ByteBuffer encodeCall(NotificationStyle call) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", call.method);
            json.put("args", toJson(call.arguments));
            return encode(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid call", e);
        }
    }

    public NotificationStyle decodeCall(ByteBuffer message) {
        try {
            JSONObject json = new JSONObject(decode(message));
            return new NotificationStyle(12, json.getString("method"), fromJson(json.opt("args")));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid call", e);
        }
    }

    public ByteBuffer encodeSuccess(Object result) {
        return encode(new JSONArray().put(toJson(result)).toString());
    }

    public ByteBuffer encodeError(String code, String message, Object details) {
        return encode(new JSONArray().put(code).put(toJson(message)).put(toJson(details)).toString());
    }

    /** Hands a success, an error or a missing answer (null) to the callback. */
    public void decodeEnvelope(ByteBuffer envelope, results.ResultCallback callback) {
        if (envelope == null) {
            callback.notImplemented();
            return;
        }
        try {
            JSONArray json = new JSONArray(decode(envelope));
            if (json.length() == 1) {
                callback.success(fromJson(json.get(0)));
            } else if (json.length() == 3) {
                callback.error(json.getString(0), (String) fromJson(json.get(1)), fromJson(json.get(2)));
            } else {
                throw new IllegalArgumentException("Invalid envelope: " + json);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid envelope", e);
        }
    }

    private static ByteBuffer encode(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        try {
            if (value instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return json;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid value " + value, e);
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value) {
                json.put(toJson(item));
            }
            return json;
        }
        return value;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(json.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                list.add(fromJson(json.get(i)));
            }
            return list;
        }
        return value;
    }
}
