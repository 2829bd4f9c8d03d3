/*
 * Shows the rooms of the user's home as a grid and polls a cloud endpoint every few seconds for
 * the status of the user's room. Room names and icons come from the local database through the
 * static adapter owned by Splash_Activity. The inner AsyncTask loops in the background, calling
 * Status, which posts a Volley request. The reply is split into fields, turned into an energy rate
 * and other readings, and written into the toolbar1 menu. Menu actions post turn-off-all and
 * night-mode requests, confirm logout or reset, and wipe local tables before routing to another
 * screen.
 */
package net.dralevo.aioha.aiohome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Room_Activity_cloud extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; toast and the night-mode dialog use it as their context.
     */
    Context context = null;
    GridView grid = null;
    ProgressBar spinner = null;
    Toolbar toolbar = null, toolbar1 = null;
    String room_no = null;
    String[] room_name = null;
    /**
     * The current poller; onPause nulls it and onResume replaces it, so the grid click, onDestroy
     * and Status all read whichever instance is live.
     */
    IOStatus_AsyncThread ioasyctask = null;
    String[] room_icon_name = null;
    int id;
    private ProgressDialog progressDialog;
    Boolean exit = false;
    /**
     * room_pk is read once from the room query in onCreate; room_fk is re-read from the users
     * table before every request that needs it, and is sent to the server as "room_pk".
     */
    int room_pk =0,room_fk = 0;
    int[] room_img_pk = null;
    /**
     * Milliseconds the poller sleeps between two status requests.
     */
    int status_interval = 5000;
    /**
     * Static, so the inner task can scale pulse counts by it; it is parsed from the third column
     * of the room query in get_room_details.
     */
    static double conversion_factor;
    /**
     * Static handle to toolbar1's menu, set in onCreateOptionsMenu; onProgressUpdate writes its
     * readings into this menu, so the menu must exist before the first update is published.
     */
    static Menu disp_option_menu = null;

    public static String DATABASE_NAME;
    public static String DATABASE_NAME1;

    int[] room_img_rid = null;
    /**
     * The last reply's comma-separated fields; the grid click forwards this same array to
     * Action_Activity_cloud.
     */
    String[] status = null;

    /**
     * Sampled only once, in onCreate.
     */
    boolean check_internet = false;


    //region[Overrides]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //instance creation
        super.onCreate(savedInstanceState);
        // onCreate starts the poller only when a network is connected; otherwise it toasts and
        // finishes after two seconds, yet still builds the grid below in the meantime.
        setContentView(R.layout.activity_room);

        DATABASE_NAME = this.getString(R.string.db_file_path);
        DATABASE_NAME1 = this.getString(R.string.db_journal_file_path);

        context = this;
        // Offline, ioasyctask stays null here, and onResume, which runs right after onCreate,
        // starts a poller anyway because it only checks for a running task.
        check_internet = isInternetAvailable();
        if(check_internet)
        {
            ioasyctask = new IOStatus_AsyncThread();
            ioasyctask.execute();
        }
        else {
            Toast.makeText(getApplicationContext(), "Please check internet connection and try again...", Toast.LENGTH_LONG).show();
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar1 = findViewById(R.id.toolbar1);
        progressDialog = new ProgressDialog(this);
        setSupportActionBar(toolbar);
        spinner = findViewById(R.id.progressBar);
        grid = findViewById(R.id.grid);

        // Order matters: get_room_details sets room_pk, which get_room_img_details then uses to
        // select this room's images.
        get_room_details();

        get_room_img_details(room_pk);

        // One drawable id per icon name, in the same order as room_name, so grid position i pairs
        // name i with icon i.
        room_img_rid = new int[room_icon_name.length];

        for(int i=0; i < room_img_rid.length; i++)
        {
            room_img_rid[i] = this.getResourseId(context, room_icon_name[i], "drawable", this.getPackageName());
        }

        // The adapter receives parallel arrays: room_name[i] is drawn with room_img_rid[i].
        CustomGrid adapter = new CustomGrid(Room_Activity_cloud.this, room_name, room_img_rid);
        grid.setAdapter(adapter);

        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(Room_Activity_cloud.this, Action_Activity_cloud.class);
            intent.putExtra("room_pk", room_pk);
            // room_img_pk and room_name are filled from the same cursor row, so the clicked
            // position picks a matching key and name.
            intent.putExtra("room_img_pk", room_img_pk[position]);
            intent.putExtra("room_name", room_name[position]);
            intent.putExtra("status", status);

            // Stops polling before leaving; quit only sets a flag, so the loop ends once its
            // current sleep has elapsed.
            ioasyctask.quit();

            startActivity(intent);
        });
        Log.d("IOStatus_AsyncThread", "IOstatus thread started");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onPause has usually nulled the task by now; this covers a task that is still set.
        if(ioasyctask != null) {
            ioasyctask.quit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Nulling the field lets onResume create a fresh task, because a finished AsyncTask cannot
        // be executed again.
        if(ioasyctask != null) {
            ioasyctask.quit();
            ioasyctask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // execute() sets the status to RUNNING immediately, so the task started in onCreate is not
        // duplicated on the first resume.
        if(ioasyctask == null ||
                ioasyctask.getStatus() != AsyncTask.Status.RUNNING)
        {
            ioasyctask = new IOStatus_AsyncThread();
            ioasyctask.execute();
        }
    }

    //endregion

    //get resource id for image
    public int getResourseId(Context c, String resName, String resType, String resPackage) throws RuntimeException
    {
        // Looks up a resource id by name; getIdentifier returns 0 for an unknown name, and any
        // exception it throws is wrapped in a RuntimeException with a localized message.
        try
        {
            return c.getResources().getIdentifier(resName, resType, resPackage);
        }
        catch (Exception e)
        {
            throw new RuntimeException(this.getString(R.string.res_id_err), e);
        }
    }

    //get room no for which ios of same pi as that of user is being diplayed
    public void get_room_details() {
        //getting room/relay/switch details
        Cursor q1 = null;
        // Reads only the first row of the room query: column 0 is room_no, 1 is room_pk, 2 is the
        // conversion factor stored as text; with no rows all three keep their defaults.
        try{
            q1 = Splash_Activity.dp_adapter.db.rawQuery(this.getString(R.string.room_detail_qry),null);
            if(q1.moveToNext()){
                room_no = q1.getString(0);
                room_pk = q1.getInt(1);
                // Double.valueOf throws NumberFormatException on text that is not a number; the
                // catch below turns it into a toast.
                conversion_factor = Double.valueOf(q1.getString(2));
            }
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(), this.getString(R.string.Login_err) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        finally {
            if(q1 != null)
                q1.close();
        }
    }

    /**
     * Fills three parallel arrays sized by the row count, so an empty result gives zero-length
     * arrays and an empty grid.
     */
    public void get_room_img_details(int room_pk) {
        //getting room/relay/switch details
        Cursor q1 = null;
        try{
            q1 = Splash_Activity.dp_adapter.db.rawQuery(this.getString(R.string.room_img_detail_qry),new String[] {String.valueOf(room_pk)});

            // getCount fixes the array sizes before the loop, so idx never runs past the arrays.
            int len = q1.getCount();
            room_name = new String[len];
            room_icon_name = new String[len];
            room_img_pk = new int[len];

            int idx= 0;

            while(q1.moveToNext()){
                room_img_pk[idx] = q1.getInt(0);
                room_name[idx] = q1.getString(1);
                room_icon_name[idx] = q1.getString(2);
                idx++;
            }
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(), this.getString(R.string.Login_err) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        finally {
            if(q1 != null)
                q1.close();
        }
    }

    /**
     * Connectivity is checked through the legacy per-type NetworkInfo API, looking at the mobile
     * and Wi-Fi types only.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either network may be absent on a device. Only a CONNECTED state on either one counts as
        // online.
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }

    // region [Custom Classes]
    public class IOStatus_AsyncThread extends AsyncTask<Void, Long, Byte[]> {
        /**
         * Polling task: doInBackground loops until quit sets this flag, and volatile makes the
         * write from the UI thread visible to the loop.
         */
        private volatile boolean done = false;
        /**
         * cur_pulse and prev_pulse are meter pulse counts; energy_cons holds the last computed
         * rate in hundredths and is published again on polls where the count has not changed.
         */
        long cur_pulse = 0,prev_pulse = 0,energy_cons = 0,prev_time=0;


        /**
         * Posting to the main looper lets this toast be shown from the background thread.
         */
        protected void toast(final Context ctx, final String msg){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void quit() {
            done = true;
        }

        /**
         * Loads the stored baseline, then the room key, then loops one status request per
         * interval; interrupting the sleep, or any other uncaught error, is logged and ends the
         * loop.
         */
        @Override
        protected Byte[] doInBackground(Void... params) {
            Cursor q1 = null;
            try {
                try {
                    // Restores the pulse baseline saved by an earlier run; with no row or an
                    // error, prev_pulse stays 0, and updateStatus then seeds a new baseline.
                    q1 = Splash_Activity.dp_adapter.db.rawQuery("select prev_wh from energy_consumption",null);
                    if(q1.moveToFirst())
                        prev_pulse = q1.getLong(0);

                }catch (Exception e){

                }
                finally {
                    if(q1!=null)
                        q1.close();
                }
                //getting room/relay/switch details
                try
                {
                    // room_fk is read once here and reused by every poll of this task.
                    q1 = Splash_Activity.dp_adapter.db.rawQuery("select room_fk from users",null);
                    if(q1.moveToNext()){
                        room_fk = q1.getInt(0);
                    }
                }
                catch (Exception e){
                    toast(getApplicationContext(), Room_Activity_cloud.this.getString(R.string.Login_err) + e.getLocalizedMessage());
                }
                finally {
                    if(q1 != null)
                        q1.close();
                }
                // Status only queues the request and returns at once, so a new request is sent
                // roughly every status_interval ms whether or not the last reply has arrived.
                while(!done) {
                    Status(String.valueOf(room_fk));
                    Thread.sleep(status_interval);
                }
            }
            catch (Exception e){
                Log.e("Asyc Thread","Room_activity_cloud Asyc Thread Error: " + e);
            }
            return null;
        }

        /**
         * Parses one status reply and publishes energy, night mode, temperature, fan speed and
         * sensor mode; a reply with fewer than 14 fields, or a field that is not an integer,
         * throws and is silently dropped, so nothing is published.
         */
        protected void updateStatus(String[] status) {

            Cursor q2 = null;
            int i0=0,i1=0,i2=0,i3=0,i4=0,i5=0,i6=0,i7=0,i8=0,i9=0,i10=0,i11=0,i12=0,i13=0;
            try {
                // An empty field list sends the user to login and clears the back stack, so this
                // screen cannot be returned to. An empty reply splits into one empty field.
                if(status.length <= 0 || status[0].isEmpty())
                {
                    Intent i = new Intent(Room_Activity_cloud.this, Login_Activity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    Room_Activity_cloud.this.finish();
                    return;
                }
                // Field 11 is the pulse count used for energy; fields 0 to 8 are read only for the
                // all-zero check below.
                i0=Integer.parseInt(status[0]);
                i1=Integer.parseInt(status[1]);
                i2=Integer.parseInt(status[2]);
                i3=Integer.parseInt(status[3]);
                i4=Integer.parseInt(status[4]);
                i5=Integer.parseInt(status[5]);
                i6=Integer.parseInt(status[6]);
                i7=Integer.parseInt(status[7]);
                i8=Integer.parseInt(status[8]);
                i11=Integer.parseInt(status[11]);
                i12=Integer.parseInt(status[12]);
                i13=Integer.parseInt(status[13]);
                i10=Integer.parseInt(status[10]);
                i9=Integer.parseInt(status[9]);
                cur_pulse = i11;

                // First reading ever: store the count and the current time as the baseline, so the
                // energy rate is only computed once the count moves.
                if(prev_pulse == 0) {
                    prev_pulse = cur_pulse;
                    long first_time = System.currentTimeMillis();

                    ContentValues energy = new ContentValues();
                    energy.put("prev_wh", prev_pulse);
                    energy.put("prev_datetime", first_time+"");

                    Splash_Activity.dp_adapter.updateData(null,null,"energy_consumption",energy);
                }
                // The rate is computed only when the pulse count has changed; otherwise
                // energy_cons keeps its previous value.
                if(cur_pulse != prev_pulse) {

                    long cur_time = 0, cur_diff = 0;
                    double f = 0.0;
                    long pulse_diff = 0, db_prev_datetime = 0;
                    long db_prev_wh = 0;

                    try {
                        cur_time = System.currentTimeMillis();
                        // The stored row is the baseline from the last change: pulse count and
                        // epoch milliseconds as text.
                        q2 = Splash_Activity.dp_adapter.db.rawQuery("select prev_wh,prev_datetime from energy_consumption", null);
                        if(q2.moveToFirst()) {
                            db_prev_wh = q2.getLong(0);
                            db_prev_datetime = Long.parseLong(q2.getString(1));
                        }
                        // a negative stored time skips the energy calculation
                        if(db_prev_datetime >= 0) {
                            // A zero gap is raised to 1 ms so the division below stays finite.
                            cur_diff = cur_time - db_prev_datetime;
                            if(cur_diff == 0)
                                cur_diff = 1;
                            pulse_diff = cur_pulse - db_prev_wh;
                            // f is 3600 divided by the elapsed seconds, so pulses times factor
                            // times f is an hourly rate; for 5000 ms, f = 60/5 * 60 = 720.
                            f = 60d/(cur_diff*0.001d);
                            f *=60d;
                            // Rounded to two decimals, then scaled to a whole number of
                            // hundredths; for 2 pulses, factor 0.5 and f 720, this gives 720.00,
                            // stored as 72000 and shown as 720.0 Wh.
                            energy_cons = Math.round(round((pulse_diff*Room_Activity_cloud.conversion_factor)*f, 2)*100);
                            ContentValues enrgy = new ContentValues();
                            enrgy.put("prev_wh", cur_pulse);
                            enrgy.put("prev_datetime", cur_time+"");

                            Splash_Activity.dp_adapter.updateData(null,null,"energy_consumption",enrgy);
                        }
                    }
                    catch (Exception e){
                    }
                    finally {
                        if(q2!=null)
                            q2.close();
                        // Done in finally so the in-memory baseline moves forward even when the
                        // database step fails.
                        prev_pulse = cur_pulse;
                    }
                }
                // When fields 0 to 8 are all zero, the published energy is forced to 0 and the
                // stored rate is cleared for later polls.
                if(i0 == 0 && i1 == 0 && i2 == 0 && i3 == 0 && i4 == 0 && i5 == 0 && i6 == 0 && i7 == 0 && i8 == 0) {
                    energy_cons = 0;
                }
                // Field order matters to onProgressUpdate: energy, field 13 as night mode, 9 as
                // temperature, 10 as fan speed, 12 as sensor mode.
                publishProgress(energy_cons, (long) i13, (long) i9, (long) i10, (long) i12);
            }catch (Exception e){

            }
        }

        /**
         * BigDecimal with HALF_UP rounds a half upward, for example 1.235 to 1.24 when the double
         * holds that value exactly or just above it.
         */
        public double round(double value, int places) {
            BigDecimal bd = new BigDecimal(value);
            bd = bd.setScale(places, RoundingMode.HALF_UP);
            return bd.doubleValue();
        }

        /**
         * Runs on the UI thread and turns the five published values into menu titles; each item is
         * updated only if it is present in disp_option_menu.
         */
        protected void onProgressUpdate(Long... status_bits) {
            super.onProgressUpdate(status_bits);

            long energy = status_bits[0];
            long night_mode = status_bits[1];
            long temperature = status_bits[2];
            long fanspeed = status_bits[3];
            long sensor_mode = status_bits[4];
            double energy_wh = 0;
            String fanspd = "";

            // Fan speed 0 is shown as OFF, 4 as AUTO, and any other value as its number.
            if (fanspeed == 0)
                fanspd = "OFF";
            else if (fanspeed == 4)
                fanspd = "AUTO";
            else
                fanspd = fanspeed +"";

            // Undoes the scaling by 100 from updateStatus, so 72000 becomes 720.0.
            energy_wh = energy;
            energy_wh /= 100;

            MenuItem energy_item = Room_Activity_cloud.disp_option_menu.findItem(R.id.energy_consumption);
            if(energy_item != null)
                energy_item.setTitle((energy_wh) + " Wh \u26A1");

            MenuItem temperature_item = Room_Activity_cloud.disp_option_menu.findItem(R.id.temperature);
            if(temperature_item != null)
                temperature_item.setTitle(temperature + " "+ "\u00B0C"+" \uD83C\uDF21\uFE0F");

            MenuItem fan_item = Room_Activity_cloud.disp_option_menu.findItem(R.id.fanspeed);
            if(fan_item != null)
                fan_item.setTitle(fanspd+" "+"\u2622" );

            MenuItem nightmode = Room_Activity_cloud.disp_option_menu.findItem(R.id.night_mode);
            if(nightmode!=null) {
                // Night mode 0 selects one symbol for the title, and any other value selects the
                // other.
                if(night_mode==0)
                    nightmode.setTitle("\u2600\uFE0F");
                else
                    nightmode.setTitle("\u262A\uFE0F");
            }


            // Sensor mode 2 refreshes the static menu handle from toolbar1 and shows the sensor
            // icon; any other value hides that item.
            if(sensor_mode == 2) {
                Room_Activity_cloud.disp_option_menu = Room_Activity_cloud.this.toolbar1.getMenu();
                if(Room_Activity_cloud.disp_option_menu!=null) {
                    MenuItem sensor_item = Room_Activity_cloud.disp_option_menu.findItem(R.id.sensor_mode);
                    sensor_item.setIcon(R.drawable.ic_sensor).setVisible(true);
                }
            }
            else
                Room_Activity_cloud.disp_option_menu.findItem(R.id.sensor_mode).setVisible(false);

        }

        protected void onPostExecute(Byte[] status_bits) {
            super.onPostExecute(status_bits);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    // endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);

        // The options menu goes to the action bar, while menu_main goes to toolbar1, and the
        // status readings are written only into toolbar1's menu.
        toolbar1.inflateMenu(R.menu.menu_main);
        // Publishing this as a static field is what lets onProgressUpdate reach the toolbar1
        // items.
        disp_option_menu = toolbar1.getMenu();

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each branch that sends a request first re-reads room_fk from the users table, and sends
        // nothing when that table is empty.
        id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.logout) {
            showPopup();
            return true;
        } else if (id == R.id.set_temp_fan) {
            //start activity for setting temperature and fan speed
            Cursor q3 = null;
            try {
                // Only the first users row is used; the temperature screen receives its room key
                // as an extra.
                q3 = Splash_Activity.dp_adapter.db.rawQuery("select room_fk from users",null);
                if (q3.moveToNext()) {
                    room_fk = q3.getInt(0);
                    Intent intent = new Intent(Room_Activity_cloud.this, Temperature_Activity_cloud.class);
                    intent.putExtra("room_fk", room_fk);
                    startActivity(intent);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), this.getString(R.string.get_detail) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            finally {
                if(q3!=null)
                    q3.close();
            }
        } else if (id == R.id.turn_off_all) {
            //turn off all ios of the user's room
            Cursor q3 = null;
            try {
                q3 = Splash_Activity.dp_adapter.db.rawQuery("select room_fk from users", null);
                if (q3.moveToNext()) {
                    room_fk = q3.getInt(0);
                    Turn_off_all(String.valueOf(room_fk));
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), this.getString(R.string.get_detail) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                if (q3 != null)
                    q3.close();
            }
        } else if (id == R.id.enbl_night_mode) {
            //ask whether to enable or disable night mode

            AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Night Mode");
            alertDialogBuilder.setMessage("Do you want to enable / disable the Night Mode ?");
            alertDialogBuilder.setCancelable(false);

            // Enable sends action "1" and Disable sends action "2" to the night-mode endpoint.
            alertDialogBuilder.setPositiveButton("Enable",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    Cursor q3 = null;
                    try {
                        q3 = Splash_Activity.dp_adapter.db.rawQuery("select room_fk from users", null);
                        if (q3.moveToNext()) {
                            room_fk = q3.getInt(0);
                            Night_mode(String.valueOf(room_fk),String.valueOf(1));
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), Room_Activity_cloud.this.getString(R.string.get_detail) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        if (q3 != null)
                            q3.close();
                    }

                }
            });

            alertDialogBuilder.setNegativeButton("Disable",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    Cursor q3 = null;
                    try {
                        q3 = Splash_Activity.dp_adapter.db.rawQuery("select room_fk from users", null);
                        if (q3.moveToNext()) {
                            room_fk = q3.getInt(0);
                            Night_mode(String.valueOf(room_fk),String.valueOf(2));
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), Room_Activity_cloud.this.getString(R.string.get_detail) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        if (q3 != null)
                            q3.close();
                    }
                }
            });

            // Close dismisses the dialog and sends nothing, which is the only way out since the
            // dialog cannot be cancelled.
            alertDialogBuilder.setNeutralButton("Close",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which) { }});

            alertDialogBuilder.show();
        }
        else if(id == R.id.reset)
        {
            showPopup1();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //to display some messages
    protected void toast(final String msg){
        // Posts to the main looper so Volley callbacks and other callers can show a toast from any
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Confirmation dialog; only the Logout button calls logout, and Cancel simply closes it.
     */
    private void showPopup() {
        //Show dialog for logout confirmation
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
        builder.setMessage(this.getString(R.string.confirm_logout))
                .setPositiveButton("Logout", (dialog, id) -> {
                    logout();
                })
                .setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Confirmation dialog for reset; it shows the same message string as the logout dialog.
     */
    private void showPopup1() {
        //Show dialog for reset confirmation
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setMessage(this.getString(R.string.confirm_logout))
                .setPositiveButton("Reset", (dialog, id) -> {
                    reset();
                })
                .setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * The first back press shows a hint and arms exit for three seconds; a second press inside
     * that window opens the logout confirmation instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if(exit){
            showPopup();
        }
        else{
            Toast.makeText(this, this.getString(R.string.back_logout), Toast.LENGTH_SHORT).show();
            exit = true;
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    /**
     * Reset deletes the rows of six local tables, then restarts at Splash_Activity in a cleared
     * task; any failure while deleting skips the restart.
     */
    private void reset() {
        // The default back handling finishes this activity first, before the database work starts.
        super.onBackPressed();
        try {
            ContentValues ins_data = new ContentValues();
            ins_data.put("logged_in", "0");
            Splash_Activity.dp_adapter.db.delete("users", null, null);
            Splash_Activity.dp_adapter.db.delete("rooms", null, null);
            Splash_Activity.dp_adapter.db.delete("energy_consumption", null, null);
            Splash_Activity.dp_adapter.db.delete("room_images", null, null);
            Splash_Activity.dp_adapter.db.delete("hotspot_coords", null, null);
            Splash_Activity.dp_adapter.db.delete("keypad_setting", null, null);

            Intent i = new Intent(Room_Activity_cloud.this, Splash_Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } catch (Exception ex) {
        }
    }
    /**
     * Logout marks the users table as logged out, then always opens Login_Activity in a new
     * cleared task, even when the update fails.
     */
    private void logout() {
        super.onBackPressed();
        try {
            ContentValues ins_data = new ContentValues();
            ins_data.put("logged_in", "0");
            Splash_Activity.dp_adapter.updateData(null, null, "users", ins_data);
        } catch (Exception ex) {
        }

        Intent i = new Intent(Room_Activity_cloud.this, Login_Activity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Posts the room key to the turn-off endpoint; the progress dialog is hidden on every outcome:
     * success, an error flag, unparsable JSON, or a network error.
     */
    private void Turn_off_all(String room_fk) {

        String tag_string_req = this.getString(R.string.trun_off_all);

        progressDialog.setMessage(this.getString(R.string.turn_off));
        progressDialog.show();

        // The reply must be JSON with a boolean "error" field; a missing field throws
        // JSONException and is shown as an error toast.
        StringRequest strReq = new StringRequest(Request.Method.POST, Utils.Turn_OFF, response -> {
            try {
                JSONObject res1 = new JSONObject(response);
                boolean error = res1.getBoolean("error");

                if (!error) {
                    toast("All IOs are Turned OFF");
                    progressDialog.hide();
                } else {
                    progressDialog.hide();
                    toast("Could not turn off all ios");
                }
            } catch (JSONException e) {
                progressDialog.hide();
                toast("Error. " + e.getLocalizedMessage());
            }
        }, error -> {
            progressDialog.hide();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("room_pk", room_fk);
                return params;
            }
        };

        AndroidLoginController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Same request pattern as Turn_off_all, with an extra "action" parameter taken from the
     * night-mode dialog.
     */
    private void Night_mode(String room_fk, String action) {

        String tag_string_req = this.getString(R.string.Nightmode);

        progressDialog.setMessage(this.getString(R.string.setNightmode));
        progressDialog.show();

        StringRequest strReq_pi = new StringRequest(Request.Method.POST, Utils.Night_MODE, response -> {
            try {
                JSONObject res1 = new JSONObject(response);
                boolean error = res1.getBoolean("error");
                if (!error) {
                    toast("night mode changed");
                    progressDialog.hide();
                } else {
                    toast("Could not change night mode");
                    progressDialog.hide();
                }
            } catch (JSONException e) {
                toast("Error. " +e.getLocalizedMessage());
                progressDialog.hide();
            }
        }, error -> {
            Log.e("night mode", "nightmode change Error: " + error.getMessage());
            progressDialog.hide();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("room_pk", room_fk);
                params.put("action", action);
                return params;
            }
        };

        AndroidLoginController.getInstance().addToRequestQueue(strReq_pi, tag_string_req);
    }

    /**
     * Sends one status request for the room. On success it stores the split "user" field and
     * passes it to the live poller; on an error flag it may wipe local data and return to
     * configuration.
     */
    private void Status(String room_fk) {
        String tag_string_req = this.getString(R.string.status);

        StringRequest strReq = new StringRequest(Request.Method.POST, Utils.Get_STATUS, response -> {
            try {
                JSONObject res1 = new JSONObject(response);
                boolean error = res1.getBoolean("error");
                if (!error) {
                    // split(",") on an empty string yields one empty field, which updateStatus
                    // treats as a signal to go back to login.
                    this.status = res1.getString("user").split(",");
                    // After onPause has nulled the task, a reply that arrives late is still stored
                    // in status but is not parsed.
                    if (this.ioasyctask != null)
                        this.ioasyctask.updateStatus(status);
                } else {
                    // Only a message equal to the response_msg string resource triggers the wipe
                    // and the move to Config_Activity; "Could not get status" is toasted on every
                    // error reply.
                    if(res1.getString("msg").equals(this.getString(R.string.response_msg))) {
                        Toast.makeText(this, this.getString(R.string.usr_warn), Toast.LENGTH_SHORT).show();
                        deleteDBFiles();
                        startActivity(new Intent(this, Config_Activity.class));
                        finish();
                    }

                    toast("Could not get status");
                }
            } catch (JSONException e) {
                toast("Error. " +e.getLocalizedMessage());
            }
        }, error -> {
            Log.e("get status", "Room_activity_cloud Error: " + error.getMessage());
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("room_pk", room_fk);
                return params;
            }
        };

        AndroidLoginController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Deletes every row of the same six tables that reset clears, ignoring any failure; unlike
     * reset it does not navigate.
     */
    private void deleteDBFiles() {
        try {
            ContentValues ins_data = new ContentValues();
            ins_data.put("logged_in", "0");
            Splash_Activity.dp_adapter.db.delete("users", null, null);
            Splash_Activity.dp_adapter.db.delete("rooms", null, null);
            Splash_Activity.dp_adapter.db.delete("energy_consumption", null, null);
            Splash_Activity.dp_adapter.db.delete("room_images", null, null);
            Splash_Activity.dp_adapter.db.delete("hotspot_coords", null, null);
            Splash_Activity.dp_adapter.db.delete("keypad_setting", null, null);
        } catch (Exception ex) {
        }
    }
}
