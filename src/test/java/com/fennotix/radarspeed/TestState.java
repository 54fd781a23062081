package com.fennotix.radarspeed;

import com.fennotix.launcher.AppLauncher;

import java.lang.reflect.Field;

/** State that outlives one test in the shared sandbox, put back for the next. */
final class TestState {
    private TestState() {
    }

    /** RadarActivity.uiState is static: a test that left the settings screen open leaves it set. */
    static void speedScreen() throws Exception {
        Field field = RadarActivity.class.getDeclaredField("uiState");
        field.setAccessible(true);
        field.set(null, Enum.valueOf(field.getType().asSubclass(Enum.class), "SPEED"));
    }

    /**
     * Ends the 30 s sleeps of TitleFragment.saveViewState (one per started activity) at once, as if
     * the time had passed: they hold the app's five pool threads, so the pool's other tasks (the
     * settings' saves) would wait behind them. The sleep ends by interrupt, which the code catches
     * and goes on to publish the date texts.
     */
    static void skipTitleWait() throws InterruptedException {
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
            quiet = found ? 0 : quiet + 1;
            AppLauncher.run(50);
        }
    }
}
