/*
 * Shows two knobs for a room's air conditioner, one for the set temperature and one for fan speed,
 * and talks to the controller over the socket held in Room_Activity. On creation a worker thread
 * asks the controller for its IO status and moves the knobs to the temperature and fan values
 * found in the reply. The save button starts another worker thread that reads the knobs, looks up
 * the thermostat type and id in the local rooms table, builds a command buffer and sends it to the
 * controller. Each worker shows the spinner and blocks touches on the UI thread before its work,
 * undoes both afterwards, and reports results through toast.
 */
package net.dralevo.aioha.aiohome;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.beppi.knoblibrary.Knob;

@SuppressWarnings("unused")
public class Temperature_Activity extends AppCompatActivity {
    BTimer timer;
    Toolbar toolbar = null;
    /**
     * Command code passed to readIOStatus when loading the current values.
     */
    char READ_IO_STATUS_CMD = 0x02;
    ProgressBar spinner = null;
    Context context = null;
    /**
     * Command code passed to setTemperatureAndFanSpeed when saving.
     */
    char SET_TEMP_FAN_CMD = 0x0D;
    /**
     * Written by the loading thread and read by the runnable it posts, so the UI update sees the
     * values from the reply; temperature holds degrees here, not the knob state.
     */
    int temperature = 0;
    int fanspeed = 0;
    /**
     * The temperature knob's state is the temperature minus 18, so state 0 stands for 18 degrees.
     */
    Knob temperatureKnob = null;
    Knob fanKnob = null;
    TextView save_btn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature);
        context = this;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        spinner = findViewById(R.id.progressBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        timer = new BTimer(29);

        temperatureKnob = findViewById(R.id.knob1);
        fanKnob = findViewById(R.id.knob2);
        save_btn = findViewById(R.id.save);

        // Loads the current values off the UI thread because the socket read blocks; every view
        // change is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte buffer[] = new byte[64];

                Temperature_Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.VISIBLE);
                        // Touches are blocked while the spinner shows, so the knobs and save
                        // button cannot be used before the load finishes.
                        getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });

                try {
                    // Reads only when a controller exists and its socket is connected; otherwise
                    // the knobs keep their layout defaults and the spinner is simply hidden.
                    if (Room_Activity.controller != null && Room_Activity.socket_id != null && Room_Activity.socket_id.isConnected()) {
                        int ret = Room_Activity.controller.readIOStatus(Room_Activity.socket_id, READ_IO_STATUS_CMD, buffer);
                        // A return of -1 means the read failed, and the knobs are left alone.
                        if (ret != -1) {
                            byte S1_status = buffer[1];
                            byte S0_status = buffer[0];
                            byte S3_status = buffer[3];
                            byte S2_status = buffer[2];
                            byte S5_status = buffer[5];
                            byte S4_status = buffer[4];
                            byte s7_status = buffer[7];
                            byte s6_status = buffer[6];
                            byte s9_status = buffer[9];
                            byte s8_status = buffer[8];
                            byte s11_status = buffer[11];
                            byte s10_status = buffer[10];
                            byte s13_status = buffer[13];
                            byte s12_status = buffer[12];
                            byte s14_status = buffer[14];
                            byte s15_status = buffer[15];
                            byte s16_status = buffer[16];
                            byte s17_status = buffer[17];
                            byte s18_status = buffer[18];
                            byte s19_status = buffer[19];
                            byte s20_status = buffer[20];
                            byte s21_status = buffer[21];
                            byte s22_status = buffer[22];
                            byte s23_status = buffer[23];
                            // In the reply, byte 24 holds the fan speed and byte 26 the
                            // temperature in degrees; both are signed bytes widened to int.
                            fanspeed = buffer[24];
                            byte TempC_status = buffer[25];
                            temperature = buffer[26];

                            Temperature_Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Converts degrees to knob state: a reply temperature of 24
                                    // gives state 6.
                                    temperatureKnob.setState(temperature - 18);
                                    fanKnob.setState(fanspeed);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
                // The catch above swallows every exception, so this runs whether or not the read
                // succeeded and touches always come back.
                Temperature_Activity.this.runOnUiThread(new Runnable() {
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
                            Temperature_Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    spinner.setVisibility(View.VISIBLE);
                                    getWindow().setFlags(
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                            });

                            // Knob state back to degrees: state 6 is sent as 24.
                            int temp = temperatureKnob.getState() + 18;
                            int fan = fanKnob.getState();

                            int ac_type = 0;
                            int ac_id = 0;
                            byte buffer[] = new byte[64];
                            byte tnfArray[] = new byte[2];
                            byte ac_buffer[];
                            int i = 0;
                            int j = 0;
                            Cursor room_cursor = null;

                            try {
                                try {
                                    // Takes the thermostat type and id from the first row of rooms
                                    // only; with no rows, or on a query error, both stay 0 and the
                                    // send below still goes ahead.
                                    room_cursor = Splash_Activity.dp_adapter.db.rawQuery("select thermostat_type,thermostat_id from rooms", null);
                                    if (room_cursor.moveToFirst()) {
                                        ac_type = room_cursor.getInt(0);
                                        ac_id = room_cursor.getInt(1);
                                    }
                                } catch (Exception e) {
                                    toast("Error while set A/C Temp & Fan. Error : " + e.getLocalizedMessage());
                                } finally {
                                    // The cursor is closed whether the query succeeded or threw.
                                    if (room_cursor != null)
                                        room_cursor.close();
                                }

                                // Byte 0 carries the thermostat type; bytes 1 to 3 stay zero, and
                                // the action data starts at index 4.
                                buffer[0] = (byte) ac_type;

                                // The pair handed to Get_Action_Buffer is fan speed first, then
                                // temperature.
                                tnfArray[0] = (byte) fan;
                                tnfArray[1] = (byte) temp;
                                i = 4;
                                // Types 1 and 2 copy the same action buffer; for any other type
                                // the controller gets a buffer with only byte 0 set. An action
                                // buffer longer than 60 bytes runs past the 64-byte buffer, and
                                // the resulting exception is reported by the outer catch.
                                if (ac_type == 2) {

                                    ac_buffer = Room_Activity.controller.Get_Action_Buffer(4, tnfArray, ac_id);

                                    j = 0;
                                    while (j < ac_buffer.length) {
                                        buffer[i] = ac_buffer[j];
                                        i++;
                                        j++;
                                    }
                                } else if (ac_type == 1) {

                                    ac_buffer = Room_Activity.controller.Get_Action_Buffer(4, tnfArray, ac_id);

                                    j = 0;
                                    while (j < ac_buffer.length) {
                                        buffer[i] = ac_buffer[j];
                                        i++;
                                        j++;
                                    }

                                }
                                // A result of zero or more counts as success.
                                if (Room_Activity.controller.setTemperatureAndFanSpeed(Room_Activity.socket_id, SET_TEMP_FAN_CMD, buffer) >= 0)
                                    toast("Temperature updated successfully");
                                else
                                    toast("Could not update Temperature");
                            } catch (Exception e) {
                                toast("Error while set A/C temperature. Error : " + e.getLocalizedMessage());
                            }
                            // Reached after success or a caught error, so the spinner is hidden
                            // and touches are restored in either case.
                            Temperature_Activity.this.runOnUiThread(new Runnable() {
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
     * Posts to the main looper so it can be called from the worker threads; it uses the context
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
