/*
 * Launches the app's first screen with a launcher intent under Robolectric, on a landscape
 * television configuration with native graphics. It then builds every activity that screen and its
 * successors start, one at a time, until nothing more was started. For each screen not finishing,
 * it prints the shown texts and writes a PNG of the window.
 */
package tv.ip.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import tv.ip.my.activities.MyInitActivity;

/**
 * The start (not a test: run it with the README's start command): opens the app from its launcher
 * under Robolectric with the replacement server running, follows the screens it starts, prints the
 * screens that are up (bottom to top) with their texts, and saves a picture of each in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {

    /**
     * Run as a JUnit test so the Robolectric runner sets up the app and its configuration.
     */
    @Test
    public void start() throws Exception {
        // An explicit MAIN/LAUNCHER intent, so the first screen sees the same intent a launcher
        // tap would give it.
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MyInitActivity.class.getName());
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity top = Robolectric.buildActivity(MyInitActivity.class, launch).setup().get();
        System.out.println("Screen: " + top.getClass().getSimpleName());

        List<Activity> screens = new ArrayList<>();
        screens.add(top);
        Intent next;
        // getNextStartedActivity hands out each started intent once and returns null when none are
        // left. A screen built inside the loop can queue more, so the loop runs until the chain of
        // started screens ends.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Runs work posted by the screens built so far before the next one is created.
            shadowOf(Looper.getMainLooper()).idle();
            // The class is loaded from the intent's component name. asSubclass throws if that
            // class is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(screen, next).setup().get());
            System.out.println("Screen: " + screen.getSimpleName());
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The screens still open, bottom to top, each with its texts and picture.
        int n = 0;
        for (Activity screen : screens) {
            // Screens that finished themselves during the chain are skipped, so only what is still
            // up is listed.
            if (screen.isFinishing()) {
                continue;
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("Up: " + screen.getClass().getSimpleName());
            printTexts(root);
            // n counts only saved screens, so a list where the first screen finished starts at
            // start-1 with the second screen.
            save(root, new File("target/start-" + (++n) + "-" + screen.getClass().getSimpleName() + ".png"));
        }
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // An empty EditText prints its hint in brackets instead, so empty input fields still
            // appear in the listing.
            if (shown.isEmpty() && view instanceof EditText && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in child order, so texts print in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // Skipped for a view that was never laid out, since a bitmap cannot be created with zero
        // width or height.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
