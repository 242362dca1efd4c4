/*
 * A sliding side menu. Four fixed buttons each pick a submenu, and that submenu's entries show in
 * a list. Tapping an entry swaps the fragment in the main activity and slides the menu off screen.
 * The selected button index lives in the static LoadActivity.selectedBtn: the button listener and
 * the item listener write it, and showDefaultBtns reads it to repaint icons, label colors and the
 * list. Online and accessory state grey out and disable buttons and decide which fragments may
 * open. A touch listener drags the menu by its layout margins, and on release animates it fully
 * open or fully closed. setActivity must be called before any item is tapped, because item
 * handling and dialogs use mainActivity.
 */
package com.syvatec.controlpro;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Inflates its own layout and wires every listener in the constructors. The AnimationListener
 * callbacks at the end only log.
 */
public class MenuView extends RelativeLayout implements Animation.AnimationListener {
	static final int REQUEST_CODE_PICK_DIR = 1;
	static final int REQUEST_CODE_PICK_FILE = 2;

	private ListView _menu_list = null;
	/**
	 * Indexed 0 Configure, 1 Firmware, 2 Help, 3 Options, and each button's view id is set to its
	 * index, so the list index, the view id and LoadActivity.selectedBtn all use the same
	 * numbering.
	 */
	private ArrayList<Button> _menu_buttons = null;
	private String TAG = "MenuView";
	
	LinearLayout _back_bg;

	/**
	 * Static, so it is shared by every instance, and buildMenu replaces it each time it runs;
	 * entry i is the submenu for button i.
	 */
	static ArrayList<SubMenu> _submenus = null;
	/**
	 * Drawable names, not ids; each is turned into a resource id at runtime with getIdentifier in
	 * the app's package. The plain names are for unselected buttons and the _hover names for the
	 * selected one.
	 */
	String cfgbuttImg="blue_config_icon";
	String fnbuttImg="blue_firmware_icon";
	String helpbuttImg="blue_tech_icon";
	String optbuttImg="blue_options_icon";
	
	String cfgbuttImg_hover="blue_config_icon_hover";
	String fnbuttImg_hover="blue_firmware_icon_hover";
	String helpbuttImg_hover="blue_tech_icon_hover";
	String optbuttImg_hover="blue_options_icon_hover";
	
	/**
	 * Icons painted over the Help and Firmware buttons when they are disabled for lack of a
	 * network or accessory connection.
	 */
	String disable_tech_icon="disable_tech_icon";
	String disable_firmware_icon="blue_firmware_icon_grey";
	
	Resources res;
	private Main mainActivity;
	private Context menuViewCtx;
	
	private TextView cfgTxt;
	private TextView fmTxt;    
	private TextView helpTxt;
	private TextView optTxt;

	static Runnable menuItemsRunnable;
	/**
	 * Static and reassigned by each initMenu, so running it repaints the most recently created
	 * menu; it touches views and must run on the UI thread.
	 */
	static Runnable updatePhoneUI;
	int screenWidth, screenHeight;
	/**
	 * dx and dy hold the ACTION_DOWN point in view-local pixels; each later move compares against
	 * this start point, not against the previous move.
	 */
	int dx, dy;
	/**
	 * Direction of the latest move, read on ACTION_UP to decide whether the menu settles open or
	 * closed.
	 */
	boolean isL2R;
	/**
	 * Same object as this, kept so the anonymous listeners can reach the view without qualifying
	 * this.
	 */
	View mymenu;

	/**
	 * menuViewCtx must be assigned before initMenu, because buildMenu and showDefaultBtns pass its
	 * package name to getIdentifier.
	 */
	public MenuView(Context c) {
		super(c);
		menuViewCtx=c;
		mymenu = this;
		initMenu(c);
	}

	public MenuView(Context c, AttributeSet a) {
		super(c, a);
		menuViewCtx=c;
		mymenu = this;
		initMenu(c);
	}
	
	/**
	 * The cast throws ClassCastException unless the activity is a Main.
	 */
	public void setActivity(Activity activity){
		mainActivity=(Main)activity;
	}

	/**
	 *  Called in the Main UI thread to load the menu. 
	 * 
	 * @param c
	 */    
	public void initMenu(Context c) {
		/**
		 * Inflate menu_layout. 
		 */    	    		
        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's children become children of this view, which is why
        // the findViewById calls below search this rather than a returned root.
        if (li != null) {
           li.inflate(R.layout.menu_layout, this, true);
    	}
        _menu_list = (ListView) this.findViewById(R.id.listView1);
        _back_bg = (LinearLayout)this.findViewById(R.id.bgImgId);
        res=getResources();
        
        cfgTxt= (TextView) mymenu.findViewById(R.id.cfgName);
        fmTxt= (TextView) mymenu.findViewById(R.id.fmName); 
        helpTxt= (TextView) mymenu.findViewById(R.id.TechName);
        optTxt= (TextView) mymenu.findViewById(R.id.optName);
        
        // Lets code holding the static reference ask for a repaint after the connection state
        // changes.
        updatePhoneUI = new Runnable() {
			public void run() {
				showDefaultBtns(); //UI updated to device connection state

			}
		};
        
        
       setOnTouchListener(menuTouch);        
       // Must stay last: the showDefaultBtns call at its end uses res, the four label views and
       // _menu_list assigned above.
       buildMenu(); // buildMenu is called at last - to update the selected MENU etc.
	}

	/**
	 * Builds the menu - sets up the menu items. 
	 */    
	private void buildMenu() {
		   // setupSubMenu adds four submenus, so length is 4 and each case of the switch runs
		   // exactly once, filling _menu_buttons in index order 0 to 3.
		   _submenus = new ArrayList<SubMenu>();
		    setupSubMenu();
		    
			int length = _submenus.size();
			_menu_buttons = new ArrayList<Button>(length);

			for (int i = 0; i < length; i++) {
				switch (i) {
				case 0:

					Button cfgbutt = (Button) this.findViewById(R.id.cfgBtn);
					cfgbutt.setBackgroundResource(res.getIdentifier(cfgbuttImg, "drawable",menuViewCtx.getPackageName()));
					// Replacing the layout id with the index lets the click listener read the
					// index back with v.getId(); from here on the button can no longer be found
					// through R.id.cfgBtn.
					cfgbutt.setId(i); // we keep the id's
					cfgbutt.setOnClickListener(click);
					_menu_buttons.add(cfgbutt);
					break;
				case 1:

					Button fnbutt = (Button) this.findViewById(R.id.fmBtn);
					fnbutt.setBackgroundResource(res.getIdentifier(fnbuttImg, "drawable",menuViewCtx.getPackageName()));
					fnbutt.setId(i); // we keep the id's
					fnbutt.setOnClickListener(click);
					_menu_buttons.add(fnbutt);
					break;

				case 2:

					Button helpbutt = (Button) this.findViewById(R.id.TechBtn);
					helpbutt.setBackgroundResource(res.getIdentifier(helpbuttImg,"drawable",menuViewCtx.getPackageName()));
					helpbutt.setId(i); // we keep the id's
					helpbutt.setOnClickListener(click);
					_menu_buttons.add(helpbutt);
					break;

				case 3:

					Button optbutt = (Button) this.findViewById(R.id.optBtn);
					optbutt.setBackgroundResource(res.getIdentifier(optbuttImg,"drawable", menuViewCtx.getPackageName()));
					optbutt.setId(i); // we keep the id's
   			        optbutt.setOnClickListener(click);
					_menu_buttons.add(optbutt);
					break;
				}
			}
			// Paints the starting selection taken from LoadActivity.selectedBtn.
			showDefaultBtns();
	}
    /**
     *  Images for menubuttons are got enabled/disabled based on the selected submenu 
     *  and connection state 
     */
    public void showDefaultBtns () {
    	
		// Must be 0 to 3: any other value skips every branch, and _submenus.get(position) below
		// then throws IndexOutOfBoundsException.
		int position = LoadActivity.selectedBtn;

		// 0-Configure , 1-Firmware , 2- Help , 3-Options
		
		if (position == 0) {
			// Each branch gives the selected button its hover icon, the other three their plain
			// icons, the selected label the light blue color and the rest white, so that no
			// earlier hover state survives.
			Button btn = _menu_buttons.get(position);
			btn.setBackgroundResource(res.getIdentifier(cfgbuttImg_hover,"drawable", menuViewCtx.getPackageName()));
			
		Button btn1=_menu_buttons.get(2);	
	    btn1.setBackgroundResource(res.getIdentifier(helpbuttImg, "drawable",menuViewCtx.getPackageName()));
			
	    Button btn2=_menu_buttons.get(1);	
	    btn2.setBackgroundResource(res.getIdentifier(fnbuttImg,"drawable", menuViewCtx.getPackageName()));
	    
	    Button btn3=_menu_buttons.get(3);	
	    btn3.setBackgroundResource(res.getIdentifier(optbuttImg,"drawable", menuViewCtx.getPackageName()));
		
        cfgTxt.setTextColor(res.getColor(R.color.litblue));
        fmTxt.setTextColor(res.getColor(R.color.white));
        helpTxt.setTextColor(res.getColor(R.color.white));
        optTxt.setTextColor(res.getColor(R.color.white));

	    } 
		else if (position == 1) {
			Button btn = _menu_buttons.get(position);
			btn.setBackgroundResource(res.getIdentifier(fnbuttImg_hover,"drawable", menuViewCtx.getPackageName()));
			
			Button btn1=_menu_buttons.get(2);	
            btn1.setBackgroundResource(res.getIdentifier(helpbuttImg,"drawable", menuViewCtx.getPackageName()));
                
            Button btn2=_menu_buttons.get(0);	
            btn2.setBackgroundResource(res.getIdentifier(cfgbuttImg,"drawable", menuViewCtx.getPackageName()));
    
            Button btn3=_menu_buttons.get(3);	
            btn3.setBackgroundResource(res.getIdentifier(optbuttImg, "drawable",menuViewCtx.getPackageName()));
		 
            fmTxt.setTextColor(res.getColor(R.color.litblue));
            cfgTxt.setTextColor(res.getColor(R.color.white));
            helpTxt.setTextColor(res.getColor(R.color.white));
            optTxt.setTextColor(res.getColor(R.color.white));
		}
		else if (position == 2) {
		
			Button btn = _menu_buttons.get(position);
			btn.setBackgroundResource(res.getIdentifier(helpbuttImg_hover, "drawable",menuViewCtx.getPackageName()));
			
			Button btn1=_menu_buttons.get(1);	
            btn1.setBackgroundResource(res.getIdentifier(fnbuttImg,"drawable", menuViewCtx.getPackageName()));
                
            Button btn2=_menu_buttons.get(0);	
            btn2.setBackgroundResource(res.getIdentifier(cfgbuttImg, "drawable",menuViewCtx.getPackageName()));
    
            Button btn3=_menu_buttons.get(3);	
            btn3.setBackgroundResource(res.getIdentifier(optbuttImg, "drawable",menuViewCtx.getPackageName()));
            
            helpTxt.setTextColor(res.getColor(R.color.litblue));
			fmTxt.setTextColor(res.getColor(R.color.white));
			cfgTxt.setTextColor(res.getColor(R.color.white));
			optTxt.setTextColor(res.getColor(R.color.white));

		} 
		else if (position == 3) {
			Button btn = _menu_buttons.get(position);
			btn.setBackgroundResource(res.getIdentifier(optbuttImg_hover,"drawable", menuViewCtx.getPackageName()));

			Button btn1=_menu_buttons.get(2);	
            btn1.setBackgroundResource(res.getIdentifier(helpbuttImg, "drawable",menuViewCtx.getPackageName()));
                
            Button btn2=_menu_buttons.get(1);	
            btn2.setBackgroundResource(res.getIdentifier(fnbuttImg,"drawable", menuViewCtx.getPackageName()));
    
            Button btn3=_menu_buttons.get(0);	
            btn3.setBackgroundResource(res.getIdentifier(cfgbuttImg,"drawable", menuViewCtx.getPackageName()));

            optTxt.setTextColor(res.getColor(R.color.litblue));
			fmTxt.setTextColor(res.getColor(R.color.white));
			helpTxt.setTextColor(res.getColor(R.color.white));
			cfgTxt.setTextColor(res.getColor(R.color.white));
			
		
		}
		/**
		 * Gets the submenu list from the arraylist and sets it to the custom adapter
		 * Call the adapter - MenuAdapter, notify it and setAdapter to listview
		 */
		
		ArrayList<SubMenuItem> list = _submenus.get(position).getMenuItems();
		// A new adapter is built for every repaint, so the list always shows the submenu of the
		// current position.
		MenuAdapter madapter = new MenuAdapter(menuViewCtx, list,res);
		madapter.notifyDataSetChanged();
		_menu_list.setAdapter(madapter);
		
		// The list's view id now equals the selected button index; changing the id of _menu_list
		// elsewhere would break the item listener's dispatch.
		_menu_list.setId(position);
		/*
		 * Important: the list id carries the selected menu button; itemClick reads it back as parent.getId().
		 */
		
		_menu_list.setOnItemClickListener(itemClick);
		Log.d("MENU", "Size of array is" + list.size());

	    // Runs after the selection painting so the disabled look wins. For example, with position
	    // 2 while offline, Help first gets its hover icon and light blue label, then
	    // disable_tech_icon and grey, and it stops taking clicks.
	    if(LoadActivity.isOnline()==true)
         {      Button btn2=_menu_buttons.get(2);
                btn2.setEnabled(true);
         }
       else
         {      Button btn2=_menu_buttons.get(2);
                btn2.setEnabled(false);
                helpTxt.setTextColor(res.getColor(R.color.grey));
      		 btn2.setBackgroundResource(res.getIdentifier(disable_tech_icon, "drawable",menuViewCtx.getPackageName()));
      		
      		
       }
	   // Same override for Firmware, keyed on the accessory connection instead of the network.
	   if(UsbConnectionService.accessoryConnected==true)
        {   Button btn2=_menu_buttons.get(1);
            btn2.setEnabled(true);
        }
      else
        {   Button btn2=_menu_buttons.get(1);
            btn2.setEnabled(false);
            fmTxt.setTextColor(res.getColor(R.color.grey));
      		btn2.setBackgroundResource(res.getIdentifier(disable_firmware_icon, "drawable",menuViewCtx.getPackageName()));
      		
      }	
   	    
      // Refreshes Main's USB indicator, but only once its button exists.
      if(Main.usbBtn!=null) { Main.updateUsbState(UsbConnectionService.accessoryConnected); }
   }
    
    /**
     *  Button click listener - selects the clicked menu button and shows its submenu.
     */
    
	final OnClickListener click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The id is the index assigned in buildMenu, 0 to 3, so the tapped button becomes the
			// selection that showDefaultBtns paints.
			LoadActivity.selectedBtn = v.getId();
			/* Update UI state according to Device Connection */  
			showDefaultBtns(); 
		}
	};

	/**
	 * Submenu onItem Click listener - change the fragment container on the main activity
	 * Add extras to the fragment explicitly, which is used in the container fragment - techtool
	 */

	  final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
			// parent.getId() is the selected button index written by showDefaultBtns, and pos is
			// the row within that submenu.
			public void onItemClick(AdapterView<?> parent, View vw, int pos, long id) {
				Log.d(TAG, "On itemClick PARENT: " + parent.getId() + " POSITION:" + pos + " VIEW_ID:"+ vw.getId() + " ID" + id);
				// Both stay -1 when no accessory is connected or its reply is null, and the checks
				// below treat -1 as a distinct reading.
				int DipAvail=-1;
				int umsAvail =-1;
				
				// Stores the menu and row in MenuAdapter statics together with the raw device
				// replies, so code elsewhere can read what was chosen.
				MenuAdapter.menuBtnClick=parent.getId();
				MenuAdapter.subMenuItemClick=pos;
				
				if(UsbConnectionService.accessoryConnected){ 
			 MenuAdapter.car_Dip=Main.mService.getDipSwitchSettings();
			
			  // Masking gives the first byte as 0 to 255; for example, a byte of -1 becomes 255,
			  // the value the checks below compare with.
			  if(MenuAdapter.car_Dip !=null){ DipAvail=MenuAdapter.car_Dip[0]&0xFF;}
			  MenuAdapter.car_UMS = Main.mService.UMS_GET_VEHICLE_CONFIG();
              if(MenuAdapter.car_UMS!=null){umsAvail = MenuAdapter.car_UMS[0]&0xFF;}
				}
				
				Bundle bdl = new Bundle();
				
				switch(parent.getId()) {
				case 0: // config : 0-Create new configuration, 1-Manual mode, 2-Load configuration, 3-Text mapping, 4-Learning radio
			    	switch(pos) {
			    	// Connected, it opens only when DipAvail is 255 and otherwise shows the dip
			    	// switch message. Not connected, it always opens, hides the menu tab and
			    	// clears every preference before writing BACK.
			    	case 0: 
			    		
			    		if(UsbConnectionService.accessoryConnected){
			                    
			                if(DipAvail==255){
                            Fragment newFragment = new CreateConfigActivity();
                            mainActivity.changeFragment(newFragment);
                            // Writing null for BACK removes that key from the preferences.
                            LoadActivity.prefs.edit().putString("BACK", null).commit();
                            swipeToLeft(vw);
			    		      } else {        showCustomDialog(1,true, "Please set all vehicle dip switches are down on ControlPro to access this feature"); 
			                            }
                         }  else {
    			                 Fragment newFragment = new CreateConfigActivity();
    			                 mainActivity.changeFragment(newFragment);
    			                 mainActivity.hideMenuTab();// Hide menu tab when click on user configure
    			                 // Clearing and then writing BACK are two separate edits, each
    			                 // committed, so BACK is removed after everything else.
    			                 LoadActivity.prefs.edit().clear().commit();
    			                 LoadActivity.prefs.edit().putString("BACK", null).commit();
    			                 swipeToLeft(vw);
    			                 }
			    	     break;
			    	     
			    	case 1: {
			    		
			    		 Fragment newFragment = new ManualModeFragment();
                         mainActivity.changeFragment(newFragment);
                         swipeToLeft(vw);
			    		 
			    		 break;
			    	}
			    	// Needs a connection; DipAvail 0 does nothing and shows no message. Since -1
			    	// is not 0, a null dip reply still opens the fragment.
			    	case 2:
			    		if(UsbConnectionService.accessoryConnected){ 
				    		if (DipAvail !=0) {
				    		Fragment newFragment = new LoadConfigActivity();
				    		mainActivity.changeFragment(newFragment);
				    		LoadActivity.prefs.edit().putString("BACK", null).commit();
				    		swipeToLeft(vw);
				    		}
			    		}
			    		else  {
			    		showCustomDialog(1,true, res.getString(R.string.connect_controlpro)); }
			    		break;
			    		
			    	// With DipAvail 255 the fragment opens only if umsAvail is not 255; a null
			    	// config reply leaves umsAvail at -1, so it opens. Any other nonzero DipAvail
			    	// opens it directly, and 0 does nothing.
			    	case 3:
			    		if(UsbConnectionService.accessoryConnected){
				    		if (DipAvail ==255){
					    		if (umsAvail !=255){
						    		Fragment newFragment = new TextMappingActivity();
						    		mainActivity.changeFragment(newFragment);
						    		LoadActivity.prefs.edit().putString("BACK", null).commit();
						    		swipeToLeft(vw);
					    		}
					    		}else if (DipAvail !=0){
					    		Fragment newFragment = new TextMappingActivity();
					    		mainActivity.changeFragment(newFragment);
					    		LoadActivity.prefs.edit().putString("BACK", null).commit();
					    		swipeToLeft(vw);
			    		}
				    	}
			    		else {showCustomDialog(1,true, res.getString(R.string.connect_controlpro)); }
			    		break;
			    	// Opens only when every dip byte reading is 0; any other value, including -1,
			    	// does nothing.
			    	case 4:
			    		if(UsbConnectionService.accessoryConnected){ 
				    	if (DipAvail == 0) {
				    		
				    		Fragment newFragment = new LearningRadioActivity();
				    		mainActivity.changeFragment(newFragment);
				    		swipeToLeft(vw);
			    		} 
			    	}
			    	else {showCustomDialog(1,true, res.getString(R.string.connect_controlpro)); }
			    	break;
			    	}   
				break;
			    
				// Both firmware entries require the accessory; without it only the connect message
				// is shown.
				case 1: // Firmware : Download, Load
			    	switch(pos) {
			    	case 0:
			    		if(UsbConnectionService.accessoryConnected){ 
			    		 Fragment newFragment = new DownloadActivity();
		                 mainActivity.changeFragment(newFragment);
		                 swipeToLeft(vw);
			    	    }
			    		else
			    		 {showCustomDialog(1,true, res.getString(R.string.connect_controlpro)); }
		    			break;
				    
			    	case 1: 
			    		if(UsbConnectionService.accessoryConnected){ 
				    		Fragment newFragment = new LoadFirmwareActivity();
				    		mainActivity.changeFragment(newFragment);
				    		swipeToLeft(vw);
			    		} 
			    		else
			    		{showCustomDialog(1,true, res.getString(R.string.connect_controlpro)); }
			    		break;
			    	}
			    	break;	
			    	
				// All three rows open the same fragment type; the link string and the row in
				// currentIntent tell it which content to show.
				case 2: // HELP
					switch(pos) {
					case 0: 
						bdl.putString("link", "support" );
						bdl.putInt("currentIntent", pos);
				    	Fragment helpFragment1 = new TechToolActivity();
				    	helpFragment1.setArguments(bdl);
				    	mainActivity.changeFragment(helpFragment1); 
				    	swipeToLeft(vw);
						break;
					case 1: 
						bdl.putString("link", "videos");
						bdl.putInt("currentIntent", pos);
				    	Fragment helpFragment2 = new TechToolActivity();
				    	helpFragment2.setArguments(bdl);
				    	mainActivity.changeFragment(helpFragment2); 
				    	swipeToLeft(vw);
						break;
					case 2: 
						bdl.putString("link", "techdocs");
						bdl.putInt("currentIntent", pos);
				    	Fragment helpFragment3 = new TechToolActivity();
				    	helpFragment3.setArguments(bdl);
				    	mainActivity.changeFragment(helpFragment3); 
				    	swipeToLeft(vw);
						break;
					}
				break;
				
				case 3: // OPTIONS
					switch(pos) {
					case 0:
				    	Fragment newFragment4 = new AboutActivity();
				    	mainActivity.changeFragment(newFragment4);
				    	swipeToLeft(vw);
				    	break;
					}
					break;
				}
			    // Restores the selection to this submenu and repaints, so connection changes read
			    // during the handler show at once.
			    LoadActivity.selectedBtn = parent.getId();
			    showDefaultBtns(); // we need to update ui on any changes
			}
		};

	/**
	 *  Animate views using functions
	 */
		final OnTouchListener menuTouch = new OnTouchListener() {

			// event coordinates are relative to the touched view; vx and vy are only logged.
			public boolean onTouch(View view, MotionEvent event) {

				int[] arr = new int[2];
				view.getLocationOnScreen(arr);
				int vx = arr[0];
				int vy = arr[1];

				// In the Constructor of RelativeLayout we'll do setOnTouchListener(menuTouch);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.e(TAG, "ACTION_UP");
					Log.e(TAG, "Location On screen " + vx + ":" + vy);
					// On release the menu animates over 600 ms to x 0, fully open, or to minus the
					// screen width, fully hidden, and Main.menuTab's selected state is set to
					// match.
					if (isL2R) {
						Log.d(TAG, "Hold Remaining Swipe from Left to Right"+ view.getX());
						ObjectAnimator mover = ObjectAnimator.ofFloat(mymenu,"x", mymenu.getX(), 0);
						mover.setDuration(600);
						mover.start();

						Main.menuTab.setSelected(true);
					} else {
						Log.d(TAG, "Hold Remaining Swipe from right to Left"+ view.getX());
						
						ObjectAnimator mover = ObjectAnimator.ofFloat(mymenu,"x", mymenu.getX(), -LoadActivity.screenWidth);
						mover.setDuration(600);
						mover.start();
						Main.menuTab.setSelected(false);
					}

				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					Log.v(TAG, "ACTION_CANCEL");
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// Stores the start point that every ACTION_MOVE compares against.
					dx = (int) event.getX();
					dy = (int) event.getY();
					Log.v(TAG, "ACTION_DOWN X : " + dx + "Y :" + dy);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					int x = (int) event.getX();
					 // A move with more than one pointer returns false and moves nothing.
					 if(event.getPointerCount()!=1){return false;}
					if (dx < x) {

						Log.v(TAG, "lEFT 2 RIGHT  " + " X :" + view.getX());
						isL2R = true;
						// A left-to-right drag moves the menu only while it sits more than a
						// quarter screen off the left edge; with screenWidth 800 that means getX()
						// below -200, and the release animation finishes the rest.
						if (view.getId() == R.id.menu
								&& view.getX() < -(LoadActivity.screenWidth / 4)) {

							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (mymenu.getLayoutParams());
							
							// Both margins shift by the same delta so the width stays fixed; with
							// dx 100 and x 130 the left margin grows by 30 and the right margin
							// shrinks by 30.
							int left = lp.leftMargin + (x - dx);/* Slide menu left to Right */
							int right = lp.rightMargin - (x - dx);

							lp.leftMargin = left;
							lp.rightMargin = right;
							mymenu.setLayoutParams(lp);

						}
					} else {
						Log.v(TAG, "RIGHT 2 LEFT ; X: " + view.getX());
						isL2R = false; /* Slide menu R 2 L */

						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (mymenu.getLayoutParams());
						int left = lp.leftMargin + (x - dx);

						int right = lp.rightMargin - (x - dx);

						// A right-to-left drag moves the menu only while getX() is above 8 minus
						// the screen width; with width 800 it stops once x reaches -792.
						if (view.getX() + LoadActivity.screenWidth > 8) {
							lp.leftMargin = left;
							lp.rightMargin = right;
							mymenu.setLayoutParams(lp);
						}

					}
				}

				// Returning true keeps this listener receiving the rest of the gesture.
				return true;
			}
		};
		
   /**
    * Adds the submenus in button order, so the index passed to fillSubMenuItems is always the
    * button index plus one.
    */
   private void setupSubMenu() {
		   
		SubMenu configureMenu = new SubMenu("Configure");
		fillSubMenuItems(configureMenu,1);
		_submenus.add(configureMenu);
		SubMenu firmwareMenu = new SubMenu("Firmware");
		fillSubMenuItems(firmwareMenu,2);
		_submenus.add(firmwareMenu);
        SubMenu helpMenu = new SubMenu("Help");
		fillSubMenuItems(helpMenu,3);
		_submenus.add(helpMenu);
        SubMenu optionsMenu = new SubMenu("Options");
		fillSubMenuItems(optionsMenu,4);
		_submenus.add(optionsMenu);
	}
    

	/**
	 * Submenu items are loaded as list. 
	 * 
	 * @param sm
	 * @param index
	 */
	private void fillSubMenuItems(SubMenu sm, int index) {
		// Each case fills the submenu with string-resource labels paired with fragment class
		// names; any other index leaves the submenu without items.
		switch(index) {
		case 1:
			ArrayList<SubMenuItem> ConfigureList = new ArrayList<SubMenuItem>();
			SubMenuItem ConfigureItem = new SubMenuItem(res.getString(R.string.crnewcfg), "com.syvatec.controlpro.CreateConfigActivity");
			ConfigureList.add(ConfigureItem);
			
			SubMenuItem ConfigureItem1 = new SubMenuItem(res.getString(R.string.manualmode), "com.syvatec.controlpro.ManualModeFragment");
			ConfigureList.add(ConfigureItem1);

			SubMenuItem ConfigureItem2 = new SubMenuItem(res.getString(R.string.loadcnfig), "com.syvatec.controlpro.LoadConfigActivity");
			ConfigureList.add(ConfigureItem2);

			SubMenuItem ConfigureItem3 = new SubMenuItem(res.getString(R.string.txtmapping), "com.syvatec.controlpro.TextMappingActivity");
			ConfigureList.add(ConfigureItem3);

			SubMenuItem ConfigureItem4 = new SubMenuItem(res.getString(R.string.learning), "com.syvatec.controlpro.LearningRadioActivity");
			ConfigureList.add(ConfigureItem4);
			
			sm.setMenuItems(ConfigureList);
			break;
	    case 2:
			ArrayList<SubMenuItem> FirmwareList = new ArrayList<SubMenuItem>();
			SubMenuItem FirmwareItem = new SubMenuItem(res.getString(R.string.donwload), "com.syvatec.controlpro.DownloadActivity");
			FirmwareList.add(FirmwareItem);
			SubMenuItem FirmwareItem1 = new SubMenuItem(res.getString(R.string.loadfirmware), "com.syvatec.controlpro.LoadFirmwareActivity");
			FirmwareList.add(FirmwareItem1);
			sm.setMenuItems(FirmwareList);
			break;
		
	   case 3:
			ArrayList<SubMenuItem> HelpList = new ArrayList<SubMenuItem>();
			// The three help rows share one class name; itemClick tells them apart only by row
			// position.
			SubMenuItem HelpItem = new SubMenuItem(res.getString(R.string.submitticket), "com.syvatec.controlpro.TechToolActivity");
			HelpList.add(HelpItem);
			SubMenuItem HelpItem1 = new SubMenuItem(res.getString(R.string.pvideos), "com.syvatec.controlpro.TechToolActivity");
			HelpList.add(HelpItem1);
			SubMenuItem HelpItem2 = new SubMenuItem(res.getString(R.string.pumanuals), "com.syvatec.controlpro.TechToolActivity");
			HelpList.add(HelpItem2);
			sm.setMenuItems(HelpList);
			break;
			
	   case 4:
			ArrayList<SubMenuItem> OptionsList = new ArrayList<SubMenuItem>();
			SubMenuItem OptionsItem = new SubMenuItem(res.getString(R.string.about), "com.syvatec.controlpro.AboutActivity");
			OptionsList.add(OptionsItem);
			sm.setMenuItems(OptionsList);
			break;	
	    }
	}
	
	/**
	 *  Animate views using functions
	 */

	private void swipeToLeft(View view){
		
		// Same closing animation and tab deselection as releasing a right-to-left drag.
		Log.d(TAG, "swipe menu to LEFT");
		
		ObjectAnimator mover = ObjectAnimator.ofFloat(mymenu,"x", mymenu.getX(), -LoadActivity.screenWidth);
		mover.setDuration(600);
		mover.start();
		Main.menuTab.setSelected(false); 
	}
	
	/**
	 * Builds a non-cancelable popup from alert_dialog, so only its buttons close it. Only id 1
	 * attaches dismiss handlers and shows it; any other id returns without showing anything.
	 */
	private void showCustomDialog(int id, boolean isSingleBtn, String titleTxt) {
			
			final Dialog dialog = new Dialog(mainActivity);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.alert_dialog);
			dialog.setCancelable(false);
			
			RelativeLayout popup = (RelativeLayout) dialog.findViewById(R.id.popupId);
			
			TextView title = (TextView)dialog.findViewById(R.id.titlelId);
			title.setText(titleTxt);
			
			Button yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
			Button noBtn = (Button) dialog.findViewById(R.id.noBtn);
			Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
			
			yesBtn.setText(res.getString(R.string.Yes));
			noBtn.setText(res.getString(R.string.NO));
			okBtn.setText(res.getString(R.string.ok));
			
			
		    // Single-button mode shows only OK on the smaller background; otherwise button
		    // visibility is left as the layout defines it.
		    if(isSingleBtn) {
		    	okBtn.setVisibility(Button.VISIBLE);
		    	yesBtn.setVisibility(Button.GONE);
				noBtn.setVisibility(Button.GONE);
			    popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		    } else {
		    	popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		    }
		   
			switch(id) {
				case 1: 
					okBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					yesBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					noBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				break;
			}
		}

	/**
	 * The three animation callbacks only log.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		Log.v(TAG, "onAnimationEnd");
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		Log.v(TAG, "onAnimationRepeat");
	}

	@Override
	public void onAnimationStart(Animation animation) {
		Log.v(TAG, "onAnimationStart");
	}
	
}
