/*
 * Lists the devices that a background scan has collected into AppState.devices, lets the user pick
 * one, and connects to it. A one-second timer in onCreate refreshes the list up to ten times while
 * the scan runs. A tap, or an automatic pick when exactly one device remains after the tenth
 * refresh, calls connectDevice. connectDevice polls AppState.connectState every 500 ms until it
 * reaches a success, PIN-request, error or timeout outcome. Failures either show a restart notice
 * or post the init log from SendLogTask, whose completion message comes back through
 * MessageHandler into showError.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welrirel.smartcontrol.pm.AppState;

public class DeviceActivity extends AppCompatActivity {
	
	/**
	 * Rows for the SimpleAdapter, each holding "ip", "name" and "mac_address". The list is rebuilt
	 * from scratch on every populateDevices call, so a row position matches the most recent
	 * refresh.
	 */
	private ArrayList<HashMap<String, String>> deviceItems;
	private Activity activity;
	private LinearLayout scanLayout, loadingLayout;
	private ListView deviceList;
	/**
	 * ready gates list taps and timer refreshes so that only one connection attempt runs at a
	 * time. leaving marks a deliberate screen change so onStop does not flag the app as
	 * backgrounded. connecting stops the single-device auto-connect from firing twice. sortByName
	 * remembers the chosen order for timer refreshes and the menu.
	 */
	private boolean sortByName, ready, leaving, connecting;
	/**
	 * Number of 500 ms polls in the current connection attempt; it is also written into the
	 * uploaded log.
	 */
	private static int initSeconds;
	/**
	 * Local IP at the last refresh; a later change to another real address sends the user back to
	 * LaunchActivity.
	 */
	private static String lastIp;
	/**
	 * Created with the activity on the main thread, so SendLogTask's message is handled on the UI
	 * thread.
	 */
	private Handler messageHandler = new MessageHandler(this);
	/**
	 * timerHandler drives the scan refresh and the delayed restart; delayHandler drives the
	 * connection poll, which restartToLaunch and onDestroy cancel.
	 */
	private Handler timerHandler, delayHandler;
	/**
	 * Counts refresh ticks: values 1 to 10 refresh the list, 11 stops the scan, and reaching 10
	 * allows the auto-connect. A tap sets it to 11 to end the refresh phase.
	 */
	private static int scanAttempts;
		
	/**
	 * Dialog reached when the poll sees "P". ready is still false here, so the list stays locked
	 * until the close button runs or a new attempt ends. If building the dialog fails, ready is
	 * restored so the list can be tapped again.
	 */
	private void showPinDialog(final String mac){
		try{
			// Fills the "*" placeholder in the prompt template with the word PIN; the wrong-PIN
			// text below uses the same substitution.
			String s=getResources().getString(R.string.pls_enter_column).replace("*", "PIN");
			View layout = View.inflate(this, R.layout.pin, null);
			((TextView) layout.findViewById(R.id.tv_title)).setText(s);
			ImageView iv=layout.findViewById(R.id.iv_close);
			final TextView tv=layout.findViewById(R.id.tv_msg);
			final String s1=getResources().getString(R.string.wrong_x).replace("*", "PIN");
			tv.setText(s1);
			// The wrong-PIN notice is shown only when AppState.pinResult is 2.
			if(AppState.pinResult==2) tv.setVisibility(View.VISIBLE);
			else tv.setVisibility(View.GONE);
			final EditText editPin = layout.findViewById(R.id.edit_pin);
			TextView tv1=layout.findViewById(R.id.tv_reset);
			TextView tv2=layout.findViewById(R.id.tv_ok);
			final Dialog dialog = new Dialog(this,R.style.Theme_AppCompat_Light_Dialog_MinWidth);
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						if(imm!=null){
							imm.hideSoftInputFromWindow(editPin.getWindowToken(), 0);
						}
					}
					catch(Exception ignore1){}
					finally{
						// In finally, so the list is unlocked and the loader hidden even when
						// hiding the keyboard throws.
						ready=true;
						loadingLayout.setVisibility(View.GONE);
						dialog.dismiss();
					}
				}
	        });
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
			tv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String s = editPin.getText().toString().trim();
						// An empty entry only shows the wrong-PIN text as a toast and leaves the
						// dialog open.
						if(s.equals("")) Toast.makeText(getApplicationContext(), s1, Toast.LENGTH_SHORT).show();
						else {
							if(imm!=null){
								imm.hideSoftInputFromWindow(editPin.getWindowToken(), 0);
							}
							dialog.dismiss();
							// Starts a fresh attempt with the typed PIN. On success the poll saves
							// that PIN under this MAC.
							connectDevice(mac,s);
						}
					} catch (Exception ignore) {
						dialog.dismiss();
					}
				}
	        });
			tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editPin.setText(null);
				}
	        });
			// Not cancelable, so the back key cannot dismiss it; only the close icon or a
			// non-empty OK ends it.
			dialog.setCancelable(false);
			dialog.show();
			editPin.setSelected(true);
		}
	    catch(Exception first){
	    	ready=true;
	    }
	}
	
	private void openActivity(Intent intent){
		// Must be set before finish() so that onStop leaves AppState.inBackground false and
		// onDestroy does not kill the process.
		leaving=true;
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.left_in,R.anim.left_out);
	}
	
	/**
	 * Starts InitController with the given PIN, which may be empty if none is stored for this MAC,
	 * then polls its outcome. Each terminal branch returns without reposting, so the poll ends
	 * there. Only the final else keeps it alive. Ticks fall at 0.5 s, 1 s and so on, and
	 * initSeconds>15 is first true on tick 16, about 8 s in.
	 */
	private void connectDevice(final String mac, final String pin){
		try{
			// The poll below only reads AppState.connectState and AppState.initLog. It never
			// resets them.
			new InitController(pin);
			AppState.manufacturer=android.os.Build.MANUFACTURER;
			initSeconds=0;
			delayHandler = new Handler();
			// poll the connection result every 500 ms
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initSeconds++;
					// "E" means the attempt failed: the list is unlocked, and the log decides
					// between a restart notice and a log upload.
					if(AppState.connectState.equals("E")){
						ready=true;
						stopScanService();
						// If any of these substrings appears in AppState.initLog, the failure is
						// treated as network-level and only the restart toast is shown. Otherwise
						// the log is uploaded, and its completion message leads to showError and
						// restartToLaunch.
						String[] ssl={"ECONNREFUSED",
								 	  "EHOSTUNREACH",
								      "ECONNRESET",
								      "ETIMEDOUT",
								      "Timeout",
								      "NoRouteToHostException",
								      "FileNotFoundException",
								      "cipherSuite",
								      "EOFException",
								      "SocketException"};
						boolean isSSL=false;
						for(String s : ssl){
						   if(AppState.initLog.contains(s)){
							   isSSL=true;
							   break;
						   }
						}
						if(isSSL){
							showError("RESTART");
						}
						else{
					        SendLogTask task = new SendLogTask();
							task.start();
						}
					}
					else if(AppState.connectState.equals("P")){
						stopScanService();
						showPinDialog(mac);
					}
					else if(AppState.connectState.equals("Y")){
						stopScanService();
						AppState.savedDeviceName=mac;
						AppState.pin=pin;
						SharedPreferences.Editor saveEditor = getSharedPreferences("PIN", MODE_PRIVATE).edit();
						saveEditor.putString(mac, pin);
						saveEditor.apply();
						final Intent mainIntent=new Intent();
						AppState.mainLaunched=true;
						new ServiceStarter(activity);
						mainIntent.setClass(DeviceActivity.this,MainActivity.class);
						openActivity(mainIntent);
					}
					else if(initSeconds>15){
						ready=true;
						stopScanService();
						String[] error={"ECONNREFUSED",
						 			    "EHOSTUNREACH",
										"ECONNRESET",
										"ETIMEDOUT",
										"Timeout",
										"NoRouteToHostException",
										"FileNotFoundException",
										"cipherSuite",
										"EOFException",
										"SocketException"};
						boolean isError=false;
						for(String s : error){
						   if(AppState.initLog.contains(s)){
							   isError=true;
							   break;
						   }
						}
						if(isError){
							showError("RESTART");
						}
						else{
							SendLogTask task = new SendLogTask();
							task.start();
						}
					}
					else delayHandler.postDelayed(this, 500);
				} 
			}, 500);
		}
		catch(Exception e){
			// Any failure while starting the attempt sends the user back to LaunchActivity.
			restartToLaunch();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void populateDevices(Boolean sortByAlpha){
		try{
			loadingLayout.setVisibility(View.GONE);
			deviceItems = new ArrayList<>();
			AppState.deviceIp=null;
			AppState.deviceName=null;
			if(AppState.devices.length()>0){
				JSONArray jsonArray=AppState.devices;
				JSONObject jsonObject;
				String ip, name, mac;
				JSONArray deviceArray=new JSONArray();
				JSONObject deviceObject;
				String incomingDevice;
				// skip devices whose ip is already listed
				for(int i=0; i<jsonArray.length(); i++){
					jsonObject = jsonArray.getJSONObject(i);
					ip = jsonObject.getString("ip");
					incomingDevice = deviceArray.toString();
					if(!incomingDevice.contains("\"ip\":\"" + ip + "\"")) deviceArray.put(jsonObject);
				}
				int deviceCount=deviceArray.length();
				if(sortByAlpha){
					sortByName=true;
					List<JSONObject> jsons = new ArrayList<>();
					for(int i=0; i<deviceCount; i++){
						jsons.add(deviceArray.getJSONObject(i));
					}
					// Names are compared with String.compareTo, which is case-sensitive, so "Zeta"
					// sorts before "alpha".
					Collections.sort(jsons, new Comparator<JSONObject>() {
						public int compare(JSONObject a, JSONObject b) {
							String s1 = "";
							String s2 = "";
							try {
								s1 = a.getString("name");
					            s2 = b.getString("name");
					        } catch (JSONException ignore) {}
					        return s1.compareTo(s2);
					    }
				    });
					deviceArray=new JSONArray();
					for(int i=0; i<deviceCount; i++){
						deviceArray.put(jsons.get(i));
					}
				}
				else sortByName=false;
				// Re-runs onCreateOptionsMenu so the sort item shown matches the new sortByName.
				invalidateOptionsMenu();
				for(int i=0; i<deviceArray.length(); i++){
					deviceObject = deviceArray.getJSONObject(i);
					ip=deviceObject.optString("ip");
					name=deviceObject.optString("name");
					mac=deviceObject.optString("mac_address");
					HashMap<String, String> item = new HashMap<>();
					item.put("ip",ip);
					item.put("name",name);
					item.put("mac_address",mac);
					deviceItems.add(item);
					// There are two view ids for three keys, so only name goes to tv_item and ip
					// to iv_more; the MAC is kept for the click handler, not displayed.
					final SimpleAdapter simpleAdpt = new SimpleAdapter(this, deviceItems,
							R.layout.list_item,
							new String[] {"name","ip","mac_address"}, new int[] {R.id.tv_item,R.id.iv_more});
					simpleAdpt.setViewBinder(new SimpleAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Object data,
								String textRepresentation) {
							// The ip value for iv_more only makes the icon visible, instead of
							// being treated as an image source. Returning false for every other
							// view lets SimpleAdapter set the name text as usual.
							if((view instanceof ImageView) && (data instanceof String)) {
						        ImageView iv = (ImageView) view;
						        iv.setVisibility(View.VISIBLE);
						        return true;
						    }
							else return false;
						}
					});
					deviceList.setAdapter(simpleAdpt);
					deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    @Override
				    public void onItemClick(AdapterView<?> parent,View v, int position, long id){
				    	if(ready){
				    		ready=false;
				    		try{
				    			// Together with stopScanService, which clears timerHandler, this
				    			// ends the refresh ticks so the list cannot be rebuilt under the
				    			// pending attempt.
				    			scanAttempts=11;
				    			stopScanService();
					    		loadingLayout.setVisibility(View.VISIBLE);
					    		AppState.deviceName=deviceItems.get(position).get("name");
					    		AppState.deviceIp=deviceItems.get(position).get("ip");
					    		String mac=deviceItems.get(position).get("mac_address");
				    			// The PIN saved by an earlier successful connection to this MAC,
				    			// or "" if there is none.
				    			String pin = getSharedPreferences("PIN", MODE_PRIVATE).getString(mac, "");
				    			List<JSONObject> jsons = new ArrayList<>();
								// Rewrites AppState.devices in name order. A later "time" sort
								// therefore shows this order too.
								for(int s=0; s<AppState.devices.length(); s++){
									jsons.add(AppState.devices.getJSONObject(s));
								}
				    			Collections.sort(jsons, new Comparator<JSONObject>() {
									public int compare(JSONObject a, JSONObject b) {
										String s1 = "";
										String s2 = "";
										try {
											s1 = a.getString("name");
								            s2 = b.getString("name");
								        } catch (JSONException ignore) {}
								        return s1.compareTo(s2);
								    }
							    });
								AppState.devices=new JSONArray();
								for(int s=0; s<jsons.size(); s++){
									AppState.devices.put(jsons.get(s));
								}
				    			connecting=true;
				    			connectDevice(mac, pin);
				    		}
				    		catch(Exception ignore){}
				    	}
				    }
				});
				}
			}
			// connect automatically when only one device was found
			if(scanAttempts>=10 && deviceItems.size()==1 && !connecting){
				// Reached only from a refresh at tick 10 or later, as when a sort is chosen late.
				// The MAC and PIN lookup mirrors the tap path.
				ready=false;
				connecting=true;
				loadingLayout.setVisibility(View.VISIBLE);
				AppState.deviceName=deviceItems.get(0).get("name");
	    		AppState.deviceIp=deviceItems.get(0).get("ip");
	    		String mac=deviceItems.get(0).get("mac_address");
    			String pin = getSharedPreferences("PIN", MODE_PRIVATE).getString(mac, "");
				connectDevice(mac, pin);
			}
		}
		catch(Exception ignore){}
	}
	
	/**
	 * Cancels the scan, the refresh timer and any running poll, then opens LaunchActivity after
	 * one second. stopScanService clears timerHandler, so it must run before the new delayed
	 * launch is posted here; that order keeps the launch alive.
	 */
	private void restartToLaunch(){
		loadingLayout.setVisibility(View.VISIBLE);
		stopScanService();
		// A connection poll still running must not open a dialog or the main screen.
		if(delayHandler!=null) delayHandler.removeCallbacksAndMessages(null);
		leaving=true;
		timerHandler = new Handler();
		timerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(activity, LaunchActivity.class);
				startActivity(intent);
				finish();
			}
		}, 1000);
	}
	
	/**
	 * "RESTART" and "ERROR" only show a toast and unlock the list. Any other code, including ""
	 * from MessageHandler, also schedules restartToLaunch.
	 */
	private void showError(String code){
		ready=true;
		loadingLayout.setVisibility(View.GONE);
		scanLayout.setVisibility(View.GONE);
		String m;
		switch(code){
			case "RESTART":
				m=getResources().getString(R.string.notice_restart);
				break;
			case "ERROR":
				m=getResources().getString(R.string.error);
				break;
			default:
				m=getResources().getString(R.string.notice_recon);
				restartToLaunch();
		}
		Toast.makeText(this, m, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		try {
			// Everything after this is inside a try whose catch does nothing, so a failure here
			// leaves the screen without its refresh timer.
			AllApplication.getInstance().addActivity(this);
			activity = this;
			ready=true;
			connecting = false;
			leaving=false;
			sortByName=false;
			lastIp = AppState.localIp;
			loadingLayout = findViewById(R.id.ll_load);
			loadingLayout.setVisibility(View.VISIBLE);
			scanLayout = findViewById(R.id.ll_scan);
			scanLayout.setVisibility(View.VISIBLE);
			deviceList = findViewById(R.id.lv);
			Toolbar toolbar = findViewById(R.id.tb);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
            	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(R.drawable.ic_launcher);
            }
            Drawable btn=getResources().getDrawable(R.drawable.btn_rec);
            // The btn_rec drawable's intrinsic size is published through AppState for other
            // screens.
            AppState.recWidth=btn.getIntrinsicWidth();
            AppState.recHeight=btn.getIntrinsicHeight();
            scanAttempts=0;
            timerHandler = new Handler();
    		// Refresh ticks at 1 s to 10 s; the tick at 11 s only stops the scan. While ready is
    		// false, as during a connection attempt, a tick skips the refresh but keeps the timer
    		// going.
    		timerHandler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				try{
    					scanAttempts++;
    					if(scanAttempts<11){
    						PermissionChecker checker = new PermissionChecker();
    						if(!checker.hasPermissions(activity) || (!AppState.localIp.equals(lastIp) && !AppState.localIp.equals("0.0.0.0"))){
    							restartToLaunch();
    						}
    						else{
    							if(ready) {
    								lastIp=AppState.localIp;
    								populateDevices(sortByName);
								}
    							timerHandler.postDelayed(this, 1000);
    						}
    					}
    					else stopScanService();
    				}
					catch(Exception e){
						restartToLaunch();
					}
				}
            }, 1000);
		}
		catch (Exception ignore) {}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem item = menu.findItem(R.id.action_home);
		item.setVisible(false);
		if(AppState.devices.length()>1){
			if(sortByName){
				item=menu.findItem(R.id.action_sort_alpha);
				item.setVisible(false);
				item=menu.findItem(R.id.action_sort_time);
				item.setVisible(true);
			}
			else{
				item=menu.findItem(R.id.action_sort_alpha);
				item.setVisible(true);
				item=menu.findItem(R.id.action_sort_time);
				item.setVisible(false);
			}
		}
		item=menu.findItem(R.id.action_rescan);
		item.setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Despite its name, this only carries the sort choice into populateDevices: true for the
		// name order, false for the plain order.
		Boolean fromLaunchActivity=false;
		switch (item.getItemId()) {
		case R.id.action_sort_alpha:
			fromLaunchActivity=true;
			break;
		case R.id.action_sort_time:
			fromLaunchActivity=false;
			break;
		case R.id.action_rescan:
			restartToLaunch();
			return true;
		case R.id.action_quit:
			showQuitDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		populateDevices(fromLaunchActivity);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back always asks before quitting; other keys return false without calling super.
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		showQuitDialog();
    		return true;
		}
    	return false;
    }
	
	/**
	 * Confirming stops the scan, finishes the screen and kills the whole process; the close icon
	 * only dismisses the dialog.
	 */
	public void showQuitDialog(){
		View inflate = View.inflate(this, R.layout.alert,null);
		TextView tv1=inflate.findViewById(R.id.tv_alert_title);
		TextView tv2=inflate.findViewById(R.id.tv_alert_msg);
		TextView tv3=inflate.findViewById(R.id.tv_ok);
		ImageView iv=inflate.findViewById(R.id.iv_close);
		tv1.setText(R.string.quit);
		tv2.setText(R.string.msg_exit);
		final Dialog dialog = new Dialog(this,R.style.Theme_AppCompat_Light_Dialog_MinWidth);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
        });
		tv3.setText(R.string.yes);
		tv3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				loadingLayout.setVisibility(View.VISIBLE);
				stopScanService();
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(inflate);
        dialog.setCancelable(false);
        dialog.show();
	}
	
	/**
	 * Sends the "stop" option to ScanService, using startForegroundService on Android 8 and later.
	 * It also clears every pending timerHandler callback, which stops the refresh ticks, and hides
	 * the scanning banner.
	 */
	public void stopScanService(){
		try{
			scanLayout.setVisibility(View.GONE);
			Intent scanIntent = new Intent();
			scanIntent.setClass(this, ScanService.class);
			scanIntent.putExtra("option","stop");
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(scanIntent);
			else startService(scanIntent);
			if(timerHandler!=null) timerHandler.removeCallbacksAndMessages(null);
		}
		catch(Exception ignore){}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		try{
			// The app counts as backgrounded unless this screen is being left on purpose through
			// openActivity or restartToLaunch.
			AppState.inBackground=(!leaving);
		}
		catch(Exception ignore){}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancels the connection poll so it cannot touch this screen's views after destruction.
		if(delayHandler!=null) delayHandler.removeCallbacksAndMessages(null);
		// Destroyed while in the background means the user left the app, so the scan is stopped
		// and the process ends.
		if(AppState.inBackground){
			stopScanService();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * Static, holding only a weak reference, so a queued message does not keep a destroyed
	 * activity alive; a cleared reference skips the message.
	 */
	private static class MessageHandler extends Handler
	{
	    private WeakReference<DeviceActivity> activityRef;

	    MessageHandler(DeviceActivity activity) {
	    	activityRef = new WeakReference<>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        DeviceActivity activity = activityRef.get();
	        if (activity != null) {
	        	// Fallback passed to showError if reading the bundle fails; it matches no case
	        	// there, so it also leads to a restart.
	        	String a="Error";
	        	try{
	        		Bundle bd=msg.getData();
					// SendLogTask's message carries no data, so this yields "" and showError takes
					// its default branch.
					a=bd.getString("result","");
	        	}
	        	catch(Exception ignore){}
	        	finally{
	        		activity.showError(a);
	        	}
	        }
	    }
	}
	
	/**
	 * Background thread that POSTs the failed init log as a URL-encoded form. Whatever happens,
	 * its finally block posts a message so the UI leaves the loading state.
	 */
	private class SendLogTask extends Thread{
		@Override
		public void run(){
		    super.run();
		    DataOutputStream out = null;
		    HttpURLConnection con = null;
		    Message msg;
			try {
				// The endpoint can be overridden with the smartcontrol.support.url system
				// property.
				String address=System.getProperty("smartcontrol.support.url", "https://www.vendor.example/embedded/GetContact_Android.php");
				URL url = new URL(address);
				con = (HttpURLConnection)url.openConnection();
				con.setRequestProperty("Authorization", AppState.authToken);
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setUseCaches(false);
				con.connect();
				out = new DataOutputStream(con.getOutputStream());
				// Swaps angle brackets in the stored log for their full-width forms, so log text
				// cannot be read as tags next to the <b> markup added below. This changes
				// AppState.initLog itself.
				AppState.initLog=AppState.initLog.replace("<", "\uff1c");
				AppState.initLog=AppState.initLog.replace(">", "\uff1e");
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	            String ip="";
	            if (wm != null) {
	                WifiInfo wifiInfo = wm.getConnectionInfo();
	                int ipInt = wifiInfo.getIpAddress();
	                // getIpAddress returns the lowest octet in the low byte; for example,
	                // 0x0501A8C0 formats as 192.168.1.5.
	                ip = String.format(Locale.US, "%d.%d.%d.%d", (ipInt & 0xff), (ipInt >> 8 & 0xff), (ipInt >> 16 & 0xff), (ipInt >> 24 & 0xff));
	            }
				String content="<b>Log : </b>\n\n" +
		                "Init Second : " + initSeconds +    
		                "\nInit URL : "+AppState.initLog;
				content=content+"\n\n"+"=================================================================\n";
				content=content+"\n<b>IP App : " +AppState.localIp+"</b>";				
				content=content+"\n<b>IP Log : " +ip+"</b>";
				content=content+"\n<b>App Version : " +AppState.versionNumber+"</b>";	
				// dinh dang va ma hoa cho chuoi
				String data = URLEncoder.encode("lan", "UTF-8") + "=" + URLEncoder.encode(AppState.language, "UTF-8");
				data += "&" + URLEncoder.encode("user", "UTF-8") + "=" + URLEncoder.encode("Init Fail", "UTF-8");
				data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode("service@vendor.example", "UTF-8");
				data += "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode("Init ", "UTF-8");
				data += "&" + URLEncoder.encode("cont_info", "UTF-8") + "=" + URLEncoder.encode(content, "UTF-8");
				data += "&" + URLEncoder.encode("cont_type", "UTF-8") + "=" + URLEncoder.encode("RP", "UTF-8");
				out.write(data.getBytes());
				out.flush();
				out.close();
				// the buffered form goes out only when the reply is asked for
				con.getResponseCode();
		    }
		    catch (Exception ignore) {}
		    finally{
		    	if(out!=null){
		    		try{ out.close(); } catch(Exception ignoreClose){}
		    	}
		    	if(con!=null) con.disconnect();
		    	// Sent from finally, so showError and its restart run even when the upload fails.
		    	msg = new Message();
		    	messageHandler.sendMessage(msg);
		    }
		}
	}
}
