package com.melrevo.telepassricaricabile;

import android.view.View;

/**
 * Implemented by the fragments that use the host activity's floating action button.
 */
public interface OnFabClickListener {
    public void onFabClick(View view);
}
