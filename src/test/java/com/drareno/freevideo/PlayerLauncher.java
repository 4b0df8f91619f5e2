/*
 * Opens VideoPlayerActivity under Robolectric with the page address from the url system property
 * and prints the address its web view loaded last. It asserts nothing and runs as a test only to
 * get a simulated Android environment.
 */
package com.drareno.freevideo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the player screen: mvn -q test -Dtest=PlayerLauncher -Durl=<page address> */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("url", System.getProperty("url"));
        // setup() runs create, start and resume, so the page has been loaded before webView is
        // read.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        System.out.println("VideoPlayerActivity opened the page " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
