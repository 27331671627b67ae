package gmin.app.reservations.pht.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app the way a user does and follows the screens it hands over to. */
public final class AppLauncher {

    private AppLauncher() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what the screens posted to the main looper. AsyncTasks run at once (see start). */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Makes AsyncTasks run where they are executed, so a test sees their results in order. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Launches the manifest's launcher and returns the main grid it hands over to. */
    public static CsAppMl24Activity startApp() {
        runTasksInline();
        Context context = context();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(CsAppStartActivity.class, launch).setup().get();
        idle();
        return (CsAppMl24Activity) follow(launcher);
    }

    /** Builds, shows and returns the activity that the given one started last. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        return start(next);
    }

    /** Builds and shows the activity the intent names. */
    public static Activity start(Intent intent) {
        runTasksInline();
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the view of the popup window shown last and runs what the click posted. */
    public static void clickInPopup(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    /** Opens the main menu's entry (2131296382 to 2131296389) and returns the screen it starts. */
    public static Activity openFromMenu(CsAppMl24Activity grid, int entryId) {
        grid.findViewById(R.id.gridPopupBtnl).performClick();
        clickInPopup(entryId);
        return follow(grid);
    }

    /** Hands the finished callee's result to the caller that started it for a result. */
    public static void returnResult(Activity callee, Activity caller) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }
}
