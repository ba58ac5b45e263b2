/*
 * Runs a two-step top-up through a web view client: a card form, then a secure-code form, then a
 * result panel. onCreateView builds the view only once. It fills the fields from the activity's
 * private preferences and copies the contract codes and credentials from the shared client under
 * its lock. It then asks the web view client to load the charge page. The send menu action calls
 * send, which checks the form that matches the client's current state, saves or removes the
 * entered values in preferences, shows the spinner and passes the values on. The client reports
 * back through the listener callbacks, which post to a Handler so that
 * onTelepassWebViewClientLoaded shows one sub-form and hides the spinner.
 */
package com.melrevo.telepassricaricabile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class ChargeActivityFragment extends Fragment
        implements TelepassWebViewClientListener {
    // UI references.
    private View mView;

    /**
     * Its selected position, a 0-based index into charges_array, is passed unchanged to
     * chargeContract as the denomination.
     */
    private Spinner mDenominationsSpinnerView;
    private CheckBox mSaveCreditCardDataView;
    private EditText mCreditCardNumberView;
    private EditText mExpiryDateView;
    private EditText mNumericCodeView;

    private CheckBox mSaveSecureCodeDataView;
    private EditText mSecureCodeView;

    private View mProgressView;
    private View mFormView;

    /**
     * These three sub-forms sit inside mFormView and are switched by onTelepassWebViewClientLoaded
     * so that exactly one is visible after each callback.
     */
    private View mCreditCardFormView;
    private View mSecureCodeFormView;
    private View mResultFormView;

    private TextView mResultView;

    // values at the time of the charge attempt.
    private String mCreditCardNumber;
    /**
     * These fields are preloaded from preferences in onCreateView and overwritten from the widgets
     * each time send passes its state check.
     */
    private String mExpiryDate;
    private String mNumericCode;
    private int mChargeDenominationIndex;
    private boolean mSaveCreditCardData;
    private String mSecureCode;
    private boolean mSaveSecureCodeData;

    /**
     * Created in onCreateView; its GetState result decides which branch send takes.
     */
    private TelepassWebViewClient telepassWebViewClient;
    private TelepassClient telepassClient;
    private MainApplication mainApplication;
    private SharedPreferences sharedPref;
    /**
     * Created in onCreateView, so posted runnables run on the looper of the thread that built the
     * view.
     */
    private Handler handler;

    /**
     * These are copied once from the shared client so that the later load and login calls read
     * plain fields instead of the client.
     */
    private String mClientCode;
    private String mContractCode;
    private String mUsername;
    private String mPassword;

    /**
     * With a retained instance, mView and every field survive activity recreation; a null mView
     * marks that the view has not been built yet.
     */
    public ChargeActivityFragment() {
        mView = null;
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The cast requires the hosting activity's application object to be a MainApplication.
        mainApplication = (MainApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, the web view client and the loaded page are built only the first time; a
        // recreated activity gets the same mView back.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_charge, container, false);

            handler = new Handler();
            // getPreferences stores data private to the hosting activity, so these keys are shared
            // only with other users of that activity's preferences.
            sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);

            mCreditCardNumber = sharedPref.getString("chargeCreditCardNumber", "");
            mExpiryDate = sharedPref.getString("chargeExpiryDate", "");
            mNumericCode = sharedPref.getString("chargeNumericCode", "");
            // Defaulting to true means both save boxes start checked when nothing has been stored
            // yet.
            mSaveCreditCardData = sharedPref.getBoolean("saveCreditCardData", true);
            mSecureCode = sharedPref.getString("chargeSecureCode", "");
            mSaveSecureCodeData = sharedPref.getBoolean("saveSecureCodeData", true);

            mainApplication.hideSoftInput(getActivity());

            mFormView = mView.findViewById(R.id.charge_form);

            mCreditCardFormView = mView.findViewById(R.id.charge_credit_card_form);

            mCreditCardNumberView = (EditText) mView.findViewById(R.id.charge_credit_card_number);
            mCreditCardNumberView.setText(mCreditCardNumber);

            mExpiryDateView = (EditText) mView.findViewById(R.id.charge_expiry_date);
            mExpiryDateView.setText(mExpiryDate);

            mNumericCodeView = (EditText) mView.findViewById(R.id.charge_numeric_code);
            mNumericCodeView.setText(mNumericCode);

            mDenominationsSpinnerView = (Spinner) mView.findViewById(R.id.charge_denominations_spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.charges_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mDenominationsSpinnerView.setAdapter(adapter);

            mSaveCreditCardDataView = (CheckBox) mView.findViewById(R.id.charge_save_credit_card_data);
            mSaveCreditCardDataView.setChecked(mSaveCreditCardData);

            mSecureCodeFormView = mView.findViewById(R.id.charge_secure_code_form);

            mSecureCodeView = (EditText) mView.findViewById(R.id.charge_secure_code);
            mSecureCodeView.setText(mSecureCode);

            mSaveSecureCodeDataView = (CheckBox) mView.findViewById(R.id.charge_save_secure_code_data);
            mSaveSecureCodeDataView.setChecked(mSaveSecureCodeData);

            mResultFormView = mView.findViewById(R.id.charge_result_form);

            mResultView = (TextView) mView.findViewById(R.id.charge_result);

            mProgressView = mView.findViewById(R.id.charge_progress);

            telepassClient = mainApplication.getTelepassClient();
            // The lock makes the four reads happen while no other block synchronized on the same
            // client object can run, so they form one consistent set.
            synchronized (telepassClient) {
                mClientCode = telepassClient.getContract().getClientCode();
                mContractCode = telepassClient.getContract().getCode();
                mUsername = telepassClient.getUsername();
                mPassword = telepassClient.getPassword();
            }

            telepassWebViewClient = new TelepassWebViewClient( (WebView) mView.findViewById(R.id.webview));
            // The listener is registered before the load so that the first callback from that load
            // reaches this fragment.
            telepassWebViewClient.SetTelepassWebViewClientListener(this);
            telepassWebViewClient.loadChargeContract(mClientCode, mContractCode);
        }
        else {
            // A reused view is still attached to the old container, and adding a view that has a
            // parent throws IllegalStateException. Clearing the parent detaches it, along with any
            // siblings in that container.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeAllViews();
        }

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.charge, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity, send runs the current step, and other items fall through to
        // the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            getActivity().finish();
            return true;
        } else if (id == R.id.action_send) {
            send();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void send() {
        // Only the two form states act; for any other state GetState returns, send does nothing.
        TelepassWebViewClientState state = telepassWebViewClient.GetState();
        if (state == TelepassWebViewClientState.ChargeContractLoaded) {
            // Reset errors.
            mCreditCardNumberView.setError(null);
            mExpiryDateView.setError(null);
            mNumericCodeView.setError(null);

            // Store values at the time of the charge attempt.
            mCreditCardNumber = mCreditCardNumberView.getText().toString();
            mExpiryDate = mExpiryDateView.getText().toString();
            mNumericCode = mNumericCodeView.getText().toString();
            mChargeDenominationIndex = mDenominationsSpinnerView.getSelectedItemPosition();
            mSaveCreditCardData = mSaveCreditCardDataView.isChecked();

            // All checks run instead of stopping at the first failure, so every bad field shows
            // its error and focusView ends on the last failing one.
            boolean cancel = false;
            View focusView = null;

            // Check for a valid credit card number.
            if (TextUtils.isEmpty(mCreditCardNumber)) {
                mCreditCardNumberView.setError(getString(R.string.error_field_required));
                focusView = mCreditCardNumberView;
                cancel = true;
            }
            else if(mCreditCardNumber.length() != 16) {
                mCreditCardNumberView.setError(getString(R.string.error_invalid_creditCardNumber));
                focusView = mCreditCardNumberView;
                cancel = true;
            }

            // Check for a valid expiry date.
            if (TextUtils.isEmpty(mExpiryDate)) {
                mExpiryDateView.setError(getString(R.string.error_field_required));
                focusView = mExpiryDateView;
                cancel = true;
            }
            else if(mExpiryDate.length() != 5 ||
                     !mExpiryDate.matches("(01|02|03|04|05|06|07|08|09|10|11|12)/([0-9]{2})")) {
                mExpiryDateView.setError(getString(R.string.error_invalid_expiryDate));
                focusView = mExpiryDateView;
                cancel = true;
            }

            // Check for a valid numeric code.
            if (TextUtils.isEmpty(mNumericCode)) {
                mNumericCodeView.setError(getString(R.string.error_field_required));
                focusView = mNumericCodeView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt the charge and focus the last
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Hide the soft input, show a progress spinner and send the charge.
                mainApplication.hideSoftInput(getActivity());

                // The save flag is always stored. When it is off, the saved values are removed, so
                // unchecking the box erases card data kept from an earlier send.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("saveCreditCardData", mSaveCreditCardData);

                if (mSaveCreditCardData) {
                    editor.putString("chargeCreditCardNumber", mCreditCardNumber);
                    editor.putString("chargeExpiryDate", mExpiryDate);
                    editor.putString("chargeNumericCode", mNumericCode);
                }
                else {
                    editor.remove("chargeCreditCardNumber");
                    editor.remove("chargeExpiryDate");
                    editor.remove("chargeNumericCode");
                }

                // commit writes to storage before it returns, so the preferences are updated
                // before the charge request starts.
                editor.commit();

                // The spinner goes up before the request and stays until a callback reaches
                // onTelepassWebViewClientLoaded, which calls showProgress(false).
                showProgress(true);
                telepassWebViewClient.chargeContract(mCreditCardNumber, mExpiryDate, mNumericCode, mChargeDenominationIndex);
            }
        }
        else if (state == TelepassWebViewClientState.SecureCodeLoaded) {
            // Reset errors.
            mSecureCodeView.setError(null);

            // Store values at the time of the verification attempt.
            mSecureCode = mSecureCodeView.getText().toString();
            mSaveSecureCodeData = mSaveSecureCodeDataView.isChecked();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid secure code.
            if (TextUtils.isEmpty(mSecureCode)) {
                mSecureCodeView.setError(getString(R.string.error_field_required));
                focusView = mSecureCodeView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt the verification and focus the
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Hide the soft input, show a progress spinner and send the secure code.
                mainApplication.hideSoftInput(getActivity());

                // As with the card data, the flag is always stored and the code is removed when
                // saving is off.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("saveSecureCodeData", mSaveSecureCodeData);

                if (mSaveSecureCodeData) {
                    editor.putString("chargeSecureCode", mSecureCode);
                }
                else {
                    editor.remove("chargeSecureCode");
                }

                editor.commit();

                showProgress(true);
                // The spinner covers the form until the next callback decides whether the card
                // form, the secure-code form or the result panel follows.
                telepassWebViewClient.verifySecureCode(mSecureCode);
            }
        }
    }

    /**
     * Shows the progress UI and hides the form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // This is the platform's short animation duration in milliseconds, used for both fades
            // so that they run together.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made VISIBLE before fading so that the outgoing one stays visible
            // while its alpha drops. The end listener then sets the final visibility. For example,
            // show=true fades the spinner to alpha 1 and the form to 0, then marks the form GONE.
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mFormView.setVisibility(View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onLoginLoaded(String message) {
        // This logs in with the credentials copied in onCreateView. Unlike the other callbacks, it
        // runs directly on the caller's thread without going through the handler.
        telepassWebViewClient.login(mUsername, mPassword);
    }

    @Override
    public void onChargeContractLoaded(String message) {
        // A final copy is needed because the anonymous Runnable can only capture final locals
        // under older Java rules.
        final String finalMessage = message;
        // post queues the update and returns at once. The view changes then run later on the
        // handler's thread, not on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onTelepassWebViewClientLoaded(TelepassWebViewClientState.ChargeContractLoaded, finalMessage);
            }
        });
    }

    @Override
    public void onSecureCodeLoaded(String message) {
        final String finalMessage = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onTelepassWebViewClientLoaded(TelepassWebViewClientState.SecureCodeLoaded, finalMessage);
            }
        });
    }

    @Override
    public void onChargeContractResultLoaded(String message) {
        final String finalMessage = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onTelepassWebViewClientLoaded(TelepassWebViewClientState.ChargeContractResultLoaded, finalMessage);
            }
        });
    }

    /**
     * Each known state shows one sub-form and hides the spinner; any other state changes nothing.
     * For the two form states a non-empty message is shown as a long toast, while for the result
     * state it becomes the result text.
     */
    public void onTelepassWebViewClientLoaded(TelepassWebViewClientState state, String message) {
        if (state == TelepassWebViewClientState.ChargeContractLoaded) {
            mCreditCardFormView.setVisibility(View.VISIBLE);
            mSecureCodeFormView.setVisibility(View.GONE);
            mResultFormView.setVisibility(View.GONE);
            showProgress(false);
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
        else if (state == TelepassWebViewClientState.SecureCodeLoaded) {
            mCreditCardFormView.setVisibility(View.GONE);
            mSecureCodeFormView.setVisibility(View.VISIBLE);
            mResultFormView.setVisibility(View.GONE);
            showProgress(false);
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
        else if (state == TelepassWebViewClientState.ChargeContractResultLoaded) {
            // The message is shown as given, even when empty; there is no emptiness check here,
            // unlike the two form states.
            mResultView.setText(message);

            mCreditCardFormView.setVisibility(View.GONE);
            mSecureCodeFormView.setVisibility(View.GONE);
            mResultFormView.setVisibility(View.VISIBLE);
            showProgress(false);
        }
    }
}
