package com.soldalio.ciiabutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.soldalio.ctv.mtkst2player.R;

import java.util.List;

/**
 * Subscription screen. Its button starts the purchase flow; the screen closes with RESULT_OK when
 * a purchase with a valid signature came back, and with RESULT_CANCELED otherwise.
 */
public class CiIabActivity extends Activity {

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CiIabActivity.class), requestCode);
    }

    private IabManager.PurchaseListener purchaseListener = new IabManager.PurchaseListener() {
        @Override
        public void onPurchaseSuccess(List<Purchase> pendingPurchases) {
            // IabManager lists only the purchases whose signature it verified.
            finishWith(pendingPurchases.isEmpty() ? RESULT_CANCELED : RESULT_OK);
        }

        @Override
        public void onPurchaseError(int error) {
            finishWith(RESULT_CANCELED);
        }

        @Override
        public void onUserCancel() {
            finishWith(RESULT_CANCELED);
        }
    };

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ci_iab);
        findViewById(R.id.subscribe_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IabManager.getInstance().purchase(CiIabActivity.this, purchaseListener))
                    finishWith(RESULT_CANCELED);
            }
        });
    }
}
