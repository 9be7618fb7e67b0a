/*
 * Robolectric tests that drive the number-calling activity through its buttons and check the
 * board, the call order, the spoken text, pause and resume, the restart dialog and teardown. Each
 * test gets a fresh activity from launch, and stopTimer cancels that activity's Timer afterwards.
 * Calls are made on the Timer's thread and posted to the main looper, so tests wait with
 * awaitPosition, which sleeps and idles the looper until calledOutIndex reaches the expected
 * count. callFirst reorders screen.list before Start so the spoken text can be predicted.
 */
package com.gk.org.tambola_caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainScreen screen;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the board, buttons and
        // speech engine exist before any test body runs.
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
    }

    @After
    public void stopTimer() {
        // Without this the Timer thread could keep calling numbers after the test ends.
        screen.t.cancel();
    }

    /**
     * java.util.Timer.schedule throws IllegalStateException once the Timer is cancelled, so this
     * proves cancellation at once instead of waiting to see that no call happens.
     */
    private void assertTimerCancelled(MainScreen screen) {
        assertThrows(IllegalStateException.class, () -> screen.t.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    private Button button(int id) {
        return (Button) screen.findViewById(id);
    }

    private int colourOf(int number) {
        return ((TextView) screen.findViewById(number)).getCurrentTextColor();
    }

    private List<String> spoken() {
        return shadowOf(screen.tts).getSpokenTextList();
    }

    /** Puts the given numbers first in the call order. */
    private void callFirst(String... numbers) {
        // Removing before inserting keeps each number in the list exactly once. The arguments must
        // match the list's two-digit strings, such as "07"; otherwise removeAll removes nothing
        // and the number ends up in the list twice.
        screen.list.removeAll(Arrays.asList(numbers));
        screen.list.addAll(0, Arrays.asList(numbers));
    }

    /** Lets the Timer thread post and the main looper run until the call position is reached. */
    private void awaitPosition(int position) throws InterruptedException {
        // Gives up after 1000 rounds of 5 ms, about five seconds, and then the assertEquals below
        // reports the index actually reached.
        for (int i = 0; i < 1000 && screen.calledOutIndex != position; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(position, screen.calledOutIndex);
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; idling afterwards runs whatever
     * the answer posted to the main looper.
     */
    private AlertDialog answerRestart(int which) {
        button(R.id.Restart).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void opensTheBoardAndSetsUpSpeech() {
        TableLayout board = (TableLayout) screen.findViewById(R.id.table_layout);
        // Nine rows of ten cells hold 1 to 90. A cell's number is row * 10 + column + 1; row 4,
        // column 6 gives 47, shown as "47", with view id 47. colourOf depends on this id rule.
        assertEquals(9, board.getChildCount());
        for (int row = 0; row < 9; row++) {
            TableRow cells = (TableRow) board.getChildAt(row);
            assertEquals(10, cells.getChildCount());
            for (int column = 0; column < 10; column++) {
                TextView cell = (TextView) cells.getChildAt(column);
                int number = row * 10 + column + 1;
                assertEquals(String.format("%02d", number), cell.getText().toString());
                assertEquals(number, cell.getId());
                assertEquals(Color.BLACK, cell.getCurrentTextColor());
                assertTrue(cell.getBackground() != null);
            }
        }
        assertTrue(screen.findViewById(R.id.number) instanceof EditText);
        assertEquals("Start", button(R.id.Start).getText().toString());
        assertEquals("Pause", button(R.id.Pause).getText().toString());
        assertEquals("Speak Out", button(R.id.SpeakOut).getText().toString());
        assertEquals("Restart", button(R.id.Restart).getText().toString());

        TextToSpeech.OnInitListener engine = shadowOf(screen.tts).getOnInitListener();
        // ERROR logs the failure, and SUCCESS without UK availability logs the
        // unsupported-language message. Once UK is added, SUCCESS sets the language and logs
        // nothing, so the count stays at two.
        engine.onInit(TextToSpeech.ERROR);
        engine.onInit(TextToSpeech.SUCCESS);
        assertEquals(2, ShadowLog.getLogsForTag("TTS").size());
        assertEquals("Initilization Failed!", ShadowLog.getLogsForTag("TTS").get(0).msg);
        assertEquals("This Language is not supported", ShadowLog.getLogsForTag("TTS").get(1).msg);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        engine.onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.UK, shadowOf(screen.tts).getCurrentLanguage());
        assertEquals(2, ShadowLog.getLogsForTag("TTS").size());
    }

    @Test
    public void startCallsTheFirstNumberAtOnce() throws InterruptedException {
        // The list is the call order, so its first entry is the first number called.
        int first = Integer.parseInt(screen.list.get(0));
        button(R.id.Start).performClick();
        awaitPosition(1);
        assertEquals("Calling: " + first, ((EditText) screen.findViewById(R.id.number)).getText().toString());
        assertEquals(Color.GREEN, colourOf(first));
        assertEquals(first, screen.calledOut[0]);
        assertFalse(spoken().isEmpty());
        assertFalse(button(R.id.Start).isClickable());
        assertTrue(button(R.id.Pause).isClickable());
    }

    @Test
    public void speaksSingleDigitsAndThenBothDigitsOfTwoDigitNumbers() throws InterruptedException {
        callFirst("07", "47");
        button(R.id.Start).performClick();
        awaitPosition(1);
        // Pausing and then pressing Start again makes the next call at once, without waiting for
        // the timer period.
        button(R.id.Pause).performClick();
        button(R.id.Start).performClick();
        awaitPosition(2);
        // "07" is spoken as one phrase with its leading zero dropped. "47" is spoken twice: first
        // digit by digit, then as a whole number. All of it is queued with QUEUE_ADD.
        assertEquals(Arrays.asList("single digit     7", "4    7", "47"), spoken());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(screen.tts).getQueueMode());
    }

    @Test
    public void pauseStopsCallingAndResumeGoesOnWithTheSameOrder() throws InterruptedException {
        List<String> order = new ArrayList<>(screen.list);
        button(R.id.Start).performClick();
        awaitPosition(1);
        button(R.id.Pause).performClick();
        assertEquals("Resume", button(R.id.Start).getText().toString());
        assertTrue(button(R.id.Start).isClickable());
        assertFalse(button(R.id.Pause).isClickable());
        // TimerTask.cancel returns false when no further run was pending, which confirms that
        // Pause stopped the calling task.
        assertFalse("the calling task is cancelled", screen.mTimerTask.cancel());
        button(R.id.Start).performClick();
        awaitPosition(2);
        assertEquals(Integer.parseInt(order.get(1)), screen.calledOut[1]);
    }

    @Test
    public void speakOutRepeatsTheCurrentNumber() throws InterruptedException {
        button(R.id.SpeakOut).performClick();
        // Before any call the current number is 0, so Speak Out says the single-digit phrase for
        // 0.
        assertEquals("single digit     0", shadowOf(screen.tts).getLastSpokenText());
        callFirst("47");
        button(R.id.Start).performClick();
        awaitPosition(1);
        button(R.id.SpeakOut).performClick();
        assertEquals(Arrays.asList("single digit     0", "4    7", "47", "4    7", "47"), spoken());
    }

    @Test
    public void restartAsksAndNoGoesOnWhileYesStartsANewGame() throws InterruptedException {
        List<String> order = new ArrayList<>(screen.list);
        button(R.id.Start).performClick();
        awaitPosition(1);
        // Answering No leaves the game running, so the second call below still follows the saved
        // order.
        AlertDialog dialog = answerRestart(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Confirmation", shadowOf(dialog).getTitle().toString());
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        awaitPosition(2);
        assertEquals(Integer.parseInt(order.get(1)), screen.calledOut[1]);

        // Yes starts a new game. The list gets a new order, its first entry is called, and every
        // other cell goes back to black.
        answerRestart(DialogInterface.BUTTON_POSITIVE);
        awaitPosition(1);
        assertNotEquals(order, screen.list);
        int called = Integer.parseInt(screen.list.get(0));
        assertEquals(called, screen.calledOut[0]);
        for (int number = 1; number <= 90; number++) {
            assertEquals(number == called ? Color.GREEN : Color.BLACK, colourOf(number));
        }
    }

    @Test
    public void backOrAnyOtherDestroyStopsTheTimerAndTheSpeech() throws InterruptedException {
        button(R.id.Start).performClick();
        awaitPosition(1);
        // Finishing through Back must cancel the Timer.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTimerCancelled(screen);

        ActivityController<MainScreen> destroyedWithoutBack = Robolectric.buildActivity(MainScreen.class).setup();
        destroyedWithoutBack.get().findViewById(R.id.Start).performClick();
        // Destroying without Back must also cancel the Timer and shut down the speech engine.
        destroyedWithoutBack.pause().stop().destroy();
        assertTimerCancelled(destroyedWithoutBack.get());
        assertTrue(shadowOf(destroyedWithoutBack.get().tts).isShutdown());
    }

    @Test
    public void aFinishedGameCallsEachNumberOnceAndCanBeRestarted() throws InterruptedException {
        // Pause and Start in each round force an immediate call, so all 90 calls finish without
        // waiting for timer periods.
        for (int call = 1; call <= 90; call++) {
            button(R.id.Pause).performClick();
            button(R.id.Start).performClick();
            awaitPosition(call);
        }
        // Cloning keeps the activity's array in call order. After sorting, the copy must read 1 to
        // 90, which proves no number was called twice.
        int[] called = screen.calledOut.clone();
        Arrays.sort(called);
        for (int number = 1; number <= 90; number++) {
            assertEquals(number, called[number - 1]);
            assertEquals(Color.GREEN, colourOf(number));
        }
        // After the 90th call no task is pending.
        assertFalse("no call after the 90th", screen.mTimerTask.cancel());
        answerRestart(DialogInterface.BUTTON_NEGATIVE);
        // Answering No cannot be awaited by position, so a fixed sleep and idle check that
        // calledOutIndex stays at 90.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, screen.calledOutIndex);

        answerRestart(DialogInterface.BUTTON_POSITIVE);
        awaitPosition(1);
        assertEquals("Calling: " + Integer.parseInt(screen.list.get(0)),
                ((EditText) screen.findViewById(R.id.number)).getText().toString());
    }
}
