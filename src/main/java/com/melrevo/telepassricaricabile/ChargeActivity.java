/*
 * Hosts the charge screen: it shows the up arrow, adds ChargeActivityFragment only while the
 * container is empty, and reports its start and stop to MainApplication.
 */
package com.melrevo.telepassricaricabile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts ChargeActivityFragment, which keeps itself, and its web page, across recreation.
 */
public class ChargeActivity extends AppCompatActivity {
    private MainApplication mainApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mainApplication = (MainApplication) getApplication();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager puts the saved fragment back into the container,
        // so adding another here would stack a second copy.
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, new ChargeActivityFragment()).commit();
        }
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
