/*
 * Shows the saved radio DIP switch positions as a setup step between the radio DIP switch list and
 * the wiring diagram. onCreateView creates the preferences helper and finds Back and Next. It
 * wires both to replace this fragment through the inherited parentActivity. It then reads both DIP
 * strings from LoadActivity.prefs, finds the switch buttons and paints the radio ones. Loading and
 * finding must come before painting, since updateDips reads both the strings and the buttons.
 */
package com.syvatec.controlpro;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class DipSwitchSettingFragment extends ParentConfigActivity {
    private static final String TAG = DipSwitchSettingFragment.class
            .getSimpleName();

    Button carDipBtn1, carDipBtn2, carDipBtn3, carDipBtn4, carDipBtn5,
            carDipBtn6, carDipBtn7, carDipBtn8;
    Button radioDipBtn1, radioDipBtn2, radioDipBtn3, radioDipBtn4;
    ApplicationPreferences preferences;
    Button nextbtn, backBtn, ShareBtn;
    String dipStringCar;
    String dipStringRadio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        preferences = new ApplicationPreferences(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_dip_switch_setting,
                container, false);

        backBtn = (Button)view.findViewById(R.id.backBtn);
        nextbtn = (Button) view.findViewById(R.id.nextbtn);

        setupBackBtn();
        setupNextBtn();

        loadDipValues();
        initializeDipViews(view);
        updateDips();

        return view;
    }

    private void setupNextBtn() {
        nextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next replaces this screen with the wiring diagram.
                loadWiringDiagram();
            }
        });
    }

    private void loadWiringDiagram() {
        Fragment fragment = new WiringDiagramFragment();
        parentActivity.changeFragment(fragment);
    }

    private void setupBackBtn() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the radio DIP switch list.
                loadRadioList();
            }
        });
    }

    private void loadRadioList() {
        Fragment fragment = new RadioDipSwitchFragment();
        parentActivity.changeFragment(fragment);
    }

    private void loadDipValues() {
        // A missing key gives null, which updateDips treats as nothing to paint.
        dipStringCar = LoadActivity.prefs.getString("carDipString", null);
        dipStringRadio = LoadActivity.prefs.getString("radioDipString", null);
    }

    private void initializeDipViews(View view) {
        // Car dips
        carDipBtn1 = (Button)view.findViewById(R.id.cardip1);
        carDipBtn2 = (Button)view.findViewById(R.id.cardip2);
        carDipBtn3 = (Button)view.findViewById(R.id.cardip3);
        carDipBtn4 = (Button)view.findViewById(R.id.cardip4);
        carDipBtn5 = (Button)view.findViewById(R.id.cardip5);
        carDipBtn6 = (Button)view.findViewById(R.id.cardip6);
        carDipBtn7 = (Button)view.findViewById(R.id.cardip7);
        carDipBtn8 = (Button)view.findViewById(R.id.cardip8);

        // Radio dips
        radioDipBtn1 = (Button)view.findViewById(R.id.radiodip1);
        radioDipBtn2 = (Button)view.findViewById(R.id.radiodip2);
        radioDipBtn3 = (Button)view.findViewById(R.id.radiodip3);
        radioDipBtn4 = (Button)view.findViewById(R.id.radiodip4);
    }

    /**
     * Paints the radio switches right to left: button 1 reads index 3 and button 4 reads index 0.
     * For example, "1000" puts only button 4 down. '1' means down and any other character means
     * up. A string shorter than 4 characters makes charAt throw StringIndexOutOfBoundsException.
     * The car buttons are found but not repainted here.
     */
    private void updateDips() {
        Resources res = getResources();

        if (dipStringRadio != null) {
            if (dipStringRadio.charAt(3) == '1') {
                radioDipBtn1.setBackgroundResource(res.getIdentifier(
                        "blue_dip_button_down", "drawable", Main.PACKAGE_NAME));
            } else {
                radioDipBtn1.setBackgroundResource(res.getIdentifier(
                        "blue_dip_button_up", "drawable", Main.PACKAGE_NAME));
            }

            if (dipStringRadio.charAt(2) == '1') {
                radioDipBtn2.setBackgroundResource(res.getIdentifier(
                        "blue_dip_button_down", "drawable", Main.PACKAGE_NAME));
            } else {
                radioDipBtn2.setBackgroundResource(res.getIdentifier(
                        "blue_dip_button_up", "drawable", Main.PACKAGE_NAME));
            }

            if (dipStringRadio.charAt(1) == '1') {
                radioDipBtn3.setBackgroundResource(res.getIdentifier(
                        "blue_dip_button_down", "drawable", Main.PACKAGE_NAME));
            } else {
                radioDipBtn3.setBackgroundResource(res.getIdentifier(
                        "blue_dip_button_up", "drawable", Main.PACKAGE_NAME));
            }

            if (dipStringRadio.charAt(0) == '1') {
                radioDipBtn4.setBackgroundResource(res.getIdentifier(
                        "blue_dip_button_down", "drawable", Main.PACKAGE_NAME));
            } else {
                radioDipBtn4.setBackgroundResource(res.getIdentifier(
                        "blue_dip_button_up", "drawable", Main.PACKAGE_NAME));
            }
        }
    }

    /**
     * These ParentConfigActivity overrides have empty bodies, so calling them on this screen does
     * nothing.
     */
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

    };

    @Override
    public void print() {

    }
}
