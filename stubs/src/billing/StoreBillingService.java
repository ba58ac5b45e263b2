// Stands in for the app store's billing service, which is not rebuilt here: it answers that nothing
// is bought and refuses every purchase; only a test may mark a product bought. No network.
package billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StoreBillingService {
    private static final String TAG = "StoreBillingService";
    private static final Set<String> sPurchased = Collections.synchronizedSet(new HashSet<String>());

    /** For tests only: makes isPurchased answer the given value for the product. */
    public static void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased) {
            sPurchased.add(productId);
        } else {
            sPurchased.remove(productId);
        }
    }

    public void connect(Context context) {
        Log.i(TAG, "connect: stand-in store, nothing to connect to");
    }

    public boolean isPurchased(String productId) {
        return sPurchased.contains(productId);
    }

    public boolean purchase(Activity activity, String productId) {
        Log.i(TAG, "purchase refused: " + productId);
        return false;
    }
}
