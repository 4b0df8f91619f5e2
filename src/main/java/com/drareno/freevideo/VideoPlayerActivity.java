/*
 * Plays video for a web page: a WebView page passes either one video URL or a JSON list of URLs
 * through a JavaScript bridge named "Android". Each URL goes through UrlParseTask, and its
 * callback hands the parsed address to the EMVideoView. A list advances to its next entry when an
 * entry completes. The playback position is stored in HistoryStore, keyed by the page URL, in
 * onPause. When a list starts, the saved position is restored through savedProgress and
 * pendingSeek, and onPrepared applies it. The first prepared video releases the WebView, so the
 * page can no longer call back.
 */
package com.drareno.freevideo;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.devbrackets.android.exomedia.EMVideoView;
import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;
import com.drareno.freevideo.data.HistoryStore;
import com.drareno.freevideo.player.UrlParseTask;
import com.drareno.pickmoney.util.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the error and prepared listener of the video view. Fields here are shared between bridge
 * calls, which are posted to the UI thread, and player callbacks.
 */
public class VideoPlayerActivity extends PlayerBaseActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    WebView webView;
    View loadingView;
    EMVideoView videoView;
    private String url;

    private HistoryStore historyStore;
    // [0] = index in the url list, [1] = playback position in milliseconds
    long[] savedProgress;

    private String userAgent;

    /**
     * Stays -1 until the page calls setErrorCode; the value is passed unchanged to the page's
     * AndroidCannotPlay.
     */
    int errorCode = -1;
    /**
     * Cancels any running parse task first, so a late result for an earlier URL cannot reach
     * setVideoURI. The new task's callback sets the URI, and that later leads to onPrepared.
     */
    private void playUrl(String url) {
        Log.e("NULL", "video url = " + url);
        videoView.II();
        if (parseTask != null) {
            parseTask.cancel(true);
        }
        parseTask = new UrlParseTask(new ParseCallback());
        parseTask.execute(url);
        videoView.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    UrlParseTask parseTask;
    /**
     * A failed parse only shows a toast; currentIndex is not advanced and nothing else is tried.
     */
    private class ParseCallback implements UrlParseTask.Callback {
        public void onParsed(final String url) {
            videoView.setVideoURI(Uri.parse(url));
        }

        public void onError(Exception e) {
            Toast.makeText(VideoPlayerActivity.this, "无法播放该视频", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty list is ignored, so urlList stays null and onError keeps reporting to the page. The
     * saved index is used only if it fits the new list. For example, saved {3, 120000} with a
     * 2-entry list keeps the current index and sets no seek.
     */
    private void playList(ArrayList<String> videoList) {
        if (videoList.isEmpty()) {
            return;
        }
        this.urlList = videoList;
        if (savedProgress != null && savedProgress[0] < urlList.size()) {
            currentIndex = (int)savedProgress[0];
            pendingSeek = true;
        }
        playUrl(urlList.get(currentIndex));
    }

    /**
     * True from the decision to resume until onPrepared applies savedProgress[1]. While it is set,
     * onPause does not overwrite the stored progress.
     */
    boolean pendingSeek = false;

    /**
     * Hiding adds low-profile, hide-navigation and fullscreen on top of the three layout flags.
     * Showing keeps only the layout flags, so the content keeps the same layout whether the bars
     * are shown or hidden.
     */
    final void setSystemBarsVisible(boolean visible) {
        int visiblity;
        if (!visible) {
            visiblity = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            visiblity = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        videoView.setSystemUiVisibility(visiblity);
    }

    Map<String, String> headers = new HashMap<>();

    TextView tipsView;
    List<String> urlList;
    int currentIndex = 0;

    /**
     * Default tips, replaced by loadTips when the stored list parses.
     */
    String[] tipTexts = new String[] {
        "尝试一下在搜索框输入“刘恺威”吧。",
        "部分VIP视频需要注册本应用帐号哦！",
        "部分动漫请用正版名称搜索，如航海王。",
        "白看影视也可以看综艺节目哦！",
        "使用白看影视每天会消耗5个金币哦！",
        "分享一次到微信，可获得5个金币！",
        "白看影视会不定时赠送金币哦！",
        "每天只有一次分享赚金币的机会！",
        "觉得白看好用吗？推荐给她吧！"
    };

    /**
     * Reads the "Tipslist" preference as a JSON array of strings. The defaults are replaced only
     * when parsing succeeds and gives at least one entry; malformed JSON leaves them in place.
     */
    private void loadTips() {
        String tips = PrefsHelper.getString(this, "Tipslist", null);
        if (tips != null) {
            try {
                JSONArray array = new JSONArray(tips);
                ArrayList<String> ts = new ArrayList<>();
                for (int i = 0; i < array.length(); i ++) {
                    ts.add(array.getString(i));
                }
                if (ts.size() > 0) {
                    tipTexts = ts.toArray(new String[ts.size()]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void dismissJump(View view) {
        findViewById(R.id.jump_container).setVisibility(View.INVISIBLE);
    }

    /**
     * Reads savedProgress, so it must be non-null here. If the saved entry differs from the
     * current one and fits the list, playback restarts on it and pendingSeek stays true, so
     * onPrepared applies the position. Otherwise the position goes straight to the view and the
     * saved record is dropped.
     */
    public void jumpToRemeberedPosition(View view) {
        videoView.I1();
        videoView.findViewById(R.id.exomedia_controls_play_pause_btn).setVisibility(View.INVISIBLE);
        videoView.findViewById(R.id.exomedia_controls_video_loading).setVisibility(View.VISIBLE);
        pendingSeek = true;
        int jumpIndex = (int)savedProgress[0];
        long jumpPosition = savedProgress[1];
        if (currentIndex != jumpIndex && urlList != null && jumpIndex < urlList.size()) {
            currentIndex = jumpIndex;
            playUrl(urlList.get(currentIndex));
        } else {
            if (pendingSeek) {
                videoView.I((int)jumpPosition);
                pendingSeek = false;
                savedProgress = null;
            }
        }
        dismissJump(view);
    }

    /**
     * On the first entry it passes 0 to the view. Otherwise it restarts the list at entry 0, which
     * needs urlList to be set.
     */
    public void jumpToStart(View view) {
        findViewById(R.id.jump_container).setVisibility(View.INVISIBLE);
        if (currentIndex == 0) {
            videoView.I(0);
        } else {
            currentIndex = 0;
            playUrl(urlList.get(currentIndex));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadTips();
        setContentView(R.layout.activity_videoplayer);
        videoView = findViewById(R.id.videoView);
        tipsView = findViewById(R.id.tv_tips);

        videoView.setOnPreparedListener(this);
        // Posted so the call runs after the view is laid out; the controls appear after 3000 ms.
        videoView.post(new Runnable() {
            public void run() {
                videoView.showControlsDelayed(3000);
            }
        });

        loadingView = findViewById(R.id.loading);

        videoView.setOnErrorListener(this);
        // Advances only while entries remain. With 3 URLs at index 2, the check 2 < 2 fails and
        // playback simply ends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (urlList != null && currentIndex < urlList.size() - 1) {
                    currentIndex++;
                    playUrl(urlList.get(currentIndex));
                }
            }
        });
        // Only the visibility callback has an effect: it ties the system bars to the shown state
        // of the controls.
        videoView.setVideoViewControlsCallback(new VideoControlsButtonListener() {
            @Override
            public boolean onPlayPauseClicked() {
                return false;
            }

            @Override
            public boolean onPreviousClicked() {
                return false;
            }

            @Override
            public boolean onNextClicked() {
                return false;
            }

            @Override
            public boolean onRewindClicked() {
                return false;
            }

            @Override
            public boolean onFastForwardClicked() {
                return false;
            }

            @Override
            public boolean onRepeatModeChanged(int i) {
                return false;
            }

            @Override
            public boolean onShuffleModeEnabledChanged(boolean b) {
                return false;
            }

            @Override
            public boolean onVisibilityChanged(int i) {
                setSystemBarsVisible(i == View.VISIBLE);
                return false;
            }
        });

        videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the fullscreen flag is cleared, for example by the user bringing the bars
                // back, the controls are shown again after 3000 ms.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    videoView.showControlsDelayed(3000);
                }
            }
        });

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        userAgent = webView.getSettings().getUserAgentString();
        // Exposed to page scripts as window.Android; the callable methods are those marked
        // @JavascriptInterface in DemoJavaScriptInterface.
        webView.addJavascriptInterface(new DemoJavaScriptInterface(), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Confirms every alert at once and returns true, so the page never shows an alert
                // dialog.
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading overlay is hidden once page progress passes 50 and shown again below
                // that.
                if (newProgress > 50) {
                    loadingView.setVisibility(View.INVISIBLE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Draws from [0, 2n), so there is a half chance of a tip. With 9 tips, 0–8 picks a
                // tip and 9–17 shows the fixed credit line.
                int index = new Random().nextInt(tipTexts.length * 2);
                if (index < tipTexts.length) {
                    tipsView.setText(tipTexts[index]);
                } else {
                    tipsView.setText("本视频由白看影视提供");
                }
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
            }
        });
        this.url = getIntent().getStringExtra("url");
        // A missing "url" extra loads no page, so no bridge call can start playback.
        if (url != null)
            webView.loadUrl(url);
        historyStore = HistoryStore.getInstance(getApplicationContext());
        // Bridge calls reach playList only through runOnUiThread from the bridge thread, so they
        // run after onCreate returns and always see this value.
        savedProgress = historyStore.getProgress(url);
        setSystemBarsVisible(true);
    }
    @Override
    protected void onDestroy() {
        // Cancelling stops a pending parse result from reaching the view after teardown.
        if (parseTask != null) {
            parseTask.cancel(true);
        }
        // The null check is needed because onPrepared may already have released the WebView. It is
        // removed from its parent before destroy.
        if (webView != null) {
            webView.removeJavascriptInterface("Android");
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Drops queued messages so handleMessage does not run after teardown.
        handler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Returns true in both branches, which reports the error as handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // the web view is already released once playback has been prepared
        if (urlList == null && webView != null) {
            // Calls the page's AndroidCannotPlay only if the page defines it, passing the last
            // code set through the bridge.
            webView.loadUrl("javascript: if(window.AndroidCannotPlay) window.AndroidCannotPlay(" + errorCode + ")");
        } else {
            Toast.makeText(this, "播放失败, 请稍后重试", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private long lastBackTime = 0;
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Two presses within 2000 ms exit. A press at t=0 shows the toast, a press at t=1500
        // finishes, and a press at t=2500 would show the toast again.
        if (currentTime - lastBackTime > 2000) {
            Toast.makeText(this, "再按一次退出播放", Toast.LENGTH_SHORT).show();
            lastBackTime = currentTime;
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        long currentPosition = videoView.getCurrentPosition();
        // Nothing is saved at entry 0, position 0. When a list is playing, count is its size; when
        // it is null, count is 0, so a single URL always passes the last-entry test.
        if (!pendingSeek && (currentIndex > 0 || currentPosition  > 0)) {
            int count = urlList == null ? 0 : urlList.size();
            long duration = videoView.getDuration();
            // Progress is cleared near the end of the last entry. For example, with duration
            // 600000 and position 595000 > 590000, the record is cleared instead of saved.
            if (currentIndex >= (count - 1) && currentPosition > (duration - 10000)) {
                historyStore.clearProgress(url);
            } else {
                historyStore.saveProgress(url, currentIndex, currentPosition);
            }
        }
        super.onPause();
        if (videoView.Ii()) {
            videoView.I1();
            videoView.setKeepScreenOn(false);
        }
    }
    /**
     * Bridge methods run off the UI thread, so those that touch views or playback post through
     * runOnUiThread. setErrorCode only stores a number.
     */
    class DemoJavaScriptInterface {

        @JavascriptInterface
        public void hideWebView() {
            runOnUiThread(new Runnable() {
                public void run() {
                    findViewById(R.id.webview_container).setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void setUrl(final String url) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Plays a single URL without touching urlList.
                    playUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void setErrorCode(int code) {
            errorCode = code;
        }

        /**
         * Entries starting with "javascript:" are dropped. Malformed JSON is logged and nothing
         * plays.
         */
        @JavascriptInterface
        public void setUrlList(String json) {
            try {
                JSONArray array = new JSONArray(json);
                final ArrayList<String> videoList = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i ++) {
                    String videoUrl = array.getString(i);
                    if (videoUrl != null) {
                        if (videoUrl.startsWith("javascript:")) {
                            continue;
                        }
                    }
                    videoList.add(videoUrl);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        playList(videoList);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message asks the page to run its AndroidCommentCancelled, if it defines one.
            webView.loadUrl("javascript: if(window.AndroidCommentCancelled) window.AndroidCommentCancelled()");
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Keeps the screen on during playback. If a resume is pending, the saved position goes to the
     * view, and the jump prompt shows for 3 s; its background is removed at 10 s.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        videoView.setKeepScreenOn(true);
        if (pendingSeek) {
            videoView.I((int)savedProgress[1]);
            pendingSeek = false;
            findViewById(R.id.jump_container).setVisibility(View.VISIBLE);
            findViewById(R.id.jump_container).postDelayed(new Runnable() {
                public void run() {
                    // Each delayed task checks that the container can still be found before
                    // changing it.
                    if (findViewById(R.id.jump_container) != null)
                        findViewById(R.id.jump_container).setVisibility(View.INVISIBLE);
                }
            }, 3000);
            findViewById(R.id.jump_container).postDelayed(new Runnable() {
                public void run() {
                    if (findViewById(R.id.jump_container) != null)
                        findViewById(R.id.jump_container).setBackground(null);
                }
            }, 10000);
        }
        videoView.Il();
        // Runs only for the first prepared video: the bridge is removed before destroy, and the
        // tips view is hidden with it.
        if (webView != null) {
            webView.removeJavascriptInterface("Android");
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
            tipsView.setVisibility(View.INVISIBLE);
        }
    }
}
