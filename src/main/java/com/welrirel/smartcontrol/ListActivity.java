/*
 * Shows a list screen for a networked audio device and routes the user on to other screens or
 * device commands. onCreate reads the intent extras and puts a list fragment into R.id.content,
 * chosen by the "child" and "list" values. Eject, Home and record actions send HTTP commands, then
 * poll AppState.requestDone with Handler chains before each next step. The static flag active
 * keeps those chains from running twice, and navigating tells onStop whether leaving was a
 * navigation or an exit. Every screen change calls prepareNavigation first, or in openMusic does
 * the same work inline, so polling stops and the record-button blink loop is cancelled.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ListActivity extends AppCompatActivity {
	private Activity activity;
	private static FragmentManager fragmentManager;
	private static FragmentTransaction fragmentTransaction;
	/**
	 * Static, so all instances share it. It is set in onCreate and when a sequence completes,
	 * cleared while an eject or home sequence runs and in onDestroy, and checked by handleBack,
	 * ejectAndWait and goHome.
	 */
	private static boolean active = false;
	/**
	 * onStop stores the negation of this flag in AppState.exitPending, and onDestroy acts on it,
	 * so it must be true before any deliberate screen change.
	 */
	private static boolean navigating = false;
	/**
	 * Static copy of the "child" extra; goHome, goToMain and onCreateOptionsMenu compare it, so
	 * they rely on onCreate having set it.
	 */
	private static String child;
	/**
	 * Counts blink ticks while recording: even counts show btn_rec, odd counts show btn_rec_dis.
	 */
	private int blinkCount;
	private Handler blinkHandler;
	private FloatingActionButton recordButton;
	/**
	 * Each step of the eject, home and record chains replaces this with a fresh Handler, and that
	 * step's 500 ms or 1 s retries are posted through it.
	 */
	private Handler pollHandler;
	private LinearLayout loadingLayout;

	/**
	 * Compares the id prefixes before the first "_" of childId and childBackId. For example,
	 * childId "122_3" gives "122", which shows the forbid icon and disables the button. Otherwise
	 * recordStatus 2 shows the fail icon, and any other status shows the normal one.
	 */
	private void updateRecordButton() {
		final String front = (AppState.childId != null)
				? AppState.childId.split("_")[0] : "";
		final String back = AppState.childBackId.equals("")
				? "" : AppState.childBackId.split("_")[0];
		if (front.equals("7") || front.equals("122") || back.equals("7") || back.equals("122")) {
			recordButton.setImageResource(R.drawable.btn_rec_forbid);
			recordButton.setEnabled(false);
		} else {
			recordButton.setImageResource(AppState.recordStatus == 2 ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
			recordButton.setEnabled(true);
		}
	}

	/**
	 * Cancels any earlier loop and starts one that ticks each second. The loop reposts itself, so
	 * it runs until prepareNavigation, openMusic or a later call clears the handler.
	 */
	public void startBlinking() {
		try {
			blinkCount = 0;
			if (blinkHandler != null) {
				blinkHandler.removeCallbacksAndMessages(null);
			}
			blinkHandler = new Handler();
			blinkHandler.postDelayed(new Runnable() {
				public void run() {
					// recFlag becomes the value onRecordPressed passes to VinylRecordStarter: 1
					// for status 0 or 2, and 0 for status 1, where the icon also alternates on
					// each tick.
					switch (AppState.recordStatus) {
						case 0:
							AppState.recFlag = 1;
							updateRecordButton();
							break;
						case 1:
							AppState.recFlag = 0;
							blinkCount++;
							recordButton.setImageResource(blinkCount % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
							break;
						case 2:
							AppState.recFlag = 1;
							updateRecordButton();
					}
					blinkHandler.postDelayed(this, 1000L);
				}
			}, 1000L);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Clearing cdMenu keeps the eject item hidden the next time the menu is built.
	 */
	public void handleBack() {
		AppState.cdMenu = "N";
		// While an eject or home sequence runs, active is false and back does nothing. Otherwise
		// the fragment in R.id.content is asked to refresh if it implements Refreshable.
		if (active) {
			try {
				Fragment fragment = fragmentManager.findFragmentById(R.id.content);
				if (fragment instanceof Refreshable) {
					((Refreshable) fragment).onRefresh();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}
	/**
	 * Steps run in order, each waiting for AppState.requestDone and re-checking every 500 ms while
	 * it is false: 100 ms, then Eject; 1 s, then polling off; 5 s, then goHome.
	 */
	public void ejectAndWait() {
		if (active) {
			active = false;
			pollHandler = new Handler();
			pollHandler.postDelayed(new Runnable() {
				public void run() {
					if (AppState.requestDone) {
						String cmd = "http://" + AppState.deviceIp + "/PlayOP?cmd=Eject";
						// The request's completion is seen only through AppState.requestDone,
						// which the next step polls.
						new HttpFetcher(cmd, 3000);
						pollHandler = new Handler();
						pollHandler.postDelayed(new Runnable() {
							public void run() {
								if (AppState.requestDone) {
									AppState.multiPlay = "N";
									AppState.pollingEnabled = false;
									pollHandler = new Handler();
									pollHandler.postDelayed(new Runnable() {
										public void run() {
											if (AppState.requestDone) {
												// active is restored first because goHome returns at
												// once while it is false.
												active = true;
												goHome();
											} else {
												pollHandler.postDelayed(this, 500L);
											}
										}
									}, 5000L);
								} else {
									pollHandler.postDelayed(this, 500L);
								}
							}
						}, 1000L);
					} else {
						pollHandler.postDelayed(this, 500L);
					}
				}
			}, 100L);
		}
	}

	/**
	 * This sends the home request, waits 1 s and for a connection, then handleUpdateXml reads the
	 * reply from AppState.responseText.
	 */
	public void goHome() {
		if (active) {
			// Cleared first so that a second Home or Eject tap during the sequence is ignored;
			// handleUpdateXml sets it again on success.
			active = false;
			prepareNavigation();
			if (child.equals("91") || child.equals("137")) {
				AppState.multiPlay = "N";
			}
			pollHandler = new Handler();
			pollHandler.postDelayed(new Runnable() {
				public void run() {
					if (AppState.requestDone) {
						String cmd = "http://" + AppState.deviceIp + "/gochild?id=1";
						new HttpFetcher(cmd, 60000);
						pollHandler = new Handler();
						pollHandler.postDelayed(new Runnable() {
							public void run() {
								if (AppState.requestDone) {
									handleUpdateXml();
								} else {
									pollHandler.postDelayed(this, 500L);
								}
							}
						}, 1000L);
					} else {
						pollHandler.postDelayed(this, 500L);
					}
				}
			}, 100L);
		}
	}

	public void goToMain() {
		try {
			// multiPlay is cleared only when cdMenu is "Y" and the source is 146 or 171.
			if (AppState.cdMenu.equals("Y") && (child.equals("146") || child.equals("171"))) {
				AppState.multiPlay = "N";
			}
			prepareNavigation();
			Intent intent = new Intent();
			intent.setClass(activity, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * fixId is the part of childId before the first "_". The USB mode check comes first, so "8",
	 * "122", "146" and "7" go to USBCDUPnPActivity whenever featureU is "Y".
	 */
	public void openPlayer(String childId, String intentId, String folderName, String folderPath) {
		String fixId = "";
		Intent intent = new Intent();

		// startActivity, finish and the animation run in the finally block, so they happen even if
		// a step inside the try throws.
		try {
			prepareNavigation();
			if (!childId.equals("")) {
				fixId = childId.split("_")[0];
			}

			Bundle bundle = new Bundle();
			bundle.putString("id", childId);
			bundle.putString("name", intentId);
			bundle.putString("file", folderName);
			bundle.putString("from", folderPath);
			bundle.putString("fid", fixId);

			String[] usbDevices = new String[]{"8", "122", "146", "7"};
			// Example: childId "122_5" with featureU "N" gives fixId "122". That matches neither
			// branch, so IRActivity opens.
			if (AppState.featureU.equals("Y") && Arrays.asList(usbDevices).contains(fixId)) {
				intent.setClass(activity, USBCDUPnPActivity.class);
			} else if (fixId.equals("171")) {
				bundle.putString("child", "171");
				intent.setClass(activity, UartCDActivity.class);
			} else {
				intent.setClass(activity, IRActivity.class);
			}

			intent.putExtras(bundle);
			// When recording is available and the source is 7 or 122, VinylRecordStarter is sent 0
			// before leaving.
			if (AppState.commRec == 1 && (fixId.equals("7") || fixId.equals("122"))) {
				new VinylRecordStarter(0);
			}
		} catch (Exception e) {
			// ignore
		} finally {
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		}
	}

	/**
	 * This marks navigation and stops the blink loop; polling is left as it is.
	 */
	public void openMusic(String cloudService, int cloudIndex, String folderName, String folderPath, String folderLevel) {
		try {
			// Unlike prepareNavigation, AppState.pollingEnabled is not changed here.
			navigating = true;
			if (blinkHandler != null) {
				blinkHandler.removeCallbacksAndMessages(null);
			}
			Bundle bundle = new Bundle();
			bundle.putString("service", cloudService);
			bundle.putInt("index", cloudIndex);
			bundle.putString("name", folderName);
			bundle.putString("stream", folderPath);
			bundle.putString("from", folderLevel);
			Intent intent = new Intent();
			intent.setClass(activity, CloudMusicActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		} catch (Exception e) {
			// ignore
		}
	}

	public void openDab(String childId, String intentId, String folderName) {
		try {
			prepareNavigation();

			Bundle bundle = new Bundle();
			bundle.putString("id", childId);
			bundle.putString("name", intentId);
			bundle.putString("from", folderName);

			Intent intent = new Intent();
			intent.setClass(activity, DABActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();

			// Ids containing "137_" use the right-side animations, like goToMain; all others slide
			// in from the left.
			if (childId.contains("137_")) {
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			} else {
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Marks the move as navigation so onStop does not flag an exit, stops polling and cancels the
	 * blink loop. It is called before each screen change and on failure in handleUpdateXml.
	 */
	public void prepareNavigation() {
		navigating = true;
		AppState.pollingEnabled = false;
		if (blinkHandler != null) {
			blinkHandler.removeCallbacksAndMessages(null);
		}
	}
	/**
	 * Parses the gochild reply and copies any text found directly inside a SWUpdate element into
	 * AppState.swUpdateInfo. currentTag is cleared at every end tag, so text after a nested
	 * element is not copied.
	 */
	public void handleUpdateXml() {
		String str = AppState.responseText;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser parser = parserFactory.newPullParser();
			parser.setInput(new StringReader(str));
			int eventType = parser.getEventType();
			String currentTag = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = parser.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				} else if (eventType == XmlPullParser.TEXT && currentTag != null && currentTag.equals("SWUpdate")) {
					String text = parser.getText();
					if (text != null) {
						AppState.swUpdateInfo = text;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// A reply that cannot be parsed sends the app back to the launch screen.
			prepareNavigation();
			AllApplication.getInstance().exitToLaunch(activity);
			return;
		}
		// A reply that parses is still checked: if it contains INVALID_CMD or equals "Error", the
		// app exits to launch. Otherwise active is restored and goToMain opens the main screen.
		if (str.contains("INVALID_CMD") || str.equals("Error")) {
			prepareNavigation();
			AllApplication.getInstance().exitToLaunch(activity);
		} else {
			active = true;
			goToMain();
		}
	}

	public void showQuitDialog() {
		View view = View.inflate(activity, R.layout.alert, null);
		TextView title = view.findViewById(R.id.tv_alert_title);
		TextView message = view.findViewById(R.id.tv_alert_msg);
		TextView positiveBtn = view.findViewById(R.id.tv_ok);
		ImageView closeBtn = view.findViewById(R.id.iv_close);

		title.setText(R.string.quit);
		message.setText(R.string.msg_exit);

		Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
		closeBtn.setOnClickListener(v -> dialog.dismiss());
		positiveBtn.setText(R.string.yes);
		positiveBtn.setOnClickListener(v -> {
			dialog.dismiss();
			loadingLayout.setVisibility(View.VISIBLE);
			// A multi-room session with playing devices is stopped with multi_stop; otherwise
			// AppExitHelper handles the exit.
			if (AppState.multiPlay.equals("Y")
					&& AppState.multiRoom.equals("Y")
					&& AppState.playingDevices.size() > 0) {
				new DeviceCommand("multi_stop", "");
			} else {
				new AppExitHelper(activity);
			}
		});

		// 1 is Window.FEATURE_NO_TITLE, so the dialog has no title bar and shows only the inflated
		// layout.
		dialog.requestWindowFeature(1);
		dialog.setContentView(view);
		// Back does not close the dialog, so only the close icon or Yes dismisses it.
		dialog.setCancelable(false);
		dialog.show();
	}

	public void onRecordPressed() {
		// The flag is read before sending because the blink loop can change AppState.recFlag each
		// second while the request is pending.
		final int recFlag = AppState.recFlag;
		new VinylRecordStarter(AppState.recFlag);
		loadingLayout.setVisibility(View.VISIBLE);
		// The button stays disabled until requestDone is seen, so a second press cannot be sent
		// meanwhile.
		recordButton.setEnabled(false);
		pollHandler = new Handler();
		pollHandler.postDelayed(new Runnable() {
			public void run() {
				if (AppState.requestDone) {
					loadingLayout.setVisibility(View.GONE);
					recordButton.setEnabled(true);
					recordButton.setImageResource(R.drawable.btn_rec);
					AppState.requestDone = true;
					// Blinking restarts only when the reply holds <rt>OK</rt> for a press sent
					// with flag 1. Otherwise the icon is recomputed from the ids and recordStatus.
					if (AppState.responseText.contains("<rt>OK</rt>") && recFlag == 1) {
						startBlinking();
					} else {
						updateRecordButton();
					}
				} else {
					pollHandler.postDelayed(this, 1000L);
				}
			}
		}, 1000L);
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Screen metrics are rebuilt on each configuration change, as in onCreate; the drag limits
		// read AppState.screenWidth and screenHeight.
		new ScreenMetrics(activity);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		activity = this;
		new ScreenMetrics(activity);
		setContentView(R.layout.fragment);
		AllApplication.getInstance().addActivity(this);

		try {
			// Without the permissions, no fragment is added and goToMain opens the main screen.
			if (!new PermissionChecker().hasPermissions(this)) {
				goToMain();
			} else {
				activity = this;
				active = true;
				fragmentManager = getSupportFragmentManager();
				loadingLayout = findViewById(R.id.ll_load);
				loadingLayout.setVisibility(View.GONE);

				Bundle bundle2 = getIntent().getExtras();
				// With no extras there is nothing to list, so navigating is set before exiting to
				// launch, which keeps onStop from flagging a quit.
				if (bundle2 == null) {
					navigating = true;
					AllApplication.getInstance().exitToLaunch(activity);
				} else {
					child = bundle2.getString("child", "");
					String list = bundle2.getString("list", "");
					String path = bundle2.getString("path", "");
					String from = bundle2.getString("from", "");
					String scan = bundle2.getString("scan", "");
					bundle2.getString("key", "");

					AppState.childId = child;

					// With neither child nor list, the path goes to AppService, LaunchActivity
					// opens and this screen finishes.
					if (child.equals("") && list.equals("")) {
						navigating = true;
						Intent intent = new Intent();
						intent.putExtra("path", path);
						intent.setClass(activity, AppService.class);
						startService(intent);
						Intent launchIntent = new Intent();
						launchIntent.setClass(activity, LaunchActivity.class);
						startActivity(launchIntent);
						finish();
					} else {
						navigating = false;
						Toolbar toolbar = findViewById(R.id.tb);
						toolbar.setTitle(path);
						setSupportActionBar(toolbar);

						fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.addToBackStack(null);

						ListFragment listFragment = new ListFragment();
						MediaListFragment mediaListFragment = new MediaListFragment();
						Bundle fragmentBundle = new Bundle();
						fragmentBundle.putString("path", path);

						// "91" and "137" open DabListFragment with from and scan, and "cloud" or
						// "cloud_back" open AirableListFragment. Any other child, or a list, opens
						// ListFragment when versionNumber is at least 20200717, or
						// MediaListFragment otherwise.
						if (!child.equals("")) {
							fragmentBundle.putString("child", child);
							switch (child) {
								case "91":
								case "137":
									fragmentBundle.putString("from", from);
									fragmentBundle.putString("scan", scan);
									DabListFragment dabListFragment = new DabListFragment();
									dabListFragment.setArguments(fragmentBundle);
									fragmentTransaction.replace(R.id.content, dabListFragment);
									break;
								case "cloud":
								case "cloud_back":
									String json = bundle2.getString("json", "");
									if (json != null) {
										fragmentBundle.putString("json", json);
									}
									fragmentBundle.putBoolean("home", bundle2.getBoolean("home", false));
									fragmentBundle.putString("from", child);
									AirableListFragment airableListFragment = new AirableListFragment();
									airableListFragment.setArguments(fragmentBundle);
									fragmentTransaction.replace(R.id.content, airableListFragment);
									break;
								default:
									if (AppState.versionNumber >= 20200717) {
										listFragment.setArguments(fragmentBundle);
										fragmentTransaction.replace(R.id.content, listFragment);
									} else {
										mediaListFragment.setArguments(fragmentBundle);
										fragmentTransaction.replace(R.id.content, mediaListFragment);
									}
							}
						} else {
							fragmentBundle.putString("list", list);
							if (AppState.versionNumber < 20200717) {
								mediaListFragment.setArguments(fragmentBundle);
								fragmentTransaction.replace(R.id.content, mediaListFragment);
							} else {
								listFragment.setArguments(fragmentBundle);
								fragmentTransaction.replace(R.id.content, listFragment);
							}
						}

						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				}

				// The button starts hidden and appears only when AppState.commRec is 1.
				recordButton = findViewById(R.id.fab_rec);
				recordButton.hide();
				if (AppState.commRec == 1) {
					startBlinking();
					updateRecordButton();
					recordButton.show();
					// The record button can be dragged; a short touch counts as a press.
					recordButton.setOnTouchListener(new View.OnTouchListener() {
						float dX;
						float dY;
						int moveCount;
						float posX;
						float posY;

						public boolean onTouch(View view, MotionEvent event) {
							// ACTION_DOWN (0) records the offset between the view and the finger,
							// and ACTION_MOVE (2) drags the button and counts events. ACTION_UP
							// (1) presses the button when there were at most 8 move events. Any
							// other action restores the icon and is not consumed.
							switch (event.getActionMasked()) {
								case 0:
									dX = view.getX() - event.getRawX();
									dY = view.getY() - event.getRawY();
									moveCount = 0;
									break;
								case 1:
									recordButton.setImageResource(R.drawable.btn_rec);
									if (moveCount <= 8) {
										view.performClick();
										onRecordPressed();
									}
									break;
								case 2:
									recordButton.setImageResource(R.drawable.btn_rec_click);
									// x is kept within 0 to screenWidth minus recWidth, e.g. 1080
									// - 168 = 912. y is kept between recHeight and
									// screenHeight minus recHeight.
									posX = event.getRawX() + dX;
									if (posX < 0.0f) {
										posX = 0.0f;
									} else if (posX > AppState.screenWidth - AppState.recWidth) {
										posX = AppState.screenWidth - AppState.recWidth;
									}
									posY = event.getRawY() + dY;
									if (posY < AppState.recHeight) {
										posY = AppState.recHeight;
									} else if (posY > AppState.screenHeight - AppState.recHeight) {
										posY = AppState.screenHeight - AppState.recHeight;
									}
									view.setX(posX);
									view.setY(posY);
									moveCount++;
									break;
								default:
									recordButton.setImageResource(R.drawable.btn_rec);
									return false;
							}
							return true;
						}
					});
				}

			}
		} catch (Exception e) {
			// ignore
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Eject is shown only while cdMenu is "Y" (inside a CD menu); favourites are always hidden.
		if (AppState.cdMenu.equals("Y")) {
			menu.findItem(R.id.action_eject).setVisible(true);
		}
		// Source 171 hides the Home item.
		if (child.equals("171")) {
			menu.findItem(R.id.action_home).setVisible(false);
		}
		menu.findItem(R.id.action_fav).setVisible(false);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		active = false;
		// exitPending was set in onStop when leaving without navigation, so AppService is told to
		// "quit".
		if (AppState.exitPending) {
			Intent intent = new Intent();
			intent.putExtra("path", "quit");
			intent.setClass(activity, AppService.class);
			startService(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, and other keys return false without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Cleared on every menu choice, including Quit; onStop sets it again from navigating.
		AppState.exitPending = false;
		switch (itemId) {
			case android.R.id.home:
				handleBack();
				return true;
			case R.id.action_eject:
				// The loading overlay stays visible until the sequence ends in a screen change.
				loadingLayout.setVisibility(View.VISIBLE);
				ejectAndWait();
				return true;
			case R.id.action_home:
				loadingLayout.setVisibility(View.VISIBLE);
				goHome();
				return true;
			case R.id.action_quit:
				showQuitDialog();
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving without prepareNavigation, openMusic or one of onCreate's own exit branches
		// marks a pending exit, which onDestroy acts on.
		AppState.exitPending = !navigating;
	}
}
