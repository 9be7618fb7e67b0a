/*
 * Runs a Tambola (housie) number caller. It builds a 9 by 10 board of numbered cells, shuffles the
 * numbers 1 to 90 into a call order, and every 15 seconds calls the next one: it shows the number,
 * speaks it and turns its cell green. The Start, Pause and Restart buttons share one Timer and the
 * current TimerTask. calledOutIndex holds the game's progress, so pausing and resuming continues
 * from the same point. The Timer's tasks post their work through a Handler made on the main
 * thread, because board views may only be changed from that thread.
 */
package com.gk.org.tambola_caller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainScreen extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Holds the zero-padded labels "01" to "90", filled by createEmptyBoard; entry i is the label
     * for number i + 1.
     */
    static String[] numbers = new String[90];
    /**
     * The call order for the game: the same 90 labels, shuffled once in onCreate and again on each
     * confirmed restart.
     */
    ArrayList<String> list = new ArrayList<String>();
    TextToSpeech tts;
    int maxNumber = 90;
    /**
     * Index in list of the next number to call, which is also the count already called; it reaches
     * 90 at the end of a game.
     */
    int calledOutIndex = 0;
    /**
     * Last number called; before the first call it is 0, so Speak Out then says "single digit 0".
     */
    int callingNumber;
    /**
     * Numbers in the order they were called, written at calledOutIndex as each one is called.
     */
    int[] calledOut = new int[maxNumber];
    Boolean done = false;
    /**
     * A single Timer serves the whole screen; once cancelled on back or destroy it cannot schedule
     * again.
     */
    final Timer t = new Timer();
    TimerTask mTimerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        tts = new TextToSpeech(getApplicationContext(), this);
        Random rand = new Random();

        // Must run before the shuffle, because it is what fills list.
        createEmptyBoard();

        Button start_btn = (Button) findViewById(R.id.Start);
        final Button pause_btn = (Button) findViewById(R.id.Pause);
        final Button speakout_btn = (Button) findViewById(R.id.SpeakOut);
        final Button restart_btn = (Button) findViewById(R.id.Restart);
        final EditText calling_text = (EditText) findViewById(R.id.number);

        Collections.shuffle(list);
        speakout_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Repeats the last call: 7 is spoken as "single digit 7", while 47 is spoken as "4
                // 7" and then "47" is queued after it.
                if (callingNumber / 10 == 0) {
                    tts.speak("single digit     " + callingNumber, TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    tts.speak(callingNumber / 10 + "    " + callingNumber % 10, TextToSpeech.QUEUE_FLUSH, null);
                    tts.speak("" + callingNumber, TextToSpeech.QUEUE_ADD, null);
                }
            }
        });
        pause_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Start and Pause enable each other, so Start cannot be pressed twice and schedule
                // two calling tasks on the same Timer.
                pause_btn.setClickable(false);
                start_btn.setClickable(true);
                start_btn.setText("Resume");
                if (mTimerTask != null) {
                    // A cancelled TimerTask cannot be scheduled again, which is why Start builds a
                    // new task on each press.
                    mTimerTask.cancel();
                }
            }
        });
        restart_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stops calling while the confirmation dialog is open.
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(restart_btn.getContext());
                builder.setTitle("Confirmation");
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Resets progress so the next call reads from the start of the
                                // freshly shuffled list.
                                calledOutIndex = 0;
                                calledOut = new int[maxNumber];
                                numbers = new String[maxNumber];
                                for (int i = 0; i < maxNumber; i++) {
                                    TextView text = (TextView) findViewById(Integer.parseInt(list.get(i)));
                                    text.setTextColor(android.graphics.Color.BLACK);   //reset the colour of every number on the board
                                }
                                Collections.shuffle(list);
                                start_btn.performClick();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining the restart resumes calling from where the game was
                                // stopped.
                                start_btn.performClick();
                                break;
                        }
                    }
                };

                builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });
        start_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                start_btn.setClickable(false);
                pause_btn.setClickable(true);
                // Created here on the main thread, so the Runnables posted from the Timer's
                // background thread run on the main thread.
                final Handler handler = new Handler();
                mTimerTask = new TimerTask() {

                                public void run() {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Labels such as "05" parse to 5, which is also the id
                                            // of that number's cell.
                                            callingNumber = Integer.parseInt(list.get(calledOutIndex));
                                            calling_text.setText("Calling: " + callingNumber);
                                            if (callingNumber / 10 == 0) {
                                                tts.speak("single digit     " + callingNumber, TextToSpeech.QUEUE_FLUSH, null);
                                            } else {
                                                tts.speak(callingNumber / 10 + "    " + callingNumber % 10, TextToSpeech.QUEUE_FLUSH, null);
                                                tts.speak("" + callingNumber, TextToSpeech.QUEUE_ADD, null);
                                            }
                                            calledOut[calledOutIndex++] = callingNumber;
                                            // Cells have ids 1 to 90 set in createEmptyBoard, so
                                            // the number itself finds its cell.
                                            TextView cell = (TextView) findViewById(callingNumber);
                                            cell.setTextColor(android.graphics.Color.GREEN);
                                            // After all 90 numbers are called, the calling task is
                                            // cancelled so it reads no further than the end of the
                                            // list; the Timer stays usable for the next game.
                                            if (calledOutIndex == maxNumber) {
                                                mTimerTask.cancel();
                                            }
                                        }
                                    });
                                }
                };
                // The first number is called at once, then one every 15000 ms, unless all 90
                // have been called already.
                if (calledOutIndex < maxNumber) {
                    t.schedule(mTimerTask, 0, 15000);
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Stops further calls before the activity finishes.
        t.cancel();
        finish();
    }

    @Override
    protected void onDestroy() {
        // However the screen goes, the calls stop and the speech engine is released.
        t.cancel();
        tts.shutdown();
        super.onDestroy();
    }


    @Override
    public void onInit(int status) {
        // Sets UK English for speech; if setup fails it is only logged and the game still runs
        // without working speech.
        if (status == TextToSpeech.SUCCESS) {

            int result = tts.setLanguage(Locale.UK);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }

    }

    /**
     * Each call adds 90 more entries to list, so it is called only once, from onCreate.
     */
    public void createEmptyBoard() {
        for (int x = 1; x <= maxNumber; x++) {
            // Numbers below 10 get a leading zero, so 3 becomes "03" and every label is two
            // characters wide.
            if (x < 10) {
                numbers[x - 1] = "0" + x;
                list.add("0" + x);
            } else {
                numbers[x - 1] = "" + x;
                list.add("" + x);
            }
        }
        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_layout);
        for (int x = 0; x < 9; x++) {
            TableRow tableRow = new TableRow(this);
            for (int y = 0; y < 10; y++) {
                TextView textView = new TextView(this);
                // Row x, column y shows entry x * 10 + y; for example, row 2, column 3 gives index
                // 23, which is "24", so the cell's text is "24" and its id is 24.
                textView.setId(Integer.parseInt(numbers[x * 10 + y]));
                textView.setText(numbers[x * 10 + y]);
                textView.setTextColor(android.graphics.Color.BLACK);
                textView.setPadding(12, 12, 12, 12);
                // Each cell draws its number on a circle drawable from the app's resources.
                textView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.circle));
                textView.setTextSize(18);
                textView.setGravity(Gravity.CENTER);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 4, 0);
                textView.setLayoutParams(params);
                tableRow.addView(textView);
            }
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
            tableRow.setLayoutParams(params);
            tableRow.setWeightSum(1);
            tableRow.setPadding(4, 4, 4, 4);
            tableRow.setGravity(Gravity.CENTER);
            // Stretching and shrinking all columns lets the ten cells in a row share the table's
            // width evenly.
            tableLayout.setStretchAllColumns(true);
            tableLayout.setShrinkAllColumns(true);
            tableLayout.addView(tableRow);
        }
    }


}
