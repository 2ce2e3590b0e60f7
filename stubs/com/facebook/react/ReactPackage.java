// Stand-in for React Native's ReactPackage (the real bridge needs a JS engine): hands the app's native modules to React.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    /**
     * React Native's ReactPackage also declares createViewManagers; this stub has only
     * createNativeModules.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
