package com.fennotix.radarspeed;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fennotix.launcher.AppLauncher;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** State that outlives one test in the shared sandbox, put back for the next, and the lookups the tests share. */
public final class TestState {
    private TestState() {
    }

    /** RadarActivity.uiState is static: a test that left the settings screen open leaves it set. */
    public static void speedScreen() throws Exception {
        Field field = RadarActivity.class.getDeclaredField("uiState");
        field.setAccessible(true);
        // The enum type is taken from the field, so this needs no reference to it; a missing SPEED
        // constant throws IllegalArgumentException.
        field.set(null, Enum.valueOf(field.getType().asSubclass(Enum.class), "SPEED"));
    }

    /**
     * Ends the 30 s sleeps of TitleFragment.scheduleDateTexts (one per started activity) at once,
     * as if the time had passed: they hold the app's five pool threads, so the pool's other tasks (the
     * settings' saves) would wait behind them. The sleep ends by interrupt, which the code catches
     * and goes on to publish the date texts.
     */
    public static void skipTitleWait() throws InterruptedException {
        // Stops only after three passes in a row find no thread in TitleFragment code, so a sleep
        // started during one pass's 50 ms run is still caught by the next.
        for (int quiet = 0; quiet < 3; ) {
            boolean found = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : thread.getStackTrace()) {
                    if (e.getClassName().startsWith(com.fennotix.alert.TitleFragment.class.getName())) {
                        thread.interrupt();
                        found = true;
                        break;
                    }
                }
            }
            // Any interrupted thread starts the count of quiet passes again.
            quiet = found ? 0 : quiet + 1;
            AppLauncher.run(50);
        }
    }

    /** Runs the main looper until the condition holds, for up to a minute: the app's threads answer in their time. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 1200 runs of 50 ms, i.e. 60 s of looper time.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            AppLauncher.run(50);
        }
        // Checked once more, so a condition that turns true on the last run still passes; the
        // message names what never came.
        assertTrue(what, condition.getAsBoolean());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown SweetAlertDialog with the title, or null. */
    public static SweetAlertDialog shownDialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Comparing from the argument lets a dialog without a title be skipped; a null
            // argument throws NullPointerException.
            if (d instanceof SweetAlertDialog && title.equals(((SweetAlertDialog) d).getTitleText())) {
                return (SweetAlertDialog) d;
            }
        }
        return null;
    }
}
