// Stand-in for React Native's ReactContextBaseJavaModule (the real bridge needs a JS engine): a native module that
// keeps its ReactApplicationContext.
package com.facebook.react.bridge;

import java.util.Map;

/**
 * Unlike React Native's class, this one has no getCurrentActivity and extends no BaseJavaModule.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    public Map<String, Object> getConstants() {
        return null;
    }
}
