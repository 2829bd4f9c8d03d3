/*
 * Shows one room's outputs as a grid of on/off icons, polls a server for their live state and
 * sends a toggle request when an item is tapped. onCreate loads the room's rows from the local
 * hotspot_coords table into shared static arrays and paints the status passed in the intent
 * through updateStatus. An IOStatus_AsyncThread calls Status every status_interval ms, and each
 * reply flows through updateStatus1 and onProgressUpdate into the arrays and grid. A tap runs
 * doAction on a worker thread and raises read_stop_flag, which pauses the poll loop meanwhile.
 */
package net.dralevo.aioha.aiohome;

import android.content.Context;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns the grid and the poll task, while the five static output arrays are parallel,
 * indexed by grid position, and reallocated by get_output_details on each onCreate, so a second
 * instance replaces the first one's data.
 */
public class Action_Activity_cloud extends AppCompatActivity {

    /**
     * Output number per grid position, in ascending order as read from hotspot_coords; the same
     * number may appear at several positions, which multi_map_opt records.
     */
    static int[] output_no;
    /**
     * Current state per position, 0 or 1; a tap toggles from this value, and every decoder and tap
     * writes it together with output_img_rid.
     */
    static int[] output_status;
    /**
     * Drawable id per position for the icon name plus "on" or "off"; 0 when getIdentifier finds no
     * such drawable.
     */
    static int [] output_img_rid;
    static String[] output_name;
    /**
     * Base icon name per position; "on" or "off" is appended to it to pick the drawable.
     */
    static String[] output_icon_name;

    int key_no ;
    int room_pk ;
    int room_img_pk;
    String room_name = null;
    int comm_type;
    int keypad_type;
    int keypad_id;
    int keypad_no;
    int room_fk;
    /**
     * Set by the tap worker thread while it queues an action; the poll loop in doInBackground
     * waits at its top while this is true, and volatile makes the change visible across those
     * threads.
     */
    static volatile boolean read_stop_flag;

    Context context = null;
    ProgressBar spinner = null;
    GridView grid = null;
    IOStatus_AsyncThread myasyctask = null;
    CustomGrid adapter = null;
    /**
     * Milliseconds the poll loop sleeps between Status requests.
     */
    int  status_interval = 2000;
        boolean check_internet=false;

    /**
     * Output number to the grid positions that use it, joined by "##", built in get_output_details
     * and read when a tap succeeds.
     */
    HashMap<Integer,String> multi_map_opt=new HashMap<Integer, String>();

    /**
     * Last status reply split on commas; nine integer fields are expected by both decoders.
     */
    String[] status=null;
    String[] status1=null;

    Toolbar toolbar = null;

    /**
     * Order matters here: the poll task starts first when online, then the arrays are filled,
     * icons set to off, the intent's status applied and room_fk read for taps. Without a
     * connection a toast is shown and finish is posted 2000 ms later, while the rest of onCreate
     * still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);
        context = Action_Activity_cloud.this;

        toolbar= findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Intent intent = this.getIntent();
        room_pk=intent.getIntExtra("room_pk",0);
        room_img_pk=intent.getIntExtra("room_img_pk",0);
        room_name = intent.getStringExtra("room_name");
         // Nine-field status array from the caller, decoded once by updateStatus below; null only
         // hides the spinner.
         status1 =intent.getStringArrayExtra("status");

        spinner=findViewById(R.id.progressBar);
        grid=findViewById(R.id.grid);

        setTitle(room_name);
        check_internet=isInternetAvailable();
        if (check_internet)
        {
            myasyctask = new IOStatus_AsyncThread();
            myasyctask.execute();
        }
        else
        {
            Toast.makeText(getApplicationContext(),"Please check internet connection and try again...",Toast.LENGTH_LONG).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
        }
        // Must run before the icon loop and updateStatus, since both index the arrays it
        // allocates; with no rows they are empty and the grid shows nothing.
        get_output_details();
        // Every item starts with its "off" drawable; updateStatus and the poll replies switch them
        // afterwards.
        for (int i = 0; i < output_icon_name.length; i++) {
            output_img_rid[i] = getResourseId(context, output_icon_name[i] + "off", "drawable", getPackageName());
        }

        adapter=new CustomGrid(Action_Activity_cloud.this, output_name,output_img_rid);
        grid.setAdapter(adapter);

        // Decoding runs on a worker thread; the spinner and the touch block stay until it
        // finishes.
        updateStatus(status1);

        // room_fk of the first users row is the room_pk each tap sends; if the table is empty it
        // stays 0.
        Cursor cursor = null;
        try {
            cursor = Splash_Activity.dp_adapter.db.rawQuery("select room_fk from users",null);
            if (cursor.moveToNext()) {
                room_fk = cursor.getInt(0);
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),getString(R.string.get_detail) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The request and icon update run on a new thread so the click handler returns at once;
        // without a connection only a toast is shown.
        grid.setOnItemClickListener((parent, v, position, id) ->{
            boolean isAvailable=  isInternetAvailable();
            if(isAvailable)
            {
                new Thread(() -> {
                    try {
                        // Pauses the poll loop until the finally block clears it.
                        read_stop_flag = true;
                        final int key = output_no[position];
                        boolean success = false;
                        // Toggle from the stored state: a position showing 1 sends action 0, and
                        // one showing 0 sends 1.
                        int opt = output_status[position];
                        if (opt == 1) {
                            opt = 0;
                        } else if (opt == 0) {
                            opt = 1;
                        }

                        // doAction returns true once the request is queued, so the icons below
                        // change before the server answers; the next poll reply then sets them to
                        // what the server reports.
                        success = doAction(room_fk, key, opt);

                        if (success) {
                            final int c_opt = opt;
                            runOnUiThread(() -> {
                                // every grid item bound to the same output number changes together
                                if (c_opt == 1) {
                                    // With multi_map_opt holding "0##1" for the key, positions 0
                                    // and 1 each get their own "on" drawable and state 1.
                                    final String[] ops = multi_map_opt.get(key).split("##");
                                    for (int i = 0; i < ops.length; i++) {
                                        int p = Integer.parseInt(ops[i]);
                                        int resouse_id = getResourseId( context, output_icon_name[p]+"on", "drawable", getPackageName());
                                        output_img_rid[p] = resouse_id;
                                        output_status[p] = 1;
                                    }
                                } else {
                                    final String[] ops = multi_map_opt.get(key).split("##");
                                    for (int i = 0; i < ops.length; i++) {
                                        int p = Integer.parseInt(ops[i]);
                                        int resouse_id = getResourseId(context,output_icon_name[p]+"off", "drawable", getPackageName());
                                        output_img_rid[p] = resouse_id;
                                        output_status[p] = 0;
                                    }
                                }
                                // A new adapter is built and set rather than notifying the old
                                // one, which redraws the whole grid.
                                adapter=new CustomGrid(Action_Activity_cloud.this, output_name,output_img_rid);
                                grid.setAdapter(adapter);
                            });
                        }

                    } catch (Exception e) {
                    } finally
                    {
                        // Cleared even when doAction or the post throws, so the poll loop resumes;
                        // the UI runnable is only posted here, not waited for.
                        read_stop_flag=false;
                    }
                }).start();
            }
            else
            {
                toast("please check internet connection");
            }

        });

    }
    /**
     * quit only sets the done flag; the task ends at its next check, after at most one
     * status_interval sleep.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myasyctask != null) {
            myasyctask.quit();
        }
    }


    /**
     * Stops polling while the activity is hidden and drops the reference, which Status checks
     * before passing on a late reply.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(myasyctask != null)
        {
            myasyctask.quit();
            myasyctask = null;
        }
    }


    /**
     * Starts a new poll task after onPause, and also on first show when onCreate skipped it, since
     * no connectivity check is made here. AsyncTask.execute uses the serial executor, so the new
     * task begins only after a quit one has returned.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(myasyctask == null || myasyctask.getStatus() != AsyncTask.Status.RUNNING)
        {
            myasyctask = new IOStatus_AsyncThread();
            myasyctask.execute();
        }
    }


    /**
     * Only the mobile and Wi-Fi network types are checked.
     */
    public boolean isInternetAvailable(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected on either mobile or Wi-Fi counts as available; either may be absent on a device.
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) ;
    }

    /**
     * Decodes a nine-field status array on a worker thread, posts one icon update per grid
     * position to the UI thread, then posts the spinner removal; the posts run in order, so
     * touches come back only after every update. A short array or a bad field is swallowed before
     * any position changes, and the finally block still hides the spinner.
     */
    protected void updateStatus(String [] status)
    {
        new Thread(() -> {
            runOnUiThread(() ->
            {
                spinner.setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            });

            // A null array skips decoding and only hides the spinner.
            if (status != null) {
                try {

                    String ipt = status[0];
                    String ipt1 = status[1];
                    String ipt2 = status[2];
                    String aux = status[3];
                    String Relay = status[4];
                    String dipt = status[5];
                    String id = status[6];
                    String id1 = status[7];
                    String io =  status[8];


                    // Each field must be a decimal integer; one bad field throws here and no
                    // position is updated.
                    int ip0 = Integer.parseInt(ipt);
                    int ip1 = Integer.parseInt(ipt1);
                    int ip2 = Integer.parseInt(ipt2);
                    int ip3 = Integer.parseInt(aux);
                    int ip4 = Integer.parseInt(Relay);
                    int ip5 = Integer.parseInt(dipt);
                    int ip6 = Integer.parseInt(id);
                    int ip7 = Integer.parseInt(id1);
                    int ip8 = Integer.parseInt(io);

                    // binary digits reversed so that index k is bit k
                    char[] a = Integer.toBinaryString(ip0).toCharArray();
                    char[] iout0 = new StringBuilder(new String(a)).reverse().toString().toCharArray();

                    char[] b = Integer.toBinaryString(ip1).toCharArray();
                    char[] iout1 = new StringBuilder(new String(b)).reverse().toString().toCharArray();

                    char[] c = Integer.toBinaryString(ip2).toCharArray();
                    char[] iout2 = new StringBuilder(new String(c)).reverse().toString().toCharArray();

                    char[] d = Integer.toBinaryString(ip3).toCharArray();
                    char[] iout3 = new StringBuilder(new String(d)).reverse().toString().toCharArray();

                    char[] e = Integer.toBinaryString(ip4).toCharArray();
                    char[] iout4 = new StringBuilder(new String(e)).reverse().toString().toCharArray();

                    char[] f = Integer.toBinaryString(ip5).toCharArray();
                    char[] iout5 = new StringBuilder(new String(f)).reverse().toString().toCharArray();

                    char[] g = Integer.toBinaryString(ip6).toCharArray();
                    char[] iout6 = new StringBuilder(new String(g)).reverse().toString().toCharArray();

                    char[] h = Integer.toBinaryString(ip7).toCharArray();
                    char[] iout7 = new StringBuilder(new String(h)).reverse().toString().toCharArray();

                    char[] i = Integer.toBinaryString(ip8).toCharArray();
                    char[] iout8 = new StringBuilder(new String(i)).reverse().toString().toCharArray();

                    // Key ranges per field: 0-15 field 0, 16-31 field 1, 32-39 field 2, 100-115
                    // field 3, 116-131 field 4, 132-139 field 5, 200-215 field 6, 216-231 field 7,
                    // 232-239 field 8. Bit (key minus range start) gives the state; field 1 = "5"
                    // reverses to "101", so keys 16 and 18 are on and 17 is off.
                    for (int j = 0; j < output_no.length; j++) {
                        int io_status = 0;
                        int key_no = output_no[j];
                        // A key outside every range, or past the last digit of its field, keeps
                        // io_status 0 and shows off; bits above what a range covers are ignored.
                        if (key_no >= 0 && key_no <= 15) {
                            for (int k = 0; k < iout0.length; k++) {
                                if (iout0[k] == '1' && k == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 16 && key_no <= 31) {
                            for (int k = 0, y = 16; k < iout1.length; k++, y++) {
                                if (iout1[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 32 && key_no <= 39) {
                            for (int k = 0, y = 32; k < iout2.length; k++, y++) {
                                if (iout2[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 100 && key_no <= 115) {
                            for (int k = 0, y = 100; k < iout3.length; k++, y++) {
                                if (iout3[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 116 && key_no <= 131) {

                            for (int k = 0, y = 116; k < iout4.length; k++, y++) {
                                if (iout4[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 132 && key_no <= 139) {
                            for (int k = 0, y = 132; k < iout5.length; k++, y++) {
                                if (iout5[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 200 && key_no <= 215) {
                            for (int k = 0, y = 200; k < iout6.length; k++, y++) {
                                if (iout6[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 216 && key_no <= 231) {
                            for (int k = 0, y = 216; k < iout7.length; k++, y++) {
                                if (iout7[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 232 && key_no <= 239) {
                            for (int k = 0, y = 232; k < iout8.length; k++, y++) {
                                if (iout8[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        // Copies for the lambda, which runs later on the UI thread.
                        final int pos = j;
                        final int state = io_status;
                        runOnUiThread(() ->
                        {
                            if (state == 1) {
                                int resouse_id = getResourseId(context, output_icon_name[pos] + "on", "drawable", getPackageName());
                                output_img_rid[pos] = resouse_id;
                                output_status[pos] = 1;
                            } else {
                                int resouse_id = getResourseId(context,output_icon_name[pos] + "off", "drawable", getPackageName());
                                output_img_rid[pos] = resouse_id;
                                output_status[pos] = 0;
                            }
                            // The adapter is rebuilt once per position, so n outputs give n full
                            // redraws.
                            adapter = new CustomGrid(Action_Activity_cloud.this, output_name, output_img_rid);
                            grid.setAdapter(adapter);
                        });

                    }
                } catch (Exception e)
                {
                } finally
                {
                    // Posted after all position updates, so the spinner goes away last.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            spinner.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        spinner.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
            }
        }).start();
    }
    /**
     * Queues one POST with room_pk to the status endpoint; on error false the "user" string is
     * split on commas and handed to the current poll task. Network failures are only logged and
     * error true shows a toast, leaving the icons unchanged.
     */
    private  void Status(final String room_pk){
        String tag_string_req = getString(R.string.status_action);
        StringRequest strReq = new StringRequest(Method.POST,
                Utils.Get_STATUS_Action, (String response) -> {
            try {
                // The reply is JSON with a boolean "error" and a "user" string.
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean("error")) {
                    String bb=jObj.getString("user");
                    // Kept in the field as well; a reply with fewer than nine fields is caught
                    // inside updateStatus1.
                    status= bb.split(",");
                    // onPause drops the task, and a reply can still arrive after that.
                    if (myasyctask != null) {
                        myasyctask.updateStatus1(status);
                    }
                }
                else
                {
                    toast("Could not get status");
                }
            } catch (JSONException e) {
                toast("Error. "+e.getLocalizedMessage());
            }
        }, (VolleyError error) -> {
                Log.e("get status", "Status Error: " + error.getMessage());
            }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("room_pk", room_pk);
                return params;
            }
        };
        // Adding request to request queue
        AndroidLoginController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Returns false only when building or queuing the request throws; the server's answer arrives
     * later in Ioaction's listener and has no effect on this result.
     */
    public boolean doAction(int room_pk, int op_no, int action) {
        boolean flag = false;
        try {
            Ioaction(String.valueOf(room_pk), String.valueOf(op_no),String.valueOf(action));
            flag = true;

        } catch (Exception e) {
        }
        return flag;
    }



    /**
     * Blocks touches until the reply arrives or the request fails, and every outcome hides the
     * spinner. The two known "user" messages are only shown; the spinner is cleared the same way
     * for them.
     */
    private  void Ioaction(final String room_pk, final String op_no, final String action){
        String tag_string_req = getString(R.string.set_IO);
        // Ioaction is called from the tap worker thread, so the spinner and touch block are set
        // through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
        StringRequest strReq = new StringRequest(Method.POST,
                Utils.Doaction, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    // The two known failure messages both arrive with error false; the icons
                    // already switched by the tap stay as they are until the next poll.
                    if (!jObj.getBoolean("error")) {
                        String bb=jObj.getString("user");

                        if(bb.equals("please wait maintenance process on going"))
                        {
                            toast(bb);
                        }
                        else if(bb.equals("Action Failed please try again"))
                        {
                            toast(bb);
                        }

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                spinner.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });
                    }
                    else
                    {
                        toast("Could not update action");
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                spinner.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });
                    }
                } catch (JSONException e) {
                    toast("Error. "+e.getLocalizedMessage());
                    spinner.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("get status", "Action Error: " + error.getMessage());
                spinner.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sent as form fields: room_pk is the users room_fk, op_no the output number and
                // action 0 or 1.
                params.put("room_pk", room_pk);
                params.put("op_no", op_no);
                params.put("action", action);
                return params;
            }

        };

        // Adding request to request queue
        AndroidLoginController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }


    /**
     * Reads the hotspot_coords rows for room_pk and room_img_pk, ordered by output_no, into the
     * five static arrays, one position per row, and records shared output numbers in
     * multi_map_opt. It reads the room_pk field, which the poll task's doInBackground also
     * assigns. Any exception is shown in a toast.
     */
    public void get_output_details() {
        Cursor cursor = null;
        try {
            String[] args = new String[] { String.valueOf(room_pk), String.valueOf(room_img_pk) };
            cursor = Splash_Activity.dp_adapter.db.rawQuery("select output_no,op_name,icon_name from hotspot_coords where room_fk = ? and room_img_fk = ? order by output_no asc", args);
            // All five arrays are sized to the row count, so zero rows give empty arrays and an
            // empty grid.
            output_no = new int[cursor.getCount()];
            output_status = new int[cursor.getCount()];
            output_img_rid = new int[cursor.getCount()];
            output_name = new String[cursor.getCount()];
            output_icon_name = new String[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                output_no[index] = cursor.getInt(0);
                output_name[index] = cursor.getString(1);
                output_icon_name[index] = cursor.getString(2);
                output_status[index] = 0;
                output_img_rid[index] = 0;
                // maps an output number to all grid positions using it, joined by "##"
                if(multi_map_opt.containsKey(output_no[index])){
                    // Rows with output_no 3, 3, 7 at positions 0, 1, 2 give 3 mapped to "0##1" and
                    // 7 mapped to "2".
                    String value = multi_map_opt.get(output_no[index]) + "##" + Integer.toString(index);
                    multi_map_opt.put(output_no[index],value);
                }else{
                    multi_map_opt.put(output_no[index],Integer.toString(index));
                }
                index++;
            }

        } catch (Exception e) {
            toast("Error while getting output details. Error : " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }





    /**
     * Looks up a resource by name and type in the given package; getIdentifier returns 0 when none
     * matches, and that 0 is stored as is. Exceptions are rethrown unchecked with the res_id_err
     * message.
     */
    public int getResourseId(Context context, String name, String defType, String defPackage) throws RuntimeException {
        try {
            return context.getResources().getIdentifier(name, defType, defPackage);

        } catch (Exception e) {
            throw new RuntimeException(getString(R.string.res_id_err), e);
        }
    }

    /**
     * Short toast tied to this activity, called from the click handler and the request listeners.
     */
    private void toast(String txt)
    {
        Toast.makeText(Action_Activity_cloud.this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Poll task: doInBackground queues a Status request every status_interval ms until quit, each
     * reply reaches updateStatus1 through Status, and onProgressUpdate applies the published pairs
     * to the arrays and grid. doInBackground returns null on every exit.
     */
    public class IOStatus_AsyncThread extends AsyncTask<Void, Integer, Byte[]>
    {
        /**
         * Set by quit on the UI thread and read by doInBackground on another, hence volatile.
         */
        private volatile boolean done = false;
        /**
         * Posts to the main looper because it is called from doInBackground, off the UI thread.
         */
        protected void toast(final Context context, final String txt) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void quit()
        {
            done = true;
        }
        /**
         * Each round waits while a tap is queuing, reads room_fk from the first users row into the
         * activity's room_pk field, queues a Status request and sleeps. Status only queues the
         * request, so a reply may arrive during any later round. Any exception, an interrupted
         * sleep included, ends the task.
         */
        @Override
        protected Byte[] doInBackground(Void... arg0) {
            while (true) {
                try {
                    // wait while an item click is sending an action
                    do {
                        // done is checked inside the wait so quit still ends a paused task; the
                        // wait spins without sleeping.
                        if (done) {
                            return null;
                        }
                    } while (read_stop_flag);
                    Cursor cursor = null;
                    try {
                        cursor = Splash_Activity.dp_adapter.db.rawQuery("select room_fk from users", null);
                        if (cursor.moveToNext()) {
                            // Replaces the room_pk value taken from the intent with users.room_fk,
                            // the same value taps send.
                            room_pk = cursor.getInt(0);
                            Status(String.valueOf(room_pk));
                        }
                    } catch (Exception ex) {
                        toast(getApplicationContext(),getString(R.string.Login_err) + ex.getLocalizedMessage());
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // quit is noticed only after this sleep, so the task can outlive quit by up to
                    // status_interval ms.
                    Thread.sleep(status_interval);
                } catch (Exception e)
                {
                    return null;
                }
            }
        }


        /**
         * Same field-to-key decoding as updateStatus, but it runs where the Status reply is
         * delivered and passes each result to publishProgress instead of touching views. A null
         * array does nothing; any exception is logged, and if a field fails to parse no position
         * is updated.
         */
        protected void updateStatus1(String [] status)
        {
            if(status != null)
            {
                try {
                    String ipt=status[0];
                    String ipt1=status[1];
                    String ipt2=status[2];
                    String aux=status[3];
                    String Relay=status[4];
                    String dipt=status[5];
                    String id=status[6];
                    String id1=status[7];
                    String io=  status[8];


                    int ip0 = Integer.parseInt(ipt);
                    int ip1 = Integer.parseInt(ipt1);
                    int ip2 = Integer.parseInt(ipt2);
                    int ip3 = Integer.parseInt(aux);
                    int ip4 = Integer.parseInt(Relay);
                    int ip5 = Integer.parseInt(dipt);
                    int ip6 = Integer.parseInt(id);
                    int ip7 = Integer.parseInt(id1);
                    int ip8 = Integer.parseInt(io);


                    char[] a = Integer.toBinaryString(ip0).toCharArray();
                    char[] iout0 = new StringBuilder(new String(a)).reverse().toString().toCharArray();

                    char[] b= Integer.toBinaryString(ip1).toCharArray();
                    char[] iout1 = new StringBuilder(new String(b)).reverse().toString().toCharArray();

                    char[] c = Integer.toBinaryString(ip2).toCharArray();
                    char[] iout2 = new StringBuilder(new String(c)).reverse().toString().toCharArray();

                    char[] d= Integer.toBinaryString(ip3).toCharArray();
                    char[] iout3 = new StringBuilder(new String(d)).reverse().toString().toCharArray();

                    char[] e = Integer.toBinaryString(ip4).toCharArray();
                    char[] iout4 = new StringBuilder(new String(e)).reverse().toString().toCharArray();

                    char[] f= Integer.toBinaryString(ip5).toCharArray();
                    char[] iout5 = new StringBuilder(new String(f)).reverse().toString().toCharArray();

                    char[] g = Integer.toBinaryString(ip6).toCharArray();
                    char[] iout6 = new StringBuilder(new String(g)).reverse().toString().toCharArray();

                    char[] h= Integer.toBinaryString(ip7).toCharArray();
                    char[] iout7 = new StringBuilder(new String(h)).reverse().toString().toCharArray();

                    char[] i = Integer.toBinaryString(ip8).toCharArray();
                    char[] iout8 = new StringBuilder(new String(i)).reverse().toString().toCharArray();



                    for (int j = 0; j < output_no.length ; j++)
                    {
                        int io_status = 0;
                        int key_no = output_no[j];
                        if (key_no >= 0 && key_no <= 15) {
                            for (int k = 0; k < iout0.length; k++) {
                                if (iout0[k] == '1' && k == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 16 && key_no <= 31) {
                            for (int k = 0, y = 16; k < iout1.length; k++, y++) {
                                if (iout1[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 32 && key_no <= 39) {
                            for (int k = 0, y = 32; k < iout2.length; k++, y++) {
                                if (iout2[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 100 && key_no <= 115) {
                            for (int k = 0, y = 100; k < iout3.length; k++, y++) {
                                if (iout3[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 116 && key_no <= 131) {

                            for (int k = 0, y = 116; k < iout4.length; k++, y++) {
                                if (iout4[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 132 && key_no <= 139) {
                            for (int k = 0, y = 132; k < iout5.length; k++, y++) {
                                if (iout5[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 200 && key_no <= 215) {
                            for (int k = 0, y = 200; k < iout6.length; k++, y++) {
                                if (iout6[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 216 && key_no <= 231) {
                            for (int k = 0, y = 216; k < iout7.length; k++, y++) {
                                if (iout7[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (key_no >= 232 && key_no <= 239) {
                            for (int k = 0, y = 232; k < iout8.length; k++, y++) {
                                if (iout8[k] == '1' && y == key_no) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        // Publishes (state, position); AsyncTask delivers each pair to
                        // onProgressUpdate on the UI thread.
                        if (io_status == 1) {
                            publishProgress(1, j);
                        } else {
                            publishProgress(0, j);
                        }
                    }
                }catch (Exception e) {
                    Log.e("get status", "Action Error: " + e);
                }
            }

        }


        /**
         * params[0] is the state 0 or 1 and params[1] the grid position; icon and state are set
         * together and the adapter rebuilt, as in the tap and updateStatus paths.
         */
        @Override
        protected void onProgressUpdate(Integer... params) {
            super.onProgressUpdate(params);
            int io_status = params[0];
            int j = params[1];
            if (io_status == 1) {
                int resouse_id = getResourseId(context, output_icon_name[j] + "on", "drawable", getPackageName());
                output_img_rid[j] = resouse_id;
                output_status[j] = 1;
            } else {
                int resouse_id = getResourseId(context, output_icon_name[j] + "off", "drawable", getPackageName());
                output_img_rid[j] = resouse_id;
                output_status[j] = 0;
            }
            adapter = new CustomGrid(Action_Activity_cloud.this, output_name, output_img_rid);
            grid.setAdapter(adapter);
        }

        @Override
        protected void onPostExecute(Byte[] aByte) {
            super.onPostExecute(aByte);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
