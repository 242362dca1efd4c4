package com.syvatec.controlpro;

import java.util.ArrayList;

/**
 * One menu of the swipe menu: its name and the rows it shows.
 */
public class SubMenu {

	private String name;
	private ArrayList<SubMenuItem> menuItems = new ArrayList<SubMenuItem>();

	public SubMenu(String name) {
		this.name = name;
	}

	public ArrayList<SubMenuItem> getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(ArrayList<SubMenuItem> menuItems) {
		this.menuItems = menuItems;
	}
}
