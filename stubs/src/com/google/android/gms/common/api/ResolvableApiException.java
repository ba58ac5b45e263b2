// Stands in for the Play services failure that the user could resolve; the credentials stand-in never
// fails this way, and it has no resolution to start.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution in the stand-in");
    }
}
