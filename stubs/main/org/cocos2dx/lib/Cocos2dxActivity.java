// Stand-in for cocos2d-x's Cocos2dxActivity (the game engine, not rebuilt here): an Activity whose
// runOnGLThread runs the runnable in place, as there is no engine GL thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
