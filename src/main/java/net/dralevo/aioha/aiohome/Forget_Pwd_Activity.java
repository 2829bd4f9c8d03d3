/*
 * Screen that resets the password for the locally stored user. On submit it checks that both
 * fields are filled and that the mobile number matches the first row of a local query. It then
 * posts the number and the new password to the reset URL through the shared Volley controller. The
 * local users table gets the new password, and the login screen opens, only when the server's JSON
 * reply carries a false error flag.
 */
package net.dralevo.aioha.aiohome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Forget_Pwd_Activity extends Activity {

    /**
     * Its message is set on each submit, and it is dismissed only after a confirmed reset.
     */
    ProgressDialog progressDialog = null;
    private EditText mobileno = null;
    private EditText password = null;
    private Button submit_btn =null;
    /**
     * Filled from the fields on every click and read later by getParams and onResponse, which run
     * after the click handler has returned.
     */
    String mobile_no =null;
    String new_pwd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);

        progressDialog = new ProgressDialog(this);
        submit_btn = findViewById(R.id.sendotp);
        mobileno = findViewById(R.id.Mobileno);
        password = findViewById(R.id.password);

        submit_btn.setOnClickListener(v -> {
            // Both inputs are trimmed, so a field holding only spaces counts as empty and gets the
            // required-field error.
            mobile_no = mobileno.getText().toString().trim();
            new_pwd = password.getText().toString().trim();
            progressDialog.setMessage(getString(R.string.fgot_pwd_reset));
            if (TextUtils.isEmpty(mobile_no)) {
                mobileno.setError(getString(R.string.mobile_req));
            } else if (TextUtils.isEmpty(new_pwd)) {
                password.setError(getString(R.string.pass_req));
            } else {
                Cursor cursor = null;
                try {
                    String chk_qry1 = getString(R.string.chk_login_qry);
                    // Only the first row is used, and column 0 is taken as the registered mobile
                    // number. An empty result falls through with no message and no request.
                    cursor = Splash_Activity.dp_adapter.db.rawQuery(chk_qry1, null);
                    if (cursor.moveToFirst()) {
                        String username = cursor.getString(0);
                        // A mismatch shows invalid_mobile and sends nothing to the server.
                        if (mobile_no.equals(username)) {
                            String tag_string_req = getString(R.string.reset_pwd_req);
                            StringRequest strReq = new StringRequest(Request.Method.POST,
                                    Utils.Setpassword_URL, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jObj = new JSONObject(response);
                                        // A reply without a boolean error key throws
                                        // JSONException, which the catch below reports with
                                        // fgot_pwd_err.
                                        boolean error = jObj.getBoolean("error");

                                        if (!error) {
                                            // The local password changes only after the server
                                            // accepts the reset, so both copies stay in step.
                                            ContentValues db_upd = new ContentValues();
                                            db_upd.put("usrpassword", new_pwd);
                                            Splash_Activity.dp_adapter.updateData(null, null, "users", db_upd);
                                            toast(getString(R.string.reset_pwd_msg));
                                            progressDialog.dismiss();
                                            Intent i = new Intent(Forget_Pwd_Activity.this, Login_Activity.class);
                                            startActivity(i);
                                            // Finishing here removes the reset screen from the
                                            // back stack, so Back from login does not return to
                                            // it.
                                            finish();
                                        } else {
                                            // The server rejected the reset. Show its error message
                                            String errorMsg = jObj.getString("error_msg");
                                            toast(errorMsg);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        toast(getString(R.string.fgot_pwd_err) + e.getLocalizedMessage());
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Network or HTTP failures show only a generic message and
                                    // leave the screen open for another try.
                                    toast(getString(R.string.getdata_err));
                                }
                            }) {

                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("username", mobile_no);
                                    params.put("newpassword", new_pwd);
                                    return params;
                                }
                            };
                            // The tag groups the request in the shared queue. Success or failure
                            // arrives later in the listeners above.
                            AndroidLoginController.getInstance().addToRequestQueue(strReq, tag_string_req);
                        }
                        else
                            toast(getString(R.string.invalid_mobile));
                    }
                } catch (Exception e) {
                    // Catches failures of the local query, such as an unreadable table, before
                    // anything is queued.
                    toast(getString(R.string.fgot_pwd_err)+e.getLocalizedMessage());
                } finally {
                    // Closing here is fine even after queuing, because the callbacks do not use
                    // the cursor.
                    if (cursor != null) cursor.close();
                }
            }
        });

    }
    final void toast(String message)
    {
        Toast.makeText(Forget_Pwd_Activity.this, message,Toast.LENGTH_SHORT).show();
    }
}
