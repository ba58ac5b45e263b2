/*
 * A started service that stores the credit each contract load sends, raises a low-credit
 * notification when that credit falls under the contract's threshold, and raises the news
 * notification when a newer news revision has not yet been announced. GetContractIntent builds the
 * intent whose extras onStartCommand reads. Each start does its work, reports any exception
 * through CrashReporter, and then stops itself. isLowCredit and parseAmount turn both amount
 * strings into doubles for the comparison, and notify builds every notification on one channel.
 */
package com.melrevo.telepassricaricabile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Keeps the credit of the contracts the app loads and posts the low-credit and news notifications.
 * "src" tells who started it: 1 the sign-in, 6 a contract load with its code, number and credit.
 * It uses no network.
 */
public class TelepassService extends Service {
    /**
     * The same id creates the channel on Android O and later and builds each notification, so the
     * two must stay equal.
     */
    public static final String CHANNEL_ID = "telepass";
    /**
     * These ids are also used as PendingIntent request codes, so each kind of notification
     * replaces only its own earlier one and keeps its own tap intent.
     */
    public static final int NEWS_NOTIFICATION_ID = 0;
    public static final int LOW_CREDIT_NOTIFICATION_ID = 1;

    /**
     * Puts the contract's code and number and the credit under the keys onStartCommand reads. The
     * "code" key is what makes a start store the credit and check it.
     */
    public static Intent GetContractIntent(Context context, TelepassClient.ContractEntry contract,
                                           String credit, int src) {
        Intent intent = new Intent(context, TelepassService.class);
        Bundle extras = new Bundle();
        extras.putInt("src", src);
        extras.putString("code", contract.getCode());
        extras.putString("number", contract.getNumber());
        extras.putString("credit", credit);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainApplication mainApplication = (MainApplication) getApplication();
        // A null intent is treated like one without extras, so only the news check runs.
        Bundle extras = intent != null ? intent.getExtras() : null;

        try {
            // Starts without a contract code skip the credit step and go straight to the news
            // check.
            if (extras != null && extras.containsKey("code")) {
                String code = extras.getString("code");
                String number = extras.getString("number");
                String credit = extras.getString("credit");

                // The credit is stored before the comparison. The threshold is looked up with the
                // same code and number.
                mainApplication.setAppContractCredit(code, number, credit);

                // For example, a credit of "4,20 €" against a threshold of "5.00" compares 4.2 <
                // 5.0, so the notification is posted.
                if (isLowCredit(credit, mainApplication.getLowContractCredit(code, number))) {
                    notify(LOW_CREDIT_NOTIFICATION_ID, getString(R.string.notification_low_credit_title),
                            getString(R.string.notification_low_credit_text, number, credit));
                }
            }

            // The flag set below keeps later starts from posting the news again for as long as it
            // stays true.
            if (mainApplication.getCurrentNewsRevision() < mainApplication.getNewsRevision()
                    && !mainApplication.getNewsNotified()) {
                notify(NEWS_NOTIFICATION_ID, getString(R.string.news_title),
                        getString(R.string.notification_news_text));
                mainApplication.setNewsNotified(true);
            }
        } catch (Exception e) {
            // Any failure, such as a NumberFormatException from parseAmount, is handed to
            // CrashReporter so that the service still reaches stopSelf.
            CrashReporter.handleSilentException(e);
        }

        // stopSelf(startId) stops the service only if no newer start has arrived. START_NOT_STICKY
        // keeps the system from recreating the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * True when a threshold is set and the credit is below it. Both are amounts as the site and
     * the settings write them, like "1.234,56 €" or "10.50".
     */
    public static boolean isLowCredit(String credit, String lowCredit) {
        // A missing credit or a missing or empty threshold means no alert.
        if (credit == null || lowCredit == null || lowCredit.isEmpty()) {
            return false;
        }

        // For example, "1.234,56 €" parses to 1234.56 and "10.50" to 10.5, so that credit is not
        // low.
        return parseAmount(credit) < parseAmount(lowCredit);
    }

    /**
     * With a comma the dots only group thousands ("1.234,56"); without one a dot is the decimal
     * point ("10.50").
     */
    private static double parseAmount(String amount) {
        // Keeps only digits, commas, dots and minus signs, so "1.234,56 €" becomes "1.234,56". If
        // nothing is left, parseDouble throws NumberFormatException.
        String number = amount.replaceAll("[^0-9,.\\-]", "");
        if (number.contains(",")) {
            // "1.234,56" becomes "1234.56", which parseDouble accepts.
            number = number.replace(".", "").replace(',', '.');
        }
        return Double.parseDouble(number);
    }

    private void notify(int id, String title, String text) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Calling this again with an existing channel id does nothing, so it is safe to run on
        // every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The request code is the notification id, so the two notifications keep separate intents.
        // FLAG_UPDATE_CURRENT refreshes an existing one. A tap opens LoginActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id,
                new Intent(this, LoginActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_account_balance_wallet_black_24dp)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
