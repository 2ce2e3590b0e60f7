// Stand-in for React Native's bridge type (the real bridge needs a JS engine): an array read by the native modules.
package com.facebook.react.bridge;

/**
 * React Native's ReadableArray also has getters such as getInt, getDouble and getBoolean.
 */
public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);

    String getString(int index);
}
