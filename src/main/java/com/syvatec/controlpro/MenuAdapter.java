package com.syvatec.controlpro;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the selected menu. The row last clicked shows in light blue while its menu is shown:
 * MenuView keeps the menu index in the list's id and the click in menuBtnClick and subMenuItemClick.
 */
public class MenuAdapter extends ArrayAdapter<SubMenuItem> {

	static int menuBtnClick = -1;
	static int subMenuItemClick = -1;
	static byte[] car_Dip;
	static byte[] car_UMS;

	private Resources res;

	public MenuAdapter(Context context, ArrayList<SubMenuItem> items, Resources res) {
		super(context, R.layout.menulist, items);
		this.res = res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.menulist, parent, false);
		TextView text = (TextView) row.findViewById(R.id.item_txt);
		text.setText(getItem(position).getLabel());
		boolean clicked = menuBtnClick == parent.getId() && subMenuItemClick == position;
		text.setTextColor(res.getColor(clicked ? R.color.litblue : R.color.white));
		return row;
	}
}
