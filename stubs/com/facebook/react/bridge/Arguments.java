// Stand-in for React Native's Arguments (the real bridge needs a JS engine): makes bridge maps and arrays and turns a
// map from JS into a Bundle, JS numbers as double, booleans, strings and nested maps as Bundles.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    public static Bundle toBundle(ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : readableMap.toHashMap().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number) {
                bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof ReadableMap) {
                bundle.putBundle(entry.getKey(), toBundle((ReadableMap) value));
            } else {
                // Any other value, arrays included, is stored as its toString text; React Native's
                // toBundle does not turn an array into a string.
                bundle.putString(entry.getKey(), value == null ? null : value.toString());
            }
        }
        return bundle;
    }
}
