/*
 * Shows two pages of manual-mode instructions from the app assets in a WebView, then moves to
 * RadioDipSwitchFragment. Next loads page two first and moves on only after both pages have been
 * shown. Back returns to page one and clears the page-two flag, so Next must show page two again
 * before moving on. German, French, Italian and Spanish, picked by language code, get suffixed
 * files; other languages get the unsuffixed ones.
 */
package com.syvatec.controlpro;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class ManualModeFragment extends ParentConfigActivity implements View.OnClickListener {

  private OnFragmentInteractionListener mListener;
  WebView webView;
  Button nextBtn, backBtn;
  TextView Viewback;

  boolean hasShownPartOne;

  boolean hasShownPartTwo;

  /**
   * Read once when the fragment is built, so a locale change afterwards doesn't change the page
   * names.
   */
  private String language = Locale.getDefault().getLanguage();

  /**
   * For example, language "de" gives "manual_instructions_de.html".
   */
  private final String INSTRUCTIONS_PART1_MULTI = "manual_instructions_"
          + language + ".html";

  private final String INSTRUCTIONS_PART2_MULTI = "manual_instructions_part2_"
          + language + ".html";

  private final static String INSTRUCTIONS_PART1 = "manual_instructions.html";

  private final static String INSTRUCTIONS_PART2 = "manual_instructions_part2.html";

  ApplicationPreferences preferences;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Makes the menu pull tab visible, which Main hides on phones at start.
    parentActivity.showMenuTab();
    preferences = new ApplicationPreferences(getActivity()
        .getApplicationContext());
    View view = inflater.inflate(R.layout.fragment_manual_mode, container,
        false);
    webView = (WebView) view.findViewById(R.id.webView);
    backBtn = (Button) view.findViewById(R.id.backBtn);
    nextBtn = (Button) view.findViewById(R.id.nextBtn);
    // Reset on every view creation, so returning through the back stack starts again at page one.
    hasShownPartOne = false;
    hasShownPartTwo = false;
    loadPartOneContent();
    setupNextBtn();
    setupBackBtn();
    return view;
  }

  private void setupBackBtn() {
    if (backBtn != null) {
      backBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          hasShownPartTwo = false;
          ManualModeFragment.this.loadPartOneContent();
        }
      });
    }
  }

  private void setupNextBtn() {
    if (nextBtn != null) {
      nextBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // First press after creation: page one shown, page two not, so page two loads. Second
          // press: both shown, so RadioDipSwitchFragment opens.
          if (hasShownPartOne && hasShownPartTwo) {
            ManualModeFragment.this.loadRadioDipSwitch();
          } else {
            ManualModeFragment.this.loadPartTwoContent();
          }
        }
      });
    }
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

  @Override
  public void onClick(View v) {

  }

  public void loadWebView(String htmlFileName) {
    if (webView != null) {
      webView.loadUrl(getAssetDirectory() + htmlFileName);
    }
  }

  public void loadPartOneContent() {
    hasShownPartOne = true;
    if (language.equals("de") || language.equals("fr") || language.equals("it")
        || language.equals("es")) {
      loadWebView(INSTRUCTIONS_PART1_MULTI);
    } else {
      loadWebView(INSTRUCTIONS_PART1);
    }
  }

  public void loadPartTwoContent() {
    // The back button becomes visible once page two is shown, and nothing here hides it again.
    if (backBtn != null) {
      backBtn.setVisibility(View.VISIBLE);
    }
    hasShownPartTwo = true;
    if (language.equals("de") || language.equals("fr") || language.equals("it")
        || language.equals("es")) {
      loadWebView(INSTRUCTIONS_PART2_MULTI);
    } else {
      loadWebView(INSTRUCTIONS_PART2);
    }
  }

  public String getAssetDirectory() {
    return "file:///android_asset/";
  }

  public void loadRadioDipSwitch() {
    Fragment newFragment = new RadioDipSwitchFragment();
    // Pushed through changeFragment, so back returns to this fragment with a new view showing page
    // one.
    parentActivity.changeFragment(newFragment);
  }

  public interface OnFragmentInteractionListener {

    public void onFragmentInteraction(Uri uri);
  }

}
