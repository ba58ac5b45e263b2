package com.melrevo.telepassricaricabile;

/**
 * Implemented by the activities and fragments that can load their data again, from the error
 * views' reload buttons and the toolbar's refresh.
 */
public interface OnReloadListener {
    public void onReload();
}
