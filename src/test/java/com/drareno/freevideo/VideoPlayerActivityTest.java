/*
 * Drives VideoPlayerActivity under Robolectric through the calls its page's script would make, and
 * checks what the screen, the player and the saved progress do in response. Each test gets its own
 * local HTTP server on a free port. The activity resolves the addresses the page hands over
 * against that server. Helpers open the activity on a fixed page address and call the JavaScript
 * bridge from a separate thread. They also wait for the pending parse task and then run the main
 * looper so its result is acted on. Others reach the android VideoView inside the player, whose
 * shadow exposes the URI and listeners that the tests fire by hand.
 */
package com.drareno.freevideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Only loaded into the web view and compared with what it last loaded; the server never sees
     * it.
     */
    private static final String PAGE = "http://videos.test/page";
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // /go/x redirects to /x, /missing answers 404, anything else 200
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/go/")) {
                    // substring(3) keeps the leading slash, so /go/v0 sends a relative Location of
                    // /v0, which the client resolves against the same host and port.
                    exchange.getResponseHeaders().add("Location", path.substring(3));
                    // A length of -1 means the response has no body.
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, -1);
                }
                exchange.close();
            }
        });
        server.start();
        // Port 0 let the system choose a free port, which is read back here to build the addresses
        // handed to the page.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * setup() takes the activity through create, start and resume, so the page is already loaded
     * when the controller comes back.
     */
    private ActivityController<VideoPlayerActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("url", PAGE);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    /**
     * The bridge is the object the activity registered under the name Android, the name under
     * which the page's script reaches it.
     */
    private VideoPlayerActivity.DemoJavaScriptInterface page(VideoPlayerActivity activity) {
        return (VideoPlayerActivity.DemoJavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /**
     * Waits up to five seconds for the background resolution, then idles the main looper so that
     * onPostExecute runs and the player gets its address. get() alone would leave that callback
     * queued. This throws if parseTask is null.
     */
    private void resolve(VideoPlayerActivity activity) throws Exception {
        activity.parseTask.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the page's script calls the bridge on a thread of the web view's own
    private void fromPage(Runnable call) throws Exception {
        // The call runs on a fresh thread and is awaited, so whatever the activity must do on the
        // main thread has to be posted. idle() then runs what was posted.
        FutureTask<Object> task = new FutureTask<Object>(call, null);
        new Thread(task).start();
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Playback starts at /v0 even though the list begins with a javascript: address;
     * playsAListInTurn shows that such an entry starts no resolution.
     */
    private void playList(VideoPlayerActivity activity) throws Exception {
        final VideoPlayerActivity.DemoJavaScriptInterface page = page(activity);
        fromPage(new Runnable() {
            public void run() {
                page.setUrlList("[\"javascript:void(0)\", \"" + base + "/v0\", \"" + base + "/v1\"]");
            }
        });
        resolve(activity);
    }

    private VideoView player(VideoPlayerActivity activity) {
        // videoView is an EMVideoView whose first child is the android VideoView that actually
        // plays.
        return (VideoView) activity.videoView.getChildAt(0);
    }

    private ShadowVideoView video(VideoPlayerActivity activity) {
        return shadowOf(player(activity));
    }

    @Test
    public void opensThePageWithLoadingAndATip() {
        VideoPlayerActivity activity = open().get();
        WebView web = activity.webView;
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Progress 50 keeps the loading view visible and 51 hides it, so the switch lies between
        // the two values.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 51);
        assertEquals(View.INVISIBLE, activity.loadingView.getVisibility());
        // Once the page has finished, a tip is shown. It is either one of tipTexts or the fixed
        // credit line, so both are accepted.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        String tip = activity.tipsView.getText().toString();
        assertTrue(tip, Arrays.asList(activity.tipTexts).contains(tip) || tip.equals("本视频由白看影视提供"));

        // Called on the main thread with no idling, so hiding the web view's container happens
        // inline.
        page(activity).hideWebView();
        assertEquals(View.GONE, activity.findViewById(R.id.webview_container).getVisibility());
        assertTrue(activity.tipsView.isShown());
    }

    @Test
    public void tipsFromSettingsReplaceTheBuiltInOnes() {
        // commit() writes synchronously, so the next open() reads the two-entry list as the tips.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Tipslist", "[\"a\", \"b\"]").commit();
        assertArrayEquals(new String[] {"a", "b"}, open().get().tipTexts);
        // This JSON lacks its closing bracket, so the activity falls back to its nine built-in
        // tips.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Tipslist", "[\"a\"").commit();
        assertEquals(9, open().get().tipTexts.length);
    }

    @Test
    public void playsOneVideoAtTheAddressItRedirectsToUntilLeft() throws Exception {
        ActivityController<VideoPlayerActivity> controller = open();
        VideoPlayerActivity activity = controller.get();
        WebView web = activity.webView;
        final VideoPlayerActivity.DemoJavaScriptInterface page = page(activity);
        // /go/v0 redirects, so the player must receive the final address /v0, not the one the page
        // passed.
        fromPage(new Runnable() {
            public void run() {
                page.setUrl(base + "/go/v0");
            }
        });
        resolve(activity);
        assertEquals(base + "/v0", video(activity).getVideoURIString());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Robolectric never prepares media on its own, so onPrepared is fired by hand to start
        // playback.
        video(activity).getOnPreparedListener().onPrepared(null);
        assertTrue(player(activity).isPlaying());
        assertTrue(activity.videoView.getKeepScreenOn());
        // Once playback starts, the web view is detached from its parent and the tips are hidden.
        assertNull(web.getParent());
        assertFalse(activity.tipsView.isShown());

        // Pausing the activity pauses the video and stops keeping the screen on.
        controller.pause();
        assertFalse(player(activity).isPlaying());
        assertFalse(activity.videoView.getKeepScreenOn());

        // This call comes from the main thread. /missing answers 404, so resolution fails and a
        // toast reports it.
        page.setUrl(base + "/missing");
        resolve(activity);
        assertEquals("无法播放该视频", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsAListInTurn() throws Exception {
        VideoPlayerActivity activity = open().get();
        final VideoPlayerActivity.DemoJavaScriptInterface page = page(activity);
        fromPage(new Runnable() {
            public void run() {
                // A list holding only a javascript: address starts no resolution, so parseTask
                // stays null.
                page.setUrlList("[\"javascript:void(0)\"]");
            }
        });
        assertNull(activity.parseTask);
        playList(activity);
        assertEquals(base + "/v0", video(activity).getVideoURIString());
        // Completion of /v0 resolves and plays the next entry, /v1.
        video(activity).getOnCompletionListener().onCompletion(null);
        resolve(activity);
        assertEquals(base + "/v1", video(activity).getVideoURIString());
        Object lastTask = activity.parseTask;
        // After the last entry, completion starts nothing new; the field still holds the finished
        // task.
        video(activity).getOnCompletionListener().onCompletion(null);
        assertSame(lastTask, activity.parseTask);
    }

    @Test
    public void resumesWhereThePageWasLeft() throws Exception {
        ActivityController<VideoPlayerActivity> first = open();
        playList(first.get());
        video(first.get()).getOnCompletionListener().onCompletion(null);
        resolve(first.get());
        // This fakes a 60000 ms video stopped at 5000 ms on /v1. Tearing the activity down then
        // stores that place for PAGE.
        video(first.get()).setDuration(60000);
        player(first.get()).seekTo(5000);
        first.pause().stop().destroy();

        ActivityController<VideoPlayerActivity> second = open();
        VideoPlayerActivity activity = second.get();
        playList(activity);
        // A new activity on the same page starts at the remembered entry, and onPrepared seeks to
        // the saved 5000 ms and shows the jump bar.
        assertEquals(base + "/v1", video(activity).getVideoURIString());
        video(activity).getOnPreparedListener().onPrepared(null);
        assertEquals(5000, player(activity).getCurrentPosition());
        View bar = activity.findViewById(R.id.jump_container);
        assertTrue(bar.isShown());

        // jump_start restarts the list at /v0 and hides the bar.
        activity.findViewById(R.id.jump_start).performClick();
        resolve(activity);
        assertEquals(base + "/v0", video(activity).getVideoURIString());
        assertFalse(bar.isShown());

        // jump_remembered returns to /v1, and the next onPrepared seeks back to 5000 ms.
        activity.findViewById(R.id.jump_remembered).performClick();
        resolve(activity);
        assertEquals(base + "/v1", video(activity).getVideoURIString());
        video(activity).getOnPreparedListener().onPrepared(null);
        assertEquals(5000, player(activity).getCurrentPosition());
        activity.findViewById(R.id.jump_dismiss).performClick();
        assertFalse(bar.isShown());

        // With the duration at 14000 ms and the position still at 5000 ms, pausing leaves nothing
        // saved for the page, so a third open finds savedProgress null.
        video(activity).setDuration(14000);
        second.pause();
        assertNull(open().get().savedProgress);
    }

    @Test
    public void reportsAPlaybackErrorToThePageOrAsAToast() throws Exception {
        VideoPlayerActivity activity = open().get();
        WebView web = activity.webView;
        // After the page has set an error code, a playback error is passed to the page's
        // AndroidCannotPlay function with that code, with no toast.
        page(activity).setErrorCode(7);
        video(activity).getOnErrorListener().onError(null, 1, 0);
        assertEquals("javascript: if(window.AndroidCannotPlay) window.AndroidCannotPlay(7)", shadowOf(web).getLastLoadedUrl());

        // Once a list has been played, the same error shows a toast instead of calling the page.
        playList(activity);
        video(activity).getOnErrorListener().onError(null, 1, 0);
        assertEquals("播放失败, 请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        VideoPlayerActivity activity = open().get();
        // The first back press only warns. A second one, with no time passing in between, finishes
        // the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出播放", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBarsFollowTheControls() {
        VideoPlayerActivity activity = open().get();
        // After three idle seconds on the main looper, the view carries the fullscreen flag. A
        // reported system UI visibility of 0 then makes it drop the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(0, activity.videoView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        activity.videoView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(0, activity.videoView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
