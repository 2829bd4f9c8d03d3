/*
 * Password-only login screen. It compares the typed password with the value read from the local
 * database and, on a match, marks the user logged in. It then opens the room screen chosen by
 * Splash_Activity.apptype, which only Splash_Activity.checkUserStatus sets. If apptype is still
 * null, the equals call throws and the catch shows the login error. A second link opens the
 * password reset screen.
 */
package net.dralevo.aioha.aiohome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Login_Activity extends Activity {

    EditText password = null;
    Button login = null;
    TextView forgetpass = null;
    Context context = null;
    private ProgressDialog progressDialog = null;
    /**
     * Trimmed text from the most recent login click.
     */
    String pass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;
        progressDialog = new ProgressDialog(this);
        password = findViewById(R.id.password);
        forgetpass = findViewById(R.id.change_pass);
        login = findViewById(R.id.login);

        login.setOnClickListener(v -> {
            // The input is trimmed but the stored value is compared as read, so a stored password
            // with surrounding spaces never matches.
            pass = password.getText().toString().trim();
            progressDialog.setMessage(getString(R.string.Login_msg));
            if (TextUtils.isEmpty(pass)) {
                password.setError(getString(R.string.pass_req));
            } else {
                Cursor cursor = null;
                try {
                    String chk_qry1 = getString(R.string.Login_qry);
                    // Only column 0 of the first row counts as the stored password. An empty
                    // result does nothing and shows no message.
                    cursor = Splash_Activity.dp_adapter.db.rawQuery(chk_qry1, null);
                    if (cursor.moveToFirst()) {
                        // This local shadows the EditText field of the same name for the rest of
                        // the block.
                        String password = cursor.getString(0);
                        if (password.equals(pass)) {
                            // Exactly "Local" selects Room_Activity. Any other value, including
                            // another casing, opens Room_Activity_cloud.
                            if (Splash_Activity.apptype.equals("Local")) {
                                ContentValues db_upd = new ContentValues();
                                // Splash_Activity reads this flag as is_logged_in == 1 to skip
                                // this screen on the next start.
                                db_upd.put("logged_in", "1");
                                Splash_Activity.dp_adapter.updateData(null, null, "users", db_upd);
                                progressDialog.dismiss();
                                Intent i = new Intent(context, Room_Activity.class);
                                // The login screen is not finished, so Back from the room screen
                                // returns here.
                                startActivity(i);
                            } else {
                                ContentValues db_upd = new ContentValues();
                                db_upd.put("logged_in", "1");
                                Splash_Activity.dp_adapter.updateData(null, null, "users", db_upd);
                                progressDialog.dismiss();
                                Intent i = new Intent(context, Room_Activity_cloud.class);
                                startActivity(i);
                            }
                        } else {
                            toast(getString(R.string.invalid_pass));
                        }
                    }
                } catch (Exception e) {
                    toast(getString(R.string.Login_err) + e.getLocalizedMessage());
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        });

        // Opens the reset screen on top of this one. After a successful reset, that screen starts
        // a fresh login screen.
        forgetpass.setOnClickListener(v -> {
            Intent i = new Intent(Login_Activity.this, Forget_Pwd_Activity.class);
            startActivity(i);
        });
    }

    private void toast(String s) {
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();
    }
}
