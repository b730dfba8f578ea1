// Stand-in for Capacitor (the host program that loads this plugin): one call from the page, its data
// and the settling of its promise, handed to whoever made the call.
package com.getcapacitor;

public class PluginCall {
    /** Receives the call's outcome: its result, or null with the reject's message and code. */
    public interface Settle {
        void settle(JSObject result, String message, String code);
    }

    private final JSObject data;
    private final Settle settle;

    public PluginCall(JSObject data, Settle settle) {
        this.data = data;
        this.settle = settle;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String fallback) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : fallback;
    }

    /** Null when the value is absent or not an integer. */
    public Integer getInt(String key) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        settle.settle(result, null, null);
    }

    public void reject(String message, String code) {
        settle.settle(null, message, code);
    }

    /**
     * The exception is dropped here, unlike Capacitor, which logs it with the rejection.
     */
    public void reject(String message, String code, Exception error) {
        reject(message, code);
    }
}
