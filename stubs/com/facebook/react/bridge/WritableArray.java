// Stand-in for React Native's bridge type (the real bridge needs a JS engine): an array the native modules fill for JS.
package com.facebook.react.bridge;

/**
 * React Native's WritableArray also has pushInt, pushDouble, pushBoolean and pushNull.
 */
public interface WritableArray extends ReadableArray {
    void pushMap(ReadableMap map);

    void pushString(String value);
}
