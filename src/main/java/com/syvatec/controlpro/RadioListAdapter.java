/*
 * Draws radio names in a ListView, one row per position, taking the text from radiosList rather
 * than from the ArrayAdapter's own items. RadioDipSwitchFragment passes the same list to both, so
 * the adapter count and radiosList stay aligned.
 */
package com.syvatec.controlpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RadioListAdapter extends ArrayAdapter {

	/**
	 * Starts empty, so until setRadiosList is called, any row would index past its end.
	 */
	List<String> radiosList = new ArrayList<String>();

	public RadioListAdapter(Context context, int resource) {
		super(context, resource);
	}

	public RadioListAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public RadioListAdapter(Context context, int resource, int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public RadioListAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public RadioListAdapter(Context context, int resource, List objects) {
		super(context, resource, objects);
	}

	public RadioListAdapter(Context context, int resource, Object[] objects) {
		super(context, resource, objects);
	}

	public List<String> getRadiosList() {
		return radiosList;
	}

	public void setRadiosList(List<String> radiosList) {
		this.radiosList = radiosList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not used.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.radio_list_item, parent, false);
		TextView radioName = (TextView) view.findViewById(R.id.radioName);
		radioName.setText(getRadiosList().get(position));
		return view;
	}
}
