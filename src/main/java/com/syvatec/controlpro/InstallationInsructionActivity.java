/*
 * Shows installation instructions for the vehicle and radio saved in preferences, loading them in
 * a WebView and letting the user email the page as a diagram. onAttach stores the hosting Main
 * activity, and onCreateView builds the instruction URL from stored selections, loads it, and
 * shows a progress dialog that onPageFinished dismisses. The Share button starts
 * AsyncDiagramsTask, which re-posts the last finished page URL, writes the response to external
 * storage, then opens an email chooser with that file. Back and Next swap in other fragments
 * through the parent activity, with Next depending on the USB accessory state.
 */
package com.syvatec.controlpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class InstallationInsructionActivity extends Fragment implements View.OnClickListener{
	/**
	 * These placeholders are overwritten in onCreateView, where a missing preference yields "None"
	 * instead.
	 */
	private String year  ="null", make  ="null", model  ="null", carConfig="null", option="null";
	private String brand="null",mark="null";
	private String product= "null";
	/**
	 * Starts as the built instruction URL and is replaced by every finished page's URL, so
	 * getDiagrams fetches whatever page is showing.
	 */
	String url ;
	private  String BACK;
	private static final String TAG="InstallationInsruction";
	Button nextbtn,backBtn, shareBtn;
	ProgressDialog loadingDialog;
	/**
	 * Static, so it is shared by all instances of this fragment; AsyncDiagramsTask creates and
	 * cancels it.
	 */
	static ProgressDialog loadingDialog1;
	View view ;
	WebView webView;
	ApplicationPreferences preferences;
	private Main parentActivity;
	/**
	 * Static flag that records a Next press while no accessory was connected.
	 */
	static boolean instNextBtnPressed= false;
	/**
	 * Target of the last successful download; shareScreen attaches it.
	 */
	File file;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		Log.d(TAG,"in onCreate method of InstallationInsructionActivity class.");

		// onAttach has already run by this point, so parentActivity is set for the preferences and
		// dialog built below.
		view = inflater.inflate(R.layout.installation_inst, container, false);
		preferences = new ApplicationPreferences(parentActivity);
		initializeViews();
		setListeners();
		final WebSettings webSettings = webView.getSettings();
		webView.setWebViewClient(new MyWebViewClient());
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(false);

		year = LoadActivity.prefs.getString("YEAR", "None");
		make = LoadActivity.prefs.getString("MAKE", "None");
		model = LoadActivity.prefs.getString("MODEL", "None");
		mark = LoadActivity.prefs.getString("MARK", "None");

		brand = LoadActivity.prefs.getString("BRAND", "None");
		option = LoadActivity.prefs.getString("OPTION", "None");
		carConfig=LoadActivity.prefs.getString("carDipSet", "None");
		// A raw ampersand would split a value into extra query parameters, so make, model, brand,
		// mark and option are escaped; year is inserted unchanged.
		make=		make.replaceAll("&", LoadActivity.AMPERSAND);
		model=		model.replaceAll("&", LoadActivity.AMPERSAND);
		brand=		brand.replaceAll("&", LoadActivity.AMPERSAND);
		// Mark also gets double quotes replaced by %22 so the quote cannot break the query string.
		mark=  		mark.replaceAll("&", LoadActivity.AMPERSAND).replaceAll("\"","%22");

		option=		option.replaceAll("&", LoadActivity.AMPERSAND);	
		product=	product.replaceAll("&", LoadActivity.AMPERSAND).replaceAll("\"","%22");
		BACK        =LoadActivity.prefs.getString("BACK",null);

		// Example: make "Ford", model "F150", year "2015" give CP5_baseUrl +
		// "installation&make=Ford&model=F150&year=2015&mark=...&product=cp2-uni", with the product
		// value fixed.
		url = LoadActivity.CP5_baseUrl+"installation&make="+make+"&model="+model+"&year="+year+"&mark="+mark+"&radio="+brand+"&option="+option+"&product=cp2-uni";

		Log.d(TAG,"WEB URL :"+url);


		webView.loadUrl(url);

		// Not cancelable, so the screen stays blocked until onPageFinished dismisses the dialog.
		loadingDialog = new ProgressDialog(parentActivity, ProgressDialog.THEME_HOLO_LIGHT);
		loadingDialog.setMessage("Loading...");
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		return view;
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Casting fails if the fragment is hosted by any activity other than Main.
		parentActivity = (Main) activity;

	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
	}	


	
	private void initializeViews()
	{ 	
		nextbtn=(Button)view.findViewById(R.id.nextBtnId_ii);
		backBtn=(Button)view.findViewById(R.id.backBtnId_ii);
		shareBtn    =(Button)view.findViewById(R.id.shareBtnId_ii);
		webView =   (WebView)view.findViewById(R.id.webview);

	}
	
	private void setListeners()
	{  
		backBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		nextbtn.setOnClickListener(this);
	}


	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			
			Log.d(TAG,"URL :"+url);

			//Check if its tel link or not; If yes, redirect to your phone dialer
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse(url));
				startActivity(intent);
			}
			else if (url.startsWith("sms:")) {
				// For "sms:5551234" the split gives "5551234" as the address; only the text
				// between the first and second colon is used.
				String[] to = url.split(":");
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", to[1]);
				startActivity(smsIntent);

			}
			else view.loadUrl(url);

			// Returning true means the client handles every link itself, so ordinary links reload
			// inside this WebView rather than opening a browser.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap facIcon)
		{

		}
		@Override
		public void onPageFinished(WebView view, String localurl)
		{
			Log.d(TAG,"onPageFinished");

			// The parameter is named localurl so that this assignment updates the outer url field
			// that getDiagrams uses.
			url=localurl;
			try
			{
				if(loadingDialog!=null) {
					loadingDialog.dismiss();
					// Clearing the reference means later page loads, such as followed links, skip
					// the dismiss.
					loadingDialog= null;}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

		}
	}

	private void jumpToDipSwitchScreen()
	{
		Fragment newFragment = new DipSwitchSettingActivity();
		parentActivity.changeFragment(newFragment);		
	}


	/**
	 * Runs on the AsyncTask background thread because it does blocking network and file I/O;
	 * returns true only for an HTTP 200 with a non-empty body that was written to disk.
	 */
	private boolean getDiagrams()
	{
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		boolean isSucc=false;
		String myUri=url;
		try{

			// Whitespace is stripped because the URI constructor throws URISyntaxException on
			// spaces in the WebView URL.
			URI uri = new URI(myUri.replaceAll("\\s+","").replace('\n', '+'));
			HttpPost post=new HttpPost(uri);

			Log.d(TAG+"dwnlod uri", uri.toString());

			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode == 200)
			{
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine drops line terminators, so the saved HTML is the body's lines joined
				// with no breaks.
				while((line = reader.readLine()) != null)
				{
					builder.append(line);
				}
				reader.close();
				Log.d(TAG, "Your Install diagram : " + builder.toString());
				if(builder!=null && builder.length()>0)
				{
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File (sdCard.getAbsolutePath() + "/ControlPro");
					dir.mkdirs();
					// The same path is reused, so each successful download overwrites the previous
					// diagram.
					file = new File(dir, "Installation_Diagram.html");
					BufferedWriter output = new BufferedWriter(new FileWriter(file));
					try {
						output.write(builder.toString());
					} finally {
						output.close();
					}
					isSucc=true;
				}else{
					isSucc=false;
				}

			}else
			{
				isSucc=false;		
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (URISyntaxException e) {
			e.printStackTrace();
		}catch (RuntimeException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Each call creates its own client, so its connections are released here whether or not
		// the request succeeded.
		client.getConnectionManager().shutdown();
		return isSucc;
	}	  


	private void shareScreen()
	{

		try
		{	
			// file is set by getDiagrams, and this method runs only after a successful download.
			Uri InstDiagram = Uri.fromFile(file);

			Intent i = new Intent(Intent.ACTION_SEND);
			// The rfc822 type steers the chooser toward email apps, with the downloaded HTML
			// attached as the stream.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_SUBJECT, "ControlPro Installation Instructions Diagram");
			i.putExtra(Intent.EXTRA_TEXT   , "Sent from ControlPro Android app");
			i.putExtra(Intent.EXTRA_STREAM, InstDiagram);

			startActivity(Intent.createChooser(i, "Sending mail..."));
		}
		catch(ActivityNotFoundException e)
		{
			// Raised when no installed app can take the send intent.
			Toast.makeText(parentActivity, "There are no email configured.", Toast.LENGTH_SHORT).show();

		}
		catch (Exception e)
		{
			e.printStackTrace();

		}


	}


	public void onClick(View v)
	{

		Fragment newFragment;

		switch(v.getId())
		{
		case R.id.backBtnId_ii:
		{
			Log.d(TAG, "Back button pressed.");
			newFragment = new DipSwitchSettingActivity();
			parentActivity.changeFragment(newFragment);
			break;
		}
		case R.id.shareBtnId_ii:
		{
			Log.d(TAG, "Share button pressed.");
			AsyncDiagramsTask task = new AsyncDiagramsTask();
			task.execute("");

			break;

		}
	case R.id.nextBtnId_ii:
		{
			Log.d(TAG, "Next button pressed.");
			// If the accessory is connected, the user goes straight to text mapping; otherwise a
			// dialog explains the DIP switch option.
			if(UsbConnectionService.accessoryConnected)
			{
				newFragment = new TextMappingActivity();
				parentActivity.changeFragment(newFragment);

			}else{
				instNextBtnPressed=true;
				showCustomDialog("ControPRO is not connected. To configure from the ControlPRO App, connect the ControlPRO to the vehicle and phone now, or press NEXT to Configure using DIP switches");	
			}
			break;


		}		
		default:
			break;
		}
	}



	private void showCustomDialog(String msg) {
		// The dialog cannot be cancelled, so it stays until something in its layout closes it.
		Dialog alert = new Dialog(parentActivity);
		// A transparent window background means that only the layout's own background shows.
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alert.setContentView(R.layout.install_alert_dialog);
		alert.setCancelable(false);
		TextView title = (TextView)alert.findViewById(R.id.titlelId);
		title.setText(msg);
		alert.show();
	}


	/**
	 * Wraps getDiagrams so the download runs off the UI thread, then shares the file on the UI
	 * thread.
	 */
	private class AsyncDiagramsTask extends AsyncTask<String, Object, String>
	{
		boolean result;

		protected void onPreExecute() {
			// Unlike the page loading dialog, this one is cancelable, but cancelling only hides it
			// and leaves the download running.
			loadingDialog1 = new ProgressDialog(parentActivity, ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog1.setMessage("Loading diagram...");
			loadingDialog1.setCancelable(true); 
			loadingDialog1.show();
		}

		protected String doInBackground(String...param)
		{
			result= getDiagrams();

			// The boolean becomes a string because the task's result type is String; onPostExecute
			// compares it to "Success".
			return (result ? "Success" : "FAIL");
		}

		@Override
		protected void onPostExecute(String result)
		{ 

			if(loadingDialog1!=null)loadingDialog1.cancel();
			if(result.equals("Success"))
				shareScreen();
			else
				Log.d(TAG, "Failed to download your diagram ");
		}

	}
}
