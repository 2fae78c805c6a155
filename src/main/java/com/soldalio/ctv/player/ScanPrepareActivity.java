/*
 * Shows the tuner's current region as a label and flag, and lets the user change it or start the
 * channel scan. onCreate binds the two buttons and fills the label once. The region button builds
 * the popup on first use, then refills it on every click with a fresh region list and preselects
 * the current region by name. Picking a row closes the popup, stores that row's name and redraws
 * the label and flag. The scan button starts ChannelScanActivity and finishes this screen, so Back
 * from the scan does not come back here.
 */
package com.soldalio.ctv.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;

import java.util.ArrayList;

/**
 * Scan preparation, opened by the welcome screen's Next: shows the current region, lets the region
 * picker change it, and starts the channel scan.
 */
public class ScanPrepareActivity extends BaseActivity {
    private TextView regionText;
    private ImageView regionFlag;
    private RegionPopup regionPopup = null;
    private ArrayList<AppUtils.RegionItem> regionItems = null;

    public View.OnClickListener regionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is built once and reused. Its list and listener are set again on each
            // click.
            if (regionPopup == null)
                regionPopup = new RegionPopup(ScanPrepareActivity.this);
            // This list is kept in a field because the item click listener indexes it by position.
            // It must be the same list that was just handed to the popup, so both are refreshed
            // together.
            regionItems = tunerManager.getRegions();
            regionPopup.setRegions(regionItems);
            regionPopup.setOnItemClickListener(regionItemClickListener);
            regionPopup.selectRegionByName(tunerManager.getCurrentRegion(ScanPrepareActivity.this).name);
            // Guards against calling show on a popup that is already open.
            if (!regionPopup.isShowing())
                regionPopup.show();
        }
    };

    private AdapterView.OnItemClickListener regionItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            regionPopup.dismiss();
            // The region is stored by name, and showRegion then reads it back through
            // getCurrentRegion, so the screen shows what tunerManager kept rather than the clicked
            // row.
            tunerManager.setRegion(ScanPrepareActivity.this, regionItems.get(position).name);
            showRegion();
        }
    };

    public View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Android then skips this activity's onUserLeaveHint when the scan screen comes to the
            // front.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(ScanPrepareActivity.this, ChannelScanActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private void showRegion() {
        AppUtils.RegionItem region = tunerManager.getCurrentRegion(this);
        regionText.setText(AppUtils.getString(this, region.labelRes));
        regionFlag.setImageResource(region.flagRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android throws if a window feature is requested after content is added, so this must
        // stay before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scan_prepare);
        regionText = (TextView) findViewById(R.id.region_text);
        regionFlag = (ImageView) findViewById(R.id.flag);
        findViewById(R.id.reg_chs_btn).setOnClickListener(regionButtonListener);
        findViewById(R.id.set_scan_btn).setOnClickListener(scanClickListener);
        // showRegion uses the views looked up above, so it has to run after them.
        showRegion();
    }
}
