/*
 * Tests MainApplication's startup seeding of revisions and CrashReporter's filter. restartWith
 * wipes the app preferences, sets a single login flag and reruns onCreate, so each case starts
 * with no stored revisions. reported clears the shadow log and checks whether handling an
 * exception wrote a "Crashlytics" entry for that exact instance.
 */
package com.melrevo.telepassricaricabile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * MainApplication's revision bookkeeping and CrashReporter's rule.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /**
     * The order matters: the preferences are cleared and the flag is set before onCreate, because
     * onCreate reads them.
     */
    private static MainApplication restartWith(String loginKey) {
        MainApplication application = TestApp.application();
        application.getSharedPreferences("com.melrevo.telepassricaricabile", Context.MODE_PRIVATE)
                .edit().clear().commit();
        application.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).edit()
                .putBoolean(loginKey, true).commit();
        application.onCreate();
        return application;
    }

    @Test
    public void revisionsAreSeededFromAnEarlierVersionsLoginPreferences() {
        // With "autoLogin" the EULA and news revisions are seeded to 1, the app revision counts as
        // current, and the old key is removed.
        MainApplication application = restartWith("autoLogin");
        assertEquals(1, application.getCurrentEulaRevision());
        assertEquals(1, application.getCurrentNewsRevision());
        assertEquals(application.getAppRevision(), application.getCurrentAppRevision());
        assertFalse(application.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE)
                .contains("autoLogin"));

        // With "saveCredentials" both revisions are seeded to 2 instead.
        application = restartWith("saveCredentials");
        assertEquals(2, application.getCurrentEulaRevision());
        assertEquals(2, application.getCurrentNewsRevision());
    }

    /**
     * The log is cleared first so an entry from an earlier call cannot count. The identity check
     * (==) matches only this exact throwable.
     */
    private static boolean reported(Throwable exception) {
        ShadowLog.clear();
        CrashReporter.handleSilentException(exception);
        return ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.throwable == exception);
    }

    @Test
    public void connectivityFailuresAreNotReportedAndOtherExceptionsAre() {
        // Only the DNS failure for the telepass host and the SSL connection reset are skipped. The
        // same exception type naming another host is reported, so the rule looks at the message
        // and not just the type.
        assertFalse(reported(new UnknownHostException(
                "Unable to resolve host \"www.telepass.com\": android_getaddrinfo failed: EAI_NODATA")));
        assertFalse(reported(new javax.net.ssl.SSLException("Read error: Connection reset by peer")));
        assertTrue(reported(new UnknownHostException("Unable to resolve host \"example.org\": EAI_NODATA")));
        assertTrue(reported(new IllegalStateException("boom")));
    }
}
