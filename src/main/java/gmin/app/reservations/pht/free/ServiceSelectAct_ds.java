/*
 * Activity that lets the user pick services for a reservation, set a count and a unit price for
 * each, and hand the picks back to the caller. onCreate parses the caller's selection string into
 * the static selectedServices list. onStart and successful edit results redraw one row per stored
 * service with rebuildRows. Checkbox, count and price listeners write into selectedServices and
 * then call updateTotals, which builds a receipt to show the running total. The "do" button
 * serializes every checked row as comma-separated id:quantity:price triples into the "svi" result
 * extra and finishes.
 */
package gmin.app.reservations.pht.free;

import app.ui.ThemeUtils;
import app.ui.ServiceQueries;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.SlideAnimator;
import app.ui.LineItem;
import app.ui.SettingsDatabase;
import app.ui.ReceiptBuilder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;

/**
 * Rows live in the svs_list_table_2 container, and the checkbox state in the views is what decides
 * whether a service counts as picked. selectedServices only holds the quantity and price for each
 * service.
 */
public class ServiceSelectAct_ds extends ComponentActivity {
    /**
     * Kept so that anonymous listeners and inner views can reach the activity as a Context without
     * writing ServiceSelectAct_ds.this.
     */
    ComponentActivity activity = this;

    private SlideAnimator helper;

    private DatabaseHelper database;
    private SettingsDatabase settings;

    /**
     * Taken from the "dr" intent extra, defaulting to 0. It is shown in the header as hours when
     * it is 1 and as days when it is above 1. It also sets the count for some record types and is
     * passed to the receipt builder.
     */
    private int rateType = -1;
    /**
     * Starts with a leading space so that it lines up after the price text; onCreate replaces it
     * with the first token of the currency setting.
     */
    String currency       = " ";

    private int zeroChar = '0';

    /**
     * Static, so one list is shared by every instance of this activity in the process; onCreate
     * replaces it each time. Its elements are model.PricedItem and are cast on every read.
     */
    private  static ArrayList selectedServices;


    /**
     * Walks each row container, finds its checked ServiceCheckBox and appends "id:quantity:price",
     * joined by commas. For example, two picks give "12:2:30.0,15:1:8.5". Services whose record
     * type cannot be found in the database are left out.
     */
    private String serializeSelection() {
        ViewGroup layout;

        double price = 0;
        int quantity;

        String result = "";

        long ID;

        // The container is looked up again on every pass and child; the children are the per-row
        // horizontal layouts added by rebuildRows.
        for (int k = 0; k < ((LinearLayout) findViewById(R.id.svs_list_table_2)).getChildCount(); k++) {
            if (((LinearLayout) findViewById(R.id.svs_list_table_2)).getChildAt(k) instanceof LinearLayout) {
                    layout = (LinearLayout) ((LinearLayout) findViewById(R.id.svs_list_table_2)).getChildAt(k);
                    for (int l = 0; l<layout.getChildCount(); l++) {
                    // The checkbox is the first child of each row, while the ServiceRowLayout sits
                    // next to it, so only direct children are checked here.
                    if (layout.getChildAt(l) instanceof ServiceCheckBox && ((ServiceCheckBox)layout.getChildAt(l)).isChecked()) {
                        ID = ((ServiceCheckBox)layout.getChildAt(l)).getServiceId();
                        // Adds the separator before every entry except the first, so the string
                        // never starts or ends with a comma.
                        if (!result.isEmpty()) result += ",";

                        quantity = 0;
                        // Reads the stored quantity and price for this id. If no entry matches,
                        // quantity stays 0.
                        for (model.PricedItem psd : (ArrayList<model.PricedItem>)selectedServices) {
                            if (psd.getServiceId() == ID) {
                                price = psd.getPrice();
                                quantity = psd.getQuantity();
                                break;
                            }
                        }
                        // getRecordType returns -1 when the id is no longer among the loaded
                        // services, and such picks are dropped from the result.
                        int resType = getRecordType(ID);
                        if (resType != -1) {
                            if (rateType>0 && resType!=-9996) quantity = resType;
                            result +=  ID + ":" + quantity + ":" + price;
                        }
                    }
                }
            }
        }

        return result;
    }



    /**
     * Maps the four record-type codes to their status string resources. Any other value, including
     * -1, shows "?".
     */
    private String getStatusText(int resType) {
        String result = "?";

        switch (resType) {
            case -9999:
                result = activity.getString(R.string.res_status_items_reservationXdeclarable);
                break;
            case -9998:
                result = activity.getString(R.string.res_status_items_reservationXitem_selectable);
                break;
            case -9997:
                result = activity.getString(R.string.res_status_items_reservationXimportant);
                break;
            case -9996:
                result = activity.getString(R.string.res_status_items_res);
                break;
        }
        return result;
    }


    /**
     * Reloads the whole service list on each call and scans it linearly for the id, returning its
     * resUnit value. It returns -1 if the id is absent.
     */
    private int getRecordType(long id) {
        int resType = -1;

        // The value read here is an Integer, which is unboxed into resType.
        for (EntryRow entry : (ArrayList<EntryRow>) ServiceQueries.loadServices(activity, database)) {
            if (entry.getId() == id) {
                resType = entry.getValues().getAsInteger(activity.getString(R.string.db_svs_resUnit));
                break;
            }
        }
        return resType;
    }


    /**
     * Called from each row checkbox listener. On checking, it makes sure selectedServices has an
     * entry for the service and works out the count text to show. It then finds the service's row
     * and refreshes its count widget and the total. Unchecking leaves the entry in
     * selectedServices; it only clears the row's count text and recomputes the total, which skips
     * unchecked rows.
     */
    private void setServiceChecked(long serviceID, boolean checked) {
        String quantityStr = "";

        // Only a check adds data. For an uncheck, quantityStr stays empty, so the row's count
        // field is cleared.
        if (checked) {
            boolean mark = true;
            for (model.PricedItem psd : (ArrayList<model.PricedItem>)selectedServices) {
                if (psd.getServiceId() == serviceID) {
                    mark = false;
                    break;
                }
            }

            // Adds the entry only once, so toggling a box off and on keeps the quantity and price
            // set earlier for that service.
            if (mark) {
                model.PricedItem driData = new model.PricedItem(serviceID, 0, -1);

                // The price starts at the database selling price. If the lookup or conversion
                // throws, the exception is swallowed and the value set by the constructor stays.
                String priceFieldName = getString(R.string.db_svs_sellingPrice);
                try {
                    driData.setPrice(ServiceQueries.getServiceRow(serviceID, activity, database).getAsDouble(priceFieldName));
                } catch (Exception e) {

                }


                selectedServices.add(driData);
            }

            // set quantity
            switch (getRecordType(serviceID)) {
                // The count text depends on the record type: -9999 shows 1, -9998 and -9997 show
                // rateType, and -9996 shows the quantity stored in the list. Any other type leaves
                // it empty.
                case -9999:
                    quantityStr = "1";
                    break;
                case -9998:
                case -9997:
                    quantityStr = rateType + "";
                    break;
                case -9996:
                    for (model.PricedItem psd : (ArrayList<model.PricedItem>)selectedServices) {
                        if (psd.getServiceId() == serviceID) {
                            quantityStr = "" + psd.getQuantity();
                            break;
                        }
                    }
                    break;
            }
        }

        // Finds the row whose second child is the ServiceRowLayout for this id; rebuildRows always
        // puts the checkbox first and that layout second.
        LinearLayout layout;
        for (int k = 0; k <((LinearLayout) findViewById(R.id.svs_list_table_2)).getChildCount(); k++) {
            View row = ((LinearLayout) findViewById(R.id.svs_list_table_2)).getChildAt(k);
            // The length and type checks skip any child that does not have that two-part shape.
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildCount() > 1 && ((LinearLayout) row).getChildAt(1) instanceof ServiceRowLayout) {
                layout = (ServiceRowLayout)((LinearLayout) row).getChildAt(1);
                if (((ServiceRowLayout)layout).getServiceId() == serviceID) {
                    for (int l = 0; l<layout.getChildCount(); l++) {
                        if (layout.getChildAt(l) instanceof ServiceCountView) {
                            ((ServiceCountView)layout.getChildAt(l)).setText("");
                        }
                        else if (layout.getChildAt(l) instanceof ServiceCountEdit) {
                            ((ServiceCountEdit)layout.getChildAt(l)).setText(quantityStr);
                        }
                    }
                }
            }
        }

        // Recomputed after every toggle so that the total label matches the checked boxes.
        updateTotals();
    }



    /**
     * Only the intent extra reaches the caller. The result is RESULT_OK with "svi" set to the
     * serialized checked services, and the activity then finishes.
     */
    private void returnResult() {
        ContentValues result = new ContentValues();


        String fld = activity.getString(R.string.res_fld_servicesStr);
        result.put(fld, serializeSelection());

        Intent intent = new Intent();

        intent.putExtra("svi", serializeSelection());
        setResult(Activity.RESULT_OK, intent);

        finish();
    }


    /**
     * Checkbox that carries the database id of its service, so that listeners and the scans over
     * the rows can match it with selectedServices.
     */
    class ServiceCheckBox extends CheckBox {
        private long serviceId;
        public ServiceCheckBox(Context context, long id_serv) {
            super(context);

            serviceId = id_serv;
        }
        public long getServiceId() {
            return serviceId;
        }
    }

    /**
     * Read-only count label used in rows whose record type is not -9996. setServiceChecked finds
     * it by type and clears it.
     */
    class ServiceCountView extends TextView {
        private long serviceId;
        public ServiceCountView(Context context, long id_serv) {
            super(context);

            serviceId = id_serv;
        }
    }


    /**
     * Numeric count editor used only in -9996 rows. It carries the service id so that its watcher
     * can update the matching selection entry.
     */
    class ServiceCountEdit extends EditText {
        private long serviceId;
        public ServiceCountEdit(Context context, long id_serv) {
            super(context);

            serviceId = id_serv;

            setTextAppearance(R.style.TextAppearance_Largest);
            setTextColor(ThemeUtils.resolveColor(context, R.attr.themeTextColor_middle));
            setBackgroundResource(ThemeUtils.resolveDrawable(context, R.attr.theme_edit_box_background));

        }


        public long getServiceId() {
            return serviceId;
        }
    }

    /**
     * Horizontal row body that carries the service id. setServiceChecked uses it to find the row
     * of a given service.
     */
    private class ServiceRowLayout extends LinearLayout {
        private long serviceId;
        public ServiceRowLayout(Context context, long id_serv) {
            super(context);

            serviceId = id_serv;
        }


        public long getServiceId() {
            return serviceId;
        }
    }


    /**
     * Clears both list containers and rebuilds one row per service from the database. The result
     * is a container holding [checkbox, row body], where the row body holds [count, name, price,
     * currency, status, thin checkbox]. Each widget starts from the stored selection, falling back
     * to database values, and the total is refreshed at the end.
     */
    private void rebuildRows() {
        LinearLayout layout_Y;

        int borderPixelsY ;

        borderPixelsY = 0;

        // With borderPixelsY at 0, the top and bottom margins here are zero.
        LinearLayout.LayoutParams lParam1R = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lParam1R.setMargins(0, borderPixelsY, 0, borderPixelsY);
        lParam1R.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams layParamCount = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layParamCount.setMargins(this.getResources().getDimensionPixelSize(R.dimen.saved_restaurant_item_horizontal),
                this.getResources().getDimensionPixelSize(R.dimen.saved_restaurant_item_vertical)*2,
                this.getResources().getDimensionPixelSize(R.dimen.saved_restaurant_item_horizontal),
                this.getResources().getDimensionPixelSize(R.dimen.saved_restaurant_item_vertical)*2);
        layParamCount.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams layParamCheckBox = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layParamCheckBox.gravity =  Gravity.CENTER_VERTICAL;
        float pixels = getResources().getDimensionPixelSize(R.dimen.default_spacing_page);
        layParamCheckBox.setMargins((int)(pixels*1.3f),0, (int) (pixels*1.3f), 0);

        // One pixel wide, so the trailing checkbox takes almost no space in the row.
        LinearLayout.LayoutParams lParam1Check =
                new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParam1Check.setMargins(0,0,0,borderPixelsY);
        lParam1Check.gravity = Gravity.CENTER_VERTICAL;


        ((LinearLayout) this.findViewById(R.id.svs_list_table_1)).removeAllViews();
        ((LinearLayout) this.findViewById(R.id.svs_list_table_2)).removeAllViews();

        long ID;
        int resType, selectedQuantity;

        // obnovi vsebino
        final int style = ThemeUtils.resolveDrawable(activity, R.attr.theme_checkbox_rect);


        // Each call reloads the services, so edits saved in ServiceEditAct_ds show up when the
        // rows are rebuilt.
        for (EntryRow el : (ArrayList<EntryRow>) ServiceQueries.loadServices(activity, database)) {

            final ContentValues entry = el.getValues();
            ID = el.getId();

            resType = entry.getAsInteger(activity.getString(R.string.db_svs_resUnit));

            // The box is checked before its listener is attached, so restoring the state does not
            // call setServiceChecked.
            final ServiceCheckBox cb = new ServiceCheckBox(activity, ID);
            cb.setButtonDrawable(style);
            cb.setPadding(0,0,0,0);

            for (model.PricedItem psd : (ArrayList<model.PricedItem>)selectedServices) {
                if (psd.getServiceId() == ID) {
                    cb.setChecked(true);
                    break;
                }
            }

            // A service whose visible flag is 0 is shown unchecked and cannot be toggled, even if
            // the selection contains it.
            boolean visible = entry.getAsInteger(activity.getString(R.string.db_svs_visible)) != 0;
            if (!visible) {
                cb.setChecked(false);
                cb.setEnabled(false);
            }

            // Every later user toggle goes through setServiceChecked, which adds the entry and
            // refreshes the count and the total.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                    setServiceChecked(cb.getServiceId(), check);
                }
            });


            final CheckBox cblockB = new CheckBox(activity);
            cblockB.setButtonDrawable(style);
            cblockB.setMaxWidth(1);
            cblockB.setPadding(0, 0, 0, 0);

            // Worked out only when rateType is above 0; otherwise every row starts at 0. For
            // example, with rateType 3 a -9998 row gets 3 and a -9999 row gets 1.
            selectedQuantity = 0;
            if (rateType>0) {
                switch (resType) {
                    case -9999:
                        selectedQuantity = 1;
                        break;
                    case -9998:
                    case -9997:
                        selectedQuantity = rateType;
                        break;
                    case -9996:
                        for (model.PricedItem psd : (ArrayList<model.PricedItem>)selectedServices) {
                            if (psd.getServiceId() == el.getId()) {
                                selectedQuantity = psd.getQuantity();
                                break;
                            }
                        }

                        break;
                }
            }

            final ServiceCountView counttvB = new ServiceCountView(activity, el.getId());
            ThemeUtils.applyTextStyle(activity, counttvB, R.style.TextAppearance_Largest);

            counttvB.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_middle));

            counttvB.setBackgroundResource(R.drawable.app_background);
            counttvB.setSingleLine();
            counttvB.setEms(3);
            counttvB.setGravity(Gravity.CENTER);
            counttvB.setPadding(this.getResources().getDimensionPixelSize(R.dimen.editText_padding_horizontal),
                    this.getResources().getDimensionPixelSize(R.dimen.editText_padding_vertical),
                    this.getResources().getDimensionPixelSize(R.dimen.editText_padding_horizontal),
                    this.getResources().getDimensionPixelSize(R.dimen.editText_padding_vertical));
            // The stored count is shown only for checked -9996 rows; every other row starts blank.
            if (cb.isChecked() && resType == -9996) {
                counttvB.setText("" + selectedQuantity);
            } else {
                counttvB.setText("");
            }

            // Added to the row only when the record type is -9996; otherwise counttvB takes its
            // place.
            final ServiceCountEdit counttv = new ServiceCountEdit(activity, el.getId());
            counttv.setSingleLine();
            counttv.setEms(3);
            counttv.setInputType(InputType.TYPE_CLASS_NUMBER);
            counttv.setGravity(Gravity.CENTER);
            if (cb.isChecked() && resType == -9996) {
                counttv.setText("" + selectedQuantity);
            } else {
                counttv.setText("");
            }
            // Writes each typed count into the matching selection entry and refreshes the total.
            counttv.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Empty text is ignored, so clearing the field, including the clear done by
                    // setServiceChecked on uncheck, leaves the stored quantity as it was.
                    if (s.toString() != null && !s.toString().isEmpty()) {
                        int reqQuantity = 0;
                        try {
                            // Input that cannot be parsed, such as a number too large for an int,
                            // is swallowed and stored as 0.
                            reqQuantity = Integer.parseInt(s.toString());
                        } catch (Exception e) {

                        }

                        // update selectedServices
                        for (int jj = 0; jj < selectedServices.size(); jj++) {
                            // Only a service that already has a selection entry is updated; counts
                            // typed into unchecked, never-selected rows are not kept.
                            if (((model.PricedItem)selectedServices.get(jj)).getServiceId() == counttv.getServiceId()) {
                                ((model.PricedItem)selectedServices.get(jj)).setQuantity(reqQuantity);
                                break;
                            }
                        }

                        updateTotals();
                    }
                }
            });



            final EditText personTV = new EditText(activity);
            ThemeUtils.applyTextStyle(activity, personTV, R.style.TextAppearance_Largest);
            personTV.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_middle));

            personTV.setSingleLine();
            personTV.setBackgroundResource(R.drawable.box);
            personTV.setText("");
            personTV.setVisibility(View.INVISIBLE);

            final TextView nameTV = new TextView(activity);
            ThemeUtils.applyTextStyle(activity, nameTV, R.style.TextAppearance_Largest);
            nameTV.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_middle));
            if (entry.getAsInteger(activity.getString(R.string.db_svs_visible)) == 0) {
                nameTV.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_deep));
            }
            nameTV.setSingleLine();

            nameTV.setText(entry.getAsString(activity.getString(R.string.db_svs_nameForDisplay))+"  ");



            // A price already stored in the selection wins; -1 means no entry was found, and then
            // the database selling price is used.
            double price = -1;
            for (model.PricedItem psd : (ArrayList<model.PricedItem>)selectedServices) {
                if (psd.getServiceId() == el.getId()) {
                    price = psd.getPrice();
                    break;
                }
            }
            if (price == -1){
                price = entry.getAsDouble(activity.getString(R.string.db_svs_sellingPrice));
            }

            // Whole prices show no decimals and others show two. For example, 30.0 becomes "30"
            // and 12.5 becomes "12.50". String.format uses the default locale, so the separator
            // may be a comma.
            boolean decimals = (price % 1. != 0.);

            String priceStr = "%.2f";
            if (!decimals) priceStr = "%.0f";

            final EditText priceTV = new EditText(activity);
            priceTV.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.theme_edit_box_background));
            ThemeUtils.applyTextStyle(activity, priceTV, R.style.TextAppearance_Largest);
            priceTV.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_prices));
            priceTV.setSingleLine();
            // The two leading spaces are accepted on input, because Double.parseDouble ignores
            // surrounding whitespace.
            priceTV.setText("  "+String.format(priceStr, price));

            try {
                double op = entry.getAsDouble(activity.getString(R.string.db_svs_sellingPrice));
                // Marks the price with the changed-price color when it differs from the database
                // selling price, so overridden prices stand out right away.
                if (price != op) {priceTV.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_changedPrices));}
                else{
                    priceTV.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_prices));
                }
            } catch (Exception e) {

            }
            priceTV.setMinEms(3);
            priceTV.setGravity(Gravity.CENTER);
            priceTV.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);


            // Recolors the field while the user types and stores the new price after each edit.
            priceTV.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try{
                        // A comma is changed to a dot before parsing, so "12,50" and "12.50" both
                        // read as 12.5; text that cannot be parsed leaves the color as it was.
                        double temp = Double.parseDouble(s.toString().replace(",", "."));
                        double original = entry.getAsDouble(activity.getString(R.string.db_svs_sellingPrice));
                        if (temp != original) {
                            priceTV.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_changedPrices));
                        }
                        else{
                            priceTV.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_prices));
                        }
                    }catch(Exception e){

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try{
                        // The entry is matched by counttv's id, which is this row's service id. As
                        // with counts, a price typed into a row that has no selection entry is
                        // dropped, and checking the row later takes the database price.
                        double price = Double.parseDouble(s.toString().replace(",", "."));

                        // update selectedServices
                        for (int jj = 0; jj < selectedServices.size(); jj++) {
                            if (((model.PricedItem)selectedServices.get(jj)).getServiceId() == counttv.getServiceId()) {
                                ((model.PricedItem)selectedServices.get(jj)).setPrice(price);
                                break;
                            }
                        }

                        updateTotals();
                    }catch(Exception e){

                    }
                }
            });

            // On blur, dots become commas. That edit fires the watcher again, and the watcher
            // reads the comma form back as the same value.
            priceTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        ((EditText) v).setText(((EditText) v).getText().toString().replace(".", ","));
                    }
                }
            });


            final TextView currencyTV = new TextView(activity);
            ThemeUtils.applyTextStyle(activity, currencyTV, R.style.TextAppearance_Largest);
            currencyTV.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_prices));
            currencyTV.setSingleLine();
            currencyTV.setText(this.currency + "");


            final TextView msg = new TextView(activity);
            ThemeUtils.applyTextStyle(activity, msg, R.style.TextAppearance_Largest);
            msg.setTextColor(ThemeUtils.resolveColor(activity, R.attr.themeTextColor_comments));
            msg.setSingleLine();
            msg.setText("  " + getStatusText(resType));


            ServiceRowLayout layoutRow = new ServiceRowLayout(activity, el.getId());
            layoutRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lParamLX = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            layoutRow.setLayoutParams(lParamLX);
            layoutRow.setPadding(0, 0, 0, 0);


            // The row body is a ServiceRowLayout so that setServiceChecked can find it by id at
            // child index 1 of its row.
            ServiceRowLayout layout_X = new ServiceRowLayout(activity, el.getId());
            layout_X.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lParamL = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layout_X.setLayoutParams(lParamL);
            layout_X.setPadding(this.getResources().getDimensionPixelSize(R.dimen.saved_restaurant_item_horizontal),0, this.getResources().getDimensionPixelSize(R.dimen.saved_restaurant_item_horizontal),0);
            layout_X.setBackgroundResource(R.drawable.items);




            // add
            if (resType != -9996) {
                // Only -9996 rows get the editable count; every other type gets the read-only
                // label.
                layout_X.addView(counttvB, layParamCount);
            } else {
                layout_X.addView(counttv, layParamCount);
            }

            layout_X.addView(nameTV, layParamCount);

            layout_X.addView(priceTV, layParamCount);
            layout_X.addView(currencyTV, layParamCount);
            layout_X.addView(msg, layParamCount);
            layout_X.addView(cblockB, lParam1Check);

            // The checkbox must be added before layout_X, because setServiceChecked reads the row
            // body at index 1.
            layout_Y = new LinearLayout(activity);
            layout_Y.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lParamLY = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            layout_Y.setLayoutParams(lParamLY);
            layout_Y.addView(cb, layParamCheckBox);
            layout_Y.addView(layout_X, lParam1R);

            ((LinearLayout) this.findViewById(R.id.svs_list_table_2)).addView(layout_Y, lParam1R);


            // Tapping the row body opens the editor for this service with request code 20392; a
            // successful edit triggers rebuildRows through onActivityResult.
            layout_X.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ServiceEditAct_ds.class);

                    intent.putExtra("id", el.getId());

                    startActivityForResult(intent, 20392);
                }
            });

        }



        // Called once after all rows exist, so that the total reflects the restored checks.
        updateTotals();
    }



    /**
     * Builds the same id:quantity:price string as serializeSelection from the checked rows,
     * without the record-type filter. It passes that string to ReceiptBuilder and shows the text
     * of the line item named "S00R00U00N" as the total. With nothing checked, the builder is
     * skipped and the total label is empty.
     */
    private void updateTotals() {
        ArrayList<LineItem> list;

        long ID;
        int quantity;
        double price;

        ReceiptBuilder tt = new ReceiptBuilder();

        // calculate price
        String srvStr = "", totalStr = "";
        for (int k = 0; k <((LinearLayout) findViewById(R.id.svs_list_table_2)).getChildCount(); k++) {
            if (((LinearLayout) findViewById(R.id.svs_list_table_2)).getChildAt(k) instanceof LinearLayout) {
                ViewGroup layout = (LinearLayout) ((LinearLayout) findViewById(R.id.svs_list_table_2)).getChildAt(k);
                for (int l = 0; l<layout.getChildCount(); l++) {
                    if (layout.getChildAt(l) instanceof ServiceCheckBox && ((ServiceCheckBox)layout.getChildAt(l)).isChecked()) {
                        // Reset for each checked row, so a service with no selection entry adds
                        // "id:0:0.0".
                        price = 0; quantity = 0;
                        ID = ((ServiceCheckBox)layout.getChildAt(l)).getServiceId();

                        for (model.PricedItem psd : (ArrayList<model.PricedItem>)selectedServices) {
                            if (psd.getServiceId() == ID) {
                                quantity = psd.getQuantity();
                                price = psd.getPrice();
                                break;
                            }
                        }

                        if (!srvStr.isEmpty()) srvStr += ",";
                        srvStr +=  ID + ":" + quantity + ":" + price;

                    }
                }
            }
        }

        // The builder receives rateType, which it uses along with the quantities.
        if (!srvStr.isEmpty()) {
            list = (ArrayList<LineItem>) tt.buildReceipt(this.activity, database, srvStr, this.rateType, 1, 0);
            for (LineItem el : list) {
                // If several items carry the name, the last one wins; if none do, the total stays
                // empty.
                if (el.getName().equals("S00R00U00N")) {
                    totalStr = el.getText();
                }
            }
        }

        ((TextView) findViewById(R.id.svs_svisav)).setText(activity.getString(R.string.res_receipt_head));

        ((TextView) findViewById(R.id.svs_svis)).setText(totalStr.trim());

    }



    /**
     * Any RESULT_OK from a started activity rebuilds the rows, whatever the request code.
     * Cancelled results leave the current rows as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        rebuildRows();
    }


    /**
     * Closes the helper opened in onCreate; the null check covers a destroy that happens before
     * onCreate assigned it.
     */
    @Override
    protected void onDestroy() {
        if (database!=null) {
            database.close();
        }

        super.onDestroy();
    }


    /**
     * Reapplies the theme to the background view after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.applyTheme(activity, R.id.background_preference);
    }


    /**
     * Sets up the window and layout, opens the databases, and reads the rate and the incoming
     * selection from the intent. It then loads the currency and wires the buttons. The rows
     * themselves are built later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.res_svs_act);

        ThemeUtils.applyTheme(activity, R.id.background_preference);


        database = new DatabaseHelper(getApplicationContext());
        settings = new SettingsDatabase(getApplicationContext());

        String txt;

        rateType = getIntent().getIntExtra("dr", 0);


        // Example: with rateType 3, the header reads the services-in-day label without colons,
        // then " / 3 " and the days string; with rateType 0, no unit is appended.
        txt = activity.getString(R.string.res_fld_servicesInDay).replace(":","")+" / ";

        txt += rateType+" ";
        if (rateType == 1) {
            txt += activity.getString(R.string.rate_hour);
        }
        if (rateType > 1) {
            txt += activity.getString(R.string.rate_days);
        }

        ((TextView) findViewById(R.id.settings_restaurant_label)).setText(txt);
        ((TextView) findViewById(R.id.settings_restaurant_label)).setSingleLine();

        // A missing or empty "svi" extra starts an empty selection; otherwise it is parsed into
        // PricedItem entries.
        if (!getIntent().hasExtra("svi") || getIntent().getStringExtra("svi").isEmpty()) {
            selectedServices = new ArrayList();
        } else {
            selectedServices = ReservationDb.parseEntries(getIntent().getStringExtra("svi"));

            for (int jj = 0; jj < selectedServices.size(); jj++) {
                // Entries that arrive with price -1 get the current database selling price. If the
                // lookup fails, the entry keeps -1, and rebuildRows then shows the database price
                // for that row.
                if (((model.PricedItem)selectedServices.get(jj)).getPrice() == -1) {
                    String priceFieldName = getString(R.string.db_svs_sellingPrice);
                    try {
                        ((model.PricedItem)selectedServices.get(jj)).setPrice(ServiceQueries.getServiceRow(((model.PricedItem)selectedServices.get(jj)).getServiceId(), activity, database).getAsDouble(priceFieldName));
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Keeps only the first token of the trimmed setting, split on commas or spaces, with a
        // leading space; for example, "EUR, x" becomes " EUR".
        this.currency = " "+SettingsDatabase.findSetting(activity, activity.getString(R.string.orr_settings_currency)).trim().split("[,\\ ]")[0];

        findViewById(R.id.svs_newB).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, ServiceEditAct_ds.class);

                // An id of -1 asks ServiceEditAct_ds for a new service; the same request code
                // means a successful save rebuilds the list.
                intent.putExtra("id", Long.valueOf(-1L)); // novo

                startActivityForResult(intent, 20392);
            }
        });


        // Finishing is the only path that returns the selection; leaving any other way sets no
        // result extra.
        findViewById(R.id.svs_do).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnResult();
            }
        });


        // Wires the slide toggle behavior of SlideAnimator to this activity's views.
        helper = new SlideAnimator();
        helper.setupToggle(activity);
    }




    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The rows are rebuilt each time the activity becomes visible, so they reflect both database
     * changes and the shared selectedServices list.
     */
    @Override
    protected void onStart() {
        super.onStart();

        rebuildRows();
    }
}
