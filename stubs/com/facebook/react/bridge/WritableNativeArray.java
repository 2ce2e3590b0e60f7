// Stand-in for React Native's bridge array (the real one lives in native memory): it stores what is pushed, in order.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
