package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ProductExpiry;

import billing.BillingStandIn;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Buy / unlock and the licence, purchase and ad checks behind it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @After
    public void notPaidAgain() {
        // The flag is static and would carry into the next test without this reset.
        BillingStandIn.setPaidForTests(false);
    }

    private static SharedPreferences prefs() {
        Context context = AppLauncher.context();
        // The preferences file named after the package, mode 0 (private), where purchase times and
        // the start flag are kept.
        return context.getSharedPreferences(context.getPackageName(), 0);
    }

    /** Buys the plan, paid through the billing stand-in, on the purchase screen. */
    static void buyPaid(Activity purchase, String plan) {
        BillingStandIn.setPaidForTests(true);
        buy(purchase, plan);
    }

    /** Clicks the buy button of the plan's row and returns the row's text. */
    private static String buy(Activity purchase, String plan) {
        LinearLayout plans = purchase.findViewById(R.id.scr_plan_list);
        for (int i = 0; i < plans.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) plans.getChildAt(i);
            // Matches the first TextView of each row by prefix, so a row whose text also shows an
            // expiry still matches its plan.
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith(plan)) {
                row.getChildAt(1).performClick();
                // Reads the row at the same index again after the click, so a list redrawn by the
                // purchase still yields its current text.
                return ((TextView) ((LinearLayout) plans.getChildAt(i)).getChildAt(0)).getText().toString();
            }
        }
        // No row's label starts with the plan name.
        throw new AssertionError("no plan " + plan);
    }

    @Test
    public void removeAdsOpensThePurchaseScreenWhichRecordsOnlyAPaidPlan() {
        Activity settings = AppLauncher.openFromMenu(AppLauncher.startApp(), 2131296388);
        settings.findViewById(R.id.btnRemoveAds).performClick();
        Activity purchase = AppLauncher.follow(settings);
        assertTrue(purchase instanceof PurchaseProdAct);

        // Unpaid: the row text stays the bare plan name, a not-paid toast is shown and no purchase
        // time is stored.
        assertEquals("ntbcp.180", buy(purchase, "ntbcp.180"));
        assertEquals(purchase.getString(R.string.scr_not_paid), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("ntbcp.180"));
        assertFalse(ProductExpiry.isNtbcpValid(purchase));

        BillingStandIn.setPaidForTests(true);
        String row = buy(purchase, "ntbcp.180");
        // Paid: the row gains two spaces and the valid-until label after the plan name.
        assertTrue(row, row.startsWith("ntbcp.180  " + purchase.getString(R.string.scr_valid_until)));
        // The stored value is the purchase time, so it must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - prefs().getLong("ntbcp.180", 0)) < 60000);
        assertTrue(ProductExpiry.isNtbcpValid(purchase));
        // A different plan's check stays false after buying ntbcp.180.
        assertFalse(ProductExpiry.isWebcalValid(purchase));
    }

    @Test
    public void licenceChecksRefuseWithoutAValidPurchase() {
        Context context = AppLauncher.context();
        assertFalse(ProductExpiry.isAdb100Valid(context));
        assertFalse(ProductExpiry.isNtbcpValid(context));
        assertFalse(ProductExpiry.isWebcalValid(context));
        // Without a Remote Config start flag, the ad-free check lets an unpaid app through...
        assertTrue(ProductExpiry.isAdb180Valid(context));
        // ...with one, it refuses until adb.180 is bought.
        prefs().edit().putLong(context.getString(R.string.rc_start), 1).commit();
        assertFalse(ProductExpiry.isAdb180Valid(context));

        ProductExpiry expiry = new ProductExpiry();
        long now = System.currentTimeMillis();
        // ntbcp.180 bought 184 days ago is expired and 182 days ago is not, so its period ends
        // between those two.
        assertTrue(expiry.isExpired("ntbcp.180", now - 184 * DAY));
        assertFalse(expiry.isExpired("ntbcp.180", now - 182 * DAY));
        // webcal.100 bought 101 days ago is already expired.
        assertTrue(expiry.isExpired("webcal.100", now - 101 * DAY));
        assertTrue(expiry.isExpired("", now));
        // An expired adb.180 purchase formats to no text rather than a date.
        assertEquals("", ProductExpiry.formatExpiry(context, "adb.180", now - 184 * DAY));
    }

    @Test
    public void aBoughtAdPlanHidesTheMainScreensAdArea() {
        // Remote Config's start flag (its stand-in never answers) switches the ads on.
        prefs().edit().putLong(AppLauncher.context().getString(R.string.rc_start), 1).commit();
        CsAppMl24Activity grid = AppLauncher.startApp();
        View adArea = grid.findViewById(R.id.adwhirlLayout);
        assertEquals(View.VISIBLE, adArea.getVisibility());
        // Once ads are on, the area's first child is an ad view.
        assertTrue(((LinearLayout) adArea).getChildAt(0) instanceof AdView);

        Activity settings = AppLauncher.openFromMenu(grid, 2131296388);
        settings.findViewById(R.id.btnRemoveAds).performClick();
        Activity purchase = AppLauncher.follow(settings);
        buyPaid(purchase, "adb.180");
        // Saving the settings and returning their result to the grid makes the grid check the
        // purchase again.
        settings.findViewById(R.id.saveSettingsBtn).performClick();
        AppLauncher.returnResult(settings, grid);
        // With the ad plan bought, the view found by this raw resource id is GONE.
        assertEquals(View.GONE, grid.findViewById(2131296362).getVisibility());
    }
}
