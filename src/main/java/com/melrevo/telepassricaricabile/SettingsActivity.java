/*
 * Edits the low-credit threshold of the contract that is current in the shared TelepassClient. The
 * contract code and number are read once, when the screen is created, and then kept. The value is
 * therefore saved for that contract even if another one becomes current meanwhile. MainApplication
 * stores the threshold by code and number.
 */
package com.melrevo.telepassricaricabile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings of the current contract: the credit under which TelepassService warns. An empty field
 * removes the warning.
 */
public class SettingsActivity extends AppCompatActivity {
    private MainApplication mainApplication;
    private EditText mLowCreditView;
    private String mContractCode;
    private String mContractNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mainApplication = (MainApplication) getApplication();

        TelepassClient telepassClient = mainApplication.getTelepassClient();
        // Locks the client as its other users do. A contract must already be loaded: with none,
        // getContract returns null and this line throws.
        synchronized (telepassClient) {
            mContractCode = telepassClient.getContract().getCode();
            mContractNumber = telepassClient.getContract().getNumber();
        }

        mLowCreditView = (EditText) findViewById(R.id.settings_low_credit);
        mLowCreditView.setText(mainApplication.getLowContractCredit(mContractCode, mContractNumber));

        findViewById(R.id.settings_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces are trimmed and an empty field saves null. Nothing here checks that the
                // text is a number, so any non-empty text is stored as typed.
                String lowCredit = mLowCreditView.getText().toString().trim();
                mainApplication.setLowContractCredit(mContractCode, mContractNumber,
                        lowCredit.isEmpty() ? null : lowCredit);
                Toast.makeText(SettingsActivity.this, R.string.successful_operation,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        mainApplication.reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mainApplication.reportActivityStop(this);
    }
}
