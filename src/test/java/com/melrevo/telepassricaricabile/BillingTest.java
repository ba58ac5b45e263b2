/*
 * Tests the ad banner and its paid removal on the signed-in main screen. The first test asks to
 * buy the removal, gets the failure toast, and finds the offer screen still open and the banner
 * still there. The second marks the purchase as made, reinitialises BillingManager, and then
 * pauses and resumes main so it hides the banner and its drawer item. tearDown clears the purchase
 * mark after each test.
 */
package com.melrevo.telepassricaricabile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import billing.StoreBillingService;

/**
 * The banner and its paid removal, with the store stand-in, which refuses every purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Rule
    public final TestApp.Site site = new TestApp.Site();

    @After
    public void tearDown() {
        // The mark is set through a static call, so it would carry into later tests unless it is
        // reset here.
        StoreBillingService.setPurchasedForTest("remove_banner", false);
    }

    private static MenuItem removeBannerItem(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_remove_banner);
    }

    @Test
    public void bannerShowsAndARefusedPurchaseLeavesIt() {
        MainActivity main = TestApp.signIn();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertTrue(removeBannerItem(main).isVisible());

        main.onNavigationItemSelected(removeBannerItem(main));
        // Selecting the item only records the started intent, because Robolectric launches no
        // activity. The test builds RemoveBannerActivity from that intent itself.
        RemoveBannerActivity offer = Robolectric.buildActivity(RemoveBannerActivity.class,
                TestApp.nextStarted(main)).setup().get();
        offer.findViewById(R.id.remove_banner_buy_button).performClick();
        // The purchase answer arrives asynchronously, so the test waits for the toast before
        // reading it.
        TestApp.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(offer.getString(R.string.not_successful_operation), ShadowToast.getTextOfLatestToast());
        assertFalse(offer.isFinishing());
        assertFalse(BillingManager.getInstance().isBannerRemoved());
    }

    @Test
    public void boughtRemovalHidesTheBannerAndItsItemOnResume() throws Exception {
        MainActivity main = TestApp.signIn();
        // The purchase is marked before init so that the store query made at init sees it.
        StoreBillingService.setPurchasedForTest("remove_banner", true);
        BillingManager.getInstance().init(TestApp.application());
        BillingManager.getInstance().waitIabReady(3000);
        // The banner's state is only checked again when main resumes, so a pause and resume cycle
        // is needed.
        TestApp.mainController.pause().resume();

        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertFalse(removeBannerItem(main).isVisible());
    }
}
