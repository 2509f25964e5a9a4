/*
 * Launches MainActivity, lets it settle for two seconds, then prints where its screenshot was
 * saved and every text under the window's decor view, so a run shows what the first screen
 * displays.
 */
package com.lorroto.fidyguidev2;

import com.lorroto.fidyguidev2.navigation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): the app on its host, as a user who allowed the location before opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robo.launch(true);
        Robo.idle(2000);
        System.out.println("Screenshot: " + Robo.screenshot(activity, "start").getAbsolutePath());
        System.out.println("On screen: " + Robo.texts(activity.getWindow().getDecorView()));
    }
}
