/*
 * A screen with one buy button: a tap asks BillingManager to buy the banner removal, and the
 * result comes back on the main thread as a toast. A successful purchase closes the screen. Up
 * navigation just finishes, and start and stop are reported to MainApplication.
 */
package com.melrevo.telepassricaricabile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

/**
 * Offers the removal of the banner, bought through BillingManager.
 */
public class RemoveBannerActivity extends AppCompatActivity {
    private MainApplication mainApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_banner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mainApplication = (MainApplication) getApplication();

        findViewById(R.id.remove_banner_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store purchase runs on the calling thread, here the main thread. The banner
                // is marked removed before the listener is posted.
                BillingManager.getInstance().purchaseBannerRemoval(RemoveBannerActivity.this,
                        new BillingManager.PurchaseListener() {
                            @Override
                            public void onPurchaseFinished(boolean success) {
                                Toast.makeText(RemoveBannerActivity.this, success
                                        ? R.string.successful_operation
                                        : R.string.not_successful_operation,
                                        Toast.LENGTH_LONG).show();
                                // On failure the screen stays open so the purchase can be tried
                                // again.
                                if (success) {
                                    finish();
                                }
                            }
                        });
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        mainApplication.reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mainApplication.reportActivityStop(this);
    }
}
