/*
 * Hosts the Cocos2d-x game screen, keeps it in full-screen immersive mode, and ties the MIDI synth
 * and Umeng analytics to the activity lifecycle. hideSystemUI runs once from onCreate: it stores
 * the decor view and builds visibleFlags. setImmersiveMode applies those flags, either directly or
 * through _immersiveRunable posted on _handler when the bars reappear or focus returns. onCreate
 * starts the synth through MidiDriveLibrary, onPause silences it and onDestroy closes it.
 */
package com.brasavia.violinmaster;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;

import cn.fenvotor.toolkit.FunctionLibrary;

import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Built once by hideSystemUI from the SDK level: all six flags on KitKat and later, only
	 * HIDE_NAVIGATION on API 14–15, and 0 below that, which turns every immersive call into a
	 * no-op.
	 */
	int visibleFlags = 0;
	private Handler _handler = new Handler();
	/**
	 * Posted with a delay from the visibility listener and from onWindowFocusChanged, and removed
	 * in onDestroy so it cannot run after the activity is gone.
	 */
	Runnable _immersiveRunable = new Runnable(){
		@Override
		public void run() {
			setImmersiveMode();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must follow super.onCreate so the window exists, and must run before any
		// setImmersiveMode call, because it sets decorView and visibleFlags.
		hideSystemUI();
		StrictMode.VmPolicy.Builder builder=new StrictMode.VmPolicy.Builder();
	    StrictMode.setVmPolicy(builder.build());	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
		     builder.detectFileUriExposure();  
		}
	
		//初始化：广告，友盟
		FunctionLibrary.initData(this,mFrameLayout,"YOUR_ADMOB_INTERSTITIAL_UNIT_ID","YOUR_ADMOB_BANNER_UNIT_ID","YOUR_UMENG_APP_KEY");
		// Every MidiDriveLibrary send, play and stop call is ignored until this has created the
		// driver.
		MidiDriveLibrary.init(this);
	}


	@SuppressLint("InlinedApi")
	private void hideSystemUI() {
		// Set the IMMERSIVE flag.
		// Set the content to appear under the system bars so that the content
		// doesn't resize when the system bars hide and show.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

        // Kept in a field so setImmersiveMode can reapply flags later; setImmersiveMode checks for
        // null in case it runs before this assignment.
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A cleared FULLSCREEN bit means the bars were shown, for example by a swipe, so
                // they are hidden again after 3 s; otherwise the flags are reapplied at once.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                	_handler.postDelayed(_immersiveRunable, 3000); //延迟3秒，将状态条隐藏掉
                }
                else{
                	setImmersiveMode();
                }
            }
        });

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        	visibleFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
	        visibleFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN |
	                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
	                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
	                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            visibleFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
	}

	// This snippet hides the system bars.
	View decorView;
	private void setImmersiveMode() {

        // Skips the call when no flags apply on this API level or the decor view is not yet known.
        if ((visibleFlags > 0) && (decorView != null)) {
            decorView.setSystemUiVisibility(visibleFlags);
        }
	}


	@Override
	public void onResume() {
		// Reapplies the flags on return, since they can be lost while the activity is in the
		// background.
		setImmersiveMode();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
		// Silences any notes still sounding so they do not keep playing while the activity is
		// paused.
		MidiDriveLibrary.stopAllNotes();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		_handler.removeCallbacks(_immersiveRunable);
		MidiDriveLibrary.close();
	}

	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if ((visibleFlags > 0) && hasFocus) {
			// The 300 ms delay lets focus settle before the flags are applied.
			_handler.postDelayed(_immersiveRunable, 300);
		}
	}
}
