/*
 * Shows the outputs of one room as a grid of on/off icons and switches an output when its cell is
 * tapped. The room and image keys come from the Intent, and the outputs come from the
 * hotspot_coords table. The controller and socket on Room_Activity supply output state: once
 * through updateStatus at start, then every status_interval ms through IOStatus_AsyncThread, and
 * both decode the same status bytes into one bit per output number. A tap sets read_stop_flag so
 * the poller skips its reads, sends the packets that doAction builds from keypad_setting rows,
 * then flips every grid position sharing that output number. Parallel static arrays indexed by
 * grid position hold each output's number, name, icon, status and drawable id, so
 * get_output_details must run before anything reads them.
 */
package net.dralevo.aioha.aiohome;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Every UI change made from the tap thread, the one-shot status thread and the poller is posted to
 * the UI thread, through runOnUiThread or onProgressUpdate.
 */
public class Action_Activity extends AppCompatActivity {
    /**
     * Keys taken from the Intent extras, defaulting to 0. get_output_details uses both, and
     * doAction uses room_pk.
     */
    int room_pk = 0,room_img_pk=0;
    String room_name = null;
    Context context = null;
    ProgressBar spinner = null;
    GridView grid = null;
 /**
  * The polling task. onPause quits it and sets this to null, and onResume starts a new one only
  * when it is null.
  */
 IOStatus_AsyncThread myasyctask=null;
    CustomGrid adapter=null;
    /**
     * Command codes passed unchanged to the controller: the first to readIOStatus, the second to
     * doSingleIOActionAndReadStatus.
     */
    char READ_IO_STATUS_CMD = 0x02,SINGLE_IO_ACTION_CMD = 0x0A;
    /**
     * Milliseconds that doInBackground sleeps after each pass, whether or not that pass read
     * anything.
     */
    int status_interval = 2000;
    /**
     * Set to true by the tap thread and cleared in its finally block on the UI thread. The poller
     * checks it only before starting a read, so a read already under way is not interrupted.
     */
    static volatile boolean read_stop_flag = false;
    /**
     * The five parallel arrays share one index, the grid position, and get_output_details sizes
     * all of them to its row count. They are static, so each call replaces the arrays for the
     * whole class.
     */
    static int[] output_no = null;
    static int[] output_status = null,output_img_rid;
    static String[] output_name = null,output_icon_name=null;
    /**
     * Maps an output number to its grid positions joined by "##". For example, output 5 at
     * positions 2 and 4 maps to "2##4", which lets one tap or status change update every cell that
     * shares the output.
     */
    HashMap<Integer, String> multi_map_opt = new HashMap<Integer, String>();
    Toolbar toolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and the toolbar must exist before
        // setSupportActionBar, or getSupportActionBar returns nothing to enable the up arrow on.
        setContentView(R.layout.activity_action);
        context = this;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent_service = new Intent(context, ExitService.class);
        startService(intent_service);

        // Missing extras give 0 for the keys and null for the name, and the queries then simply
        // match the rows whose keys equal 0.
        room_pk = getIntent().getIntExtra("room_pk", 0) ;
        room_img_pk=getIntent().getIntExtra("room_img_pk",0);
        room_name = getIntent().getStringExtra("room_name");

        spinner = findViewById(R.id.progressBar);
        grid = findViewById(R.id.grid);

        setTitle(room_name);
       // Must run before the loop below, because that loop and the adapter read the arrays it
       // allocates.
       get_output_details();
        // Every icon starts as its "off" drawable, such as name + "off". getIdentifier returns 0
        // when no drawable has that name.
        for (int i=0;i<output_icon_name.length;i++) {
            output_img_rid[i] =getResourseId(context,output_icon_name[i] +"off", "drawable", getPackageName());
        }
        // The adapter receives the arrays themselves, and later updates replace the adapter rather
        // than notifying this one.
        adapter = new CustomGrid(Action_Activity.this, output_name, output_img_rid);
        grid.setAdapter(adapter);

        // A one-off status read on its own thread, so the grid shows real states before the first
        // poll, which starts only at the end of onCreate.
        updateStatus();

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
               // The action does database and socket I/O, so it runs off the UI thread, and only
               // the view changes are posted back.
               new Thread(() -> {
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           spinner.setVisibility(View.VISIBLE);
                           // The window ignores touches until the finally block clears this flag,
                           // so a second tap cannot start while this action is in flight.
                           getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                       }
                   });
                   try{
                       // Set on this worker thread so the poller skips reads while action packets
                       // go out on the same socket.
                       read_stop_flag = true;
                       final int output_no_position = output_no[position];
                       final int output_status_temp = output_status[position];
                       // Toggles the state: 1 sends 0 and 0 sends 1, and any other stored value is
                       // sent unchanged.
                       int action = output_status_temp;
                       if (output_status_temp==1) {
                           action = 0;
                       } else {
                           if (output_status_temp==0) {
                               action = 1;
                           }
                       }
                       // Icons change only when at least one packet got a reply, and a false
                       // result leaves the grid as it was.
                       if (doAction(room_pk, output_no_position, action)) {
                           final int finalAction = action;
                           final int finalOutput_no_position = output_no_position;
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   // Every position in multi_map_opt for this output number is
                                   // updated, not just the tapped one. With "2##4", cells 2 and 4
                                   // both switch to their "on" icons.
                                   if (finalAction==1) {
                                       String[] string = multi_map_opt.get(finalOutput_no_position).split("##");
                                       for (int k = 0; k < string.length; k++) {

                                           int async_position = Integer.parseInt(string[k]);
                                           int imge = getResourseId(context, output_icon_name[async_position] + "on", "drawable", getPackageName());
                                           output_img_rid[async_position] = imge;
                                           output_status[async_position] = 1;

                                       }
                                   } else {
                                       String[] string = multi_map_opt.get(finalOutput_no_position).split("##");

                                       for (int k = 0; k < string.length; k++) {
                                           int async_position = Integer.parseInt(string[k]);
                                           int imge = getResourseId(context, output_icon_name[async_position] + "off", "drawable", getPackageName());
                                           output_img_rid[async_position] = imge;
                                           output_status[async_position] = 0;

                                       }

                                   }

                                   // A new adapter over the same arrays forces the grid to redraw
                                   // with the changed drawable ids.
                                   adapter = new CustomGrid(Action_Activity.this, output_name, output_img_rid);
                                   grid.setAdapter(adapter);
                               }
                           });
                       }
                   }catch(Exception epd){


                   }finally{
                        // Posted after the icon-update Runnable, so on the UI thread the icons
                        // change before the flag clears and polling resumes. It also runs on
                        // failure, so the spinner and touch block never stay on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                read_stop_flag = false;
                                spinner.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });

                   }
               }).start();
            }

        });

        // Started here, so the onResume that follows onCreate sees a non-null task and does not
        // start a second one.
        myasyctask= new IOStatus_AsyncThread();
        myasyctask.execute();

    }


    /**
     * The one-shot status read used at start. It decodes the same way as the poller's
     * updateStatus, but posts each result with runOnUiThread.
     */
    protected void updateStatus(){

        new Thread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setVisibility(View.VISIBLE);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
                // The buffer that readIOStatus fills. The decode below reads only bytes 0 to 14
                // for the bit banks.
                byte IOStatusArray [] = new byte [64];

                try{

                    // The conditions are checked left to right, so the read happens only with a
                    // controller and a connected socket, and a result of -1 skips all decoding.
                    if( Room_Activity.controller!= null && Room_Activity.socket_id!=null && Room_Activity.socket_id.isConnected() && Room_Activity.controller.readIOStatus(Room_Activity.socket_id, READ_IO_STATUS_CMD, IOStatusArray) != -1 ){

                        // Byte pairs are little-endian, with the odd byte high. Bytes 0x05 and
                        // 0x01 give 1*256 + 5 = 261, which sets bits 0, 2 and 8, so outputs 0, 2
                        // and 8 are on.
                        int val_1 = (IOStatusArray[1] & 0xFF)*256+(IOStatusArray[0] & 0xFF); // read 0-15 status
                        int val_2 = (IOStatusArray[3] & 0xFF)*256+(IOStatusArray[2] & 0xFF); // read 16-31
                        int val_3 = (IOStatusArray[4] & 0xFF);										 	 // read 32-39
                        int val_4 = (IOStatusArray[6] & 0xFF)*256+(IOStatusArray[5] & 0xFF); // read 100-115
                        int val_5 = (IOStatusArray[8] & 0xFF)*256+(IOStatusArray[7] & 0xFF); // read 116-131
                        int val_6 = (IOStatusArray[9] & 0xFF);								 	 // read 132-139
                        int val_7 = (IOStatusArray[11] & 0xFF)*256+(IOStatusArray[10] & 0xFF); // read 200-215
                        int val_8 = (IOStatusArray[13] & 0xFF)*256+(IOStatusArray[12] & 0xFF);  // read 216-231
                        int val_9 = (IOStatusArray[14] & 0xFF);			 					 	 //read 232-239


                        int nFlag_1=IOStatusArray[15];
                        int nFlag_2=IOStatusArray[16];
                        int nFlag_3=IOStatusArray[17];
                        int nFlag_4=IOStatusArray[18];
                        int nFlag_5=IOStatusArray[19];
                        int nFlag_6=IOStatusArray[20];
                        int nFlag_7=IOStatusArray[21];
                        int nFlag_8=IOStatusArray[22];
                        int nFlag_9=IOStatusArray[23];
                        int nFlag_10=IOStatusArray[24];
                        int nFlag_11=IOStatusArray[25];
                        int nFlag_12=IOStatusArray[26];


                        // reversed binary strings so that index k is bit k
                        char[] in_r_1 = Integer.toBinaryString( val_1 ).toCharArray();
                        char[] in_r_1_reversed = new  StringBuilder(new String( in_r_1 )).reverse().toString().toCharArray();

                        char[] in_r_2 = Integer.toBinaryString( val_2 ).toCharArray();
                        char[] in_r_2_reversed = new  StringBuilder(new String( in_r_2 )).reverse().toString().toCharArray();

                        char[] in_r_3 = Integer.toBinaryString( val_3 ).toCharArray();
                        char[] in_r_3_reversed = new  StringBuilder(new String( in_r_3 )).reverse().toString().toCharArray();

                        char[] in_r_4 = Integer.toBinaryString( val_4 ).toCharArray();
                        char[] in_r_4_reversed = new  StringBuilder(new String( in_r_4 )).reverse().toString().toCharArray();

                        char[] in_r_5 = Integer.toBinaryString( val_5 ).toCharArray();
                        char[] in_r_5_reversed = new  StringBuilder(new String( in_r_5 )).reverse().toString().toCharArray();

                        char[] in_r_6 = Integer.toBinaryString( val_6 ).toCharArray();
                        char[] in_r_6_reversed = new  StringBuilder(new String( in_r_6 )).reverse().toString().toCharArray();

                        char[] in_r_7 = Integer.toBinaryString( val_7 ).toCharArray();
                        char[] in_r_7_reversed = new  StringBuilder(new String( in_r_7 )).reverse().toString().toCharArray();

                        char[] in_r_8 = Integer.toBinaryString( val_8 ).toCharArray();
                        char[] in_r_8_reversed = new  StringBuilder(new String( in_r_8 )).reverse().toString().toCharArray();

                        char[] in_r_9 = Integer.toBinaryString( val_9 ).toCharArray();
                        char[] in_r_9_reversed = new  StringBuilder(new String( in_r_9 )).reverse().toString().toCharArray();

                        // For each grid position, its output number picks a bank, and bit (number
                        // minus the bank start) decides the state. Output 18 falls in the 16-31
                        // bank, so it is on when bit 2 of val_2 is 1.
                        for(int l=0;l<output_no.length;l++)	 {
                            int io_status=0;
                            final int async_position = l;
                            int async_output_no_position = output_no[async_position];
                            // toBinaryString drops leading zeros, so a reversed array can be
                            // shorter than 16. A bit past its end never matches and stays off.
                            if(async_output_no_position >= 0 && async_output_no_position <= 15){

                                for(int k = 0; k < in_r_1_reversed.length;k++){
                                    if(in_r_1_reversed[k] == '1' && k==async_output_no_position ) {

                                        io_status = 1;
                                        break;

                                    }

                                }

                            }



                            // Numbers outside the listed banks, such as 40 to 99, match no range
                            // and are always shown off.
                            if(async_output_no_position >= 16 && async_output_no_position <= 31){

                                for ( int k=0, i = 16; k < in_r_2_reversed.length; k++, i++ ){

                                    if(in_r_2_reversed[k] == '1' && i== async_output_no_position){

                                        io_status = 1;

                                        break;

                                    }

                                }

                            }



                            if(async_output_no_position >= 32 && async_output_no_position <= 39){

                                for ( int k=0, i = 32; k < in_r_3_reversed.length; k++, i++ ){

                                    if(in_r_3_reversed[k] == '1' && i== async_output_no_position){

                                        io_status=1;

                                        break;

                                    }

                                }

                            }




                            if(async_output_no_position >= 100 && async_output_no_position <= 115){

                                for ( int k=0, i = 100; k < in_r_4_reversed.length; k++, i++ ){

                                    if(in_r_4_reversed[k] == '1' && i== async_output_no_position){

                                        io_status=1;

                                        break;
                                    }

                                }

                            }

                            if(async_output_no_position >= 116 && async_output_no_position <= 131){

                                for ( int k=0, i = 116; k < in_r_5_reversed.length; k++, i++ ){

                                    if(in_r_5_reversed[k] == '1' && i== async_output_no_position){

                                        io_status =1;

                                        break;
                                    }

                                }
                            }

                            if(async_output_no_position >= 132 && async_output_no_position <= 139){

                                for ( int k=0, i = 132; k < in_r_6_reversed.length; k++, i++ ){

                                    if(in_r_6_reversed[k] == '1' && i== async_output_no_position){

                                        io_status=1;

                                        break;

                                    }

                                }

                            }

                            if(async_output_no_position >= 200 && async_output_no_position <= 215){

                                for ( int k=0, i = 200; k < in_r_7_reversed.length; k++, i++ ){

                                    if(in_r_7_reversed[k] == '1' && i== async_output_no_position){

                                        io_status=1;

                                        break;

                                    }

                                }

                            }

                            if(async_output_no_position >= 216 && async_output_no_position <= 231){
                                for ( int k=0, i = 216; k < in_r_8_reversed.length; k++, i++ ){

                                    if(in_r_8_reversed[k] == '1' && i== async_output_no_position){

                                        io_status=1;
                                        break;
                                    }


                                }

                            }

                            if(async_output_no_position >= 232 && async_output_no_position <= 239){
                                for ( int k=0, i = 232; k < in_r_9_reversed.length; k++, i++ ){

                                    if(in_r_9_reversed[k] == '1' && i== async_output_no_position){

                                        io_status=1;

                                        break;

                                    }

                                }

                            }
                            // io_status is overwritten for the next position before the posted
                            // Runnable runs, so its value is frozen here.
                            final int async_io_status = io_status;
                            // One Runnable is posted per position, and each one rebuilds the
                            // adapter. A room with n outputs therefore rebuilds it n times per
                            // read.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if(async_io_status==1){
                                        int imge = getResourseId(context, output_icon_name[async_position] +"on", "drawable", getPackageName());
                                        output_img_rid[async_position] = imge;
                                        output_status[async_position] = 1;
                                    }
                                    else
                                    {
                                        int imge = getResourseId(context, output_icon_name[async_position] +"off", "drawable", getPackageName());
                                        output_img_rid[async_position] = imge;
                                        output_status[async_position] = 0;

                                    }
                                    adapter = new CustomGrid(Action_Activity.this, output_name, output_img_rid);
                                    grid.setAdapter(adapter);
                                }});
                        }

                    }

                }catch(Exception eee){

                }finally  {

                            // Runs even when the read was skipped or threw an exception, so the
                            // spinner and the touch block are always cleared.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    spinner.setVisibility(View.GONE);
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                            });

                        }


            }
        }).start();

    }

    /**
     * Sends the action for output_no to every keypad_setting row of the room that lists it in one
     * of output_no_1..8. Rows with keypad_type 1 go into optional, and all others go into regular.
     * Returns true if any packet got a reply, and false otherwise or on any exception.
     */
    public boolean doAction(int room_idpk, int output_no, int action){

        // Each row of optional holds comm_type, keypad_no, keypad_id, key index, output number and
        // action. Rows of regular hold the same fields without the output number.
        int[][] optional = null;
        // Both arrays are allocated after the query, once the row count is known.
        int[][] regular = null;

        // Counts the optional and regular entries filled so far, and each count is also the next
        // free row in its array.
        int output_k = 0, output_regular=0;
        boolean result = false;
        Cursor cursor = null;

        try{

            int output_num = output_no;
            // Nine parameters: the room, then the same output number once for each of the eight
            // output columns.
            String query = "SELECT * from  keypad_setting where room_fk = ? and (output_no_1 = ? or output_no_2 = ? or output_no_3 = ? or output_no_4 = ? or output_no_5 = ? or output_no_6 = ? or output_no_7 = ? or output_no_8 = ?)";
            String[] rawdata = {String.valueOf(room_idpk), String.valueOf(output_num), String.valueOf(output_num), String.valueOf(output_num), String.valueOf(output_num), String.valueOf(output_num), String.valueOf(output_num), String.valueOf(output_num), String.valueOf(output_num)};
            cursor = Splash_Activity. dp_adapter.db.rawQuery (query, rawdata);

            int row_size = cursor.getCount();
            // An entry is added for every matching column, so each row gets a slot for each of its
            // eight output columns.
            optional = new int[row_size*8][6];
            // Sized for the worst case of all eight columns matching in every row, so the counters
            // cannot run past the end.
            regular = new int[row_size*8][5];

            while(cursor.moveToNext()){

                // i is the column number 1 to 8, stored as the key index. An output listed in two
                // columns of one row adds two entries.
                for( int i=1 ; i <=8 ; i++ ){

                    int output_no_v = cursor.getInt(cursor.getColumnIndex("output_no_"+i));
                    int opt_type = cursor.getInt(cursor.getColumnIndex("keypad_type"));
                    if(output_no_v==output_num){
                        if(opt_type==1){
                            optional[output_k][0] = cursor.getInt(cursor.getColumnIndex("comm_type"));
                            optional[output_k][1] = cursor.getInt(cursor.getColumnIndex("keypad_no"));
                            optional[output_k][2] = cursor.getInt(cursor.getColumnIndex("keypad_id"));
                            optional[output_k][3] = i;
                            optional[output_k][4] = output_num;
                            optional[output_k++][5] = action;
                        }else{
                            regular[output_regular][0] = cursor.getInt(cursor.getColumnIndex("comm_type"));
                            regular[output_regular][1] = cursor.getInt(cursor.getColumnIndex("keypad_no"));
                            regular[output_regular][2] = cursor.getInt(cursor.getColumnIndex("keypad_id"));
                            regular[output_regular][3] = i;
                            regular[output_regular++][4] = action;
                        }

                        // This send block runs after each matching column, not once after the
                        // loop. Each time, every optional entry from 0 to output_k-1 is packed and
                        // sent again, so the first of two optional matches goes out twice.
                        if(output_k>0){

                            for(int p=0;p <output_k; p++){ // number of optional keypads

                                // A 65-byte packet with the optional half at bytes 0 to 3 and then
                                // from byte 4, and the regular half at bytes 32 and 33 and then
                                // from byte 34. Unused bytes stay 0.
                                byte packet[] = new byte[65];

                                if( optional != null ){

                                    if (optional.length>p){

                                        // The byte casts keep only the low 8 bits of each stored
                                        // int.
                                        int com_type1 = optional[p][0]; byte com_type1_byt = (byte)com_type1;
                                        int keypad_no1 = optional[p][1]; byte keypad_no1_byt = (byte)keypad_no1;
                                        int id1 = optional[p][2];
                                        int output_num1 = optional[p][3];
                                        int out_no1 = optional[p][4]; byte out_no1_byt = (byte)out_no1;
                                        int action1 = optional[p][5]; byte action1_byt=(byte)action1;
                                        // key number and action joined as decimal digits, then encoded
                                        String final_int = ""+output_num1+action1;
                                        Integer joined = Integer.valueOf(final_int);
                                        // Turns the two decimal digits into one byte, with the key
                                        // in the high nibble and the action in the low nibble.
                                        // joined/10 recovers the key, and key*10 + action + key*6
                                        // equals key*16 + action. Key 3 with action 1 gives "31",
                                        // and 31 + 3*6 = 49 = 0x31. Key 8 with action 1 gives 81 +
                                        // 48 = 129, which the byte cast stores as 0x81. This holds
                                        // only while the action is a single digit.
                                        int key_action = ((joined/10)*6)+joined;
                                        packet[0] = com_type1_byt;
                                        packet[1] = keypad_no1_byt;
                                        packet[2] = out_no1_byt;
                                        packet[3] = action1_byt;
                                        byte key_action_byt = (byte)key_action;
                                        byte []optional_key = new byte[1];
                                        optional_key[0]=key_action_byt;
                                        // The returned buffer is copied from byte 4. One longer
                                        // than 61 bytes runs past the packet, and the resulting
                                        // exception makes doAction return false.
                                        byte[] str = Room_Activity.controller.Get_Action_Buffer(1,optional_key,id1);
                                        int mm=4;
                                        for(int ii=0; ii<str.length; ii++){
                                            packet[mm]=str[ii];
                                            mm++;
                                        }

                                    }


                                }

                                // Chooses the regular half. With fewer regular than optional
                                // entries, for example 2 optional and 1 regular, regular[0] goes
                                // with every packet. With equal counts, regular[p] pairs with
                                // optional p. Otherwise bytes 32 and up stay 0.
                                if (output_regular > 0 && output_k > output_regular) {

                                    if( regular != null && regular.length>0 ){

                                        int com_type2 = regular[0][0]; byte com_type2_byt = (byte)com_type2;
                                        int keypad_no2 = regular[0][1]; byte keypad_no2_byt = (byte)keypad_no2;
                                        int id2 = regular[0][2];
                                        int output_num2 = regular[0][3];
                                        int out_no2 = regular[0][4]; byte out_no2_byt = (byte)out_no2;
                                        packet[32] = com_type2_byt;
                                        packet[33] = keypad_no2_byt;
                                        byte regular_key[] = new byte[2];
                                        // The key index is stored as 1 to 8 but sent as 0 to 7.
                                        regular_key[0]=(byte)(output_num2-1); regular_key[1]=out_no2_byt;
                                        byte[] str = Room_Activity.controller.Get_Action_Buffer(2,regular_key,id2);
                                        int bb=34;
                                        for(int ii=0; ii<str.length; ii++){
                                            packet[bb]=str[ii];
                                            bb++;
                                        }

                                    }

                                }else if( output_regular == output_k ){

                                    if( regular != null && regular.length>p ){

                                        int com_type2 = regular[p][0]; byte com_type2_byt = (byte)com_type2;
                                        int keypad_no2 = regular[p][1]; byte keypad_no2_byt = (byte)keypad_no2;
                                        int id2 = regular[p][2];
                                        int output_num2 = regular[p][3];
                                        int out_no2 = regular[p][4]; byte out_no2_byt = (byte)out_no2;
                                        packet[32] = com_type2_byt;
                                        packet[33] = keypad_no2_byt;
                                        byte regular_key[] = new byte[2];
                                        regular_key[0]=(byte)(output_num2-1); regular_key[1]=out_no2_byt;
                                        byte[] str = Room_Activity.controller.Get_Action_Buffer(2,regular_key,id2);
                                        int bb=34;
                                        for(int ii=0; ii<str.length; ii++){
                                            packet[bb]=str[ii];
                                            bb++;
                                        }

                                    }
                                }


                                // Any non-null reply sets result to true. A later failure shows a
                                // toast but does not reset it.
                                byte[] RESULT_DATA = Room_Activity.controller. doSingleIOActionAndReadStatus( Room_Activity.socket_id,SINGLE_IO_ACTION_CMD, packet);
                                if( RESULT_DATA == null ){
                                    toast("Could not process your request. Please try again!!!");
                                }else {
                                    result = true;
                                }

                                try{
                                    // A 10 ms gap between packets. An interrupt here sets result
                                    // to false, but the loop still sends the remaining packets.
                                    Thread.sleep(10);
                                }catch(Exception ee){
                                    result=false;

                                }

                            }

                        }else{
                            // Used when no optional entry exists yet. The packet carries only the
                            // output number, the action and the regular half.
                            byte packet[] = new byte[65];

                            if( regular != null && output_regular > 0){

                                if( regular.length > 0 ){

                                    // Always regular[0]. Since this block runs after each match,
                                    // two regular matches send the first entry's packet twice.
                                    int com_type = regular[0][0];
                                    int keypad_no = regular[0][1];
                                    int id = regular[0][2];
                                    int ouu = regular[0][3];
                                    int action_k = regular[0][4];
                                    byte regular_key[] = new byte[2];
                                    packet[2] = (byte)output_no_v;
                                    packet[3] = (byte)action_k;
                                    int ssk=32;
                                    packet[ssk]=(byte)com_type;ssk++;
                                    packet[ssk]=(byte)keypad_no; ssk++;
                                    regular_key[0] = (byte)(ouu-1); regular_key[1]=(byte)action_k;
                                    byte[] sst = Room_Activity.controller.Get_Action_Buffer(2,regular_key,id);
                                    for(int ii=0; ii<sst.length; ii++){
                                        packet[ssk]=sst[ii]; ssk++;
                                    }

                                }

                                byte[] RESULT_DATA = Room_Activity.controller. doSingleIOActionAndReadStatus( Room_Activity.socket_id,SINGLE_IO_ACTION_CMD, packet);
                                if( RESULT_DATA == null ){
                                    toast("Could not process your request. Please try again!!!");
                                }else{
                                    result = true;
                                }

                            }

                        }

                    }

                }
            }

        } catch (Exception e) {
            // Any exception, for example a missing column, a packet overflow or a null controller,
            // returns false even if earlier packets got replies.
            result=false;
        } finally {
            if( cursor!=null ){
                cursor.close();
            }
        }

        return result;

    }




    public void get_output_details(){
        Cursor cursor = null;
        try {

            // Sorted by output number, so grid positions follow ascending output numbers.
            String query = "select output_no,op_name,icon_name from hotspot_coords where room_fk = ? and room_img_fk = ? order by output_no asc";
            String[] rawData = {String.valueOf(room_pk),String.valueOf(room_img_pk)};
            cursor = Splash_Activity.dp_adapter.db.rawQuery(query, rawData);
            int row_size = cursor.getCount();
            // No rows gives empty arrays, an empty grid, and no positions for the status decoders
            // to walk.
            output_no = new int[row_size];
            output_status = new int[row_size];
            output_img_rid= new int[row_size];
            output_name = new String[row_size];
            output_icon_name = new String[row_size];
            int i=0;
            while( cursor.moveToNext() ) {
                output_no[i]=cursor.getInt(0);
                output_name[i]=cursor.getString(1);
                output_icon_name[i] = cursor.getString(2);
                output_status[i] = 0;
                // Placeholders only: onCreate fills the drawable ids, and the status reads fill
                // the states.
                output_img_rid[i] = 0;
                // grid positions sharing one output number, joined by "##"
                if( multi_map_opt.containsKey(output_no[i]) ) {
                    String val = multi_map_opt.get(output_no[i]) + "##" + Integer.toString(i);
                    multi_map_opt.put(output_no[i], val);
                }else{
                    multi_map_opt.put(output_no[i], Integer.toString(i));
                }
                i++;
            }

        }catch (Exception e){

            // The cursor is still closed in finally. Arrays already allocated keep whatever rows
            // were read before the failure.
            toast("Error while getting output details. Error : "+e.getLocalizedMessage()) ;
        }finally {

            if( cursor!=null ){
                cursor.close();
            }


        }

    }

    /**
     * getIdentifier returns 0 rather than throwing when no resource has the name. Any exception
     * that does occur is rethrown unchecked with a message from the string resources.
     */
    public int getResourseId(Context mcontext, String pVariableName, String pResourcename, String pPackageName) throws RuntimeException {
        try {
            return mcontext.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {

            throw new RuntimeException(getString(R.string.res_id_err), e);
        }
    }
    private void toast( String text  ){
        // Posted to the UI thread, so doAction can call it from its worker thread.
        runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Usually a no-op, because onPause has already quit the task and set the field to null.
        if(myasyctask!=null) {
            myasyctask.quit();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if(myasyctask!=null) {
            // quit only sets a flag, so the loop stops after its current read and sleep, within
            // about status_interval. Setting the field to null lets onResume start a new task.
            myasyctask.quit();
            myasyctask=null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause quit and dropped the task, and an AsyncTask runs only once, so a new one starts.
        if(myasyctask==null) {
            myasyctask= new IOStatus_AsyncThread();
            myasyctask.execute();
        }
    }


    /**
     * Polls the controller in doInBackground and sends each (state, position) pair to
     * onProgressUpdate, which updates the icons on the UI thread.
     */
    public  class IOStatus_AsyncThread extends AsyncTask<Void, Integer, Byte[]> {



        /**
         * Written by quit on the UI thread and read by the background loop, so it is volatile to
         * make the write visible there.
         */
        private volatile boolean done=false;

        protected void toast( final Context context ,final String text  ){
            // Posts to the main looper, so it can be called from doInBackground.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void quit(){
            done=true;
        }

        @Override
        protected  Byte[] doInBackground(Void... voids) {
            // One 64-byte buffer is reused for every pass of the loop.
            byte b[] = new byte[64];

            try {
                // Each pass reads unless an action is running, then sleeps the full interval
                // either way. An exception, such as an interrupt during the sleep, ends polling
                // silently.
                while (!done) {

                    if(!read_stop_flag) {

                        updateStatus(b);
                    }
                    Thread.sleep(status_interval);
                }

            } catch (Exception ew) {

            }
            return null;
        }

        /**
         * Same decode as the outer updateStatus, but it reports through publishProgress instead of
         * posting Runnables.
         */
        protected void updateStatus(byte[] IOStatusArray){

            try{

                if( Room_Activity.controller!= null && Room_Activity.socket_id!=null && Room_Activity.socket_id.isConnected() && Room_Activity.controller.readIOStatus(Room_Activity.socket_id, READ_IO_STATUS_CMD ,IOStatusArray) != -1 ) {

                    int val_1 = (IOStatusArray[1] & 0xFF) * 256 + (IOStatusArray[0] & 0xFF); // read 0-15 status
                    int val_2 = (IOStatusArray[3] & 0xFF) * 256 + (IOStatusArray[2] & 0xFF); // read 16-31
                    int val_3 = (IOStatusArray[4] & 0xFF);                     //  read 32-39
                    int val_4 = (IOStatusArray[6] & 0xFF) * 256 + (IOStatusArray[5] & 0xFF); // read 100-115
                    int val_5 = (IOStatusArray[8] & 0xFF) * 256 + (IOStatusArray[7] & 0xFF); // read 116-131
                    int val_6 = (IOStatusArray[9] & 0xFF);                     //  read 132-139
                    int val_7 = (IOStatusArray[11] & 0xFF) * 256 + (IOStatusArray[10] & 0xFF); // read 200-215
                    int val_8 = (IOStatusArray[13] & 0xFF) * 256 + (IOStatusArray[12] & 0xFF);  // read 216-231
                    int val_9 = (IOStatusArray[14] & 0xFF);                     // read 232-239


                    // reversed binary strings so that index k is bit k
                    char[] in_r_1 = Integer.toBinaryString(val_1).toCharArray();
                    char[] in_r_1_reversed = new StringBuilder(new String(in_r_1)).reverse().toString().toCharArray();

                    char[] in_r_2 = Integer.toBinaryString(val_2).toCharArray();
                    char[] in_r_2_reversed = new StringBuilder(new String(in_r_2)).reverse().toString().toCharArray();

                    char[] in_r_3 = Integer.toBinaryString(val_3).toCharArray();
                    char[] in_r_3_reversed = new StringBuilder(new String(in_r_3)).reverse().toString().toCharArray();

                    char[] in_r_4 = Integer.toBinaryString(val_4).toCharArray();
                    char[] in_r_4_reversed = new StringBuilder(new String(in_r_4)).reverse().toString().toCharArray();

                    char[] in_r_5 = Integer.toBinaryString(val_5).toCharArray();
                    char[] in_r_5_reversed = new StringBuilder(new String(in_r_5)).reverse().toString().toCharArray();

                    char[] in_r_6 = Integer.toBinaryString(val_6).toCharArray();
                    char[] in_r_6_reversed = new StringBuilder(new String(in_r_6)).reverse().toString().toCharArray();

                    char[] in_r_7 = Integer.toBinaryString(val_7).toCharArray();
                    char[] in_r_7_reversed = new StringBuilder(new String(in_r_7)).reverse().toString().toCharArray();

                    char[] in_r_8 = Integer.toBinaryString(val_8).toCharArray();
                    char[] in_r_8_reversed = new StringBuilder(new String(in_r_8)).reverse().toString().toCharArray();

                    char[] in_r_9 = Integer.toBinaryString(val_9).toCharArray();
                    char[] in_r_9_reversed = new StringBuilder(new String(in_r_9)).reverse().toString().toCharArray();
                    for (int ll = 0; ll < output_no.length; ll++) {

                        final int ionumber = ll;
                        final int async_position = ll;
                        int io_status = 0;
                        int async_output_no_position = output_no[async_position];
                        if (async_output_no_position >= 0 && async_output_no_position <= 15) {
                            for (int k = 0; k < in_r_1_reversed.length; k++) {
                                if (in_r_1_reversed[k] == '1' && k == async_output_no_position) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (async_output_no_position >= 16 && async_output_no_position <= 31) {
                            for (int k = 0, i = 16; k < in_r_2_reversed.length; k++, i++) {
                                if (in_r_2_reversed[k] == '1' && i == async_output_no_position) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (async_output_no_position >= 32 && async_output_no_position <= 39) {
                            for (int k = 0, i = 32; k < in_r_3_reversed.length; k++, i++) {
                                if (in_r_3_reversed[k] == '1' && i == async_output_no_position) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (async_output_no_position >= 100 && async_output_no_position <= 115) {
                            for (int k = 0, i = 100; k < in_r_4_reversed.length; k++, i++) {
                                if (in_r_4_reversed[k] == '1' && i == async_output_no_position) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (async_output_no_position >= 116 && async_output_no_position <= 131) {
                            for (int k = 0, i = 116; k < in_r_5_reversed.length; k++, i++) {
                                if (in_r_5_reversed[k] == '1' && i == async_output_no_position) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }

                        if (async_output_no_position >= 132 && async_output_no_position <= 139) {

                            for (int k = 0, i = 132; k < in_r_6_reversed.length; k++, i++) {

                                if (in_r_6_reversed[k] == '1' && i == async_output_no_position) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (async_output_no_position >= 200 && async_output_no_position <= 215) {

                            for (int k = 0, i = 200; k < in_r_7_reversed.length; k++, i++) {

                                if (in_r_7_reversed[k] == '1' && i == async_output_no_position) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (async_output_no_position >= 216 && async_output_no_position <= 231) {

                            for (int k = 0, i = 216; k < in_r_8_reversed.length; k++, i++) {

                                if (in_r_8_reversed[k] == '1' && i == async_output_no_position) {


                                    io_status = 1;
                                    break;
                                }
                            }
                        }
                        if (async_output_no_position >= 232 && async_output_no_position <= 239) {

                            for (int k = 0, i = 232; k < in_r_9_reversed.length; k++, i++) {

                                if (in_r_9_reversed[k] == '1' && i == async_output_no_position) {
                                    io_status = 1;
                                    break;
                                }
                            }
                        }


                        if (io_status == 1) {
                            // values[0] is the state (1 on, 0 off), and values[1] is the grid
                            // position. ionumber and async_position hold the same value.
                            publishProgress(1, ionumber);
                        } else {
                            publishProgress(0, ionumber);
                        }


                    }

                }

            }catch(Exception exq){


            }
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            int val = values[0];
            int position = values[1];
            if(val==1) {
                int imge = getResourseId(context, output_icon_name[position] + "on", "drawable", getPackageName());
                output_img_rid[position]=imge;
                output_status[position] = 1;
            }else{
                int imge = getResourseId(context, output_icon_name[position] +"off", "drawable", getPackageName());
                output_img_rid[position] =imge;
                output_status[position] = 0;
            }
            adapter = new CustomGrid(Action_Activity.this, output_name, output_img_rid);
            grid.setAdapter(adapter);

        }

        @Override
        protected void onPostExecute(Byte[] aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    };


}
