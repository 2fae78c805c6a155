/*
 * Welcome screen with two buttons: done finishes it and next opens ScanPrepareActivity. It
 * finishes itself in onCreate or onResume when the application reports that memory was lost. Back
 * broadcasts the app-wide exit action instead of only closing this screen.
 */
package com.soldalio.ctv.player;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.soldalio.ctv.mtkst2player.R;

public class WelcomeActivity extends BaseActivity {
    private Button doneButton, nextButton;

    public View.OnClickListener doneClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    public View.OnClickListener nextClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent intent = new Intent();
            // FLAG_ACTIVITY_NO_USER_ACTION keeps this launch from calling onUserLeaveHint here, so
            // that hook logs only when the user leaves, for example with the home key.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    		intent.setClass(WelcomeActivity.this, ScanPrepareActivity.class);
            startActivity(intent);
    	}
    };

    private void bindViews() {
        doneButton  =  (Button) findViewById(R.id.done_btn);
        nextButton  =  (Button) findViewById(R.id.next_btn);

        // Null checks let a layout leave out either button.
        if (doneButton != null) {
            doneButton.setOnClickListener(doneClickListener);
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(nextClickListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means no views are built for an activity that is
        // finishing right away.
        if(checkMemoryLost()) {
        	Log.d("WelocmeActivity", "=========================onCreate!, memory is lost, exit this activity");
        	finish();
        	return;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
        bindViews();
        Log.i("WelocmeActivity", "+++++++++++++++++++++++++onCreate");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first press broadcasts the exit action and consumes the key; repeats go
                // to super.
                if (event.getRepeatCount() == 0) {
                    sendBroadcast(new Intent("com.soldalio.exitapp"));
                    ret = true;
                }

                break;
         default:
        	 break;
        }

        if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// Checks the same application flag again on each resume, since it can be set after
		// onCreate.
		if(((SysApplication)getApplication()).getMemoryLost()) {
			finish();
		}
	}
    
    /**
     * called when user press home key.
     */
    @Override
    protected void onUserLeaveHint() {
        Log.d("WelocmeActivity","=========================onUserLeaveHint!");
    }

}
