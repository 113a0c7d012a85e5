package com.zenrivio.data.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrivio.library.resources.R;

/**
 * Adapter that shows each string in spinner_item for both the closed spinner and its drop-down
 * list.
 */
public class TextSpinnerAdapter<T> extends ArrayAdapter<String>{
	
	private String[] items;
	private Context context;

	public TextSpinnerAdapter(Context context, String[] items) {
		super(context, R.layout.spinner_item, items);
		this.context = context;
		this.items = items;
	}

	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        
        // A recycled convertView is reused as it is, and only its text is replaced.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
        }

        // spinner_item must hold a TextView with id text1, or this cast fails.
        TextView tv = (TextView) convertView.findViewById(R.id.text1);
        // Reads from the array passed to the constructor, not from the adapter's own list, so add
        // or remove calls on the adapter are not seen here.
        tv.setText(items[position]);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.text1);
        tv.setText(items[position]);

        return convertView;
    }

}
