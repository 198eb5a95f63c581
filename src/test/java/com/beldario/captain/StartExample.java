/*
 * Runs the app from its launcher entry and saves a picture of the first screen it opens. The
 * launcher activity is found by asking the package manager for a MAIN/LAUNCHER intent, so the test
 * names no activity class. The test then waits until that activity starts another one and builds
 * the next screen from the same intent. Finally it lays the window out at 1080 by 1920 and writes
 * the drawing as a PNG.
 */
package com.beldario.captain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

//
// The start (mvn -q test -Dtest=StartExample): Robolectric plays Android. AppTestCase starts the
// backend stand-in and points ApiClient.baseUrl at it; the launcher activity (SplashScreen) runs
// until it opens the next screen, which is started and its window saved as a PNG
//
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // setPackage limits the query to this app, and the first matching activity is taken.
        ActivityInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        launcher.setClassName(info.packageName, info.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity splash = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("[start] launched " + info.name + " against " + app.api.ApiClient.baseUrl);

        // peekNextStartedActivity leaves the intent in place so that the next line can take it
        // with getNextStartedActivity.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        String name = next.getComponent().getClassName();
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
        System.out.println("[start] next screen: " + screen.getClass().getName());

        View window = screen.getWindow().getDecorView();
        // Exact measure and layout sizes are needed because the window has no real display to size
        // it before drawing.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Written to the directory named by the build.dir system property, or to target when it is
        // unset, and named after the screen class.
        File png = new File(System.getProperty("build.dir", "target"), "start-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] window saved to " + png.getAbsolutePath());
    }
}
