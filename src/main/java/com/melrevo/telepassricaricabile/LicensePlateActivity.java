/*
 * Edits one license plate of the device. The starting number, country and enabled flag arrive in
 * the intent extras together with an action of insert or update. A save compares the form against
 * those starting values to choose a delete, insert or update call on the shared client. Saving
 * validates the number, swaps the form for a progress view and runs a background task. Only one
 * task runs at a time, and the form comes back on failure or when the activity stops.
 */
package com.melrevo.telepassricaricabile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class LicensePlateActivity extends AppCompatActivity {

    private LicensePlateTask mLicensePlateTask = null;

    /**
     * Either insert or update. It disables the enabled box for inserts and steers the choice of
     * call in the task.
     */
    private String mAction;
    private String mNumber;
    /**
     * The Updating fields keep the values received in the extras, while mNumber, mCountry and
     * mEnabled are overwritten from the form on each save.
     */
    private String mUpdatingNumber;
    private String mCountry;
    private String mUpdatingCountry;
    private boolean mEnabled;
    private boolean mUpdatingEnabled;

    private EditText mNumberView;
    private Spinner mCountryView;
    private CheckBox mEnabledView;

    private View mLicensePlateFormView;
    private View mLicensePlateStatusView;
    private TextView mLicensePlateStatusMessageView;
    private MainApplication mainApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_plate);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mainApplication = ((MainApplication) getApplication());

        Bundle params = getIntent().getExtras();

        mNumber = params.getString("number");
        mUpdatingNumber = mNumber;
        mCountry = params.getString("country");
        mUpdatingCountry = mCountry;
        mEnabled = params.getBoolean("enabled");
        mUpdatingEnabled = mEnabled;
        mAction = params.getString("action");

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mNumberView = (EditText) findViewById(R.id.license_plate_number_text);
        mNumberView.setText(mNumber);

        mCountryView = (Spinner) findViewById(R.id.license_plate_country_spinner);
        ArrayAdapter<CharSequence> countriesAdapter = ArrayAdapter.createFromResource(this,
                R.array.countries_array, android.R.layout.simple_spinner_item);
        countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountryView.setAdapter(countriesAdapter);
        // getPosition looks up the country by its text among the entries of the countries array
        // resource.
        mCountryView.setSelection(countriesAdapter.getPosition(mCountry));

        mEnabledView = (CheckBox) findViewById(R.id.license_plate_enabled_checkBox);
        mEnabledView.setChecked(mEnabled);
        // For inserts, the box keeps the value from the extras and the user cannot change it.
        mEnabledView.setEnabled(!mAction.equals("insert"));

        mLicensePlateFormView = findViewById(R.id.license_plate_form);
        mLicensePlateStatusView = findViewById(R.id.license_plate_status);
        mLicensePlateStatusMessageView = (TextView) findViewById(R.id.license_plate_status_message);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.license_plate, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_send:
                attemptSave();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void attemptSave() {
        // A save that is already running blocks another. onPostExecute and onCancelled clear the
        // field.
        if (mLicensePlateTask != null) {
            return;
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Clears any error from an earlier attempt before validating again.
        mNumberView.setError(null);

        mNumber = mNumberView.getText().toString();
        mCountry = mCountryView.getSelectedItem().toString();
        mEnabled = mEnabledView.isChecked();

        boolean cancel = false;
        View focusView = null;

        // Numbers that are empty or shorter than 4 characters are rejected, and focus moves to the
        // field. The country and the enabled box are not validated.
        if (TextUtils.isEmpty(mNumber)) {
            mNumberView.setError(getString(R.string.error_field_required));
            focusView = mNumberView;
            cancel = true;
        } else if (mNumber.length() < 4) {
            mNumberView.setError(getString(R.string.error_incorrect_licence_plate_number));
            focusView = mNumberView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            mLicensePlateStatusMessageView.setText(R.string.license_plate_progress_saving);
            showProgress(true);
            mLicensePlateTask = new LicensePlateTask();
            mLicensePlateTask.execute((Void) null);
        }
    }

    public class LicensePlateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                TelepassClient telepassClient = mainApplication.getTelepassClient();

                // Locks the same client that HomeFragment locks while reading its data.
                synchronized (telepassClient) {
                    // Branches are checked in order. Unchecking an enabled plate deletes it.
                    // Checking a disabled plate, or any checked insert, inserts the form values.
                    // An update with the box on and a changed number or country replaces the old
                    // plate. Any other case, such as saving with nothing changed, makes no call
                    // and returns false.
                    if (!mEnabled && mUpdatingEnabled) {
                        // Deletes the plate as it is registered, whatever the form now holds.
                        return telepassClient.deleteDeviceLicensePlate(mUpdatingNumber,
                                mUpdatingCountry);
                    } else if (mEnabled && !mUpdatingEnabled
                            || (mEnabled && mAction.equals("insert"))) {
                        return telepassClient.insertDeviceLicensePlate(mNumber, mCountry);
                    } else if (mEnabled && mAction.equals("update")
                            && (!mNumber.equals(mUpdatingNumber)
                            || !mCountry.equals(mUpdatingCountry))) {
                        return telepassClient.updateDeviceLicensePlate(mUpdatingNumber,
                                mUpdatingCountry, mNumber, mCountry);
                    }
                }
            } catch (Exception e) {
                // Errors are reported without crashing and count as a failed save.
                CrashReporter.handleSilentException(e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that another save can start.
            mLicensePlateTask = null;

            // On success the activity closes. On failure the form returns so the user can try
            // again.
            if (success) {
                finish();

                Toast.makeText(LicensePlateActivity.this,
                        getString(R.string.successful_operation), Toast.LENGTH_LONG).show();
            } else {
                showProgress(false);

                Toast.makeText(LicensePlateActivity.this,
                        getString(R.string.not_successful_operation), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            mLicensePlateTask = null;
            showProgress(false);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On API 13 and later, both views are made visible and cross-faded, and each end listener
        // then sets the final visibility. Earlier versions simply switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLicensePlateStatusView.setVisibility(View.VISIBLE);
            mLicensePlateStatusView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLicensePlateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            mLicensePlateFormView.setVisibility(View.VISIBLE);
            mLicensePlateFormView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLicensePlateFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            mLicensePlateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLicensePlateFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with reportActivityStop in onStop.
        mainApplication.reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Brings the form back whenever the activity leaves the screen, even while a task is still
        // running.
        showProgress(false);

        mainApplication.reportActivityStop(this);
    }
}
