package com.syvatec.controlpro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The learning radio screen; it shows its title and the menu tab.
 */
public class LearningRadioActivity extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((Main) getActivity()).showMenuTab();
		return inflater.inflate(R.layout.learningradio, container, false);
	}
}
