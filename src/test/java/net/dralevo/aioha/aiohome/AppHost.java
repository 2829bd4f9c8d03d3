package net.dralevo.aioha.aiohome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import home.HomeStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Does Android's part for the tests and the launcher: the network, the permission the user grants,
 * and starting the activities the app asks for.
 */
class AppHost {

    private static HomeStandIn home;
    /** The activities not yet destroyed; top is the one on screen, the others are stopped. */
    private static final List<ActivityController<?>> running = new ArrayList<>();
    private static ActivityController<?> top;

    /**
     * The stand-in for the server and controller, started once a run: Utils builds its URLs once
     * a process.
     */
    static synchronized HomeStandIn home() {
        if (home == null) {
            try {
                home = new HomeStandIn(0, 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return home;
    }

    /** Frames are drawn as soon as they are asked for, with no wait on the app's clock. */
    AppHost() {
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
    }

    static String serverIp() {
        return HomeStandIn.LOOPBACK + ":" + home().httpPort();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A Wi-Fi network, connected or not, and no mobile one. */
    static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    /** A connected network and the storage permission granted, as on a set-up phone. */
    static void phone() {
        network(true);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Starts the activity an intent names, as Android does: the one on screen is paused, the new
     * one created up to resumed and visible, then the old one stopped.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            ActivityController<?> below = top;
            if (below != null) {
                below.pause();
            }
            // A phone draws its first frame before a server's reply comes back, so the stand-in
            // (whose answers take its lock) answers once the activity is on screen.
            synchronized (home()) {
                controller.setup();
            }
            if (below != null) {
                below.stop();
            }
            running.add(controller);
            top = controller;
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends an activity's life: paused and stopped if on screen, then destroyed. */
    private static void end(ActivityController<?> controller) {
        try {
            if (controller == top) {
                top = null;
                controller.pause().stop();
            }
            controller.destroy();
        } catch (RuntimeException ignored) {
            // the activity got there on its own
        }
        running.remove(controller);
    }

    <T extends Activity> T start(Class<T> type) {
        return start(new Intent(app(), type));
    }

    /** The next activity the app has asked for and that has not been started, or null. */
    static Intent nextIntent() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits, running the main thread's work, until the app asks for another activity. */
    static Intent waitForNext() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextIntent()) != null);
        return next[0];
    }

    /** Waits for the app to ask for an activity, then starts it. */
    <T extends Activity> T follow() {
        return start(waitForNext());
    }

    /** Runs what the main thread has due now, and ends the activities that have finished. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                end(controller);
            }
        }
    }

    /** The screen on top goes to the background, as when the user switches apps. */
    static void pause() {
        top.pause();
        idle();
    }

    /** The screen on top comes back. */
    static void resume() {
        top.resume();
        idle();
    }

    /** Moves the app's clock on, running what falls due. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread's work until cond holds, for fifteen seconds at most. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sets up the demo user's account for an app type, up to the login screen. */
    Login_Activity setUpAccount(String apptype) {
        phone();
        start(Splash_Activity.class);
        Config_Activity config = follow();
        ((EditText) config.findViewById(R.id.username)).setText(HomeStandIn.USER);
        ((EditText) config.findViewById(R.id.serverip)).setText(serverIp());
        ((Spinner) config.findViewById(R.id.spinner)).setSelection("Local".equals(apptype) ? 1 : 2);
        config.findViewById(R.id.config).performClick();
        return follow();
    }

    /** Sets up the account and logs in with the demo password; returns the room screen it opens. */
    Intent logIn(String apptype) {
        Login_Activity login = setUpAccount(apptype);
        ((EditText) login.findViewById(R.id.password)).setText(home().password());
        login.findViewById(R.id.login).performClick();
        return nextIntent();
    }

    /** Picks an item of the activity's options menu, as the user does. */
    static void menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    /** Taps a tile of the activity's grid. */
    static void tap(Activity activity, int position) {
        ((GridView) activity.findViewById(R.id.grid)).performItemClick(null, position, position);
        idle();
    }

    /** The drawable a tile of the activity's grid shows. */
    static int tileIcon(Activity activity, int position) {
        GridView grid = activity.findViewById(R.id.grid);
        View tile = grid.getAdapter().getView(position, null, grid);
        return shadowOf(((ImageView) tile.findViewById(R.id.grid_image)).getDrawable()).getCreatedFromResId();
    }

    /** The title of a status item on the room screen's second toolbar. */
    static String status(Activity room, int item) {
        CharSequence title = ((Toolbar) room.findViewById(R.id.toolbar1)).getMenu().findItem(item).getTitle();
        return String.valueOf(title);
    }

    /** Presses a button of the dialog on screen. */
    static void press(int button) {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Ends every activity still running, so their pollers stop. */
    void close() {
        for (ActivityController<?> controller : new ArrayList<>(running)) {
            end(controller);
        }
        home().reset();
        try {
            if (Room_Activity.socket_id != null) {
                Room_Activity.socket_id.close();
            }
        } catch (IOException ignored) {
            // closed already
        }
        Room_Activity.socket_id = null;
    }
}
