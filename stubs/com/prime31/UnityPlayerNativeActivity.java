/*
 * Engine stand-in: the Unity player activity that PlayerActivity extends. The engine is not
 * rebuilt; this is a plain Activity, so the game's own activity code runs.
 */
package com.prime31;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
