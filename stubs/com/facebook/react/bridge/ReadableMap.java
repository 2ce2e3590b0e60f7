// Stand-in for React Native's bridge type (the real bridge needs a JS engine): a map read by the native modules.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * There is no hasKey, isNull or getBoolean here, unlike in React Native's ReadableMap.
 */
public interface ReadableMap {
    String getString(String name);

    double getDouble(String name);

    int getInt(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    HashMap<String, Object> toHashMap();
}
