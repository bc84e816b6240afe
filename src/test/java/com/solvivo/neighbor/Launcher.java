/*
 * Starts the app once on a prepared phone and prints screens as text. If the guide is still open
 * after the taps, it alone is printed. Otherwise every screen opened is started and printed in the
 * order it was opened.
 */
package com.solvivo.neighbor;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The README's start command: a new phone starts the app and prints each screen it opens, the top one last. With
 * -Dtaps=N the user then taps the new-user guide N times (four reach the main tabs).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        AppDriver.prepare();
        AppDriver.launch();
        List<Intent> opened = AppDriver.started();
        Activity guide = AppDriver.start(opened.get(opened.size() - 1));
        // The loop stops once the guide finishes, so no tap reaches a closed screen. Without the
        // taps property the count is 0 and no tap is made.
        for (int tap = 0; tap < Integer.getInteger("taps", 0) && !guide.isFinishing(); tap++) {
            guide.findViewById(R.id.ImageView_Splash).performClick();
        }
        if (!guide.isFinishing()) {
            print(guide);
            return;
        }
        for (Intent intent : AppDriver.started()) {
            print(AppDriver.start(intent));
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.println(AppDriver.screen(screen));
    }
}
