/*
 * Runs the app's launcher activity on the JVM as a single Robolectric test. Local account, push
 * and places servers start once for the class, and their URLs go into the static server fields
 * before any activity exists; all three are stopped after the class. The test builds the launch
 * intent and grants any permission the activity asks for by feeding the result back to it. It then
 * lets the main looper run, renders the window to a PNG and prints the visible texts depth-first.
 */
package com.galronor.android.postcards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.common.gcm.CloudReporter;
import com.galronor.android.library.photostudio.cards.Autocomplete;
import com.galronor.android.library.photostudio.ui.ActPostcardManager;
import com.galronor.android.stubs.AccountServer;
import com.galronor.android.stubs.PlacesServer;
import com.galronor.android.stubs.PushBackend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app here, with Robolectric as its host: `mvn -q test -Dtest=Start`. The stand-in
 * servers of stubs/ start on localhost and the app's settings point at them; Robolectric creates
 * ZPC from the manifest; the launcher opens, asks for the storage permission and is granted it as
 * a user grants it. What the screen shows is saved to target/start.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private static AccountServer account;
    private static PushBackend push;
    private static PlacesServer places;

    @BeforeClass
    public static void startServers() throws Exception {
        account = AccountServer.start(0, "jane@postcards.example", "postcards", false);
        push = PushBackend.start(0);
        places = PlacesServer.start(0);
        // The URLs are set before the test creates any activity, so every request the app makes
        // goes to these local servers.
        ZaRequest.SERVER_URL = account.url();
        CloudReporter.SERVER_URL = push.url();
        Autocomplete.SERVER_URL = places.url();
        System.out.println("account and ordering server: " + account.url());
        System.out.println("push backend: " + push.url());
        System.out.println("places service: " + places.url());
    }

    @AfterClass
    public static void stopServers() {
        account.stop();
        push.stop();
        places.stop();
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible, so it has
        // a laid-out window afterwards.
        Activity launcher = Robolectric.buildActivity(ActPostcardManager.class, launch).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        // The request is null when the activity asked for no permission.
        if (asked != null) {
            // The grant is recorded first, so that permission checks made from the callback
            // already report it granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        // Advances the main looper's clock by one second, running posted and delayed work due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = launcher.getWindow().getDecorView();
        // The decor view is laid out for the qualifiers in @Config, so 360dp by 640dp at xhdpi
        // gives a 720 by 1280 pixel bitmap.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // A relative path, resolved against the working directory the test runs in.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen (" + launcher.getTitle() + ") is saved to " + png.getAbsolutePath() + "; its texts:");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, and line breaks become " / " so each text prints on one
            // line.
            if (text.length() > 0)
                System.out.println("  " + text.toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
