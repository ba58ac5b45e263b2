/*
 * Drives card recharges from the Charges screen. setUp signs in, opens Charges and waits for its
 * button. Each test then opens the recharge screen and plays the site and the browser:
 * pageFinished reports a URL to the client, browser feeds page HTML to a parse method on a
 * separate thread. The assertions read the last URL the client loaded and which of the three forms
 * is shown. The first test runs login, card, secure code and result, then checks the saved card on
 * the next two openings. The second checks the card form's validation.
 */
package com.melrevo.telepassricaricabile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Recharge by card. Robolectric's WebView loads no page and runs no script, so the test plays the site
 * (onPageFinished with its URLs) and the browser (page HTML to the parse methods, off the main thread).
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeFlowTest {
    private static final String SITE = "https://www.telepass.com/AutostradeETIWeb/";
    /**
     * This is the first URL the recharge screen loads, and the first test asserts it.
     */
    private static final String CHARGE_PAGE = SITE + "ricaricabile/RicaricaTelepassRicaricabile"
            + "?codiceCliente=0012345678&codiceContratto=RT00012345&mode=pag3&carta=1";
    private static final String CARD = "4111111111111111";
    /**
     * assertShown expects exactly one of these to be visible at a time.
     */
    private static final int[] FORMS =
            {R.id.charge_credit_card_form, R.id.charge_secure_code_form, R.id.charge_result_form};

    @Rule
    public final TestApp.Site site = new TestApp.Site();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = TestApp.signIn();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_charges));
        // The button becomes visible once the Charges list is in place. Waiting for it lets
        // openRecharge's click reach it.
        TestApp.waitUntil(() -> main.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cardRechargeGoesFromTheChargesScreenToTheResultAndRemembersTheCard() throws Exception {
        ChargeActivity charge = openRecharge();
        assertEquals(CHARGE_PAGE, lastUrl(charge));
        // When the login page finishes, the client answers with a javascript: URL carrying the two
        // quoted sign-in values.
        pageFinished(charge, SITE + "login.jsp");
        assertTrue(lastUrl(charge).startsWith("javascript:") && lastUrl(charge).contains("'mrossi'")
                && lastUrl(charge).contains("'segreta1'"));

        showCardForm(charge);
        fill(charge, CARD, "12/27", "123");
        // A valid form loads a javascript: URL with the card number and hides the form behind the
        // progress view until the next page arrives.
        shadowOf(charge).clickMenuItem(R.id.action_send);
        settle();
        assertTrue(lastUrl(charge).startsWith("javascript:") && lastUrl(charge).contains("'" + CARD + "'"));
        assertEquals(View.VISIBLE, charge.findViewById(R.id.charge_progress).getVisibility());
        assertEquals(View.GONE, charge.findViewById(R.id.charge_form).getVisibility());

        // The secure-code page on the other host only shows its form once the browser hands over
        // HTML that contains passwdForm.
        pageFinished(charge, "https://cap.securecode.com/acspage/cap?sessionId=1");
        browser(charge, c -> c.parseSecureCodeResult("<form name=\"passwdForm\"><input name=pin></form>"));
        assertShown(charge, R.id.charge_secure_code_form);
        EditText code = charge.findViewById(R.id.charge_secure_code);
        // An empty secure code shows the required-field error and loads nothing.
        shadowOf(charge).clickMenuItem(R.id.action_send);
        assertEquals(charge.getString(R.string.error_field_required), String.valueOf(code.getError()));
        code.setText("s3cr3t");
        shadowOf(charge).clickMenuItem(R.id.action_send);
        assertTrue(lastUrl(charge).startsWith("javascript:") && lastUrl(charge).contains("'s3cr3t'"));

        // The page with mode=leggi leads to the success parse, whose text is shown as it stands.
        pageFinished(charge, SITE + "ricaricabile/RicaricaTelepassRicaricabile?codiceContratto=RT00012345"
                + "&mode=leggi");
        browser(charge, c -> c.parseSuccessoRicarica("<p>La ricarica è stata correttamente eseguita</p>"));
        assertShown(charge, R.id.charge_result_form);
        assertEquals("La ricarica è stata correttamente eseguita", text(charge, R.id.charge_result));

        // Next time the saved card fills the form; sent with the box unticked, it is forgotten.
        ChargeActivity again = openRecharge();
        assertCard(again, CARD, "12/27", "123");
        showCardForm(again);
        ((CheckBox) again.findViewById(R.id.charge_save_credit_card_data)).setChecked(false);
        shadowOf(again).clickMenuItem(R.id.action_send);
        // A result page with esito=KO goes through the error parse. Only the text after the image
        // is shown, without the "Errore su Ricarica" label.
        pageFinished(again, SITE + "pagamenti/ETIVbVRiservata?esito=KO");
        browser(again, c -> c.parseErroreRicarica(
                "<td>Errore su Ricarica<img src=\"err.gif\">Carta non autorizzata</td>"));
        assertShown(again, R.id.charge_result_form);
        assertEquals("Carta non autorizzata", text(again, R.id.charge_result));

        // The third opening finds empty fields and an unticked box, because the last send forgot
        // the card.
        ChargeActivity third = openRecharge();
        assertCard(third, "", "", "");
        assertFalse(((CheckBox) third.findViewById(R.id.charge_save_credit_card_data)).isChecked());
    }

    @Test
    public void cardFormShowsEachFieldsErrorAndSendsNothing() throws Exception {
        ChargeActivity charge = openRecharge();
        showCardForm(charge);
        String before = lastUrl(charge);
        EditText number = charge.findViewById(R.id.charge_credit_card_number);
        EditText expiry = charge.findViewById(R.id.charge_expiry_date);
        EditText code = charge.findViewById(R.id.charge_numeric_code);

        fill(charge, "411111111111111", "13/25", "");
        shadowOf(charge).clickMenuItem(R.id.action_send);
        assertEquals(charge.getString(R.string.error_invalid_creditCardNumber), String.valueOf(number.getError()));
        assertEquals(charge.getString(R.string.error_invalid_expiryDate), String.valueOf(expiry.getError()));
        assertEquals(charge.getString(R.string.error_field_required), String.valueOf(code.getError()));

        fill(charge, "", "1/25", "123");
        shadowOf(charge).clickMenuItem(R.id.action_send);
        assertEquals(charge.getString(R.string.error_field_required), String.valueOf(number.getError()));
        assertEquals(charge.getString(R.string.error_invalid_expiryDate), String.valueOf(expiry.getError()));
        assertNull(code.getError());

        // The last URL is still the one before any send and the card form is still shown, so
        // nothing was sent.
        settle();
        assertEquals(before, lastUrl(charge));
        assertShown(charge, R.id.charge_credit_card_form);
    }

    /** Presses the Charges screen's button and opens the recharge screen it starts. */
    private ChargeActivity openRecharge() {
        main.findViewById(R.id.fab).performClick();
        // The click only records the intent, so the activity is built from it here. settle then
        // runs the first load it posts.
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, TestApp.nextStarted(main))
                .setup().get();
        settle();
        return charge;
    }

    /** The charge page loads and the browser hands its HTML, with the card form, to the client. */
    private static void showCardForm(Activity activity) throws InterruptedException {
        pageFinished(activity, CHARGE_PAGE);
        browser(activity, c -> c.parseRicaricaTelepassRicaricabile(
                "<form name=\"ricaricaTelepassForm\"><input name=\"inputNumeroCdc\"></form>"));
        assertShown(activity, R.id.charge_credit_card_form);
    }

    /**
     * The progress view must also be hidden, so a form counts as shown only once loading has
     * ended.
     */
    private static void assertShown(Activity activity, int form) {
        for (int id : FORMS) {
            assertEquals(id == form ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.charge_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.charge_progress).getVisibility());
    }

    private static void fill(Activity activity, String number, String expiry, String code) {
        ((EditText) activity.findViewById(R.id.charge_credit_card_number)).setText(number);
        ((EditText) activity.findViewById(R.id.charge_expiry_date)).setText(expiry);
        ((EditText) activity.findViewById(R.id.charge_numeric_code)).setText(code);
    }

    private static void assertCard(Activity activity, String number, String expiry, String code) {
        assertEquals(number, text(activity, R.id.charge_credit_card_number));
        assertEquals(expiry, text(activity, R.id.charge_expiry_date));
        assertEquals(code, text(activity, R.id.charge_numeric_code));
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static TelepassWebViewClient client(Activity activity) {
        return (TelepassWebViewClient) shadowOf(webView(activity)).getWebViewClient();
    }

    private static String lastUrl(Activity activity) {
        // Only loadUrl calls are recorded, so this is the page or script the client asked for
        // last.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static void pageFinished(Activity activity, String url) {
        // Calls the client's callback directly, as the WebView would, and then runs whatever it
        // posted.
        client(activity).onPageFinished(webView(activity), url);
        settle();
    }

    /** Calls the JavaScript interface as the browser does, off the main thread, then lets it post. */
    private static void browser(Activity activity, Consumer<TelepassWebViewClient> call)
            throws InterruptedException {
        TelepassWebViewClient client = client(activity);
        Thread bridge = new Thread(() -> call.accept(client), "JavaBridge");
        bridge.start();
        // join waits for the call to finish, so everything it posted to the main thread is queued
        // before settle runs it.
        bridge.join();
        settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void settle() {
        // Advances the main looper's clock by one second, running posted tasks and delayed ones
        // due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
