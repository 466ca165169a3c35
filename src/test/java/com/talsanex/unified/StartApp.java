package com.talsanex.unified;

import android.app.Activity;
import android.content.Intent;

import com.talsanex.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command (not part of the test run): starts the backend stand-in, then the app
 * as Android would (the Application from the manifest, then the launcher activity, following each
 * screen that hands straight on to another), and prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = AppTestSupport.startBackend();
        try {
            Intent intent = AppTestSupport.launcherIntent();
            Activity activity = null;
            while (intent != null) {
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
                activity = controller.get();
                if (!activity.isFinishing()) {
                    controller.start().postCreate(null).resume().visible();
                    break;
                }
                intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            AppTestSupport.idle();
            System.out.println("\n=== Screen now shown ===\n" + AppTestSupport.describeScreen(activity));
        } finally {
            AppTestSupport.stopBackend(backend);
        }
    }
}
