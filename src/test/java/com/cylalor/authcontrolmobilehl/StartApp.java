/*
 * Runs the whole app once in Robolectric so it can be inspected by hand. It starts the auth server
 * stub, gives the messaging service a token and launches MainActivity with a launcher or link
 * intent. After four seconds of main-looper time, it prints the title, the visible texts, the
 * visible drawer items and any showing dialog, then saves a screenshot.
 */
package com.cylalor.authcontrolmobilehl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylalor.authcontrolmobilehl.service.FirebaseMsgService;
import com.cylalor.authcontrolmobilehl.stub.AuthServerStub;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: `mvn test -Dtest=StartApp [-Dintent=swivel://complete/SITE/USER/CODE]`.
 * Not named as a test, so `mvn test` alone does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AuthServerStub server = new AuthServerStub().start();
        try {
            // The token is delivered to the service before the activity is built, so the app
            // starts after it has already arrived.
            Robolectric.buildService(FirebaseMsgService.class).create().get().onNewToken("start-token");
            String link = System.getProperty("intent");
            // A missing or empty -Dintent gives a plain MAIN start; otherwise the link becomes the
            // data of a VIEW intent.
            Intent intent = link == null || link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

            System.out.println("Title: " + activity.getTitle());
            printTexts(activity.findViewById(R.id.content_frame));
            NavigationView nav = activity.findViewById(R.id.nav_view);
            for (int i = 0; i < nav.getMenu().size(); i++) {
                MenuItem item = nav.getMenu().getItem(i);
                if (item.isVisible()) System.out.println("Drawer: " + item.getTitle());
            }
            // The latest dialog may already have been dismissed, so its texts print only while it
            // is still showing.
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) printTexts(dialog.getWindow().getDecorView());

            View root = activity.getWindow().getDecorView();
            // NATIVE graphics mode makes draw() render real pixels into this bitmap; createBitmap
            // throws if the laid-out root has zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/start.png");
        } finally {
            // Runs even when startup fails, so the stub's ports and threads are always released.
            server.stop();
        }
    }

    /**
     * Walks the views depth-first. An invisible or gone view hides its whole subtree, and any
     * TextView with text, buttons included, is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
