// Stand-in for React Native's ReactActivity (the real one hosts a JS engine): a plain Activity here.
package com.facebook.react;

import android.app.Activity;

public class ReactActivity extends Activity {
}
