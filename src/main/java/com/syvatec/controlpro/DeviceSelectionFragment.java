/*
 * Presents a screen with two image buttons for choosing a controller device. A tap stores the
 * choice in ApplicationPreferences and swaps in the dip switch fragment through the parentActivity
 * inherited from ParentConfigActivity. The first button also switches the preferences into dips
 * config mode, which the second leaves unchanged. The remaining load methods follow the same
 * pattern of building a fresh fragment and handing it to changeFragment.
 */
package com.syvatec.controlpro;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class DeviceSelectionFragment extends ParentConfigActivity implements View.OnClickListener{

    ImageButton cp2Btn, cp5Btn;

    private OnFragmentInteractionListener mListener;

    ApplicationPreferences preferences;

    public DeviceSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Built here with the application context, so preferences exists before either click
        // listener can run. The listeners read this field when tapped.
        preferences = new ApplicationPreferences(getActivity().getApplicationContext());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_selection, container, false );

        cp2Btn = (ImageButton) view.findViewById(R.id.cp2_btn);
        cp5Btn = (ImageButton) view.findViewById(R.id.cp5_btn);

        cp2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both preferences are written before the screen changes, so they are stored by
                // the time the new fragment is created.
                preferences.setCP2Device();
                preferences.setDipsConfigMode();
                loadDipSwitchScreen();
            }
        });

        cp5Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the other button, this one does not set dips config mode, so whatever
                // mode was stored earlier remains.
                preferences.setCP5Device();
                loadDipSwitchScreen();
            }
        });

        return view;
    }

    public void loadConfigMethod(){
        Fragment newFragment;
        newFragment = new ConfigMethodFragment();

        parentActivity.changeFragment(newFragment);
    }

    private void loadWiringDiagram(){

        Fragment fragment = new WiringDiagramFragment();
        parentActivity.changeFragment(fragment);
    }

    private void loadDipSwitchScreen(){
        Fragment newFragment;
        newFragment = new DipSwitchSettingActivity();

        parentActivity.changeFragment(newFragment);
    }

    public void loadInstallationInstruction(){
        Fragment newFragment;
        newFragment = new InstallationInsructionActivity();

        parentActivity.changeFragment(newFragment);
    }

    public void loadCreateConfig(){
        Fragment newFragment;
        newFragment = new CreateConfigActivity();
        parentActivity.changeFragment(newFragment);
    }
    @Override
    public void onClick(View view) {


    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void parseConfig() {

    }

    @Override
    public void isCPConnected() {

    }

    @Override
    public void open() {

    }

    @Override
    public void save() {

    }

    @Override
    public void load() {

    }

    @Override
    public void print() {

    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
