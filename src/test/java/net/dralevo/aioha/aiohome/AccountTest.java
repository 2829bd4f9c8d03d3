/*
 * Drives account setup, login, password reset, upgrade and reset through AppHost against
 * HomeStandIn, then checks what the app left in its SQLite tables. The static helpers rows, column
 * and longs read Splash_Activity.dp_adapter.db directly, and the room-screen tests reuse them.
 * Each test starts its screens with AppHost, which waits on the main thread for the screen the app
 * asks for next.
 */
package net.dralevo.aioha.aiohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.Spinner;

import home.HomeStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Setting up the account, logging in, resetting a password and resetting the app. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Each test gets its own AppHost, whose constructor makes frames draw at once.
     */
    private final AppHost host = new AppHost();

    /**
     * Ending every activity stops their pollers before the next test; close also resets
     * HomeStandIn and closes Room_Activity's socket.
     */
    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Counts a table's rows on the app's own open database.
     */
    static long rows(String table) {
        return DatabaseUtils.queryNumEntries(Splash_Activity.dp_adapter.db, table);
    }

    /**
     * Returns the first column of the first row the query gives.
     */
    static String column(String sql) {
        return DatabaseUtils.stringForQuery(Splash_Activity.dp_adapter.db, sql, null);
    }

    /** The first row's columns, as numbers. */
    static long[] longs(String sql) {
        // The query must give at least one row; the cursor is closed when the method returns.
        try (android.database.Cursor row = Splash_Activity.dp_adapter.db.rawQuery(sql, null)) {
            row.moveToFirst();
            long[] values = new long[row.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                // Reads each column as a number, so "select prev_wh, prev_datetime" gives a
                // two-element array.
                values[i] = row.getLong(i);
            }
            return values;
        }
    }

    @Test
    public void setUpFillsTheTablesAndOpensLogin() {
        // Setup runs from the splash screen through the config screen to login, with app type
        // Local.
        host.setUpAccount("Local");
        assertEquals(1, rows("users"));
        assertEquals(1, rows("rooms"));
        assertEquals(2, rows("room_images"));
        assertEquals(5, rows("hotspot_coords"));
        assertEquals(2, rows("keypad_setting"));
        assertEquals(2, rows("energy_consumption"));
        assertEquals("Local", column("select apptype from users"));
        assertEquals(AppHost.serverIp(), column("select server_ip from users"));
        // No log line may name the password column, so SQL that carries the password never reaches
        // the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("usrpassword")));
    }

    @Test
    public void setUpRefusesEmptyFieldsAndUnknownUsers() {
        // A connected network and the storage permission, with no account set up yet.
        AppHost.phone();
        host.start(Splash_Activity.class);
        Config_Activity config = host.follow();
        // Both fields are still empty, so this toast comes before any other check.
        config.findViewById(R.id.config).performClick();
        assertEquals("Please enter Username & Cloud IP.", ShadowToast.getTextOfLatestToast());

        ((EditText) config.findViewById(R.id.username)).setText("1111111111");
        ((EditText) config.findViewById(R.id.serverip)).setText(AppHost.serverIp());
        config.findViewById(R.id.config).performClick();
        // Username and server IP are filled, but the spinner still has no app type.
        assertEquals("Please Select App type", ShadowToast.getTextOfLatestToast());

        ((Spinner) config.findViewById(R.id.spinner)).setSelection(2);
        config.findViewById(R.id.config).performClick();
        // The username is checked by a request, so the toast comes later; nothing gets saved to
        // users.
        AppHost.waitFor(() -> "Not a valid Username".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows("users"));
    }

    @Test
    public void logInOpensTheRoomScreenOfTheAppType() {
        // logIn returns the intent for the room screen, and for Cloud it names
        // Room_Activity_cloud.
        assertEquals(Room_Activity_cloud.class.getName(), host.logIn("Cloud").getComponent().getClassName());
        // The login flag is stored as the text "1".
        assertEquals("1", column("select logged_in from users"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        Login_Activity login = host.setUpAccount("Local");
        ((EditText) login.findViewById(R.id.password)).setText("0000");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.invalid_pass), ShadowToast.getTextOfLatestToast());
        assertEquals("0", column("select logged_in from users"));
    }

    /** The password reset screen, opened from the login screen. */
    private Forget_Pwd_Activity openPasswordReset() {
        // The change_pass button on the login screen leads to the reset screen.
        host.setUpAccount("Local").findViewById(R.id.change_pass).performClick();
        return host.follow();
    }

    @Test
    public void forgottenPasswordIsReset() {
        Forget_Pwd_Activity forget = openPasswordReset();
        ((EditText) forget.findViewById(R.id.Mobileno)).setText(HomeStandIn.USER);
        ((EditText) forget.findViewById(R.id.password)).setText("5678");
        // The sendotp button sends the number and the new password together.
        forget.findViewById(R.id.sendotp).performClick();
        assertEquals(Login_Activity.class.getName(), AppHost.waitForNext().getComponent().getClassName());
        // The new password is saved both on HomeStandIn and in the local users row.
        assertEquals("5678", AppHost.home().password());
        assertEquals("5678", column("select usrpassword from users"));
    }

    @Test
    public void passwordResetChecksItsFields() {
        Forget_Pwd_Activity forget = openPasswordReset();
        EditText mobile = forget.findViewById(R.id.Mobileno);
        forget.findViewById(R.id.sendotp).performClick();
        // An empty mobile field sets an error on the field itself, not a toast.
        assertEquals(forget.getString(R.string.mobile_req), mobile.getError().toString());

        mobile.setText("1111111111");
        ((EditText) forget.findViewById(R.id.password)).setText("5678");
        forget.findViewById(R.id.sendotp).performClick();
        // A number HomeStandIn does not know gets this toast, and the server's password stays
        // "1234".
        assertEquals(forget.getString(R.string.invalid_mobile), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", AppHost.home().password());
    }

    @Test
    public void anUpgradeDropsAndMakesTheTablesAgain() {
        host.setUpAccount("Local");
        myDbAdapter adapter = Splash_Activity.dp_adapter;
        // An upgrade from version 1 to 2 runs on the open database.
        adapter.myhelper.onUpgrade(adapter.db, 1, 2);
        // The rebuilt users table is empty, but energy_consumption comes back with one row.
        assertEquals(0, rows("users"));
        assertEquals(1, rows("energy_consumption"));
    }

    @Test
    public void resetWipesTheTablesAndStartsOver() {
        Activity room = host.start(host.logIn("Cloud"));
        // Reset is picked from the room screen's menu and confirmed in its dialog.
        AppHost.menu(room, R.id.reset);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("users"));
        assertEquals(0, rows("rooms"));
        assertEquals(0, rows("keypad_setting"));
        // The app first asks for the splash screen, which then asks for the config screen, as if
        // no account were set up.
        Splash_Activity splash = host.follow();
        assertEquals(Config_Activity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
        // The room screen finishes, so back cannot return to it.
        assertTrue(room.isFinishing());
    }
}
