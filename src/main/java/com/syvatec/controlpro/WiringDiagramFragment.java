/*
 * Shows the wiring diagram page for the stored radio DIP set in a WebView. Back goes to
 * DipSwitchSettingFragment and Next to ButtonListFragment, both through
 * parentActivity.changeFragment.
 */
package com.syvatec.controlpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Wiring diagram of the radio chosen in manual mode, from the web service. Back returns to its
 * DIP switches, Next goes on to its button list.
 */
public class WiringDiagramFragment extends ParentConfigActivity {

    WebView webView;
    Button backBtn, nextBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before loadUrl because the page address needs the radio DIP set it returns.
        preferences = new ApplicationPreferences(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_wiring_diagram, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        backBtn = (Button) view.findViewById(R.id.backBtn);
        nextBtn = (Button) view.findViewById(R.id.nextBtn);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The DIP set is appended as it comes, without URL encoding, after CP5_baseUrl and the
        // fixed "wiringdiagram&radiodipset=" part.
        webView.loadUrl(LoadActivity.CP5_baseUrl + "wiringdiagram&radiodipset=" + preferences.getRadioDipSet());

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.changeFragment(new DipSwitchSettingFragment());
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.changeFragment(new ButtonListFragment());
            }
        });
        return view;
    }
}
