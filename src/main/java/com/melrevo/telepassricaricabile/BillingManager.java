package com.melrevo.telepassricaricabile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import billing.StoreBillingService;

/**
 * Asks the app store, once per init and off the main thread, whether the banner removal is bought,
 * and buys it. Until the answer is known the banner counts as not removed.
 */
public class BillingManager {
    private static final String PRODUCT_REMOVE_BANNER = "remove_banner";
    private static final BillingManager INSTANCE = new BillingManager();

    public interface PurchaseListener {
        void onPurchaseFinished(boolean success);
    }

    private final StoreBillingService mStore = new StoreBillingService();
    private volatile CountDownLatch mReady = new CountDownLatch(1);
    private volatile boolean mBannerRemoved;

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Connects to the store and asks for the banner removal on a background thread. Each call starts
     * over, forgetting the previous answer.
     */
    public void init(Context context) {
        final Context appContext = context.getApplicationContext();
        final CountDownLatch ready = new CountDownLatch(1);
        synchronized (this) {
            mReady = ready;
            mBannerRemoved = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mStore.connect(appContext);
                    boolean removed = mStore.isPurchased(PRODUCT_REMOVE_BANNER);
                    synchronized (BillingManager.this) {
                        // An answer to an init that was started over is dropped.
                        if (removed && mReady == ready) {
                            mBannerRemoved = true;
                        }
                    }
                } finally {
                    ready.countDown();
                }
            }
        }, "BillingManager").start();
    }

    /**
     * Waits up to timeoutMs for the answer of the last init; throws TimeoutException if it has not
     * come, or if init was never called.
     */
    public void waitIabReady(long timeoutMs) throws InterruptedException, TimeoutException {
        if (!mReady.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Billing not ready after " + timeoutMs + " ms");
        }
    }

    public boolean isBannerRemoved() {
        return mBannerRemoved;
    }

    /**
     * Buys the banner removal; on success the banner counts as removed before the listener, which is
     * told on the main thread, runs.
     */
    public void purchaseBannerRemoval(Activity activity, final PurchaseListener listener) {
        final boolean success = mStore.purchase(activity, PRODUCT_REMOVE_BANNER);
        if (success) {
            mBannerRemoved = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(success);
            }
        });
    }
}
