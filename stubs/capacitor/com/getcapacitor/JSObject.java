// Stand-in for Capacitor (the host program that loads this plugin): a JSON object as the page sees it.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public JSObject put(String key, String value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException error) {
            // Throws here, where Capacitor's JSObject drops the JSONException and returns itself.
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}
