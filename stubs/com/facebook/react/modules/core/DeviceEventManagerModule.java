// Stand-in for React Native's DeviceEventManagerModule (the real bridge needs a JS engine): RCTDeviceEventEmitter is
// the JS side's event receiver, attached to the ReactApplicationContext by the example or a test.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
