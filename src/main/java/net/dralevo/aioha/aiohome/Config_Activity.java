/*
 * Registers the device against a server and copies that user's home setup into the local SQLite
 * database, then hands over to the login screen. A button click checks that a username and server
 * address were typed and that the spinner holds "Local" or "Cloud". It then writes the address and
 * app type into static fields shared with Splash_Activity and calls login. login posts the
 * username and type to Utils.Check_USR, and only when the reply's "error" flag is false does it
 * call createsqliteDB. createsqliteDB posts the username to Utils.Get_Data and inserts the
 * returned users, rooms, room images, hotspots, keypad settings and energy readings through
 * Splash_Activity.dp_adapter; both requests run on the shared Volley queue, so each step continues
 * inside the previous step's response callback.
 */
package net.dralevo.aioha.aiohome;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config_Activity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate; toast and login resolve strings and show messages through
     * it, so they must not run before onCreate.
     */
    Context contex =null;
    private ProgressDialog progressDialog;
    private Button config;
    private EditText username,serverip;
    private Spinner spinner;
    /**
     * Spinner entries, where index 0 is a prompt and choosing it makes the click handler refuse to
     * proceed. The click handler compares against the literal texts "Local" and "Cloud", and the
     * chosen text is passed to Login_Activity as the apptype extra.
     */
    String [] type = {
            "Select App Type",
            "Local",
            "Cloud"
    };



    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS =0;
    private static String phoneNo;
    private static String OTP_CODE;
    private static int MAX_LENGHT = 0;
    /**
     * Written by the click handler before login starts, and read later in createsqliteDB to fill
     * the server_ip column of each inserted user row.
     */
    public static String server_ip;
    private int range=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);

        contex=Config_Activity.this;



        progressDialog = new ProgressDialog(this);
        config =findViewById(R.id.config);
        username=findViewById(R.id.username);
        serverip=findViewById(R.id.serverip);
        spinner = findViewById(R.id.spinner);
        // Each spinner row inflates R.layout.row and puts the entry text into its R.id.apptype
        // view.
        ArrayAdapter adapter = new ArrayAdapter<String>(Config_Activity.this, R.layout.row, R.id.apptype, type);
        spinner.setAdapter(adapter);


        config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String usr=username.getText().toString();
                String cip=serverip.getText().toString();

                // Both fields must be non-empty before the type is examined. The check runs on the
                // untrimmed text, so a username of only spaces passes here and reaches login as an
                // empty string after trim.
                if(!usr.isEmpty() && !cip.isEmpty()){
                    // getSelectedItem returns the String from the type array, so equals matches
                    // those exact texts; the prompt entry falls through to the final else.
                    if(spinner.getSelectedItem().equals("Local")){
                        // Stored before login so that createsqliteDB, which runs later from a
                        // response callback, can read it.
                        server_ip = serverip.getText().toString();
                        Splash_Activity.server_ip = server_ip;
                        Splash_Activity.apptype="Local";
                        login(username.getText().toString().trim(),"Local");
                    }else if(spinner.getSelectedItem().equals("Cloud")){
                        server_ip = serverip.getText().toString();
                        Splash_Activity.apptype="Cloud";
                        Splash_Activity.server_ip = server_ip;
                        login(username.getText().toString().trim(),"Cloud");
                    }else {
                        toast("Please Select App type");
                    }
                }else {
                    toast("Please enter Username & Cloud IP.");
                }
            }
        });




    }


    private void toast(String msg){
        Toast.makeText(contex, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the server whether the username exists for the chosen app type and, if so, starts the
     * download in createsqliteDB. A reply with "error" false continues, while a true flag, a reply
     * that is not JSON, or a network failure ends the flow with a toast and leaves the user on
     * this screen.
     */
    private void login(final String username,final String apptype){
        // Used as the Volley request tag when queueing.
        String REQ = contex.getString(R.string.otp_req);
        final String OTP_INFO = contex.getString(R.string.otp_info);


        // The dialog shows until the username reply arrives; on success it is dismissed right
        // after createsqliteDB has queued its own request, so the data download runs without it.
        progressDialog.setMessage(OTP_INFO);
        progressDialog.show();

        try{
            StringRequest strReq = new StringRequest(Request.Method.POST, Utils.Check_USR, response -> {
                Log.d("test", "Verify username No. : " + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    if(!error){
                        // The verified username is kept in a static field before the local tables
                        // are filled with that user's data.
                        phoneNo=username;
                        createsqliteDB(phoneNo);
                        progressDialog.dismiss();
                    }else{
                        progressDialog.dismiss();
                        toast("Not a valid Username");
                    }
                } catch (JSONException e) {
                    // JSON error
                    progressDialog.dismiss();
                    // Also covers a reply lacking the boolean "error" field, since getBoolean
                    // throws JSONException then.
                    toast("Not a valid Username. "+e.getLocalizedMessage());

                }


            }, error -> {
                progressDialog.hide();
                toast(getString(R.string.getdata_err));
            }){

                // Volley calls this when building the POST body, so these fields are sent
                // form-encoded.
                @Override
                protected Map<String, String> getParams() {
                    // Posting params to username check url
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("apptype", apptype);
                    return params;
                }
            };
            // Queueing only schedules the request, and the callbacks above run later on the main
            // thread. The catch covers failures while building or queueing, not network errors,
            // which go to the error listener.
            AndroidLoginController.getInstance().addToRequestQueue(strReq, REQ);
        }catch (Exception e){
            toast("Error : "+ e.getLocalizedMessage());
        }



    }



    /**
     * Downloads each table for the user from Utils.Get_Data, inserts the rows locally, then opens
     * Login_Activity and closes this activity. Each section parses its own JSON array and catches
     * its own errors, so a bad row or array is logged and skipped while later sections still run.
     * Only a missing top-level key or a non-JSON reply stops the import, leaving whatever rows
     * were already inserted.
     */
    public void createsqliteDB(final String username){
                String REQ = getString(R.string.verify_req);

                StringRequest strReq = new StringRequest(Request.Method.POST, Utils.Get_Data, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("test2", "Table details: " + response.length() + " characters");
                            JSONArray user_arr;
                            JSONArray room_arr;
                            JSONArray room_img_arr;
                            JSONArray hotspots_arr;
                            JSONArray keypad_setting_arr;
                            JSONArray energy_consumption_arr;
                            String msg = "";
                            JSONObject jObj = new JSONObject(response);
                            // A true flag skips every insert and shows the server's error_msg
                            // instead.
                            boolean error = jObj.getBoolean("error");
                            // Check for error node in json
                            if (!error) {

                                // insert data into tables

                                //users
                                String users = jObj.getString("users");

                                // Each users entry becomes one row in users, stamped with the
                                // server address and app type chosen on this screen rather than
                                // values from the reply.
                                try {

                                    user_arr = new JSONArray(users);

                                    for (int i = 0; i < user_arr.length(); i++) {

                                        JSONObject obj = (JSONObject) user_arr.get(i);


                                        // Empty objects are skipped without inserting a row.
                                        if (obj.length() > 0) {
                                            // A missing field or insert failure in one entry is
                                            // logged by the catch below, and the loop moves to the
                                            // next user.
                                            try {

                                                ContentValues p = new ContentValues();
                                                p.put("server_ip", server_ip);
                                                p.put("username", obj.getString("username"));
                                                p.put("createddate", obj.getString("createddate"));
                                                p.put("usrpassword", obj.getString("usrpassword"));
                                                p.put("apptype",Splash_Activity.apptype);
                                                // A JSON null room_fk is stored as an empty string
                                                // instead of being read with getString.
                                                if(obj.isNull("room_fk")){
                                                    p.put("room_fk","");
                                                }else{
                                                    p.put("room_fk",obj.getString("room_fk"));
                                                }

                                                Splash_Activity.dp_adapter.insertData("users", p);

                                            } catch (Exception e) {
                                                Log.e("user", "User Table error: " + e);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                //rooms
                                String rooms = jObj.getString("rooms");

                                // Holds the local row id of the most recently inserted room.
                                // Because it is reassigned in the loop, after the rooms section it
                                // refers to the last room, and that one value is written as
                                // room_fk into every room image, hotspot and keypad row below.
                                // Example: rooms inserted with local ids 4, 5 and 6 leave room_fk
                                // at 6 for all later rows; with no rooms it stays 0.
                                int room_fk=0;

                                try {

                                    room_arr = new JSONArray(rooms);


                                    for (int i = 0; i < room_arr.length(); i++) {


                                        JSONObject obj = (JSONObject) room_arr.get(i);


                                        if (obj.length() > 0) {

                                            Cursor res = null;

                                            try {

                                                ContentValues p = new ContentValues();
                                                p.put("roomno", obj.getString("roomno"));
                                                p.put("ipaddress", obj.getString("ipaddress"));
                                                p.put("socketid", obj.getString("socketid"));
                                                p.put("portid", obj.getString("portid"));
                                                p.put("floor", obj.getString("floor"));
                                                p.put("thermostat_type", obj.getString("thermostat_type"));
                                                p.put("temperature_type", obj.getString("temperature_type"));
                                                p.put("thermostat_id", obj.getString("thermostat_id"));
                                                p.put("cut_off_interval", obj.getString("cut_off_interval"));
                                                p.put("mode", obj.getString("mode"));
                                                p.put("energy_conversion_factor", obj.getString("energy_conversion_factor"));


                                                Splash_Activity.dp_adapter.insertData("rooms", p);

                                                // last_insert_rowid reports the row id of the most
                                                // recent successful insert on the connection behind
                                                // dp_adapter.db, which is why it is read straight
                                                // after insertData and before any other insert.
                                                res = Splash_Activity.dp_adapter.db.rawQuery("select last_insert_rowid() as id_pk", null);

                                                // If the query returns no row, room_fk keeps its
                                                // previous value.
                                                if (res.moveToFirst())
                                                    room_fk = res.getInt(0);

                                            } catch (Exception e) {
                                            } finally {
                                                // The cursor is closed even when a field read or
                                                // insert throws; that exception is dropped by the
                                                // empty catch, so a failed room is skipped without a
                                                // log and room_fk stays unchanged.
                                                if (res != null)
                                                    res.close();
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //room_images
                                String room_images = jObj.getString("room_images");
                                try {
                                    room_img_arr =new JSONArray(room_images);

                                    // room_img_pk is the server's key for the current image, kept
                                    // to pick out its hotspots; room_img_fk is the local row id
                                    // the image receives on insert.
                                    String room_img_pk = "";
                                    int room_img_fk =0;

                                    for (int i = 0; i < room_img_arr.length(); i++) {


                                        JSONObject obj = (JSONObject) room_img_arr.get(i);


                                        if (obj.length() > 0) {

                                            Cursor res2 = null;

                                            try {

                                                ContentValues p = new ContentValues();

                                                // Read first, so a missing room_img_pk aborts this
                                                // image before anything is inserted.
                                                room_img_pk=obj.getString("room_img_pk");
                                                p.put("room_fk", room_fk);
                                                p.put("slideno", obj.getString("slideno"));
                                                p.put("side", obj.getString("side"));
                                                p.put("icon_name", obj.getString("icon_name"));


                                                Splash_Activity.dp_adapter.insertData("room_images", p);

                                                // This local id replaces the server key in the
                                                // hotspot rows, linking them to this image.
                                                res2 = Splash_Activity.dp_adapter.db.rawQuery("select last_insert_rowid() as id_pk", null);

                                                if (res2.moveToFirst())
                                                    room_img_fk = res2.getInt(0);

                                                //hotspot_coords
                                                String hotspots = jObj.getString("hotspots");
                                                // The full hotspots array is parsed and scanned
                                                // again for every image, and only entries whose
                                                // room_img_pk equals this image's are inserted.
                                                // Example: images with server keys "3" and "9" make
                                                // two passes over the same array, and a hotspot
                                                // tagged "9" is inserted once, with the local id
                                                // given to image "9"; a hotspot matching no image is
                                                // never inserted.
                                                try {
                                                    hotspots_arr= new JSONArray(hotspots);

                                                    for (int j=0; j<hotspots_arr.length(); j++){

                                                        JSONObject obj2 = (JSONObject) hotspots_arr.get(j);

                                                        if (obj2.length() > 0) {
                                                            try{
                                                                // The comparison is on text, so the keys must match
                                                                // exactly as strings.
                                                                if(room_img_pk.equals(obj2.getString("room_img_pk"))) {

                                                                    ContentValues hp = new ContentValues();

                                                                    hp.put("room_img_fk", room_img_fk);
                                                                    hp.put("room_fk", room_fk);
                                                                    hp.put("output_no", obj2.getString("output_no"));
                                                                    hp.put("op_name", obj2.getString("op_name"));
                                                                    hp.put("icon_name", obj2.getString("icon_name"));
                                                                    hp.put("sno", obj2.getString("sno"));
                                                                    Splash_Activity.dp_adapter.insertData("hotspot_coords", hp);

                                                                }

                                                            }catch (Exception e){
                                                                String err=e.toString();
                                                                Log.e("hoyspot", "Hotspot Coords  Table error: "+err);

                                                            }
                                                        }

                                                    }



                                                }catch (JSONException e){
                                                    e.printStackTrace();
                                                }

                                            } catch (Exception e) {
                                                Log.e("room_images", "Room Images Table error: " + e);
                                            } finally {
                                                // Any failure in this image, including a missing
                                                // top-level hotspots key, is logged and the loop
                                                // moves on to the next image.
                                                if (res2 != null)
                                                    res2.close();
                                            }
                                        }

                                    }


                                }catch (JSONException e){
                                    e.printStackTrace();
                                }

                                //keypad_settings
                                String keypad_settings = jObj.getString("keypad_settings");
                                try{
                                    keypad_setting_arr = new JSONArray(keypad_settings);


                                    for (int i = 0; i < keypad_setting_arr.length(); i++) {


                                        JSONObject obj = (JSONObject) keypad_setting_arr.get(i);


                                        if (obj.length() > 0) {

                                            try {

                                                ContentValues p = new ContentValues();
                                                p.put("room_fk", room_fk);
                                                // Copies the eight columns output_no_1 to
                                                // output_no_8; if any is missing from an entry,
                                                // getString throws and the catch below drops that
                                                // whole keypad row.
                                                for(int k=1;k<=8;k++){
                                                    p.put("output_no_"+k, obj.getString("output_no_"+k));

                                                }
                                                p.put("keypad_count", obj.getString("keypad_count"));
                                                p.put("keypad_type", obj.getString("keypad_type"));
                                                p.put("comm_type", obj.getString("comm_type"));
                                                p.put("keypad_id", obj.getString("keypad_id"));
                                                p.put("keypad_no", obj.getString("keypad_no"));
                                                p.put("noofkeys", obj.getString("noofkeys"));

                                                Splash_Activity.dp_adapter.insertData("keypad_setting", p);


                                            } catch (Exception e) {
                                                Log.e("keypad_setting", "Keypad Setting Table error: " + e);
                                            }
                                        }

                                    }



                                }catch (JSONException e){
                                    e.printStackTrace();
                                }


                                //energy_consumption
                                String energy_consumption = jObj.getString("energy_consumption");
                                // Each entry stores its reading and timestamp as prev_wh and
                                // prev_datetime, with no room link.
                                try{
                                    energy_consumption_arr =new JSONArray(energy_consumption);

                                    for (int i = 0; i < energy_consumption_arr.length(); i++) {


                                        JSONObject obj = (JSONObject) energy_consumption_arr.get(i);


                                        if (obj.length() > 0) {

                                            try {

                                                ContentValues p = new ContentValues();
                                                p.put("prev_wh",obj.getString("prev_wh"));
                                                // The reply's field is named datetime, while the
                                                // local column is prev_datetime.
                                                p.put("prev_datetime",obj.getString("datetime"));

                                                Splash_Activity.dp_adapter.insertData("energy_consumption", p);


                                            } catch (Exception e) {
                                                Log.e("energy_consumption", "energy_consumption Table error: "+e);

                                            }
                                        }

                                    }

                                }catch (JSONException e){
                                    e.printStackTrace();
                                }

                                // Reached once every section has been attempted, whatever rows
                                // were skipped. finish removes this activity from the back stack,
                                // so going back from Login_Activity does not return to
                                // configuration.
                                progressDialog.dismiss();
                                Intent intent = new Intent(Config_Activity.this, Login_Activity.class);
                                // Passes the spinner's current text, "Local" or "Cloud", as the
                                // apptype extra.
                                intent.putExtra("apptype",(String) spinner.getSelectedItem());
                                startActivity(intent);
                                finish();


                            } else{

                                progressDialog.dismiss();
                                // getString throws if error_msg is absent, sending control to the
                                // catch below, which still dismisses the dialog.
                                msg = jObj.getString("error_msg");
                                toast(msg);

                            }


                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            toast(getString(R.string.verify_err) + e.getLocalizedMessage());
                        }
                    }


                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures land here, before any row has been written.
                        toast(getString(R.string.getdata_err));
                        progressDialog.hide();
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Posting params to verify url
                        Map<String, String> params = new HashMap<>();
                        // This endpoint expects the name under the key uname, unlike the username
                        // key used by login.
                        params.put("uname", username);
                        return params;
                    }
                };
                AndroidLoginController.getInstance().addToRequestQueue(strReq, REQ);
            }
}
