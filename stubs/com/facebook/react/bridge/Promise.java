// Stand-in for React Native's Promise (the real bridge needs a JS engine): how a native method answers JS.
package com.facebook.react.bridge;

/**
 * Only resolve and one reject form exist here; React Native's Promise also has other reject
 * overloads.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, Throwable throwable);
}
