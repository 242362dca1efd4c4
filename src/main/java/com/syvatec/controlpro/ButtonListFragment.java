/*
 * Downloads the button list for the selected radio from the web service and shows it in a WebView
 * page bundled with the app. onCreateView builds the views and starts AsyncButtonListTask. The
 * task shows a blocking progress dialog, sends an HTTP GET carrying the stored radio DIP set and
 * the device language, and keeps the response body as text. On completion the dialog is dismissed
 * and the text is URL-encoded and attached after "#" to the local HTML file chosen by language; if
 * no text arrived, a toast reports the failure. The back button replaces this screen with the
 * wiring diagram.
 */
package com.syvatec.controlpro;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ButtonListFragment extends ParentConfigActivity {

    private static final String TAG = ButtonListFragment.class.getSimpleName();
    private static final String BUTTON_LIST_HTML = "button_list.html";
    /**
     * Read once when the fragment is built; a language change afterwards does not update the file
     * name below.
     */
    private String language = Locale.getDefault().getLanguage();
    /**
     * Built from language, which is declared and initialised earlier; "de" gives
     * "button_list_de.html".
     */
    private final String BUTTON_LIST_HTML_MULTI = "button_list_" + language + ".html";

    WebView webView;
    ApplicationPreferences preferences;
    ProgressDialog loadingDialog;
    Button backBtn;
    /**
     * Both timeouts are 1,200,000 ms, that is 20 minutes for connecting and 20 minutes of silence
     * while reading.
     */
    int timeoutConnection = 1200000;
    int timeoutSocket = 1200000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.preferences = new ApplicationPreferences(this.getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_button_list, container, false);
        this.webView = (WebView) view.findViewById(R.id.webView);
        this.backBtn = (Button) view.findViewById(R.id.backBtn);
        setupBackBtn();

        // The string passed here is not read by doInBackground.
        new AsyncButtonListTask().execute("");
        return view;
    }

    private void loadWebView(String JSON) {
        // The encoder writes spaces as "+" and literal plus signs as "%2B", so only former spaces
        // change here, into "%20", the form standard URI decoding reads as a space: "Vol Up"
        // arrives as "Vol+Up" and leaves as "Vol%20Up".
        JSON = JSON.replaceAll("\\+", "%20");
        if (webView != null) {
            // Only German, French, Italian and Spanish use a language-specific file; every other
            // language, English included, uses button_list.html.
            if (!language.equals("de") && !language.equals("fr") && !language.equals("it") && !language.equals("es")) {
                // The data rides in the URL fragment after "#", so the same asset file is loaded
                // whatever the list holds; JavaScript is enabled for the page.
                String assetFile = this.getAssetDirectory() + BUTTON_LIST_HTML + "#" + JSON;
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(assetFile);
            } else {
                String assetFile = this.getAssetDirectory() + BUTTON_LIST_HTML_MULTI + "#" + JSON;
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(assetFile);

            }

        }
    }

    // hold your html files in assets folder
    public String getAssetDirectory() {
        // File names are appended straight after this root, so it ends with a slash.
        return "file:///android_asset/";
    }

    private void setupBackBtn() {
        this.backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadWiringDiagram();
            }
        });
    }

    private void loadWiringDiagram() {
        Fragment fragment = new WiringDiagramFragment();
        // parentActivity is the hosting Main activity; changeFragment swaps the visible screen.
        parentActivity.changeFragment(fragment);
    }

    public void open() {

    }

    public void save() {

    }

    public void load() {

    }

    public void print() {

    }

    @Override
    public void parseConfig() {

    }

    // httpget task for button list
    private class AsyncButtonListTask extends AsyncTask<String, Object, String> {
        String resultStr;
        HttpClient httpclient;
        HttpGet getButtonList;
        String JSON;

        protected void onPreExecute() {
            this.resultStr = "FAIL";
            Log.d(TAG, "Loading Button List...");
            // Not cancelable, so the user waits until onPostExecute dismisses it, bounded only by
            // the timeouts above.
            loadingDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
            loadingDialog.setMessage("Loading data...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // When offline no request is made, JSON stays null and the toast in onPostExecute
            // fires.
            if (LoadActivity.isOnline()) {
                try {
                    HttpParams httpParameters = new BasicHttpParams();
                    // Set the timeout in milliseconds until a connection is
                    // established.
                    // The default value is zero, that means the timeout is not
                    // used.

                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Set the default socket timeout (SO_TIMEOUT)
                    // in milliseconds which is the timeout for waiting for data.
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                    this.httpclient = new DefaultHttpClient(httpParameters);
                    // An unset radio DIP set is sent as an empty value.
                    String request = LoadActivity.CP5_url + "&message=radiofunctions&radiodipset="
                            + preferences.getRadioDipSet() + "&language=" + Locale.getDefault().getLanguage();
                    this.getButtonList = new HttpGet(request);
                    Log.d(TAG, "Requesting => " + request);
                    ParseJSON myJSON = new ParseJSON();
                    HttpResponse response = httpclient.execute(this.getButtonList);
                    // JSON is assigned only after the whole body is read; any exception leaves it
                    // null.
                    this.JSON = LoadActivity.inputStreamToString(response.getEntity().getContent()).toString();
                    this.resultStr = "SUCCESS";
                } catch (Exception e) {
                    this.resultStr = "FAIL";
                    e.printStackTrace();
                }
                httpclient.getConnectionManager().shutdown();
            } else {
                this.resultStr = "FAIL";
            }
            return this.resultStr;
        }

        /**
         * The outcome rests on JSON, not on result: a null body shows a toast, anything else goes
         * to the WebView.
         */
        protected void onPostExecute(final String result) {
            Log.d(TAG, "Loading Radio Information is Complete.");

            try {

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    // Cleared so a later task creates its own dialog and this one is never
                    // dismissed twice.
                    loadingDialog = null;
                }
                if (this.JSON == null)
                    Toast.makeText(getActivity(), "The button list could not be loaded.", Toast.LENGTH_LONG).show();
                else
                    loadWebView(URLEncoder.encode(this.JSON));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void isCPConnected() {

    }

}
