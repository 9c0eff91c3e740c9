/*
 * Spinner adapter over a copied list of theme resource names, each shown as a readable title. The
 * closed spinner and its dropdown inflate different layouts and tag their rows "NON_DROPDOWN" or
 * "DROPDOWN", so a recycled view is reused only by the method that built it. setNames replaces the
 * list and refreshes the spinner.
 */
package top.app.moviemaker.anniversaryvideomaker.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;

public class ThemeSpinnerAdapter extends BaseAdapter {

	/**
	 * Filled only through setNames; it starts empty, so the spinner shows nothing until then.
	 */
	ArrayList<String> names = new ArrayList<String>();
	Context context;
	LayoutInflater inflater;
    String prefix;

	public ThemeSpinnerAdapter(Context context, String prefix) {
		this.context = context;
		if(this.context == null) {
			Log.d("Acontext", "aNull");
		}
		if(context == null) {
			Log.d("context", "cNull");
		}
        this.prefix = prefix;
		// The context must be non-null here; the checks above only log when it is null.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	// turns "<prefix>_thumb_some_name" into "Some name"
	private String formatName(int position) {
		// For example, with prefix "love", "love_thumb_red_hearts" becomes "red_hearts", then "red
		// hearts", and is returned as "Red hearts".
		String name = names.get(position).replace(prefix + "_thumb_", "");
		name = name.replace("_", " ");
		if (position >= 0 && position < names.size())
			return name.substring(0, 1).toUpperCase() + name.substring(1);
		else return "";
	}

	public void setNames(ArrayList<String> names) {
		this.names.clear();
		this.names.addAll(names);
		notifyDataSetChanged();
	}

    @Override
    public int getCount() {
		Log.d("Data Count", names.size()+"");
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // A view is reused only when it was built by this method; otherwise a fresh row is
        // inflated and tagged.
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            row = inflater.inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
            row.setTag("NON_DROPDOWN");
        } else {
            row = convertView;
        }
        ((TextView) row.findViewById(R.id.tvSpHeader)).setText(formatName(position));
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View row;
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            row = inflater.inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
            row.setTag("DROPDOWN");
        } else {
            row = convertView;
        }

        TextView textView = (TextView) row.findViewById(android.R.id.text1);
        textView.setText(formatName(position));
        return row;
    }
}
