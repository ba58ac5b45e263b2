/*
 * Wraps crash reporting: init registers Crashlytics with Fabric for the application.
 * handleSilentException reports a caught exception without crashing, unless it matches a known
 * connection failure. The check renders the stack trace to text and matches it against host and
 * error strings.
 */
package com.melrevo.telepassricaricabile;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class CrashReporter {

    public static void init(Application application) {
        Fabric.with(application, new Crashlytics());
    }

    public static void handleSilentException(Throwable ex) {
        boolean reportException = true;

        if (ex != null) {
            try {
                final StringWriter result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);

                String stacktrace;
                try {
                    // Also printed to standard error, even when the exception is then filtered
                    // out.
                    ex.printStackTrace();
                    ex.printStackTrace(printWriter);
                    stacktrace = result.getBuffer().toString();
                } finally {
                    printWriter.close();
                    result.close();
                }

                //Ignore connection errors
                reportException = !((ex instanceof UnknownHostException &&
                                stacktrace != null &&
                                stacktrace.contains("www.telepass.com") &&
                                (stacktrace.contains("EAI_NODATA") ||
                                    stacktrace.contains("ENETUNREACH") ||
                                    stacktrace.contains("EINVAL"))) ||
                        (ex instanceof SSLException &&
                                stacktrace != null &&
                                (stacktrace.contains("Connection timed out") ||
                                        stacktrace.contains("Connection reset by peer"))) ||
                        (ex instanceof SSLHandshakeException &&
                                stacktrace != null &&
                                (stacktrace.contains("Connection timed out") ||
                                        stacktrace.contains("Connection reset by peer"))));
            } catch (Exception e) {
                // If rendering the trace fails, that failure is logged too, and reportException
                // stays true, so the original exception is still reported.
                Crashlytics.logException(e);
            }
        }

        if (reportException) {
            Crashlytics.logException(ex);
        }
    }
}
