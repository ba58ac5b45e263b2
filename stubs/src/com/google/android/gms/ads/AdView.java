// Stands in for the mobile ads banner, which is not served here: a plain "Pubblicità" placeholder
// that reports itself loaded, by a post to the main looper, once loadAd is called.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener mAdListener;
    private boolean mLoaded;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        setText("Pubblicit\u00e0");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setTextColor(Color.rgb(0x33, 0x33, 0x33));
        setMinHeight(Math.round(50 * density));
        setPadding(Math.round(8 * density), 0, Math.round(8 * density), 0);
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
        if (mLoaded && listener != null) {
            listener.onAdLoaded();
        }
    }
}
