/*
 * Writes five amounts into text views t1 to t5 of a totals table. These are coff, couf with its
 * share of coff as a percentage, Vat, the remainder coff minus couf minus Vat, and con. Each
 * amount shows no decimals when whole and two otherwise, followed by the currency, and a zero
 * amount blanks its cell.
 */
package app.ui;

import android.widget.TableLayout;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

public class TotalsTableFiller {

	public TotalsTableFiller() {
	}
	
	public void fillTotals(TableLayout totalAmnt, String currency, double coff, double couf, double Vat, double con) {
		String cons = " " + currency;
		// cons already starts with a space, so e.g. 20 in USD becomes "    20  USD" with two
		// spaces before the currency.
		String fmt_0 = "    %.0f %s";
		String fmt_1 = "    %.2f %s";
		String fmt_22 = "%.0f";
		String fmt_7 = "%.1f";

		String k = fmt_0; 

		if (coff%1 != 0) 
			k = fmt_1; 
		if (coff == 0) { 
			((TextView)totalAmnt.findViewById(R.id.t1)).setText(""); 
		} 
		else { 
			((TextView)totalAmnt.findViewById(R.id.t1)).setText(String.format(k, coff, cons)); 
		}

		if (couf != 0) {
			// e.g. coff 30 and couf 10 give 33.33…, shown as "( 33.3% )" followed by the amount. A
			// zero coff with a positive couf gives Infinity, which the cap turns into 100.
			double dis = couf*100/coff; 
			if (dis > 100) { 
				dis = (double)100; 
			}

			String fkok = fmt_22; 
			if (dis%1 != 0) fkok = fmt_7; 
			String s2 = String.format(fkok, dis); 
			s2 = "( " + s2 + "% )";
			k = fmt_0; 
			if (couf%1 != 0) 
				k = fmt_1; 
			fkok = k; 
			s2 = s2 + String.format(fkok, couf, cons); 
			((TextView)totalAmnt.findViewById(R.id.t2)).setText(s2); 
		} 
		else { 
			((TextView)totalAmnt.findViewById(R.id.t2)).setText(""); 
		}

		if (Vat == 0) { 
			((TextView)totalAmnt.findViewById(R.id.t3)).setText(""); 
		} 
		else { 
			k = fmt_0; 
			if (Vat%1 != 0) 
				k = fmt_1; 
			((TextView)totalAmnt.findViewById(R.id.t3)).setText(String.format(k, Vat, cons));
		}

		// e.g. 100 - 10 - 5 = 85, shown without decimals; a result of exactly zero blanks t4.
		double fk = coff-couf-Vat; 
		if (fk == 0) {
				((TextView)totalAmnt.findViewById(R.id.t4)).setText(""); 
		}
		else { 
			k = fmt_0; 
			if (fk%1 != 0) 
				k = fmt_1; 
			((TextView)totalAmnt.findViewById(R.id.t4)).setText(String.format(k, fk, cons)); 
		}

		if (con == 0) { 
			((TextView)totalAmnt.findViewById(R.id.t5)).setText("");
		} 
		else { 
			k = fmt_1; 
			if (con%1 == 0) 
				k = fmt_0; 
			((TextView)totalAmnt.findViewById(R.id.t5)).setText(String.format(k, con, cons)); 
		}
	}
}
