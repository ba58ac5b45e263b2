/*
 * Lets fragments set the host activity's floating action button icon and visibility.
 */
package com.melrevo.telepassricaricabile;

import android.support.annotation.DrawableRes;

public interface FloatingActionButtonActivity {
    public void setFabImageResource(@DrawableRes int resId);
    public void setFabVisibility(int visibility);
}
