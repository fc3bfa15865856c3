/*
 * Supplies a spinner with plain black text views built in code from a fixed string array, with one
 * style for the closed spinner and another for its dropdown rows.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.norlarex.R;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	private String[] items;
	private Context activity;

	public CustomSpinnerAdapter(Context activity, String[] items) {
		this.items = items;
		this.activity = activity;
	}

	public int getCount() {
		return items.length;
	}

	public Object getItem(int i) {
		return items[i];
	}

	public long getItemId(int i) {
		return (long) i;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Builds a new view on each call and ignores convertView; padding is in pixels and the
		// text size of 18 is in sp.
		TextView txt = new TextView(activity);
		txt.setPadding(16, 16, 16, 16);
		txt.setTextSize(18);
		txt.setGravity(Gravity.CENTER_VERTICAL);
		txt.setText(items[position]);
		txt.setTextColor(Color.parseColor("#000000"));
		return txt;

	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		TextView txt = new TextView(activity);
		txt.setGravity(Gravity.CENTER);
		txt.setPadding(16, 16, 16, 16);
		txt.setTextSize(16);
		// Places the anchor drawable to the right of the text; the four arguments run left, top,
		// right, bottom.
		txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bg_spinner_anchor, 0);
		txt.setText(items[i]);
		txt.setTextColor(Color.parseColor("#000000"));
		return txt;
	}

}
