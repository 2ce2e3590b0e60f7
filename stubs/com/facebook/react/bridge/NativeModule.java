// Stand-in for React Native's NativeModule (the real bridge needs a JS engine): a module JS knows by its name.
package com.facebook.react.bridge;

/**
 * React Native's NativeModule declares more than getName, such as initialize and invalidate.
 */
public interface NativeModule {
    String getName();
}
