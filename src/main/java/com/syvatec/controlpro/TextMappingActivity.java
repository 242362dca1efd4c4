package com.syvatec.controlpro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The text mapping screen; it shows its title and the menu tab.
 */
public class TextMappingActivity extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((Main) getActivity()).showMenuTab();
		return inflater.inflate(R.layout.txtmapping, container, false);
	}
}
