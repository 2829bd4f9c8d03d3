/*
 * Start-up screen that decides where the app goes first. It needs a connected mobile or Wi-Fi
 * network and storage permission, then opens the local database into the static dp_adapter that
 * other screens use. On first run, or when the users table is empty or unreadable, it sends the
 * user to Config_Activity. Otherwise checkUserStatus reads the stored user row, publishes
 * server_ip and apptype as statics, and asks the login server whether the user is still valid. The
 * reply leads to clearing the data and reconfiguring, to the room screen, or to Login_Activity.
 */
package net.dralevo.aioha.aiohome;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash_Activity extends AppCompatActivity {

    /**
     * Shared with other activities through static access. It is rebuilt in checkPermission after
     * storage permission is confirmed.
     */
    public static myDbAdapter dp_adapter;
    Context context = null;
    int SPLASH_TIME_OUT = 0;
    public static String DATABASE_NAME;
    public static String DATABASE_NAME1;
    int is_logged_in = 0;
    String username, password, msg;
    /**
     * Becomes false when the users table has no rows or could not be read, which forces
     * configuration.
     */
    boolean checkFlag = true;
    /**
     * Taken from column 3 of the user row in checkUserStatus. Login_Activity reads it to pick the
     * room screen.
     */
    static String apptype;
    public static String server_ip;
    /**
     * These request codes tell the permission callbacks apart in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 0;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
    boolean check_internet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = this;
        DATABASE_NAME = getString(R.string.db_file_path);
        DATABASE_NAME1 = getString(R.string.db_journal_file_path);
        SPLASH_TIME_OUT = getResources().getInteger(R.integer.splash_time_out);
        // Without a network the app shows a message and closes itself after 2000 ms.
        check_internet = isInternetAvailable();
        if (check_internet) {
            // If permission is still missing, a request dialog appears and the flow resumes in
            // onRequestPermissionsResult.
            if (isStoragePermissionGranted()) {
                dp_adapter = new myDbAdapter(Splash_Activity.this);
                checkPermission();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please check internet connection and try again...", Toast.LENGTH_LONG).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }
    /**
     * Only the CONNECTED state counts, so a network that is still connecting reports no internet.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either network type may be absent on a device
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        }
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Any request code other than the two handled here returns without doing anything.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SEND_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Boolean isFirstRun = false;
                    try {
                        isFirstRun = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                                .getBoolean("isFirstRun", true);
                        dp_adapter = new myDbAdapter(context);
                        checkFlag = checkForTables();
                    } catch (SQLiteException e) {
                        checkFlag = false;
                    }
                    if (isFirstRun || (!checkFlag)) {
                        Intent i = new Intent(this, Config_Activity.class);
                        startActivity(i);
                    } else {
                        checkUserStatus();
                    }
                    getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                            .edit()
                            .putBoolean("isFirstRun", false)
                            .apply();
                }
                break;
            }
            // A storage result continues to the shared grant check below. A denial leaves the
            // splash screen open with nothing started.
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                break;
            }
            default:
                return;
        }
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            dp_adapter = new myDbAdapter(Splash_Activity.this);
            checkPermission();
        }
    }
    public boolean isStoragePermissionGranted() {
        // Before SDK 23, permissions are granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_STORAGE);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * isFirstRun defaults to true when it was never written, so the first launch always goes to
     * configuration even if tables exist. The flag is set false after routing, whichever branch
     * ran. An SQLiteException while opening the database also forces configuration.
     */
    public void checkPermission (){
            Boolean isFirstRun = false;
            try {
                isFirstRun = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                        .getBoolean("isFirstRun", true);
                dp_adapter = new myDbAdapter(context);
                checkFlag = checkForTables();
            } catch (SQLiteException e) {
                checkFlag = false;
            }
            if (isFirstRun || (!checkFlag)) {
                Intent i = new Intent(this, Config_Activity.class);
                startActivity(i);
            } else {
                checkUserStatus();
            }
        getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                .edit()
                .putBoolean("isFirstRun", false)
                .apply();
    }


    /**
     * Reports whether users holds at least one row. For example, a count of 1 gives true, while a
     * count of 0, no result row, or a query error such as a missing table gives false.
     */
    public boolean checkForTables() {
        boolean tableExists = false;
        Cursor cursor = null;
        try {
            cursor = dp_adapter.db.rawQuery("SELECT COUNT(*) FROM  users", null);
            if (cursor != null) {
                if (!cursor.moveToFirst() || cursor.getInt(0) <= 0) {
                    tableExists = false;
                } else {
                    tableExists = true;
                }
            }
        } catch (Exception e) {
            return tableExists;
        } finally {
            if (cursor != null) cursor.close();
        }
        return tableExists;
    }


    public void checkUserStatus() {
        try {
            String tag_string_req = getString(R.string.url_req);
            Cursor cursor = null;
            try {

                // Columns are read by position: 0 is the username, 1 the logged-in flag, 2 the
                // server address and 3 the app type. With no row, these keep their earlier values
                // and the request is still sent.
                String chk_Login = getString(R.string.chk_login_qry);
                cursor = dp_adapter.db.rawQuery(chk_Login, null);
                if (cursor.moveToFirst()) {
                    username = cursor.getString(0);
                    is_logged_in = cursor.getInt(1);
                    server_ip = cursor.getString(2);
                    apptype = cursor.getString(3);
                }

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.login_err) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                if (cursor != null) cursor.close();
            }
            // When the server sets error to true, no branch runs and the splash screen stays open.
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    Utils.LOGIN_URL, response -> {
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    // Check for error node in json
                    if (!error) {
                        msg = jObj.getString("msg");
                        // A msg equal to response_msg means the server no longer accepts this
                        // user. The local tables are emptied and configuration starts again.
                        if (msg.equals(getString(R.string.response_msg))) {
                            Toast.makeText(Splash_Activity.this, getString(R.string.usr_warn), Toast.LENGTH_SHORT).show();
                            deleteDBFiles();
                            Intent i = new Intent(Splash_Activity.this, Config_Activity.class);
                            startActivity(i);
                            finish();
                        } else if (is_logged_in == 1) {
                            try {
                                // Resets the energy baseline to prev_wh 0 and prev_datetime, the
                                // current time in milliseconds as text, before entering the rooms.
                                ContentValues initialValues = new ContentValues();
                                long dateTime = System.currentTimeMillis();
                                int wh = 0;
                                initialValues.put("prev_wh", wh);
                                initialValues.put("prev_datetime", "" + dateTime);
                                dp_adapter.updateData(null, null, "energy_consumption", initialValues);

                            } catch (Exception e) {
                                Toast.makeText(this, "Error : " + e, Toast.LENGTH_SHORT).show();
                            }
                            // apptype comes from the row read above. Exactly "Local" picks the
                            // local room screen.
                            if (apptype.equals("Local")) {
                                Intent i = new Intent(Splash_Activity.this, Room_Activity.class);
                                startActivity(i);
                            } else {
                                Intent i = new Intent(Splash_Activity.this, Room_Activity_cloud.class);
                                startActivity(i);
                            }
                        } else {
                            // A user who is not marked logged in must log in first. The splash
                            // screen stays on the back stack.
                            Intent i = new Intent(Splash_Activity.this, Login_Activity.class);
                            startActivity(i);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON ends the start like a missing network
                    Toast.makeText(Splash_Activity.this, getString(R.string.login_err) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }, error -> {
                Toast.makeText(Splash_Activity.this, getString(R.string.getdata_err), Toast.LENGTH_LONG).show();
                finish();
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The login check sends only the stored username.
                    params.put("uname", username);
                    return params;
                }
            };
            AndroidLoginController.getInstance().addToRequestQueue(strReq, tag_string_req);
        } catch (Exception e) {
        }
    }

    /**
     * Empties six tables in place rather than removing the database files. An exception skips the
     * remaining deletes and is discarded.
     */
    private void deleteDBFiles() {
        try {
            ContentValues db_dis = new ContentValues();
            db_dis.put("logged_in", "0");
            dp_adapter.db.delete("users", null, null);
            dp_adapter.db.delete("rooms", null, null);
            dp_adapter.db.delete("energy_consumption", null, null);
            dp_adapter.db.delete("room_images", null, null);
            dp_adapter.db.delete("hotspot_coords", null, null);
            dp_adapter.db.delete("keypad_setting",null,null);
        } catch (Exception e) {

        }
    }
}
