/*
 * Starts the app from its launcher intent on a set-up phone, then starts each screen the app asks
 * for until two seconds pass with no new request. It then prints the visible view tree of the last
 * screen to standard output and closes the host.
 */
package net.dralevo.aioha.aiohome;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as a phone would, up to the screen that waits for the user, and
 * prints that screen. Surefire runs it only when named: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws InterruptedException {
        AppHost host = new AppHost();
        AppHost.phone();
        // This is the intent the package manager gives for the app's launcher activity.
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Activity screen = host.start(launcher);
        // Each new screen may ask for another in turn, as splash does for config or login.
        for (Intent next = settle(); next != null; next = settle()) {
            screen = host.start(next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        host.close();
    }

    /** The next activity the app asks for within two seconds, or null. */
    private static Intent settle() throws InterruptedException {
        // 100 rounds of 20 ms give the two-second limit.
        for (int i = 0; i < 100; i++) {
            AppHost.idle();
            Intent next = AppHost.nextIntent();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, so input boxes still show up.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Adapter views print their count and each non-null item's text, not their child
            // views.
            System.out.println(indent + view.getClass().getSimpleName() + ", " + list.getCount() + " items:");
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item != null) {
                    System.out.println(indent + "  " + item);
                }
            }
        }
        // Children of an adapter view are skipped, since its items were already printed.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
