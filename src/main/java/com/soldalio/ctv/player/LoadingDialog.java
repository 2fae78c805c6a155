/*
 * A ProgressDialog that swaps its content for the progress_dlg layout once it is created.
 */
package com.soldalio.ctv.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.soldalio.ctv.mtkst2player.R;

public class LoadingDialog extends ProgressDialog {

    protected LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dlg);
    }
}
