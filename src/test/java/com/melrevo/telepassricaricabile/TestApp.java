package com.melrevo.telepassricaricabile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sitestub.TelepassSite;

/**
 * Runs the app as a user would, against the site stand-in on 127.0.0.1 with its sample account.
 */
final class TestApp {
    static final String USERNAME = "mrossi";
    static final String PASSWORD = "segreta1";

    private TestApp() {
    }

    static final File SAMPLE = new File("stubs/site/sample-account.txt");

    static TelepassSite startSite() throws IOException {
        TelepassSite site = TelepassSite.start(SAMPLE);
        System.setProperty("telepass.url", site.getUrl());
        return site;
    }

    /** The site stand-in, started before each test and stopped after it. */
    static final class Site extends ExternalResource {
        private TelepassSite mSite;

        @Override
        protected void before() throws IOException {
            mSite = startSite();
        }

        @Override
        protected void after() {
            mSite.stop();
        }

        /** Stops the site in the middle of a test, as when it can't be reached. */
        void stop() {
            mSite.stop();
        }

        /**
         * Starts the site again at its address, with the given record added to the first contract
         * of the sample, as when the account changes elsewhere. Its sessions are lost.
         */
        void restartAdding(String record) throws IOException {
            List<String> lines = new ArrayList<>(Files.readAllLines(SAMPLE.toPath()));
            int contract = 0;
            while (!lines.get(contract).startsWith("contract")) {
                contract++;
            }
            lines.add(contract + 1, record);
            File data = File.createTempFile("account", ".txt");
            data.deleteOnExit();
            Files.write(data.toPath(), lines);
            int port = URI.create(mSite.getUrl()).getPort();
            mSite.stop();
            mSite = TelepassSite.start(data, port);
        }
    }

    static MainApplication application() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; the app's background work runs meanwhile. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static LoginActivity launchLogin(Intent intent) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the credentials into the form and presses the sign-in button. */
    static void typeAndSignIn(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** Waits for the activity the given one starts, and returns its intent. */
    static Intent nextStarted(android.app.Activity activity) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in with the sample account and opens MainActivity on the first contract's home. */
    static MainActivity signIn() {
        LoginActivity login = launchLogin(null);
        typeAndSignIn(login, USERNAME, PASSWORD);
        return openMain(nextStarted(login));
    }

    /** The controller of the last MainActivity opened, to pause and resume it. */
    static ActivityController<MainActivity> mainController;

    static MainActivity openMain(Intent intent) {
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = mainController.get();
        waitForHome(activity);
        return activity;
    }

    /** Waits until a contract's home is shown. */
    static void waitForHome(MainActivity activity) {
        waitUntil(() -> content(activity) instanceof HomeFragment && content(activity).isResumed());
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
