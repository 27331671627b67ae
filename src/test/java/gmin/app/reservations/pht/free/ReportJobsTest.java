package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Calendar;

import app.ui.AppointmentItemDb;
import app.ui.DateFormatUtil;
import app.ui.RelatedRecordsLoader;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.pht.free.rpt.SelRsvItems4rptDlg;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /** The report screen, opened from the main grid's menu, after two reservations 40 and 42 days ahead, the first with pet 1 and a photo of it. */
    static SelRsvItems4rptDlg openReport() throws Exception {
        CsAppMl24Activity grid = AppLauncher.startApp();
        ContentValues link = new ContentValues();
        link.put(grid.getString(R.string.fc_app_id), ToDoJobsTest.book(grid, 40, 2));
        link.put(grid.getString(R.string.fc_product_id), 1L);
        AppointmentItemDb.insertLink(link, grid, grid.database);
        File shot = new File(grid.getExternalFilesDir(null), "shot.jpg");
        // An empty file gives savePhoto a real path to record.
        shot.createNewFile();
        new RelatedRecordsLoader(grid, grid.database).savePhoto(grid, 1, shot.getPath());
        ToDoJobsTest.book(grid, 42, 3);
        return (SelRsvItems4rptDlg) AppLauncher.openFromMenu(grid, R.id.gridnumberbasic);
    }

    static Calendar day(int days) {
        Calendar day = Calendar.getInstance();
        // Today plus the given days; Calendar carries DAY_OF_YEAR over month and year ends.
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }

    /** Picks a date through the date button's picker, answered as DatePickerAct answers. */
    static void pick(Activity screen, int button, Calendar date) {
        screen.findViewById(button).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        // The m extra is Calendar.MONTH, which counts from 0.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("y", date.get(Calendar.YEAR))
                .putExtra("m", date.get(Calendar.MONTH)).putExtra("d", date.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Runs the report task off the main thread, as the app does, lets the HTML viewer it opens finish
     * loading (Robolectric's WebView never does), and returns the viewer once the task is done.
     */
    static Activity runReport(SelRsvItems4rptDlg screen, Runnable start) throws InterruptedException {
        // Real thread pool instead of Robolectric's paused executor, so the task runs in the
        // background while this thread polls.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        start.run();
        // One 5-second deadline covers both waits below.
        long until = System.currentTimeMillis() + 5000;
        while (!ActHtmlViewerCL.isLoading() && System.currentTimeMillis() < until) Thread.sleep(10);
        // After the viewer reports loading, or the deadline passes, the activity the screen
        // started is brought up.
        Activity viewer = AppLauncher.start(shadowOf(screen).getNextStartedActivity());
        WebView page = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // Calls onPageFinished by hand so the viewer leaves its loading state and the task can
        // finish.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        while (!screen.findViewById(R.id.btn_report).isEnabled() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            // Idles the main looper between sleeps so the task's completion can reach the screen
            // and enable the button.
            AppLauncher.idle();
        }
        // Fails if the 5 seconds ran out first.
        assertTrue(screen.findViewById(R.id.btn_report).isEnabled());
        return viewer;
    }

    @Test
    public void reportOfTheChosenRangeAndSectionsIsShownAsHtmlAndSavedAsText() throws Exception {
        SelRsvItems4rptDlg screen = openReport();
        pick(screen, R.id.btnsDStrt, day(39));
        // Days 39 to 45 cover both stays.
        pick(screen, R.id.btnsDEnd, day(45));
        ((CheckBox) screen.findViewById(R.id.ch_address)).performClick();
        ((CheckBox) screen.findViewById(R.id.ch_deposit)).performClick();
        Activity viewer = runReport(screen, () -> {
            // The folder picker is answered right after the click, before runReport starts
            // waiting.
            screen.findViewById(R.id.btn_report).performClick();
            PickedFolder.pick(screen);
        });

        String html = viewer.getIntent().getStringExtra(ActHtmlViewerCL.EXTRA_HTML);
        String title = screen.getString(R.string.lbl1_report) + " " + DateFormatUtil.formatDate(screen, day(39))
                + " - " + DateFormatUtil.formatDate(screen, day(45));
        // The base date is today: the main grid hands its date over under blank keys.
        assertTrue(html.contains(title + "</h3><p>" + DateFormatUtil.formatDate(screen, day(0)) + "</p>"));
        // The first stay runs from day 40 to day 42 and the second from day 42 to day 45.
        assertTrue(html.contains("<td>" + DateFormatUtil.formatDate(screen, day(40)) + "</td><td>" + DateFormatUtil.formatDate(screen, day(42)) + "</td>"));
        assertTrue(html.contains("<td>" + DateFormatUtil.formatDate(screen, day(42)) + "</td><td>" + DateFormatUtil.formatDate(screen, day(45)) + "</td>"));
        assertTrue(html.contains("<td>Anna Miller</td>"));
        // No table cell shows today's date; it appears only under the heading.
        assertFalse(html.contains(DateFormatUtil.formatDate(screen, day(0)) + "</td>"));
        // Clicking the address and deposit boxes turned those sections off.
        assertFalse(html.contains(screen.getString(R.string.lbl1_address)));
        // Payments and expenses but no deposit, then the number of photos of the stay's pets.
        assertTrue(html.contains("<td>" + screen.getString(R.string.lbl1_payments) + "</td><td>" + screen.getString(R.string.lbl1_expenses)
                + "</td><td>" + screen.getString(R.string.lbl1_photos) + "</td>"));
        assertFalse(html.contains("<td>" + screen.getString(R.string.lbl1_deposit) + "</td>"));
        // Payments 50.00, expenses 0.00 and one photo for the first stay's pet.
        assertTrue(html.contains("<td>50.00</td><td>0.00</td><td>1</td>"));

        String[] lines = PickedFolder.read("report-").split("\n");
        // The text copy opens with the same title, then a tab-separated header row starting with
        // the arrival label.
        assertEquals(title, lines[0]);
        assertTrue(lines[1].startsWith(screen.getString(R.string.lbl1_arrival) + "\t"));
        assertTrue(lines[2].startsWith(DateFormatUtil.formatDate(screen, day(40)) + "\t" + DateFormatUtil.formatDate(screen, day(42)) + "\tAnna Miller\t"));
        assertTrue(lines[2].contains("\t50.00\t0.00\t1\t"));
        assertTrue(lines[3].startsWith(DateFormatUtil.formatDate(screen, day(42)) + "\t"));
        // Five lines in all after splitting on newlines.
        assertEquals(5, lines.length);
    }

    @Test
    public void rangeEndingBeforeItsStartDisablesTheReportAndAnUnsavedReportSaysSo() throws Exception {
        SelRsvItems4rptDlg screen = openReport();
        pick(screen, R.id.btnsDStrt, day(10));
        pick(screen, R.id.btnsDEnd, day(5));
        // An end before the start disables the report button; moving the end to day 12 enables it
        // again.
        assertFalse(screen.findViewById(R.id.btn_report).isEnabled());
        pick(screen, R.id.btnsDEnd, day(12));
        assertTrue(screen.findViewById(R.id.btn_report).isEnabled());

        runReport(screen, () -> {
            screen.findViewById(R.id.btn_report).performClick();
            PickedFolder.pick(screen);
        });
        // The picked folder is gone: the text report can't be written.
        for (File file : PickedFolder.dir.listFiles()) file.delete();
        // File.delete removes a folder only when it is empty, so its files go first.
        PickedFolder.dir.delete();
        // No new folder is picked this time, and the text report has nowhere to be written.
        runReport(screen, () -> screen.findViewById(R.id.btn_report).performClick());
        // The alert's message is the could-not-complete text.
        assertEquals(screen.getString(R.string.content_text_couldnot_completeop),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
