/*
 * Starts the local site and resolves the launcher activity that the package manager reports for
 * this package. It builds that activity and checks that it is LoginActivity, showing the form and
 * the action_line item. It then draws the window's decor view into a bitmap and writes it as a
 * PNG. The site is stopped in the finally block, whether the test passes or fails.
 */
package com.melrevo.telepassricaricabile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sitestub.TelepassSite;

/**
 * The start, as the README runs it: the site stand-in on 127.0.0.1, MainApplication, then the
 * manifest's launcher activity, whose first screen is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherShowsTheSignInForm() throws Exception {
        TelepassSite site = TestApp.startSite();
        try {
            // Robolectric creates the application class named in the manifest, so this cast relies
            // on that being MainApplication.
            MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
            Intent launch = application.getPackageManager()
                    .getLaunchIntentForPackage(application.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Running the tasks posted to the main looper lets layout finish, so the decor view
            // has a width and height to size the bitmap.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(LoginActivity.class, launcher);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
            assertNotNull(activity.findViewById(R.id.action_line));

            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels are drawn only because the class runs in NATIVE graphics mode.
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; FileOutputStream throws
            // FileNotFoundException if the target directory is missing.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            site.stop();
        }
    }
}
