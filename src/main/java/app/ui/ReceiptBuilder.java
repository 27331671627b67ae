/*
 * Turns a reservation's encoded entry text into priced receipt lines. Each entry from
 * ReservationDb.parseEntries is looked up through ItemPricer.loadItem and priced as a one-time
 * cost times a repetition count chosen by the item's charge type. The result is added as a
 * LineItem, and a closing LineItem named by totalMarker carries the sum. The currency unit comes
 * from the units setting in SettingsDatabase.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import model.PricedItem;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationDb;

public class ReceiptBuilder {
    /**
     * Name given to the final total line so it can be told apart from item lines. That line also
     * uses id -1 and count 1.
     */
    public final String totalMarker = "S00R00U00N";

    public ReceiptBuilder() {
    }

    private void validate(ArrayList<LineItem> list) {
        for (LineItem item : list) {
        }
    }

    public ArrayList<LineItem> buildReceipt(Context context, DatabaseHelper db
            ,String entriesText, int rentCount, int hours, int nights) {
        ArrayList<LineItem> list = new ArrayList<LineItem>();

        // Only the first token of the units setting is used, split on commas and spaces, with a
        // leading space added. " EUR, x" trims and splits to "EUR", so unit becomes " EUR"; an
        // empty setting leaves unit as a single space.
        String unit = SettingsDatabase.findSetting(context, context.getResources().getString(R.string.sql_settings_units))
                .trim();
        String[] splitters = unit.split("[,\\ ]");
        unit = " "+splitters[0];
        double grandTotalAmount = 0;
        boolean has = false;
        String text = "";
        for(PricedItem item : (ArrayList<PricedItem>) ReservationDb.parseEntries(entriesText)) {
            ContentValues pi = ItemPricer.loadItem(item.getItemId(), context, db);
            // Entries whose item cannot be loaded, or loads with no columns, are left off the
            // receipt and out of the total.
            if (null != pi && pi.size()>0) {
                //add it to list
                text = "";
                double repetitions = 1;

                double price;
                // An entry price of -1.0 means none was set, so the item's stored price is used
                // instead.
                double oneTimeCost = item.getPrice() != -1.0 ? item.getPrice() : pi.getAsDouble(/*Amount*/context.getString(R.string.sql_col_appitems_price));

                // charge type codes: -9997 per night, -9996 per item quantity, anything else once
                switch (pi.getAsInteger(/*ChargeType*/context.getString(R.string.sql_col_appitems_charge_type))) {
                    case -9999:
                        repetitions = 1;
                        break;
                    case -9997:
                        repetitions = rentCount;
                        break;
                    case -9996:
                        repetitions = item.getQuantity();
                        break;
                }
                text = "";
                // repetitions is a double, so it prints with a fraction: a per-night item with
                // rentCount 3 shows "( 3.0 nights )". A rentCount of exactly 1 selects the
                // singular string.
                text += "( " + repetitions;
                if (-9997 == pi.getAsInteger(/*ChargeType*/context.getString(R.string.sql_col_appitems_charge_type))) {
                    if (rentCount == 1)
                        text += " " + context.getString(R.string.string_night);
                    else
                        text += " " + context.getString(R.string.string_nights);

                }

                // oneTimeCost 12.5 times repetitions 3.0 gives 37.5, formatted below as "37.50". A
                // cost of 10.0 times 2.0 gives 20.0, which has no fraction and formats as "20".
                price = oneTimeCost * repetitions;

                String repeatPriceString = ""+oneTimeCost + unit + " * "+repetitions;

                text +=" )";

                grandTotalAmount += price;
                has = true;
                String priceString;
                if (0 != price % 1)
                    priceString = String.format("%.2f", price);
                else
                    priceString = String.format("%.0f", price);


                String repeatPriceString2 = "";
                // repeatPriceString always begins with the cost, so this second line is always
                // appended.
                if (!repeatPriceString.isEmpty()) repeatPriceString2 += "\n" + repeatPriceString+" = "+priceString+" "+unit;

                text = text + repeatPriceString2;
                list.add(new LineItem(
                        pi.getAsString(/*Name*/context.getString(R.string.sql_col_appitems_name)),
                        text, price, item.getItemId(), (int)repetitions));
            }
        }
        if (has) {
            String grandTotal;
            // The total uses the same two-decimals-or-none rule. String.format without a Locale
            // uses the default locale, so the decimal separator may be a comma.
            if (0 != grandTotalAmount % 1)
                grandTotal = String.format("%.2f", grandTotalAmount);
            else
                grandTotal = String.format("%.0f", grandTotalAmount);
            list.add(new LineItem(totalMarker, "   "+grandTotal + unit, grandTotalAmount, -1, 1));
        }

        validate(list);

        return list;
    }
}
