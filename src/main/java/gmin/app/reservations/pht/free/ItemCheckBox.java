/*
 * A CheckBox that carries a long item id, set in the constructor and read back through getItemId.
 */
package gmin.app.reservations.pht.free;

import android.content.Context;
import android.widget.CheckBox;

class ItemCheckBox extends CheckBox {

	private long itemId;

	public ItemCheckBox(Context context, long itemId) {

		super(context);
		this.itemId = itemId;
	}

	public long getItemId() {

		return itemId;
	}

}
