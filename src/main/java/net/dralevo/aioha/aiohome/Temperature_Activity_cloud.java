/*
 * Loads and saves the same two knobs through a web service instead of a controller socket. The
 * room comes from the room_fk intent extra, and both Get_temp and Set_temp send it as room_pk in a
 * Volley POST to the URLs in Utils. Get_temp parses a comma separated temperature and fan speed
 * from the reply and sets the knobs in its response listener, while the save button reads the
 * knobs and passes their values to Set_temp. Both paths report results through toast, but HTTP
 * failures are only logged.
 */
package net.dralevo.aioha.aiohome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import it.beppi.knoblibrary.Knob;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Temperature_Activity_cloud extends AppCompatActivity {
    BTimer timer;
    private ProgressDialog progressDialog;
    /**
     * Room key from the room_fk intent extra, 0 when the extra is missing; sent as room_pk in both
     * requests.
     */
    int room_fk;
    Toolbar toolbar = null;
    char READ_IO_STATUS_CMD = 0x02;
    ProgressBar spinner = null;
    Context context = null;
    char SET_TEMP_FAN_CMD = 0x0D;
    /**
     * Once a reply is parsed this holds the knob state (degrees minus 18), not degrees as in the
     * socket-based activity.
     */
    int temperature = 0;
    int fanspeed = 0;
    Knob temperatureKnob = null;
    Knob fanKnob = null;
    TextView save_btn = null;
    /**
     * Parts of the last get reply split on commas: index 0 is the temperature in degrees, index 1
     * the fan speed.
     */
    String[] getTemp = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature);
        context = this;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressDialog = new ProgressDialog(this);
        spinner = findViewById(R.id.progressBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        room_fk = intent.getIntExtra("room_fk",0);

        timer = new BTimer(29);

        temperatureKnob = findViewById(R.id.knob1);
        fanKnob = findViewById(R.id.knob2);
        save_btn = findViewById(R.id.save);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Temperature_Activity_cloud.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.VISIBLE);
                        getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });

                try {
                    // Get_temp builds the request and hands it to the queue; the knobs are set
                    // later from its response listener, so the spinner is hidden once the request
                    // is handed off rather than when the reply arrives.
                    Get_temp(String.valueOf(room_fk));

                } catch (Exception e) {
                }
                Temperature_Activity_cloud.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
            }
        }).start();

        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Temperature_Activity_cloud.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    spinner.setVisibility(View.VISIBLE);
                                    getWindow().setFlags(
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                            });

                            // Knob state back to degrees, so state 6 is sent as 24.
                            int temp = temperatureKnob.getState() + 18;

                            int fan = fanKnob.getState();
                            // Values go out as decimal strings because Volley form parameters are
                            // strings.
                            Set_temp(String.valueOf(room_fk),String.valueOf(temp),String.valueOf(fan));
                            Temperature_Activity_cloud.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    spinner.setVisibility(View.GONE);
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                            });
                        }
                    }).start();
                } catch (Exception e) {
                }
            }
        });
    }
    /**
     * Requests the stored temperature and fan speed for a room. The reply is read as JSON with a
     * boolean error and, when that is false, a user string such as 24,2, which gives temperature
     * state 6 and fan speed 2.
     */
    private void Get_temp(final String room_pk) {



        String tag_string_req = getString(R.string.get_temp);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Utils.Get_Temp, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when error is missing or not a boolean,
                    // which ends in the toast below.
                    boolean error = jObj.getBoolean("error");
                    if (!error) {
                        String data1 = jObj.getString("user");
                        getTemp = data1.split(",");
                        // Subtracts 18 here so the field already holds the knob state.
                        temperature = Integer.parseInt(getTemp[0])-18;
                        fanspeed = Integer.parseInt(getTemp[1]);
                        Temperature_Activity_cloud.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                temperatureKnob.setState(temperature);
                                fanKnob.setState(fanspeed);
                            }
                        });



                    } else {

                        toast("Error getting temperature value");

                    }
                } catch (JSONException e) {
                    toast("Error. "+e.getLocalizedMessage());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; the user sees no toast and the knobs
                // keep their defaults.
                Log.e("temp activity", "gettemp Error: " + error.getMessage());

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("room_pk", room_pk);

                return params;
            }

        };

// Adding request to request queue
        AndroidLoginController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    /**
     * Sends the room key, the temperature in degrees and the fan speed; the error flag in the JSON
     * reply decides which toast is shown.
     */
    private void Set_temp(final String room_pk,final String temperature,final String fanspeed) {



        String tag_string_req = getString(R.string.set_temp);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Utils.Set_Temp, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {



                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    if (!error) {
                        toast("Temperature updated successfully");

                    } else {
                        toast("Could not update Temperature");

                    }
                } catch (JSONException e) {
                    toast("Error. "+e.getLocalizedMessage());
                }

            }
        },new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures here are only logged, so a save that never reaches the server shows no
                // message.
                Log.e("temp activity", "settemp Error: " + error.getMessage());

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("room_pk", room_pk);
                params.put("temperature", temperature);
                params.put("fanspeed", fanspeed);


                return params;
            }

        };

// Adding request to request queue
        AndroidLoginController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Posts to the main looper so worker threads and listeners can call it; it uses the context
     * set in onCreate.
     */
    protected void toast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
