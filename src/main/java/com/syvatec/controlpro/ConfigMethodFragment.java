/*
 * Lets the user pick how the device will be configured, by DIP switches or through the app. Each
 * button stores its mode in ApplicationPreferences, which clears the other mode in the same
 * commit, and then replaces this screen with CreateConfigActivity.
 */
package com.syvatec.controlpro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class ConfigMethodFragment extends ParentConfigActivity {


    ImageButton dipsBtn, appBtn;
    ApplicationPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.preferences = new ApplicationPreferences(this.getActivity().getApplicationContext());

        View view = inflater.inflate(R.layout.fragment_config_method, container, false);
        this.dipsBtn = (ImageButton) view.findViewById(R.id.dips_mode_btn);
        this.appBtn = (ImageButton) view.findViewById(R.id.android_mode_btn);
        this.dipsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mode is committed before the screen changes.
                preferences.setDipsConfigMode();
                loadCreateConfig();

            }
        });

        this.appBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                preferences.setAndroidConfigMode();
                loadCreateConfig();
            }
        });

        return view;
    }

    public void loadCreateConfig() {
        // parentActivity is the Main activity stored on attach; changeFragment swaps in the
        // configuration screen.
        Fragment newFragment = new CreateConfigActivity();
        parentActivity.changeFragment(newFragment);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void parseConfig() {

    }

    @Override
    public void isCPConnected() {

    }


    public void open() {

    }


    public void save() {

    }


    public void load() {

    }


    public void print() {

    }

}
