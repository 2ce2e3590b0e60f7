// Stand-in for React Native's ReactApplicationContext (the real bridge needs a JS engine): a ContextWrapper whose
// JS side is whoever attaches the JS modules, the example or a test; the React instance is active while one is attached.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> void attachJSModule(Class<T> moduleInterface, T module) {
        jsModules.put(moduleInterface, module);
    }

    public boolean hasActiveReactInstance() {
        return !jsModules.isEmpty();
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(jsModules.get(moduleInterface));
    }
}
