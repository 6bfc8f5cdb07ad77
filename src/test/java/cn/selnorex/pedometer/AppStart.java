package cn.selnorex.pedometer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.cloud.CloudServer;
import stubs.cloud.SharedCloud;
import stubs.watch.WatchStandIn;

/**
 * The app's start (not a test): Robolectric, the app's host here, starts the manifest's
 * MAIN/LAUNCHER activity as Android would, with the cloud stand-in on 127.0.0.1 holding one
 * account and the watch stand-in in range. It prints the texts the screen shows and saves a
 * picture of it to target/start.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudServer cloud = SharedCloud.get();
        cloud.addAccount("user@example.com", "secret");
        System.out.println("cloud stand-in: " + cloud.getUrl() + " (account user@example.com / secret)");
        WatchStandIn watch = WatchStandIn.install(org.robolectric.RuntimeEnvironment.getApplication());
        System.out.println("watch stand-in in range: " + watch.getName() + " " + watch.getAddress());

        // setPackage limits the lookup to the app's own package. If the manifest declares no
        // MAIN/LAUNCHER activity there, resolveActivity returns null and the run ends with an
        // exception.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.prilavik.w03");
        String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name;
        // setup() takes the activity through create, start, resume and visible. This lays out the
        // decor view, so its width and height are non-zero; createBitmap would reject zero sizes.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + launcher);
        printTexts(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The relative path resolves against the working directory, which under Maven is the
        // project folder.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    /**
     * Walks the views depth-first in child order. A view that is not shown, together with its
     * whole subtree, is skipped, and so are empty texts. Buttons are TextViews, so their labels
     * print as well.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
