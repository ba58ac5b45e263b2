/*
 * Runs the sign-in screen: it fills the username and password from the platform credential store
 * or from private preferences, and then shows the form or signs in automatically. A sign-in first
 * checks the fields, writes or clears the stored credentials, and saves the credential to the
 * store or deletes it from there. Only once that store request completes does startLogin start the
 * background UserLoginTask. The task fetches contracts online or offline through the shared
 * TelepassClient, and its result leads either to MainActivity or back to the form or the error
 * view. The mAuthTask field is the shared guard that keeps a second task from starting while one
 * is running.
 */
package com.melrevo.telepassricaricabile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity implements NewsDialogFragment.NewsDialogListener{

    /**
     * Selector values passed to showView; each picks the one panel (form, progress or error) to
     * show while the other two are hidden.
     */
    public static final int FORM_ID = 0;
    public static final int PROGRESS_ID = 1;
    public static final int ERROR_ID = 2;

    /**
     * Request code for the credential-save resolution; onActivityResult matches it to resume
     * sign-in after the user answers the save prompt.
     */
    public static final int RC_SAVE = 1;
    private final static String TAG = LoginActivity.class.getCanonicalName();

    private MainApplication mainApplication;
    /**
     * Private preferences holding the "saveCredentials" flag and, only while that flag is on, the
     * username and password.
     */
    private SharedPreferences loginSharedPref;
    /**
     * Client for the platform credential store, used to read credentials in onCreate and to save
     * or delete them in attemptLogin.
     */
    private CredentialsClient mCredentialsClient;

    // UI references.
    private EditText mUsernameView;
    private EditText mPasswordView;
    private CheckBox mSaveCredentialsView;

    /**
     * The online/offline toggle item; restoreMenu needs it, so it must already be set by
     * onCreateOptionsMenu when restoreMenu runs.
     */
    private MenuItem mLineMenuItem;

    private View mProgressView;
    private View mFormView;
    private View mErrorView;

    private TextView mLoginProgressMessageView;
    private TextView mLoginEulaMessageView;

    /**
     * Non-null exactly while a login task is running; it is set in startLogin and cleared in
     * onPostExecute or onCancelled.
     */
    private UserLoginTask mAuthTask = null;

    /**
     * The credentials last loaded or typed; attemptLogin refreshes them from the fields, and
     * startLogin hands them to the task.
     */
    private String mUsername;
    private String mPassword;
    private boolean mSaveCredentials;
    /**
     * Launch mode read from the intent's "action" extra; anything other than "login" keeps the
     * form visible instead of signing in automatically.
     */
    private String mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mainApplication = (MainApplication) getApplication();
        mAction = null;

        Intent sourceIntent = getIntent();
        if (sourceIntent!=null && sourceIntent.getExtras()!=null && sourceIntent.getExtras().containsKey("action")) {
            mAction = getIntent().getExtras().getString("action");
        }

        // A missing extra and an empty string both fall back to "login", so the comparison in the
        // credential callback never sees null.
        if (mAction == null || mAction.isEmpty()) {
            mAction = "login";
        }

        loginSharedPref = getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);
        // Defaults to false when the key is absent, so on a first launch the automatic sign-in
        // branch cannot be taken.
        mSaveCredentials = loginSharedPref.getBoolean("saveCredentials", false);

        mainApplication.hideSoftInput(this);

        // Set up the login form.
        mUsernameView = (EditText) findViewById(R.id.username);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Handles both the custom login IME action and a plain Enter key, which arrives as
                // IME_NULL.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mSaveCredentialsView = (CheckBox) findViewById(R.id.save_credentials_checkBox);
        // When the preference has never been written, the box starts checked; after that it
        // mirrors the stored choice.
        mSaveCredentialsView.setChecked(loginSharedPref.contains("saveCredentials")?mSaveCredentials:true);

        findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        mErrorView = findViewById(R.id.login_error);
        mErrorView.setVisibility(View.GONE);

        mLoginProgressMessageView = (TextView)findViewById(R.id.login_progress_message);
        mLoginEulaMessageView = (TextView)findViewById(R.id.login_eula_message);
        mLoginEulaMessageView.setMovementMethod(LinkMovementMethod.getInstance());

        //Reload with/without connection
        mErrorView.findViewById(R.id.reload_online_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both reload buttons set the client mode, refresh the action bar to match, and
                // retry at once with the fields as they are.
                mainApplication.getTelepassClient().setOnline(true);
                restoreMenu();
                attemptLogin();
                Toast.makeText(getApplicationContext(), R.string.action_online, Toast.LENGTH_LONG).show();
            }
        });

        mErrorView.findViewById(R.id.reload_offline_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainApplication.getTelepassClient().setOnline(false);
                restoreMenu();
                attemptLogin();
                Toast.makeText(getApplicationContext(), R.string.action_offline, Toast.LENGTH_LONG).show();
            }
        });

        mCredentialsClient = Credentials.getClient(this);

        CredentialRequest credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();

        // Every decision below waits for this asynchronous request, so the form stays as the
        // layout inflated it until the callback runs.
        mCredentialsClient.request(credentialRequest).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
            @Override
            public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                if (task.isSuccessful()) {
                    mUsername = task.getResult().getCredential().getId();
                    mPassword = task.getResult().getCredential().getPassword();
                } else {
                    // Fallback when the store has no credential or the request fails; the empty
                    // defaults keep mUsername and mPassword non-null for the isEmpty checks below.
                    mUsername = loginSharedPref.getString("username", "");
                    mPassword = loginSharedPref.getString("password", "");
                }

                Crashlytics.setUserName(mUsername);
                Crashlytics.setBool("saveCredentials", mSaveCredentials);

                mUsernameView.setText(mUsername);
                mPasswordView.setText(mPassword);

                // News takes priority: a recorded revision that is positive but older than the
                // latest one (for example, 2 against 3) opens the dialog over the form. A recorded
                // 0 skips this branch.
                if (mainApplication.getCurrentNewsRevision() > 0 && mainApplication.getCurrentNewsRevision() < mainApplication.getNewsRevision()) {
                    showView(FORM_ID);
                    showNewsDialog();
                } else if (mainApplication.getCurrentEulaRevision() != mainApplication.getEulaRevision() || !mSaveCredentials || mUsername.isEmpty() || mPassword.isEmpty()
                        || mAction.compareTo("login") != 0) {
                    showView(FORM_ID);
                } else {
                    attemptLogin();
                }

                // Tells the user the client is offline, which matters most when an automatic
                // sign-in has just started.
                if (!mainApplication.getTelepassClient().isOnline()) {
                    Toast.makeText(LoginActivity.this, R.string.action_offline, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        mLineMenuItem = menu.findItem(R.id.action_line);
        // Paints the new menu item and the action bar for the client's current mode.
        restoreMenu();
        return true;
    }

    private void restoreMenu() {
        ActionBar actionBar = getSupportActionBar();

        // Online mode uses the cloud icon on a primary-coloured bar, and offline mode the
        // crossed-out cloud on an accent-coloured bar, so the mode is visible at a glance.
        if (mainApplication.getTelepassClient().isOnline()) {
            mLineMenuItem.setIcon(R.drawable.ic_cloud_queue_white_24dp);
            mLineMenuItem.setTitle(R.string.action_online);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } else {
            mLineMenuItem.setIcon(R.drawable.ic_cloud_off_white_24dp);
            mLineMenuItem.setTitle(R.string.action_offline);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every other item goes to the default handling; only action_line flips the mode.
        if (id != R.id.action_line) {
            return super.onOptionsItemSelected(item);
        }

        // Toggle between online and offline mode.
        mainApplication.getTelepassClient().setOnline(!mainApplication.getTelepassClient().isOnline());
        restoreMenu();
        Toast.makeText(getApplicationContext(), mainApplication.getTelepassClient().isOnline()?R.string.action_online:R.string.action_offline, Toast.LENGTH_LONG).show();

        return true;
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid username, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // A running task makes further taps no-ops until it finishes.
        if (mAuthTask != null) {
            return;
        }

        mainApplication.hideSoftInput(this);

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mUsername = mUsernameView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        // The checkbox value is captured here and used below to choose between the store's save
        // and delete paths.
        mSaveCredentials = mSaveCredentialsView.isChecked();

        Crashlytics.setUserName(mUsername);
        Crashlytics.setBool("saveCredentials", mSaveCredentials);

        // Marking the current EULA and news revisions as seen happens before validation, so even a
        // rejected attempt counts as acceptance for onStart, onStop and the next launch.
        mainApplication.setCurrentEulaRevision(mainApplication.getEulaRevision());
        mainApplication.setCurrentNewsRevision(mainApplication.getNewsRevision());

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(mPassword)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(mUsername)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            focusView = mUsernameView;
            cancel = true;
        } else if (!isUsernameValid(mUsername)) {
            mUsernameView.setError(getString(R.string.error_invalid_username));
            focusView = mUsernameView;
            cancel = true;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Write in shared prefs
            SharedPreferences.Editor editor = loginSharedPref.edit();
            editor.putBoolean("saveCredentials", mSaveCredentials);
            // Turning saving off removes any stored pair, so the fallback in onCreate then yields
            // empty fields.
            if (mSaveCredentials) {
                editor.putString("username", mUsername);
                editor.putString("password", mPassword);
            } else {
                editor.remove("username");
                editor.remove("password");
            }
            // commit writes synchronously, so the preferences are on disk before the store request
            // and the login begin.
            editor.commit();

            // The same credential is built for both paths: the delete path needs it to name the
            // entry to remove.
            Credential credential = new Credential.Builder(mUsername).setPassword(mPassword).build();

            if (mSaveCredentials) {
                mCredentialsClient.save(credential).addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Every outcome of the save reaches startLogin, now or through
                                // onActivityResult, so a store failure never blocks sign-in.
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "SAVE: OK");
                                    startLogin();
                                    return;
                                }

                                Exception e = task.getException();
                                if (e instanceof ResolvableApiException) {
                                    // Try to resolve the save request.
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    try {
                                        // Shows the system save prompt; sign-in then resumes in
                                        // onActivityResult with RC_SAVE whatever the user picks.
                                        rae.startResolutionForResult(LoginActivity.this, RC_SAVE);
                                    } catch (IntentSender.SendIntentException d) {
                                        // Could not resolve the request
                                        Log.e(TAG, "Failed to send resolution.", d);
                                        startLogin();
                                    }
                                } else {
                                    startLogin();
                                }
                            }
                        });
            } else {
                // On the delete path startLogin runs on every outcome too: the delete fails when the
                // store holds no such credential.
                mCredentialsClient.delete(credential).addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                startLogin();
                            }
                        });
            }
        }
    }

    private void startLogin() {
        // A second sign-in tap reaches here too once its own store request completes.
        if (mAuthTask != null) {
            return;
        }

        // Starts TelepassService with an integer "src" extra of 1 before the login task starts.
        Intent intent = new Intent(this, TelepassService.class);
        Bundle extras = new Bundle();
        extras.putInt("src", 1);
        intent.putExtras(extras);
        startService(intent);

        mLoginProgressMessageView.setText(R.string.login_message_signing_in);
        // Shows the progress panel before the task exists, so the spinner covers the whole
        // background call.
        showView(PROGRESS_ID);
        mAuthTask = new UserLoginTask(mUsername, mPassword);
        mAuthTask.execute((Void) null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the accepted and the declined prompt go on to startLogin; only the log line and the
        // toast differ.
        if (requestCode == RC_SAVE) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "SAVE: OK");
                Toast.makeText(this, "Credentials saved", Toast.LENGTH_SHORT).show();
            } else {
                Log.e(TAG, "SAVE: Canceled by user");
            }
            startLogin();
        }
    }

    private boolean isUsernameValid(String username) {
        // Needs at least five characters: "abcd" (4) is rejected and "abcde" (5) passes. The same
        // rule applies to the password below.
        return username.length() > 4;
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Shows the view with the given id and hides the others.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showView(final int viewId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Use ViewPropertyAnimator to fade the form, progress and error views.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Setting the visibility before the fade makes an incoming panel visible so its
            // fade-in shows. The end listener then settles the final visibility once the alpha
            // animation finishes.
            mFormView.setVisibility(viewId == FORM_ID ? View.VISIBLE : View.GONE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    viewId == FORM_ID ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(viewId == FORM_ID ? View.VISIBLE : View.GONE);
                }
            });

            mProgressView.setVisibility(viewId == PROGRESS_ID ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    viewId == PROGRESS_ID ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(viewId == PROGRESS_ID ? View.VISIBLE : View.GONE);
                }
            });

            mErrorView.setVisibility(viewId == ERROR_ID ? View.VISIBLE : View.GONE);
            mErrorView.animate().setDuration(shortAnimTime).alpha(
                    viewId == ERROR_ID ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mErrorView.setVisibility(viewId == ERROR_ID ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(viewId == PROGRESS_ID ? View.VISIBLE : View.GONE);
            // Without animation the three panels simply switch at once, with the same single-panel
            // rule.
            mFormView.setVisibility(viewId == FORM_ID ? View.VISIBLE : View.GONE);
            mErrorView.setVisibility(viewId == ERROR_ID ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are reported only while the recorded EULA revision matches the current
        // one, so both calls are skipped together until a sign-in attempt records it.
        if(mainApplication.getCurrentEulaRevision() == mainApplication.getEulaRevision()) {
            mainApplication.reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets to the form, so returning to this screen never shows a stale spinner or error
        // panel.
        showView(FORM_ID);
        if(mainApplication.getCurrentEulaRevision() == mainApplication.getEulaRevision()) {
            mainApplication.reportActivityStop(this);
        }
    }

    public void showNewsDialog() {
        NewsDialogFragment newsDialogFragment = new NewsDialogFragment();
        // The tag lets the fragment manager find this dialog again; the positive button calls back
        // into onNewsDialogPositiveClick.
        newsDialogFragment.show(getSupportFragmentManager(), "NewsDialogFragment");
    }

    @Override
    public void onNewsDialogPositiveClick() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the news notification, then records the news revision so the dialog stays hidden
        // until a newer revision appears.
        notificationManager.cancel(TelepassService.NEWS_NOTIFICATION_ID);
        mainApplication.setCurrentNewsRevision(mainApplication.getNewsRevision());
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the constructor but not read here; the background call takes the username from
         * the activity's mUsername field.
         */
        private final String mEmail;
        /**
         * Shadows the activity's mPassword, so the background call uses the password captured when
         * the task was built.
         */
        private final String mPassword;
        /**
         * Starts true and turns false only when the online calls throw IllegalArgumentException;
         * onPostExecute uses it to tell wrong credentials from other failures.
         */
        private boolean mLoginSuccess;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
            mLoginSuccess = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                TelepassClient telepassClient = mainApplication.getTelepassClient();
                TelepassClient.ContractEntry[] contracts = null;

                // Holding the client's lock keeps the credential setup and the login and contract
                // calls as one unit against other code that locks the same client.
                synchronized (telepassClient) {
                    telepassClient.setUsername(mUsername);
                    telepassClient.setPassword(mPassword);

                    if (telepassClient.isOnline()) {
                        try {
                            // login must come before loadContracts; if either throws
                            // IllegalArgumentException, contracts stays null and the task reports
                            // rejected credentials.
                            telepassClient.login();
                            contracts = telepassClient.loadContracts();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            mLoginSuccess = false;
                        }
                    } else {
                        // Offline mode skips authentication and loads the contracts already stored
                        // on the device.
                        contracts = telepassClient.loadOfflineContracts();
                    }
                }
                try {
                    // Billing readiness is waited for with a limit of 3000, and a failure there is
                    // only reported, so it cannot fail the login.
                    BillingManager.getInstance().waitIabReady(3000);
                } catch (Exception e) {
                    CrashReporter.handleSilentException(e);
                }
                // Success means at least one contract: a null array or an empty one (length 0)
                // both give false and lead to the error panel.
                return (contracts!=null&&contracts.length>0);
            } catch (Exception e) {
                CrashReporter.handleSilentException(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the retry buttons and the form can start a new attempt at once.
            mAuthTask = null;

            if (success) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // finish removes the login screen, so going back from MainActivity does not return
                // here.
                finish();
            } else {
                // With credentials accepted but no contracts, or an unexpected exception, the
                // error panel offers online and offline retries. A rejected login returns to the
                // form with the password flagged.
                if (mLoginSuccess) {
                    showView(ERROR_ID);
                } else {
                    showView(FORM_ID);
                    mPasswordView.setError(getString(R.string.error_incorrect_password));
                    mPasswordView.requestFocus();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Same reset as a failed run, but without an error message, so the form is ready for
            // another attempt.
            mAuthTask = null;
            showView(FORM_ID);
        }
    }
}
