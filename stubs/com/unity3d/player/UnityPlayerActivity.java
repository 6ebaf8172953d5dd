// Stand-in for the Unity engine's host activity: not the engine, only what this plug-in extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
