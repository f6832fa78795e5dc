/*
 * Stand-in for the cocos2d-x engine's host activity, which is not rebuilt here. It holds only
 * what this project's code uses: the frame that the engine draws into, set as the content view,
 * and the running activity as the engine's context.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

	private static Context sContext;

	protected FrameLayout mFrameLayout;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		// Unlike cocos2d-x, this creates no GL surface view and loads no native engine, so the
		// frame stays empty.
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout);
	}
}
