/*
 * Drives a WebView through a remote site's login, recharge form, card verification and result
 * pages. It loads pages and runs javascript: URLs that fill in and submit the pages' forms. When a
 * page finishes, onPageFinished matches its URL and runs script that passes the page HTML to one
 * of the @JavascriptInterface parse methods. Those methods set the shared state field and tell the
 * listener what was found. Each form-filling method works only once the page holding its form has
 * loaded, which the listener callbacks signal, and every load goes through LoadUrl.
 */
package com.melrevo.telepassricaricabile;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TelepassWebViewClient extends WebViewClient {
    private static final String TAG = "TelepassWebViewClient";

    private TelepassWebViewClientListener listener;
    /**
     * The step reached so far: a Loading value is set when a navigation starts, and a Loaded value
     * when a page is recognised.
     */
    private TelepassWebViewClientState state;
    private WebView telepassWebView;
    private WebSettings telepassWebSettings;
    private CookieManager telepassCookieManager;
    private Handler mainHandler;
    /**
     * The most recent URL passed to LoadUrl; the posted Runnable reads this field when it runs.
     */
    private String loadingUrl;

    /**
     * Configures the WebView, installs this object as its client and as the script object
     * "Android", and replaces its touch handling. The Handler uses the looper of the constructing
     * thread, so LoadUrl's posts reach the main thread only if the constructor ran there.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public TelepassWebViewClient(WebView telepassWebView) {
        this.telepassWebView = telepassWebView;

        telepassWebSettings = telepassWebView.getSettings();
        telepassWebSettings.setJavaScriptEnabled(true);
        telepassWebSettings.setSavePassword(false);
        telepassWebSettings.setBuiltInZoomControls(true);
        telepassWebSettings.setSupportZoom(true);
        telepassWebSettings.setUseWideViewPort(true);
        telepassWebSettings.setLoadWithOverviewMode(true);
        // Exposes the @JavascriptInterface methods to page script as window.Android, which the
        // scripts injected by onPageFinished call.
        this.telepassWebView.addJavascriptInterface(this, "Android");

        this.telepassWebView.setWebViewClient(this);
        this.telepassWebView.setFocusable(false);

        // Returning true consumes every touch event, so the WebView's own click, scroll and zoom
        // handling never sees them; vertical drags scroll the view directly instead.
        this.telepassWebView.setOnTouchListener(new View.OnTouchListener() {
            // The scroll offset and finger position recorded at ACTION_DOWN are the base for every
            // move in the gesture.
            private int mStartScroll = 0;
            private PointF mTouchStartPoint = new PointF();
            private boolean mScrolling = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mScrolling = false;
                        mStartScroll = telepassWebView.getScrollY();
                        mTouchStartPoint.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        mScrolling = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A finger moving up gives a positive value: from y=400 to y=300 gives
                        // 100, so the view scrolls 100 pixels further down.
                        float verticalLengthMoved = mTouchStartPoint.y - event.getY();
                        if(!mScrolling && Math.abs(verticalLengthMoved) > 5) //only start scrolling if minimum length is reached
                            mScrolling = true;

                        if(mScrolling) {
                            // The scroll position is set from the start offset, not added to it,
                            // so moves don't accumulate; horizontal scroll is kept.
                            telepassWebView.scrollTo(telepassWebView.getScrollX(), mStartScroll + (int) verticalLengthMoved);
                        }
                        break;
                }
                return true;
            }
        });

        telepassCookieManager = CookieManager.getInstance();
        // CookieManager is app-wide, so this clears the cookies of every WebView in the app,
        // leaving no previous session.
        telepassCookieManager.removeAllCookie();

        loadingUrl = "";
        mainHandler = new Handler();

        // Stays Unknown until loadLogin or loadChargeContract starts a flow.
        state = TelepassWebViewClientState.Unknown;
    }

    public TelepassWebViewClientState GetState() {
        return state;
    }

    public void SetTelepassWebViewClientListener(TelepassWebViewClientListener listener) {
        this.listener = listener;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJavaScript(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes must be replaced first, or the backslashes added for quotes would be doubled
        // again. For example, it's becomes it\'s. The WebView percent-decodes a javascript: URL
        // before it runs it, so a percent sign is sent as %25 to reach the form unchanged.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("%", "%25");
    }

    /**
     * Loads on the main thread: directly when already on it, otherwise through mainHandler. The
     * lock on the WebView serialises writes to loadingUrl between callers.
     */
    private void LoadUrl(String url) {
        synchronized(telepassWebView) {
            loadingUrl = url;
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                telepassWebView.loadUrl(loadingUrl);
            } else {
                mainHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        telepassWebView.loadUrl(loadingUrl);
                    }
                });
            }
        }
    }

    public void loadLogin() {
        // Clearing again makes the login page open a fresh session, not one left by an earlier
        // login.
        telepassCookieManager.removeAllCookie();
        state = TelepassWebViewClientState.LoginLoading;
        LoadUrl("https://www.telepass.com/AutostradeETIWeb/login.jsp");
    }

    /**
     * Needs the login page loaded. It fills the first two fields of formLogin with escaped values
     * and submits; a failed login ends on the error page handled by parseLoginError.
     */
    public void login(String username, String password) {
        LoadUrl("javascript:document.forms['formLogin'].elements[0].value = '" + escapeJavaScript(username)
                + "'; document.forms['formLogin'].elements[1].value='" + escapeJavaScript(password) + "'; document.forms['formLogin'].submit();");
    }

    /**
     * The codes go into the query string as given. onPageFinished sends the resulting page, which
     * lacks mode=leggi, to parseRicaricaTelepassRicaricabile.
     */
    public void loadChargeContract(String customerCode, String contractCode) {
        state = TelepassWebViewClientState.ChargeContractLoading;
        LoadUrl("https://www.telepass.com/AutostradeETIWeb/ricaricabile/RicaricaTelepassRicaricabile?codiceCliente="
                + customerCode + "&codiceContratto=" + contractCode + "&mode=pag3&carta=1");
    }

    /**
     * rechargeType is a zero-based index into the radio group and is also passed to the page's
     * tipoRicarica function; being an int, it is inserted without escaping, while the card fields
     * are escaped.
     */
    public void chargeContract(String cardNumber, String expiryDate, String cvv, int rechargeType) {
        LoadUrl("javascript:document.forms['ricaricaTelepassForm'].elements['radioTipoRicarica'][" + rechargeType + "].checked = true;"
                + " tipoRicarica(" + rechargeType + ")"
                + "; document.forms['ricaricaTelepassForm'].elements['inputNumeroCdc'].value = '" + escapeJavaScript(cardNumber) + "'"
                + "; document.forms['ricaricaTelepassForm'].elements['inputDataScadenza'].value = '" + escapeJavaScript(expiryDate) + "'"
                + "; document.forms['ricaricaTelepassForm'].elements['inputCvv'].value = '" + escapeJavaScript(cvv) + "'"
                + "; procedi();");
    }

    /**
     * Needs the card verification page loaded; fills its pin field and calls that page's
     * OnSubmitHandler1 function.
     */
    public void verifySecureCode(String secureCode) {
        LoadUrl("javascript:document.forms['passwdForm'].elements['pin'].value = '" + escapeJavaScript(secureCode) + "';"
                + " OnSubmitHandler1();");
    }

    /**
     * WebView calls interface methods on its own background thread, so these state changes and
     * listener calls happen off the main thread.
     */
    @JavascriptInterface
    public void parseLoginError(String html) {
        if(listener != null) {
            // A page with an empty head and body counts as no error; any other content is reported
            // as wrong credentials.
            if (!html.equals("<head></head><body></body>")) {
                state = TelepassWebViewClientState.LoginLoaded;

                listener.onLoginLoaded("Username o password non corretti");
            }
        }
    }

    @JavascriptInterface
    public void parseRicaricaTelepassRicaricabile(String html) {
        if(listener != null) {
            // Pages without the recharge form are ignored, and no callback is made.
            if(html != null && html.contains("ricaricaTelepassForm")) {
                state = TelepassWebViewClientState.ChargeContractLoaded;

                String loadError = "";
                // Finds the marker, then the next "img" tag, and takes the text from that tag's
                // closing ">" to the next "<". For "Errore su Ricarica<img src=x>Carta
                // scaduta</p>" this gives "Carta scaduta". A marker at index 0 is not taken, and
                // an empty result means no error.
                int imgErrPos = html.indexOf("Errore su Ricarica");
                if (imgErrPos > 0) {
                    int loadErrPos = html.indexOf(">", html.indexOf("img", imgErrPos)) + 1;
                    loadError = html.substring(loadErrPos, html.indexOf("<", loadErrPos));
                }

                listener.onChargeContractLoaded(loadError);
            }
        }
    }

    @JavascriptInterface
    public void parseSecureCodeResult(String html) {
        if(listener != null) {
            if(html != null && html.contains("passwdForm")) {
                state = TelepassWebViewClientState.SecureCodeLoaded;

                String secureCodeError = "";
                // A page containing "Riprova" means the code was rejected; otherwise the callback
                // gets an empty string.
                if (html.contains("Riprova")) {
                    secureCodeError = "Il SecureCode inserito non è corretto";
                }

                listener.onSecureCodeLoaded(secureCodeError);
            }
        }
    }

    @JavascriptInterface
    public void parseSuccessoRicarica(String html) {
        if(listener != null) {
            if(html != null) {
                // Any non-null page counts as the result; only the success phrase decides which
                // message is sent.
                state = TelepassWebViewClientState.ChargeContractResultLoaded;

                if (html.contains("correttamente eseguita")) {
                    listener.onChargeContractResultLoaded("La ricarica è stata correttamente eseguita");
                } else {
                    listener.onChargeContractResultLoaded("Errore generico");
                }
            }
        }
    }

    @JavascriptInterface
    public void parseErroreRicarica(String html) {
        if(listener != null) {
            if(html != null) {
                state = TelepassWebViewClientState.ChargeContractResultLoaded;

                // Falls back to the generic message when no marker is found; otherwise it extracts
                // the text the same way as parseRicaricaTelepassRicaricabile.
                String chargeContractError = "Errore generico";
                int imgErrPos = html.indexOf("Errore su Ricarica");
                if (imgErrPos > 0) {
                    int loadErrPos = html.indexOf(">", html.indexOf("img", imgErrPos)) + 1;
                    chargeContractError = html.substring(loadErrPos, html.indexOf("<", loadErrPos));
                }

                listener.onChargeContractResultLoaded(chargeContractError);
            }
        }
    }

    /**
     * Matches the finished URL against known pages. Apart from the login page, each branch only
     * runs script; the state changes later, in the parse method that the script calls. Nothing is
     * injected while no listener is set.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(TAG, "onPageFinished " + url);

        // This is an exact comparison, so the login URL with a query string added would not match.
        if (url.equals("https://www.telepass.com/AutostradeETIWeb/login.jsp")) {
            if(listener != null) {
                state = TelepassWebViewClientState.LoginLoaded;

                listener.onLoginLoaded("");
            }
        } else if (url.equals("https://www.telepass.com/AutostradeETIWeb/loginError.jsp")) {
            if (listener != null) {
                view.loadUrl("javascript:Android.parseLoginError(document.getElementsByTagName('html')[0].innerHTML);");
            }
        } else if (url.startsWith("https://www.telepass.com/AutostradeETIWeb/ricaricabile/RicaricaTelepassRicaricabile") && url.contains("mode=leggi")) {
            if (listener != null) {
                view.loadUrl("javascript:Android.parseSuccessoRicarica(document.getElementsByTagName('html')[0].innerHTML);");
            }
        } else if (url.startsWith("https://www.telepass.com/AutostradeETIWeb/ricaricabile/RicaricaTelepassRicaricabile")) {
            if (listener != null) {
                view.loadUrl("javascript:Android.parseRicaricaTelepassRicaricabile(document.getElementsByTagName('html')[0].innerHTML);");
            }
        } else if (url.startsWith("https://cap.securecode.com/acspage/cap") || url.startsWith("https://secure7.arcot.com/acspage/cap")) {
            if (listener != null) {
                view.loadUrl("javascript:Android.parseSecureCodeResult(document.getElementsByTagName('html')[0].innerHTML);");
            }
        } else if (url.startsWith("https://www.telepass.com/AutostradeETIWeb/pagamenti/ETIVbVRiservata")) {
            if (listener != null) {
                view.loadUrl("javascript:Android.parseErroreRicarica(document.getElementsByTagName('html')[0].innerHTML);");
            }
        }
    }
}
