package com.syvatec.controlpro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The load firmware screen; it shows its title. The names below are those of the files
 * that a firmware download holds.
 */
public class LoadFirmwareActivity extends Fragment {

	static final String firmwareFile = "firmware.pufx";
	static final String bootloaderFile = "bootloader.pufx";
	static final String bootloaderUpdtrFile = "bootloader_updater.pufx";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.loadfm, container, false);
	}
}
