package com.syvatec.controlpro;

/**
 * One row of a menu: the text it shows and the screen class it stands for.
 */
public class SubMenuItem {

	private String label;
	private String className;

	public SubMenuItem(String label, String className) {
		this.label = label;
		this.className = className;
	}

	public String getLabel() {
		return label;
	}
}
