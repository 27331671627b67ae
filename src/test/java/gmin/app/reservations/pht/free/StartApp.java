/*
 * Native graphics mode lets View.draw put real pixels into the bitmap, and the fixed qualifiers
 * give a known screen of 360x640 dp at xhdpi. start runs the steps in order. activityClass maps an
 * intent's component name to the class Robolectric builds. print walks the view tree depth first,
 * one line per visible view, indenting two spaces per level.
 */
package gmin.app.reservations.pht.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app for a person, not a test: launches the manifest's launcher activity, follows its
 * hand-over to the screen it starts, prints that first screen's view tree and draws it to
 * target/screen.png.
 * Run: mvn -q test -Dtest=StartApp   (not matched by Surefire's default *Test pattern)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // Idling the main looper runs the work the launcher posted, so its started intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher seeds the database, starts the main grid and finishes.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // At most one hand-over is followed, and only when the launcher both finished and started
        // something; otherwise the launcher itself is printed and drawn.
        if (activity.isFinishing() && next != null) {
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        print(root, "");
        // The size comes from the layout done by setup(); a root with zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path can be set with the start.png system property, and the parent directory
        // must already exist, or FileOutputStream throws.
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + root.getWidth() + "x" + root.getHeight() + " drawn to " + png);
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Throws ClassNotFoundException when the named class cannot be loaded and
        // ClassCastException from asSubclass when it is not an Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry, such as ones generated at run time, make
                // getResourceEntryName throw, and the id is then printed in hex instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException unnamed) {
                line.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        // Buttons are TextViews too, so their labels appear in quotes as well.
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
