/*
 * Shows a grid of room images loaded from the local SQLite database, opens an action screen for
 * the tapped image, and keeps a socket link to a controller whose I/O status it polls. onCreate
 * reads the room row and then its image rows, and starts Communication_AsyncThread unless the
 * static socket is already connected. That task passes the socket to processFinish, which starts
 * IOStatus_AsyncThread. Every status_interval ms the poller reads a 64-byte status block, turns a
 * pulse counter into an energy rate, and writes the values into the second toolbar's menu. Menu
 * actions run controller calls on plain threads behind a spinner that blocks touches. Logout
 * closes the socket through Close_AsyncThread, whose result returns in processFinish1.
 */
package net.dralevo.aioha.aiohome;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;

public class Room_Activity extends AppCompatActivity implements AsyncResponse{

    /**
     * Static, so a later instance of this activity sees the same API object; onCreate replaces it
     * each time, and the connect, close and poll code all call it.
     */
    public   static AIOHA_API comm=null;
    public static AIOHA_Controller controller=null;
    /**
     * Shared connection that outlives the activity. It is set by processFinish, cleared after a
     * successful close, and tested before every connect, poll and restart.
     */
    public  static Socket socket_id=null;
    Context context=null;
    GridView grid=null;
    ProgressBar spinner=null;
    Communication_AsyncThread asyncTask =null;
    IOStatus_AsyncThread ioasyctask=null;
    Close_AsyncThread close_socket=null;
    /**
     * Command codes passed as the command argument of the controller calls; what they mean is
     * decided by the controller.
     */
    char READ_IO_STATUS_CMD=0x02;
    char TURN_OFF_ALL_CMD=0x03;
    char SET_NIGHT_MODE_CMD=0x08;
    /**
     * result keeps the last close result from the poller. id keeps the last menu item picked, and
     * processFinish1 reads it to choose between the logout and reset paths.
     */
    int result=-1,id;
    /**
     * Pause in milliseconds between two status polls.
     */
    int status_interval= 2000;
    Toolbar toolbar=null;
    Toolbar toolbar1=null;
    /**
     * Armed by the first back press and disarmed 3000 ms later by a posted runnable.
     */
    Boolean exit=false;
    /**
     * Static menu of toolbar1, filled in onCreateOptionsMenu and rewritten on the main thread by
     * the poller's progress updates.
     */
    static Menu disp_option_menu=null;
    String room_no=null;
    /**
     * room_name, room_icon_name and room_img_pk are parallel arrays: index n of each describes the
     * same image row, and the grid position is that index.
     */
    String[] room_name=null, room_icon_name=null;
    int room_pk=0;
    int[] room_img_pk=null,room_img_rid=null;
    /**
     * Scale from pulses to energy, parsed from the third column of the room query; it stays 0
     * until get_room_details succeeds.
     */
    static double conversion_factor=0;
    static int operating_mode=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        context=this;
        toolbar = findViewById(R.id.toolbar);
        toolbar1 = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        spinner=findViewById(R.id.progressBar);
        grid=findViewById(R.id.grid);
        // comm must exist before asyncTask runs, because connectController calls comm.AIOHA_Open
        // from the background thread.
        comm= new AIOHA_API(context);
        asyncTask=new Communication_AsyncThread();
        close_socket=new Close_AsyncThread();
        // Both delegates are set before any execute call, since onPostExecute calls them without a
        // null check.
        close_socket.delegate=this;
        asyncTask.delegate=this;
        Intent i = new Intent(context, ExitService.class);
        startService(i);
        controller =new AIOHA_Controller(context);
        // Connects only when there is no usable shared socket. When it is already connected,
        // onResume, which runs after onCreate, starts the poller instead.
        if(socket_id==null || (socket_id!=null && !socket_id.isConnected())) {
            asyncTask.execute();
        }

        // Order matters: get_room_details sets room_pk, and the image query is filtered by it. If
        // the room query returns no row, room_pk keeps its initial 0.
        get_room_details();
        get_room_img_details(room_pk);
        room_img_rid=new int[room_icon_name.length];
        // Each icon name is resolved to a drawable id. getIdentifier returns 0 when no drawable
        // has that name, so a missing icon gives 0 rather than an exception.
        for(int i_img=0;i_img<room_img_rid.length;i_img++) {
            room_img_rid[i_img]=getResourseId(context, room_icon_name[i_img], "drawable", getPackageName());
        }
        CustomGrid adapter = new CustomGrid(Room_Activity.this, room_name, room_img_rid);
        grid.setAdapter(adapter);
        // position indexes the parallel arrays, so the action screen gets the room key plus the
        // key and name of the tapped image.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent i1 = new Intent(Room_Activity.this, Action_Activity.class);
            i1.putExtra("room_pk",room_pk);
            i1.putExtra("room_img_pk",room_img_pk[position]);
            i1.putExtra("room_name",room_name[position]);
            startActivity(i1);
        });
    }

    /**
     * Reads only the first row of the room query: column 0 is the room number, 1 the room key and
     * 2 the conversion factor, stored as text. With no row, all three fields keep their earlier
     * values.
     */
    public void get_room_details() {
        Cursor cursor = null;

        try {
            String room_detail_qry = getString(R.string.room_detail_qry);
            cursor = Splash_Activity.dp_adapter.db.rawQuery(room_detail_qry, null);
            if (cursor.moveToNext()) {
                room_no = cursor.getString(0);
                room_pk = cursor.getInt(1);
                // Double.valueOf throws on null or unparsable text. The catch below then shows a
                // toast, and room_no and room_pk keep the values already read.
                conversion_factor=Double.valueOf(cursor.getString(2));
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),getString(R.string.Login_err)+ex.getLocalizedMessage(),Toast.LENGTH_SHORT).show();

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The arrays are sized from getCount before the loop, so count always ends equal to their
     * length. An empty result gives zero-length arrays and an empty grid.
     */
    public void get_room_img_details(int room_pk) {
        Cursor cursor = null;
        try {
            String room_detail_qry = getString(R.string.room_img_detail_qry);
            String []args={String.valueOf(room_pk)};
            cursor = Splash_Activity.dp_adapter.db.rawQuery(room_detail_qry, args);
            int justcount=cursor.getCount();
            room_name=new String[justcount];
            room_icon_name=new String[justcount];
            room_img_pk=new int[justcount];
            int count=0;
            while (cursor.moveToNext()) {
                // Column 0 is the image key passed to the action screen, 1 the label shown in the
                // grid, and 2 the drawable name resolved in onCreate.
                room_img_pk[count] = cursor.getInt(0);
                room_name[count] = cursor.getString(1);
                room_icon_name[count] = cursor.getString(2);
                count++;
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),getString(R.string.Login_err) + ex.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Looks up a resource id by name, type and package. Any exception from the lookup is rethrown
     * as a RuntimeException with a localized message and the cause attached.
     */
    public int getResourseId(Context context, String pVariableName, String pDrawableString, String pStringPackageName) throws RuntimeException {
        try {
            Resources res = context.getResources();
            return res.getIdentifier(pVariableName, pDrawableString,
                    pStringPackageName);
        } catch (Exception e) {
            throw new RuntimeException(getString(R.string.res_id_err), e);
        }

    }

    /**
     * Inflates the overflow menu into the action bar and a second, status menu into toolbar1. The
     * status menu is stored statically so the poller's progress updates can retitle its items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        toolbar1.inflateMenu(R.menu.menu_main);
        disp_option_menu=toolbar1.getMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stored in the field instead of a local, so processFinish1 can later tell which action
        // started a socket close.
        id = item.getItemId();
        if (id == R.id.logout) {
            showPopup();
            return true;
        } else if (id == R.id.set_temp_fan) {
            Intent i = new Intent(this, Temperature_Activity.class);
            startActivity(i);
        } else if (id == R.id.turn_off_all) {
            // The controller call runs on its own thread so it can block without stalling the UI.
            // Only the spinner and window-flag changes are posted back to the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] iocmd = new byte[64];
                    // FLAG_NOT_TOUCHABLE stops all touches on the window until the matching
                    // clearFlags at the end of the thread, so the user cannot start a second
                    // action meanwhile.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinner.setVisibility(View.VISIBLE);
                            getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    });
                    try {
                        for(int i=0;i<iocmd.length;i++) {
                            iocmd[i]=0;
                        }
                        int result=controller.doAllIOAction(socket_id, TURN_OFF_ALL_CMD,iocmd);
                        // The controller reports success as a value of 0 or more and failure as a
                        // negative value; both are shown with toast, which posts to the main
                        // thread.
                        if(result>=0) {
                            toast("All IOs are Turned OFF");
                        }
                        else {
                            toast("Could not turn off all ios");
                        }
                    }
                    catch(Exception e) {
                        toast("Error while turn off all ios. Error : "+e.getLocalizedMessage());
                    }
                    // Runs after both branches and after a caught exception, so the spinner is
                    // always hidden and touches are restored once the call returns.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinner.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    });
                }
            }).start();
        }  else if (id == R.id.enbl_night_mode) {
            // Three-button dialog. setCancelable(false) means back or an outside tap cannot
            // dismiss it, so the user must pick Enable, Disable or Close.
            AlertDialog.Builder alert_box_night_mode = new AlertDialog.Builder(context);
            alert_box_night_mode.setTitle("Night Mode");
            alert_box_night_mode.setMessage("Do you want to enable / disable the Night Mode ?");
            alert_box_night_mode.setCancelable(false);
            alert_box_night_mode.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                byte[] iocmd=new byte[64];
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        spinner.setVisibility(View.VISIBLE);
                                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    }
                                });
                                Cursor cursor1=null;
                                int cut_off_interval=0,mode=0;
                                try {
                                    // Only the first row of rooms is used. With no row or a failed
                                    // query, cut_off_interval and mode both stay 0 and are still
                                    // sent.
                                    cursor1 = Splash_Activity.dp_adapter.db.rawQuery("select cut_off_interval,mode from rooms", null);
                                    if(cursor1.moveToFirst()) {
                                        cut_off_interval=cursor1.getInt(0);
                                        mode=cursor1.getInt(1);
                                    }
                                }
                                catch(Exception e) {
                                    toast("Error while gettings night mode information. Error : "+e.getLocalizedMessage());
                                }
                                finally {
                                    if(cursor1!=null) {
                                        cursor1.close();
                                    }
                                }
                                try {
                                    // Enable payload: bytes 0 and 1 are set to 1 and byte 2
                                    // carries the interval. The cast keeps only the low 8 bits, so
                                    // an interval of 300 is sent as 44.
                                    iocmd[0]=1;
                                    iocmd[1]=1;
                                    iocmd[2]=(byte)cut_off_interval;
                                    // Like the other controller calls, a result of 0 or more
                                    // counts as success.
                                    int n = controller.setNightMode(socket_id, SET_NIGHT_MODE_CMD, iocmd);
                                    if (n >= 0) {
                                        toast("Night mode enabled successfully");
                                    } else {
                                        toast("Could not enable night mode");
                                    }
                                } catch (Exception e) {
                                    toast("Error while enable night mode. Error : " + e.getLocalizedMessage());
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        spinner.setVisibility(View.GONE);
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    }
                                });
                            }
                        }).start();
                    }
                    catch(Exception e) {
                       // This catch only covers failures in creating or starting the thread;
                       // errors inside run are caught and reported there.
                       toast("Error while enable night mode. Error : "+e.getLocalizedMessage());
                    }
                }
            });

            alert_box_night_mode.setNegativeButton("Disable", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                byte[] iocmd = new byte[64];
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        spinner.setVisibility(View.VISIBLE);
                                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    }
                                });
                                Cursor cursor1 = null;
                                int cut_off_interval = 0, mode = 0;
                                try {
                                    cursor1 = Splash_Activity.dp_adapter.db.rawQuery("select cut_off_interval,mode from rooms", null);
                                    if (cursor1.moveToFirst()) {
                                        cut_off_interval = cursor1.getInt(0);
                                        mode = cursor1.getInt(1);
                                    }
                                } catch (Exception e) {
                                    toast("Error while gettings night mode information. Error : " + e.getLocalizedMessage());
                                } finally {
                                    if (cursor1 != null) {
                                        cursor1.close();
                                    }
                                }
                                try {
                                    // Disable payload: byte 0 is the stored mode, byte 1 is 0 and
                                    // byte 2 is the interval truncated to a byte, as in the enable
                                    // branch.
                                    iocmd[0] = (byte)mode;
                                    iocmd[1] = 0;
                                    iocmd[2] = (byte)cut_off_interval;
                                    int n = controller.setNightMode(socket_id, SET_NIGHT_MODE_CMD, iocmd);
                                    if (n >= 0) {
                                        toast("Night mode disabled successfully");
                                    } else {
                                        toast("Could not disable night mode");
                                    }
                                } catch (Exception e) {
                                    toast("Error while disable night mode. Error : " + e.getLocalizedMessage());
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        spinner.setVisibility(View.GONE);
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    }
                                });
                            }
                        }).start();
                    }
                    catch(Exception e) {
                        toast("Error while disable night mode. Error : "+e.getLocalizedMessage());
                    }
                }
            });

            // Close only dismisses the dialog and sends nothing.
            alert_box_night_mode.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alert_box_night_mode.show();
        }
        else if (id == R.id.reset) {
            showPopup1();
            return true;
        }
        // Logout and reset return early; the other handled items start their work and then also
        // fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts to the main looper, so the background threads and the poller can call it directly.
     */
    protected void toast(final String text) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPopup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Room_Activity.this,R.style.MyAlertDialogStyle);
        alertDialogBuilder.setMessage(getString(R.string.confirm_logout)).setPositiveButton("Logout", (dialog, which) -> logout()).setNegativeButton("Cancel", null);
        AlertDialog mDialog = alertDialogBuilder.create();
        mDialog.show();
    }

    /**
     * Same confirmation text as logout, but the positive button runs reset.
     */
    private void showPopup1() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Room_Activity.this,R.style.MyAlertDialogStyle);
        alertDialogBuilder.setMessage(getString(R.string.confirm_logout)).setPositiveButton("Reset", (dialog, which) -> reset()).setNegativeButton("Cancel", null);
        AlertDialog mDialog = alertDialogBuilder.create();
        mDialog.show();
    }

    /**
     * Two presses within 3000 ms are needed to get the logout dialog. With presses at 0 s and 2 s
     * the dialog opens; with presses at 0 s and 4 s the hint shows again.
     */
    @Override
    public void onBackPressed() {
        if(exit){
            showPopup();
        }else {
            Toast.makeText(Room_Activity.this, getString(R.string.back_logout), Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(() -> exit = false, 3000);
        }
    }

    /**
     * super.onBackPressed finishes this activity first. Rows are then removed from six tables and
     * the splash screen starts in a new task. An exception in any delete skips the later deletes
     * and the restart, and it is ignored.
     */
    private void reset(){
        super.onBackPressed();
        try {
            ContentValues cv = new ContentValues();
            cv.put("logged_in", "0");
            Splash_Activity.dp_adapter.db.delete("users",null,null);
            Splash_Activity.dp_adapter.db.delete("rooms",null,null);
            Splash_Activity.dp_adapter.db.delete("energy_consumption",null,null);
            Splash_Activity.dp_adapter.db.delete("room_images",null,null);
            Splash_Activity.dp_adapter.db.delete("hotspot_coords",null,null);
            Splash_Activity.dp_adapter.db.delete("keypad_setting",null,null);
            Intent i = new Intent(this, Splash_Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
        catch (Exception ignored){
        }
    }

    /**
     * Clears the logged_in flag in users; a failure there is ignored so that the connection close
     * and navigation still happen.
     */
    private void logout(){
            super.onBackPressed();
            try {
                ContentValues cv = new ContentValues();
                cv.put("logged_in", "0");
                Splash_Activity.dp_adapter.updateData(null, null, "users", cv);
            }
            catch (Exception ignored){
            }
            // With a live socket, the close runs in the background and navigation waits for
            // processFinish1, which tells a logout by id, also when the back key started it.
            // Otherwise the login screen opens right away. close_socket is created once in
            // onCreate, and a second execute on the same task throws; that exception is caught and
            // logged here.
            id = R.id.logout;
            if(socket_id!=null && socket_id.isConnected()) {
                try {
                    close_socket.execute();
                } catch (Exception e) {
                    Log.e("Room_Activity  ", "Error while closing connection  " + e);
                }
            }
            else {
                Intent i = new Intent(this, Login_Activity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
    }

    @Override
    public void processFinish1(int result) {
        // id holds the last menu item picked in onOptionsItemSelected, set to logout by logout(),
        // which is how a finished close is told apart as logout or reset. A result of -1 means the
        // close failed, and nothing happens.
        if(id==R.id.logout) {
            if (result != -1) {
                try {
                    // Clearing the shared socket makes the next onCreate open a new connection
                    // instead of reusing a closed one.
                    socket_id = null;
                    Intent i = new Intent(this, Login_Activity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                } catch (Exception e) {
                    Log.e("Close_Asyncthread", "  " + e);
                }
            }
        }
        else if(id==R.id.reset){
            if (result != -1) {
                try {
                    socket_id = null;
                    ContentValues cv = new ContentValues();
                    cv.put("logged_in", "0");
                    // Deletes the whole database file named by Splash_Activity.DATABASE_NAME. Only
                    // when deleteDatabase reports success does the app restart at the splash
                    // screen; otherwise it shows a toast and stays here.
                    boolean retval=SQLiteDatabase.deleteDatabase(new File(Splash_Activity.DATABASE_NAME));
                    if(retval) {
                        Intent i = new Intent(this, Splash_Activity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                    else {
                        toast("Error while resetting...Try again!");
                    }
                } catch (Exception e) {
                    Log.e("Close_Asyncthread", "  " + e);
                }
            }
        }
    }

    /**
     * onPreExecute shows the spinner and blocks touches, doInBackground connects, and
     * onPostExecute restores the UI and passes the socket, or null, to processFinish.
     */
    public class Communication_AsyncThread extends AsyncTask<Void, Void, Socket> {
        public AsyncResponse delegate = null;

        protected void toast(final Context context,final String text) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        protected Socket doInBackground(Void... params) {
            Socket socket=null;
                try {
                   // Any exception from connecting is swallowed, so the callback then gets null.
                   socket=connectController();
                } catch (Exception e) {
                }
                return socket;
        }

        @Override
        protected void onPostExecute(Socket result) {
            spinner.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            delegate.processFinish(result);
        }

        @Override
        protected void onPreExecute() {
            spinner.setVisibility(View.VISIBLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            super.onPreExecute();
        }

        /**
         * Reads host and port from the first row of the socket query, then makes up to three
         * attempts, sleeping 10 s after each failed one. With no row, host_name stays null and
         * port 0, and the attempts still run.
         */
        protected Socket connectController() {
            Socket socket=null;
            Cursor cursor = null;
            String host_name=null;
            int port=0;
            try {
                    int count_connect=0;
                    try {
                        String socket_detail_qry = getString(R.string.socket_detail_qry);
                        cursor = Splash_Activity.dp_adapter.db.rawQuery(socket_detail_qry, null);
                        if (cursor.moveToFirst()) {
                            host_name = cursor.getString(0);
                            port = cursor.getInt(1);
                          }
                    } catch (Exception ex) {
                        // a failed lookup still tries to connect with the defaults
                } finally {
                    if (cursor != null) cursor.close();
                }
                    do {
                        // Checked before each attempt. If the shared socket is already connected,
                        // the loop stops and returns the local socket as it stands, which is still
                        // null before the first open.
                        if (socket_id != null && socket_id.isConnected()) {
                            return socket;
                        }
                        socket = comm.AIOHA_Open(host_name, port);
                        if (socket != null && socket.isConnected()) {
                            toast(context, getString(R.string.socket_stat));
                            // The first connected socket ends the loop at once. After three
                            // failures, roughly 30 s, the last attempt's socket is returned,
                            // unconnected or null.
                            return socket;
                        }
                        else {
                            toast(context, getString(R.string.socket_conn_fail));}
                        try {
                                Thread.sleep(10000);
                            } catch (InterruptedException ex) {
                                toast(context, getString(R.string.socket_conn_err) + ex.getLocalizedMessage());
                                // Thread.interrupted clears the interrupt flag, so the loop
                                // carries on and the attempt still counts.
                                Thread.interrupted();
                            }
                           count_connect++;
                        } while (count_connect < 3);
                    }
                    catch(Exception e){
                        toast(context, getString(R.string.socket_conn_err) + e.getLocalizedMessage());
                    }
                return socket;
            }
        }

    @SuppressLint("StaticFieldLeak")
    public class Close_AsyncThread extends AsyncTask<Void, Void, Integer> {
        AsyncResponse delegate = null;

        protected void toast(final Context context, final String text) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Starts at -1, so an exception from closeSocket reaches processFinish1 as a failed
            // close.
            int res = -1;
            try {
                res = comm.closeSocket(socket_id);
            } catch (Exception e) {
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
         }

        /**
         * Writes a 65-byte frame whose first byte is comm.CMD_RESET_SOCKET and whose other bytes
         * are 0, then waits 10 ms. It returns 0, or -1 on any exception, including a null socket.
         */
        protected int closeController() {
            int n = 0;
            try {
                OutputStream socket_os = socket_id.getOutputStream();
                BufferedInputStream socket_in = new BufferedInputStream(socket_id.getInputStream());
                byte command[] = new byte[65];
                command[0] = (byte) comm.CMD_RESET_SOCKET;
                socket_os.write(command, 0, 65);
                Thread.sleep(10);
            } catch (Exception e) {
                n = -1;
            }
            return n;
        }

        @Override
        protected void onPostExecute(Integer result) {
            delegate.processFinish1(result);
        }

    }


    /**
     * Callback from Communication_AsyncThread on the main thread. It stores the socket statically;
     * a connected socket starts a fresh poller, otherwise a dialog offers a reset or a return to
     * login.
     */
    @Override
    public void processFinish(Socket result){
        socket_id=result;
        if(socket_id!=null && socket_id.isConnected()) {
            ioasyctask=new IOStatus_AsyncThread();
            ioasyctask.execute();
            Log.d("IOStatus_AsyncThread",socket_id+"");
        }
        else {
            AlertDialog.Builder   builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.controller_msg)).setCancelable(true).setNegativeButton("Reset",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reset();
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // OK clears logged_in and opens the login screen without clearing the
                        // task, so this activity stays on the back stack.
                        public void onClick(final DialogInterface dialog, final int id) {
                            ContentValues cv = new ContentValues();
                            cv.put("logged_in", "0");
                            Splash_Activity.dp_adapter.updateData(null,null,"users",cv);
                            Intent i = new Intent(Room_Activity.this, Login_Activity.class);
                            startActivity(i);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Background poller: it loads the stored pulse baseline once, then calls updateStatus every
     * status_interval ms until quit is called. The pulse and energy fields persist across polls of
     * one task instance only.
     */
    public class IOStatus_AsyncThread extends AsyncTask<Void, Long, Byte[]> {

        /**
         * Volatile because quit is called on the main thread while the loop reads the flag on the
         * background thread.
         */
        private volatile boolean  done=false;
        long cur_pulse=0,prev_pulse=0,energy_cons=0,prev_time=0;

        protected void toast(final Context context,final String text) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void quit(){
            this.done=true;
        }



        @Override
        protected Byte[] doInBackground(Void... params) {
            Cursor cursor = null;
            try {
                try {
                    // Resumes from the stored baseline so the first rate after a restart covers
                    // the time since the last stored reading. If the read fails, prev_pulse stays
                    // 0 and the first poll stores a new baseline.
                    cursor = Splash_Activity.dp_adapter.db.rawQuery("select prev_wh from energy_consumption", null);
                    if(cursor.moveToFirst()) {
                        prev_pulse=cursor.getLong(0);
                    }
                } catch (Exception e) {
                    // polling starts even without a stored reading
                }
                finally {
                    if(cursor!=null){
                        cursor.close();
                    }
                }

                // quit takes effect only after the current poll and sleep end, up to about 2 s
                // later. An exception, such as an interrupted sleep, ends the loop, and the task
                // returns null.
                while (!done) {
                    updateStatus();
                    Thread.sleep(status_interval);
                }
            } catch (Exception e) {
            }
            return null;
        }


        /**
         * One poll: read the status block, unpack its fields, update the energy baseline when the
         * pulse count has changed, and publish five values to onProgressUpdate. A -1 read closes
         * the socket and, if that close succeeds, returns to login.
         */
        protected void updateStatus() {
                int status=0;
                int stat1_word0=0,stat1_word2=0,stat1_byte4=0,stat1_word5=0,stat1_word7=0,stat1_byte9=0,stat1_word10=0,stat1_word12=0,stat1_byte14=0,stat1_byte15=0;
                byte stat1_byte16,stat1_byte17,stat1_byte18,stat1_byte21,stat1_byte22,stat1_byte23,stat1_byte24,stat1_byte25;
                byte stat1_byte26;
                try {
                    byte[] stat1 = new byte[64];
                    if (controller != null && socket_id != null && socket_id.isConnected()) {
                        status = controller.readIOStatus(socket_id, READ_IO_STATUS_CMD, stat1);
                        if (status == -1) {
                            // The close runs synchronously on the poller thread. Only a successful
                            // close clears the shared socket and restarts at the login screen; the
                            // poll returns either way.
                            result = comm.closeSocket(socket_id);
                            if (result != -1) {
                                socket_id = null;
                                Intent i = new Intent(Room_Activity.this, Login_Activity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                finish();
                            }
                            return;
                        }
                        // status words are little-endian; the pulse counter in bytes 19-20 is big-endian
                        stat1_word0 = (((stat1[1] & 0x00FF) * 256) + (stat1[0] & 0x00FF));
                        stat1_word2 = (((stat1[3] & 0x00FF) * 256) + (stat1[2] & 0x00FF));
                        stat1_byte4 = (stat1[4] & 0x00FF);
                        stat1_word5 = (((stat1[6] & 0x00FF) * 256) + (stat1[5] & 0x00FF));
                        stat1_word7 = (((stat1[8] & 0x00FF) * 256) + (stat1[7] & 0x00FF));
                        stat1_byte9 = (stat1[9] & 0x00FF);
                        stat1_word10 = (((stat1[11] & 0x00FF) * 256) + (stat1[10] & 0x00FF));
                        stat1_word12 = (((stat1[13] & 0x00FF) * 256) + (stat1[12] & 0x00FF));
                        stat1_byte14 = (stat1[14] & 0x00FF);
                        // Bytes from 15 on are kept as signed Java bytes, so a device value above
                        // 127 shows up as negative here and in the published values.
                        stat1_byte15 = stat1[15];
                        stat1_byte16 = stat1[16];
                        stat1_byte17 = stat1[17];

                        stat1_byte18 = stat1[18];
                        int temp1 = (stat1[19] & 0x00FF);
                        int temp2 = (stat1[20] & 0x00FF);
                        byte stat1_byte19 = stat1[19];
                        byte stat1_byte20 = stat1[20];

                        // High byte first, for example bytes 19 = 0x01 and 20 = 0x2C give 256 + 44
                        // = 300. The range is 0 to 65535.
                        cur_pulse = (temp1 * 256) + temp2;
                        stat1_byte21 = stat1[21];
                        stat1_byte22 = stat1[22];
                        stat1_byte23 = stat1[23];
                        stat1_byte24 = stat1[24];
                        stat1_byte25 = stat1[25];
                        stat1_byte26 = stat1[26];

                        // A baseline of 0 means none is stored yet. The current count and time are
                        // written, and since cur_pulse now equals prev_pulse, this poll computes
                        // no rate.
                        if (prev_pulse == 0) {
                            prev_pulse = cur_pulse;
                            long curtime = System.currentTimeMillis();
                            ContentValues cv = new ContentValues();
                            cv.put("prev_wh", prev_pulse);
                            cv.put("prev_datetime", curtime + "");
                            Splash_Activity.dp_adapter.updateData(null, null, "energy_consumption", cv);
                        }
                        if (cur_pulse != prev_pulse) {
                            Cursor cursor = null;
                            long db_prev_wh = 0, db_prev_datetime = 0, diff_time = 0, curtime = System.currentTimeMillis();
                            long diff_pulse = 0;
                            try {
                                cursor = Splash_Activity.dp_adapter.db.rawQuery("select prev_wh,prev_datetime from energy_consumption", null);
                                if(cursor.moveToFirst()) {
                                    db_prev_wh=cursor.getLong(0);
                                    // prev_datetime is stored as a string of epoch milliseconds,
                                    // as each baseline is written, so it is parsed back to a long.
                                    db_prev_datetime= Long.parseLong(cursor.getString(1));
                                }
                                // With no stored row both values stay 0, so the difference is
                                // taken over the whole epoch and the rate comes out close to 0. A
                                // row whose stored time cannot be parsed throws and skips the
                                // update.
                                if (db_prev_datetime >= 0) {
                                    diff_time = curtime - db_prev_datetime;
                                    // Two readings in the same millisecond would divide by zero
                                    // and give an infinite rate, so the interval is forced to 1
                                    // ms.
                                    if(diff_time==0){
                                        diff_time=1;
                                    }
                                    // The counter is 16 bits, so once it passes 65535 and starts
                                    // again near 0 the difference is taken modulo 65536.
                                    diff_pulse = (cur_pulse - db_prev_wh) & 0xFFFF;
                                    // pulses since the last reading scaled to an hourly rate, kept in hundredths
                                    double val1=60.0/(diff_time*0.001);
                                    // The formula is pulses * factor * 3,600,000 / ms. For
                                    // example, 10 pulses in 60,000 ms with a factor of 0.5 give
                                    // val1 = 1 and final_val = 300. For the wrap, a stored count
                                    // of 65530 and a new count of 4 give 10 pulses.
                                    double final_val=diff_pulse*conversion_factor*(val1*60.0);
                                    // Kept as a long in hundredths, so 300.00 becomes 30000;
                                    // onProgressUpdate divides by 100 before showing it.
                                    energy_cons=(long)(round(final_val,2)*100);
                                    ContentValues cv = new ContentValues();
                                    // The new reading and time become the baseline, so the next
                                    // rate covers only the interval from now on.
                                    cv.put("prev_wh", cur_pulse);
                                    cv.put("prev_datetime", curtime + "");
                                    Splash_Activity.dp_adapter.updateData(null, null, "energy_consumption", cv);
                                }
                            }
                            catch (Exception ex){}
                            finally {
                                if(cursor!=null){cursor.close();}
                            }
                            // Updated even when the database step failed, so the same change is
                            // not processed again on the next poll.
                            prev_pulse = cur_pulse;
                        }
                        // When every unpacked field from bytes 0 to 14 is zero, the published
                        // energy is forced to 0 whatever the last rate was.
                        if (stat1_word0 == 0 && stat1_word2 == 0 && stat1_byte4 == 0 && stat1_word5 == 0 && stat1_word7 == 0 && stat1_byte9 == 0 && stat1_word10 == 0 && stat1_word12 == 0 && stat1_byte14 == 0) {
                            energy_cons = 0;
                        }
                        // The order here is what onProgressUpdate expects: energy, then bytes 23,
                        // 26, 24 and 22, read there as night mode, temperature, fan speed and
                        // operating mode.
                        publishProgress(energy_cons,(long)stat1_byte23,(long)stat1_byte26,(long)stat1_byte24,(long)stat1_byte22);
                     }
                    else {
                            // With no controller or socket, the poll returns without publishing,
                            // and the loop tries again after the next sleep.
                            return;
                    }
                } catch (Exception e) {
                }
        }

        /**
         * new BigDecimal(double) keeps the exact binary value before rounding half up. So 2.345
         * becomes 2.35, while 1.005, stored just below 1.005, becomes 1.0.
         */
        public double round(double value, int places) {
            BigDecimal bd = new BigDecimal(value);
            bd = bd.setScale(places, RoundingMode.HALF_UP);
            return bd.doubleValue();
        }

        /**
         * Runs on the main thread and needs disp_option_menu to have been set by
         * onCreateOptionsMenu, because the first item lookup has no null check on the menu itself.
         */
        @Override
        protected void onProgressUpdate(Long... stats1) {
            super.onProgressUpdate(stats1);
            String fan;
            long energy=stats1[0];
            long night_mode=stats1[1];
            long temperature=stats1[2];
            long fan_speed=stats1[3];
            // This local hides the static operating_mode field, which this method leaves
            // unchanged.
            long operating_mode=stats1[4];
            // A fan speed of 0 shows OFF and 4 shows AUTO; any other value is shown as its number.
            if(fan_speed==0)
                fan="OFF";
            else if(fan_speed==4)
                fan="AUTO";
            else
                fan=fan_speed+"";
            // Undoes the hundredths scale, so 30000 is shown as 300.0.
            double energy1=(double)energy/100;
            MenuItem energy_item=disp_option_menu.findItem(R.id.energy_consumption);
            if(energy_item!=null) {
                energy_item.setTitle(energy1+" Wh \u26A1");
            }
            MenuItem temperature_item=disp_option_menu.findItem(R.id.temperature);
            if(temperature_item!=null) {
                temperature_item.setTitle(temperature+" \u00B0C \uD83C\uDF21\uFE0F");
            }

            MenuItem fan_item=disp_option_menu.findItem(R.id.fanspeed);
            if(fan_item!=null) {
                fan_item.setTitle(fan+" \u2622");
            }
            MenuItem nightmode=disp_option_menu.findItem(R.id.night_mode);
            if(nightmode!=null) {
                // A night-mode value of 0 shows one symbol and any other value shows the other.
                if(night_mode==0){
                    nightmode.setTitle("\u2600\uFE0F");
                }
                else{
                    nightmode.setTitle("\u262A\uFE0F");
                }
            }
            // Mode 2 refreshes the menu from toolbar1 and shows the sensor item with its icon; any
            // other mode hides that item.
            if(operating_mode==2) {
                disp_option_menu = toolbar1.getMenu();
                if (disp_option_menu != null) {
                    disp_option_menu.findItem(R.id.sensor_mode).setIcon(R.drawable.ic_sensor).setVisible(true);
                }
            }
            else {
                disp_option_menu.findItem(R.id.sensor_mode).setVisible(false);
            }
        }

        @Override
        protected void onPostExecute(Byte[] result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Stops the poller on destroy. The shared socket is left open so a new instance can reuse it.
     */
    @Override
    protected  void onDestroy(){
        super.onDestroy();
        if(ioasyctask!=null){ioasyctask.quit();}
    }

    /**
     * The poller is stopped and dropped on pause, because an AsyncTask instance can run only once
     * and onResume must build a new one.
     */
    @Override
    protected  void onPause(){
        super.onPause();
        if(ioasyctask!=null){ioasyctask.quit();ioasyctask=null;}
    }

    /**
     * Restarts polling only while the shared socket is connected. On first launch with no socket,
     * processFinish starts the poller once the connect finishes.
     */
    @Override
    protected  void onResume(){
        super.onResume();
        if(socket_id!=null && socket_id.isConnected()) {
            if(ioasyctask==null || ioasyctask.getStatus() != AsyncTask.Status.RUNNING) {
                ioasyctask = new IOStatus_AsyncThread();
                ioasyctask.execute();
                Log.d("IOStatus_Thread resumed",socket_id+"");
            }
        }
    }

}
