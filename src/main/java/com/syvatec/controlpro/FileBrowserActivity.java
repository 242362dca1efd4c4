/*
 * Lets the user browse folders starting at external storage and returns one folder's absolute path
 * to the caller. showDirectory sets currentDir, refills the shared folders list and refreshes the
 * adapter. The list, the up button and the select button all act on currentDir. Select finishes
 * with RESULT_OK and the path under returnDirectoryParameter.
 */
package com.syvatec.controlpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Directory picker: starts at external storage, lists the folders of the current one, and returns
 * the current folder's path to the caller when it is selected.
 */
public class FileBrowserActivity extends Activity {

	/**
	 * Intent extra key under which the chosen path is returned; the caller reads the result with
	 * this same key.
	 */
	public static final String returnDirectoryParameter = "ua.com.vassiliev.androidfilebrowser.directoryPathRet";

	private File currentDir;
	/**
	 * The same list object the adapter shows, so showDirectory clears and refills it and then
	 * notifies the adapter.
	 */
	private ArrayList<String> folders = new ArrayList<String>();
	private TextView currentDirectoryTextView;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		currentDirectoryTextView = (TextView) findViewById(R.id.currentDirectoryTextView);
		ListView list = (ListView) findViewById(R.id.fileListView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folders);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDirectory(new File(currentDir, folders.get(position)));
			}
		});
		((Button) findViewById(R.id.upDirectoryButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The root has no parent, so up does nothing there.
				if (currentDir.getParentFile() != null)
					showDirectory(currentDir.getParentFile());
			}
		});
		((Button) findViewById(R.id.selectCurrentDirectoryButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra(returnDirectoryParameter, currentDir.getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		showDirectory(Environment.getExternalStorageDirectory());
	}

	private void showDirectory(File dir) {
		currentDir = dir;
		currentDirectoryTextView.setText(dir.getAbsolutePath());
		folders.clear();
		// listFiles returns null for an unreadable directory, which leaves an empty list rather
		// than failing.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					folders.add(f.getName());
			}
		}
		// Natural String order, so uppercase names sort before lowercase ones.
		Collections.sort(folders);
		adapter.notifyDataSetChanged();
	}
}
