/*
 * Runs one Robolectric test as the app's start command. It resolves the launcher class from the
 * package manager's launch intent and builds it through setup. Because no page runs under
 * Robolectric, it then calls the web view's chrome and view clients itself with the URL the screen
 * asked to load, and drains the main looper before reading the screen. Visible texts are gathered
 * depth first, the decor view is drawn into a 1080 by 1920 bitmap, and the stub server is stopped
 * in finally whatever fails.
 */
package com.solvotro.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/**
 * The start command (build/start.sh): starts the stubs/ server, opens the manifest's launcher
 * activity under Robolectric with app_config.properties pointing at that server, plays the host's
 * part (the page reports its title and that it finished loading), then prints what the screen
 * shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.startConfigured();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Granted before the launch so the activity's permission checks find them already
            // held.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup runs create, start and resume and makes the window visible, so the screen has
            // already asked its web view to load.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            WebView webview = activity.findViewById(R.id.webView);
            // The X5 view wraps a platform WebView reached through getView; that view's shadow
            // records the last loadUrl call.
            String url = shadowOf((android.webkit.WebView) webview.getView()).getLastLoadedUrl();
            webview.getWebChromeClient().onReceivedTitle(webview, "首页");
            webview.getWebViewClient().onPageFinished(webview, url);
            // Runs whatever the two client callbacks posted to the main thread, so the title and
            // texts read below reflect them.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println("launcher:   " + launcher.getName());
            System.out.println("loaded URL: " + url);
            System.out.println("title:      " + activity.<TextView>findViewById(R.id.tv_title).getText());
            System.out.println("on screen:  " + String.join(" | ", texts));

            // The tree is measured and laid out at exactly the bitmap's size so that draw fills
            // the whole 1080 by 1920 image.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist for the stream to open.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Skips an INVISIBLE or GONE view together with all its children. Buttons and other TextView
     * subclasses count, and empty texts do not.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
