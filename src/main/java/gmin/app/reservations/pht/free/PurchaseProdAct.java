/*
 * Builds one row per plan code from ProductExpiry: a label with the code and its formatted expiry,
 * beside a buy button. A press calls the billing purchase for that code. A negative time shows a
 * not-paid toast; any other time is committed under the code, and the whole list is rebuilt so the
 * new expiry shows.
 */
package gmin.app.reservations.pht.free;

import app.ui.ProductExpiry;
import app.ui.ThemeUtils;

import billing.BillingStandIn;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

/**
 * Lists the plans of ProductExpiry with their expiry and buys one through the billing service.
 * A paid purchase stores its time under the plan code in the prefs that ProductExpiry reads.
 */
public class PurchaseProdAct extends ComponentActivity {

    private final ComponentActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_purchase);

        // A notification passes its text as "bd".
        if (getIntent().hasExtra("bd")) {
            ((TextView) findViewById(R.id.scr_purchase_msg)).setText(getIntent().getStringExtra("bd"));
        }
        showPlans();
    }

    private void showPlans() {
        final SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        LinearLayout list = findViewById(R.id.scr_plan_list);
        // Emptying the list first lets a rebuild after a purchase replace the rows rather than
        // append duplicates.
        list.removeAllViews();
        for (Object plan : new ProductExpiry().getAllPlans()) {
            final String code = (String) plan;
            // A plan never bought reads as 0 here. When formatExpiry returns "", the label is the
            // bare code; otherwise it is the code, two spaces, the valid-until text and the
            // expiry.
            String expiry = ProductExpiry.formatExpiry(activity, code, prefs.getLong(code, 0));

            TextView title = new TextView(activity);
            title.setText(expiry.isEmpty() ? code : code + "  " + getString(R.string.scr_valid_until) + " " + expiry);
            Button buy = new Button(activity);
            buy.setText(R.string.scr_buy);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long purchaseTime = BillingStandIn.purchase(code);
                    if (purchaseTime < 0) {
                        Toast.makeText(activity, getString(R.string.scr_not_paid), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prefs.edit().putLong(code, purchaseTime).commit();
                    showPlans();
                }
            });

            LinearLayout row = new LinearLayout(activity);
            // Width 0 with weight 1 gives the label all the space the button leaves.
            row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(buy);
            list.addView(row);
        }
    }
}
