/*
 * Starts HistoryServerStandIn on port 8765 and the earphone before building MainActivity, so the
 * app's first discovery can find the device. It then lays the decor view out at a fixed 480 by
 * 800, prints the texts of its visible views and renders the same view to a PNG. Teardown runs in
 * reverse: the activity, then the earphone, then the server.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actions.earphonesports.app.MainActivity;
import com.actions.earphonesports.data.Preferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.earphone.EarphoneStandIn;
import standin.server.HistoryServerStandIn;

/**
 * The start: the real MainActivity in the host with the stand-ins running, the first screen
 * printed and drawn to target/start-screenshot.png. It presses nothing. With STORED_PROFILE set in
 * the environment the phone already holds the user's profile, so Connect shows first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HistoryServerStandIn server = new HistoryServerStandIn(8765);
        server.start();
        EarphoneStandIn earphone = Host.addEarphone("Sports Earphone", "00:11:22:33:44:55");
        // The preference is written before the activity is built, so its first screen already
        // reads a stored profile.
        if (System.getenv("STORED_PROFILE") != null) {
            // A phone whose user already stored the profile on an earlier run.
            Preferences.setPreferences(RuntimeEnvironment.getApplication(), "key_init_personal_info", true);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Idling first runs the work the activity's setup posted; discovery then broadcasts the
        // earphone to it.
        Host.idle();
        Host.discover();

        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out at one fixed size gives the text walk and the bitmap the same
        // layout.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        StringBuilder screen = new StringBuilder("title: " + activity.getTitle() + "\n");
        walk(decor, screen, "\n");
        System.out.print(screen);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-screenshot.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());

        controller.pause().stop().destroy();
        earphone.stop();
        server.stop();
    }

    // The texts of the visible TextViews under view; each list row on one line.
    private static void walk(View view, StringBuilder out, String sep) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing, so no bare separators appear.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append(sep);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group instanceof RecyclerView) {
                    int start = out.append("row: ").length();
                    walk(group.getChildAt(i), out, " | ");
                    // Trims the trailing " | " left by the row's last text: texts A and B give
                    // "row: A | B | ", which is cut to "row: A | B". The max keeps "row: " intact
                    // when the row had no text at all.
                    out.setLength(Math.max(start, out.length() - 3));
                    out.append('\n');
                } else {
                    walk(group.getChildAt(i), out, sep);
                }
            }
        }
    }
}
