// Stand-in for React Native's bridge type (the real bridge needs a JS engine): a map the native modules fill for JS.
package com.facebook.react.bridge;

/**
 * putNull and merge, which React Native's WritableMap has, are absent here.
 */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putMap(String key, ReadableMap value);

    void putArray(String key, ReadableArray value);
}
