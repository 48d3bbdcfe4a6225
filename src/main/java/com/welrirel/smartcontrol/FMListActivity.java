/*
 * Shows either the FM favourite presets or a list fetched by id from the device at
 * AppState.deviceIp, and moves the user on to FMActivity, IRActivity or MainActivity from it. Each
 * list, back, home and delete request follows the same chain of Handler posts: wait for
 * AppState.requestDone, build the URL and construct HttpFetcher, wait for requestDone again, then
 * parse AppState.responseText with an XmlPullParser into a JSONArray and fill the ListView. The
 * static retryPending flag lets one navigation act at a time: the response handlers set it, and
 * goBack, requestHome and openIrActivity clear it before acting. The static leaving flag marks
 * in-app navigation, so onStop sets AppState.quitOnStop only when the screen stops for another
 * reason, and onDestroy then asks AppService to quit. When AppState.commRec is 1, a draggable
 * record button mirrors AppState.recordStatus once a second.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FMListActivity extends AppCompatActivity {
	/**
	 * Package-visible so DeletePresetTask logs under the same tag.
	 */
	static String LOG_TAG = "##FMList";
	/**
	 * Set to this in onCreate and used as the Context for dialogs, adapters and intents; it stays
	 * null if the permission check sends the user away first.
	 */
	private Activity activity;
	private ListView listView;
	private LinearLayout loadingLayout;
	private TextView emptyView;
	/**
	 * Holds the most recent preset action dialog so its close, play and remove handlers can
	 * dismiss it.
	 */
	private Dialog actionDialog;
	/**
	 * Carries only the record polling loop; cancelPendingTasks clears this handler and no other.
	 */
	private Handler refreshHandler;
	private FloatingActionButton recButton;
	/**
	 * Counts polling ticks while recording; its parity picks the blink image.
	 */
	private int blinkCount;
	/**
	 * Static, so it outlives an instance; onCreate resets it to false. True means a response has
	 * been handled and the next back, home or row tap may act; those paths set it to false first,
	 * so a second tap is ignored until the next response.
	 */
	private static boolean retryPending;
	/**
	 * Set before every in-app navigation or exit; onStop stores its negation in
	 * AppState.quitOnStop.
	 */
	private static boolean leaving;
	/**
	 * The "from" extra of the starting intent, or empty; "SF" selects the id list.
	 */
	private String sourceTag;
	/**
	 * Package-visible because DeletePresetTask and RetryPresetTask post through it; each request
	 * step replaces it with a new Handler, and reposting runnables use whichever one was assigned
	 * last.
	 */
	Handler handler;
	/**
	 * Extras for the next FMActivity start; callers fill it right before openFmPlayer, which
	 * passes it on.
	 */
	private static Bundle pendingExtras;

	/**
	 * Sets leaving first so onStop does not flag a quit, stops record polling, then replaces this
	 * screen with MainActivity using the slide animation.
	 */
	private void returnToMain() {
		leaving = true;
		cancelPendingTasks();

		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	/**
	 * Handles the reply to /back. An INVALID_CMD reply must set retryPending first, because
	 * requestHome does nothing while it is false; any other reply opens the FM player.
	 */
	private void handleListResponse() {
		if (AppState.responseText.contains("INVALID_CMD")) {
			retryPending = true;
			requestHome();
			return;
		}

		pendingExtras = new Bundle();
		pendingExtras.putString("from ", "list");
		openFmPlayer();
	}

	/**
	 * An empty array shows the empty view and leaves the list as it was. The first
	 * AppState.hotkeyCount entries get a number: i = 0 with freq "87.5" gives "(1) 87.5", and later
	 * entries show the bare freq.
	 */
	private void showFavList(JSONArray favArray) {
		try {
			if (favArray.length() == 0) {
				loadingLayout.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				return;
			}

			loadingLayout.setVisibility(View.GONE);
			int count = favArray.length();
			ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < count; i++) {
				JSONObject presetObj = favArray.getJSONObject(i);
				String freq = presetObj.getString("freq");
				// A missing or JSON-null status becomes empty, which marks a plain preset with no
				// action button.
				String status = !presetObj.isNull("status") ? presetObj.getString("status") : "";
				int position = i + 1;

				String label = i < AppState.hotkeyCount ? "(" + position + ") " + freq : freq;
				// Example: status "saved" at i = 2 gives the tag "saved_2"; an empty status gives
				// an empty tag, which hides the button.
				String statusTag = status.equals("") ? "" : status + "_" + i;

				HashMap<String, String> item = new HashMap<String, String>();
				item.put("freq", freq);
				item.put("name", label);
				item.put("status", status);
				item.put("item", statusTag);
				itemList.add(item);

				// The adapter and listeners are rebuilt on each pass with the entries added so
				// far, so after the loop they cover all count entries. name is bound to the text
				// view and item to the more button.
				SimpleAdapter adapter = new SimpleAdapter(activity, itemList, R.layout.list_item, new String[]{"name", "item"}, new int[]{R.id.tv_item, R.id.iv_more});

				// Handles only the more button: returning true skips SimpleAdapter's own binding
				// of the tag string to the ImageView, and returning false lets it set the text
				// view as usual.
				adapter.setViewBinder((v, data, text) -> {
					if ((v instanceof ImageView) && (data instanceof String)) {
						ImageView moreButton = (ImageView) v;

						if (data.equals("")) {
							moreButton.setVisibility(View.GONE);
						} else {
							// The tag is "<status>_<index>", so the index points back into the list
							int itemIndex = Integer.parseInt(text.split("_")[1]);
							String freqText = String.valueOf(((HashMap<?, ?>) itemList.get(itemIndex)).get("name"));
							String statusValue = String.valueOf(((HashMap<?, ?>) itemList.get(itemIndex)).get("status"));
							String tagValue = String.valueOf(((HashMap<?, ?>) itemList.get(itemIndex)).get("item"));

							// Entries with status emptyfile get no action button and cannot be
							// played from the list.
							if (!statusValue.equals("emptyfile")) {
								moreButton.setImageResource(R.drawable.btn_action);
								moreButton.setVisibility(View.VISIBLE);

								moreButton.setOnClickListener((view) -> {
									try {
										View actionView = View.inflate(activity, R.layout.actions, null);
										TextView title = actionView.findViewById(R.id.tv_act_title);
										title.setText(freqText);

										TextView playAction = actionView.findViewById(R.id.tv_act1);
										TextView removeAction = actionView.findViewById(R.id.tv_act2);
										removeAction.setVisibility(View.VISIBLE);

										ImageView closeButton = actionView.findViewById(R.id.iv_close);
										// A new dialog is built for each tap; the field keeps it
										// so the handlers below dismiss the one just shown.
										actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

										closeButton.setOnClickListener((closeView) -> {
											try {
												actionDialog.dismiss();
											} catch (Exception e) {
											}
										});

										playAction.setText(R.string.play);
										playAction.setOnClickListener((playView) -> {
											// Preset positions are 1-based, so list index 0 is
											// preset 1.
											int presetPos = itemIndex + 1;

											try {
												pendingExtras = new Bundle();
												pendingExtras.putString("from", "fav");
												pendingExtras.putString("pos", String.valueOf(presetPos));
												pendingExtras.putString("freq", String.valueOf(((HashMap<?, ?>) itemList.get(itemIndex)).get("freq")));
												openFmPlayer();
											} catch (Exception e) {
											} finally {
												// The dialog is dismissed in finally, even if
												// opening the player throws.
												actionDialog.dismiss();
											}
										});

										removeAction.setText(R.string.preset_remove);
										removeAction.setOnClickListener((removeView) -> {
											try {
												// The spinner stays up until the favourites are
												// reloaded after deletion, and showFavList hides it
												// then.
												loadingLayout.setVisibility(View.VISIBLE);
												deletePreset(itemIndex + 1);
											} catch (Exception e) {
											} finally {
												actionDialog.dismiss();
											}
										});

										// Feature 1 is Window.FEATURE_NO_TITLE, which must be
										// requested before setContentView.
										actionDialog.requestWindowFeature(1);
										actionDialog.setContentView(actionView);
										// Not cancelable, so only the close, play and remove
										// actions dismiss it.
										actionDialog.setCancelable(false);
										actionDialog.show();
									} catch (Exception e) {
										Log.e(LOG_TAG, "adapter Error : " + e.toString());
									}
								});
							}
						}

						return true;
					}

					return false;
				});

				listView.setAdapter(adapter);

				// Row taps use the same 1-based position as the Play action.
				listView.setOnItemClickListener((adapterView, view, index, id) -> {
					String freqText = String.valueOf(((HashMap<?, ?>) itemList.get(index)).get("freq"));
					String statusValue = String.valueOf(((HashMap<?, ?>) itemList.get(index)).get("status"));

					// A preset without status plays unless its freq equals the empty placeholder
					// string resource; a preset with any status other than emptyfile always plays.
					if (statusValue.equals("")) {
						if (!freqText.equals(getResources().getString(R.string.empty))) {
							int presetPos = index + 1;

							pendingExtras = new Bundle();
							pendingExtras.putString("from", "fav");
							pendingExtras.putString("pos", String.valueOf(presetPos));
							pendingExtras.putString("freq", freqText);
							openFmPlayer();
						}
					} else if (!statusValue.equals("emptyfile")) {
						int presetPos = index + 1;

						pendingExtras = new Bundle();
						pendingExtras.putString("from", "fav");
						pendingExtras.putString("pos", String.valueOf(presetPos));
						pendingExtras.putString("freq", freqText);
						openFmPlayer();
					}
				});
			}

			return;
		} catch (Exception e) {
			// A JSON error, such as a missing freq, hides the spinner and keeps the rows the
			// adapter already shows.
			loadingLayout.setVisibility(View.GONE);
			Log.e(LOG_TAG, "ShowFavList Error : " + e.toString());
		}
	}

	private void showSfList(JSONArray sfArray) {
		try {
			// Set before the empty check, so back and home still work when the list is empty or a
			// row fails to parse.
			retryPending = true;

			if (sfArray.length() == 0) {
				loadingLayout.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				return;
			}

			loadingLayout.setVisibility(View.GONE);
			int count = sfArray.length();
			ArrayList<HashMap<String, String>> itemList = new ArrayList<>();

			for (int i = 0; i < count; i++) {
				JSONObject itemObj = sfArray.getJSONObject(i);
				// id and name are required; if one is missing, getString throws and the catch
				// hides the spinner, keeping the rows already shown.
				String id = itemObj.getString("id");
				String name = itemObj.getString("name");

				HashMap<String, String> item = new HashMap<>();
				item.put("id", id);
				item.put("name", name);
				itemList.add(item);

				SimpleAdapter adapter = new SimpleAdapter(this, itemList, R.layout.list_data, new String[]{"name"}, new int[]{R.id.tv_data});

				listView.setAdapter(adapter);

				// Each tap passes the row's id and name to openIrActivity, which acts only while
				// retryPending is true.
				listView.setOnItemClickListener((adapterView, view, index, id2) -> {
					try {
						openIrActivity(String.valueOf(((HashMap<?, ?>) itemList.get(index)).get("id")), String.valueOf(((HashMap<?, ?>) itemList.get(index)).get("name")));
					} catch (Exception e) {
					}
				});
			}
		} catch (Exception e) {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * recordStatus 2 shows the fail icon and any other value shows the normal one. The button is
	 * always re-enabled.
	 */
	private void updateRecButton() {
		int recState = AppState.recordStatus;

		if (recState == 2) {
			recButton.setImageResource(R.drawable.btn_rec_fail);
		} else {
			recButton.setImageResource(R.drawable.btn_rec);
		}

		recButton.setEnabled(true);
	}

	public void goBack() {
		try {
			// Guarded, so repeated back presses while a request runs do nothing.
			if (retryPending) {
				retryPending = false;
				loadingLayout.setVisibility(View.VISIBLE);

				// Inside the id list the device is told to go back first; from favourites, or
				// without a list id, back goes straight to the FM player.
				if (sourceTag.equals("SF") && !AppState.listId.equals("")) {
					requestBack();
				} else {
					pendingExtras = new Bundle();
					pendingExtras.putString("from ", "list");
					openFmPlayer();
				}
			}
		} catch (Exception e) {
			// On failure the flag is restored so the next back press can try again.
			retryPending = true;
		}
	}

	/**
	 * Expects pendingExtras to have been filled by the caller; leaving is set first so onStop does
	 * not flag a quit, and record polling stops before this screen finishes.
	 */
	public void openFmPlayer() {
		loadingLayout.setVisibility(View.VISIBLE);
		leaving = true;
		cancelPendingTasks();

		Intent fmActivity = new Intent();
		fmActivity.setClass(activity, FMActivity.class);
		fmActivity.putExtras(pendingExtras);
		startActivity(fmActivity);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	/**
	 * item is the 1-based preset position. If posting fails, item 0 is passed, so the cached
	 * fmFavorites is not cleared and only the favourites are reloaded.
	 */
	public void deletePreset(int item) {
		try {
			handler = new Handler();
			// After 100 ms DeletePresetTask runs, and it waits for AppState.requestDone before
			// sending.
			handler.postDelayed(new DeletePresetTask(this, item), 100);
		} catch (Exception e) {
			parsePresetResult(0);
		}
	}

	/**
	 * The first readiness check runs after 1000 ms and repeats every 500 ms; once the request is
	 * sent, the response check starts after 2000 ms and repeats every 500 ms until
	 * AppState.requestDone, then parseFavXml runs. showFavList later hides the spinner shown here.
	 */
	public void requestFavList() {
		try {
			loadingLayout.setVisibility(View.VISIBLE);
			handler = new Handler();

			// Wait until the device is ready, send the request, then wait for its response
			handler.postDelayed(new Runnable() {
				public void run() {
					if (AppState.requestDone) {
						String url = "http://" + AppState.deviceIp + "/GetFMFAVlist";
						new HttpFetcher(url, 30000);

						handler = new Handler();

						handler.postDelayed(new Runnable() {
							public void run() {
								if (AppState.requestDone) {
									parseFavXml();
								} else {
									handler.postDelayed(this, 500);
								}
							}
						}, 2000);
					} else {
						handler.postDelayed(this, 500);
					}
				}
			}, 1000);
		} catch (Exception e) {
			// If posting throws, the spinner is hidden and retryPending is set so back still
			// works.
			retryPending = true;
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same chain as requestFavList for the list in AppState.listId, asking for up to 250 items
	 * starting at 1. Checks start after 100 ms, readiness repeats every 500 ms and response checks
	 * every 1000 ms before parseSfXml runs.
	 */
	public void requestSfList() {
		try {
			loadingLayout.setVisibility(View.VISIBLE);
			handler = new Handler();

			handler.postDelayed(new Runnable() {
				public void run() {
					if (AppState.requestDone) {
						String url = "http://" + AppState.deviceIp + "/list?id=" + AppState.listId + "&start=1&count=250";
						new HttpFetcher(url, 30000);

						handler = new Handler();

						handler.postDelayed(new Runnable() {
							public void run() {
								if (AppState.requestDone) {
									parseSfXml();
								} else {
									handler.postDelayed(this, 1000);
								}
							}
						}, 1000);
					} else {
						handler.postDelayed(this, 500);
					}
				}
			}, 100);
		} catch (Exception e) {
			retryPending = true;
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirrors AppState.recordStatus onto the button every second and reposts itself until
	 * cancelPendingTasks runs. Cancelling first keeps a second call from running two loops.
	 */
	public void startRecPolling() {
		try {
			blinkCount = 0;
			cancelPendingTasks();
			refreshHandler = new Handler();

			refreshHandler.postDelayed(new Runnable() {
				public void run() {
					int state = AppState.recordStatus;
					
					// States 0 and 2 set recordStart to 1 and state 1 sets it to 0, so
					// toggleRecord sends 0 only while recordStatus is 1.
					if (state == 0) {
						AppState.recordStart = 1;
						updateRecButton();
					} else if (state == 1) {
						// Recording: blink the button
						AppState.recordStart = 0;
						blinkCount++;
						
						// Example: ticks 1, 2, 3 show the dis, normal, dis images, so the icon
						// flips once a second.
						if (blinkCount % 2 == 0) {
							recButton.setImageResource(R.drawable.btn_rec);
						} else {
							recButton.setImageResource(R.drawable.btn_rec_dis);
						}
					} else if (state == 2) {
						AppState.recordStart = 1;
						updateRecButton();
					}

					// Reposts after every state, unknown ones included, until cancelPendingTasks
					// clears refreshHandler.
					refreshHandler.postDelayed(this, 1000);
				}
			}, 1000);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends /back once the device is ready and hands the reply to handleListResponse. Checks start
	 * after 100 ms and repeat every 500 ms while waiting to send, then every 1000 ms while waiting
	 * for the reply; exceptions while posting are ignored.
	 */
	public void requestBack() {
		try {
			handler = new Handler();

			handler.postDelayed(new Runnable() {
				public void run() {
					if (AppState.requestDone) {
						String url = "http://" + AppState.deviceIp + "/back";
						new HttpFetcher(url, 30000);

						handler = new Handler();

						handler.postDelayed(new Runnable() {
							public void run() {
								if (AppState.requestDone) {
									handleListResponse();
								} else {
									handler.postDelayed(this, 1000);
								}
							}
						}, 1000);
					} else {
						handler.postDelayed(this, 500);
					}
				}
			}, 100);
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only while retryPending is true and clears it first, so a second tap is ignored. Sends
	 * /gochild?id=1 and passes the reply to parseSwUpdate with the same 100, 500 and 1000 ms
	 * timing as requestBack.
	 */
	public void requestHome() {
		if (retryPending) {
			retryPending = false;
			loadingLayout.setVisibility(View.VISIBLE);
			handler = new Handler();

			handler.postDelayed(new Runnable() {
				public void run() {
					if (AppState.requestDone) {
						String url = "http://" + AppState.deviceIp + "/gochild?id=1";
						new HttpFetcher(url, 30000);

						handler = new Handler();

						handler.postDelayed(new Runnable() {
							public void run() {
								if (AppState.requestDone) {
									parseSwUpdate();
								} else {
									handler.postDelayed(this, 1000);
								}
							}
						}, 1000);
					} else {
						handler.postDelayed(this, 500);
					}
				}
			}, 100);
		}
	}

	/**
	 * An "OK" result clears the cached fmFavorites only when item is in 1..AppState.hotkeyCount. The
	 * favourites are reloaded in finally, even after a parse failure.
	 */
	public void parsePresetResult(int item) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(AppState.responseText));
			int eventType = parser.getEventType();
			String tagName = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
				} else if (eventType == XmlPullParser.TEXT && tagName != null && tagName.equals("result")) {
					String resultText = parser.getText();

					// Example with hotkeyCount 3: item 2 clears the cache, while item 4 or item 0
					// does not.
					if (resultText != null && resultText.equals("OK") && item > 0 && item < AppState.hotkeyCount + 1) {
						AppState.fmFavorites = new JSONArray();
					}
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
		} finally {
			requestFavList();
		}
	}

	/**
	 * Builds one JSON object per item from the Freq and status text, and drops items without Freq.
	 * fmFavorites is refilled up to max(hotkeyCount, 5): hotkeyCount 3 or 0 keeps 5, and hotkeyCount 10
	 * keeps 10.
	 */
	public void parseFavXml() {
		String xmlData = AppState.responseText;
		JSONArray favArray = new JSONArray();
		JSONObject current = null;

		try {
			// The cache is reset before parsing, so a parse that fails before the first complete
			// item leaves it empty and brings up the no-signal toast in finally.
			AppState.fmFavorites = new JSONArray();
			current = new JSONObject();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xmlData));
			int eventType = parser.getEventType();
			String tagName = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
				} else if (eventType == XmlPullParser.TEXT && tagName != null && !parser.isWhitespace()) {
					switch (tagName) {
						case "Freq":
							String freqText = parser.getText();

							if (freqText != null) {
								// Freq is trimmed, while status is stored as read.
								current.put("freq", freqText.trim());
							}

							break;
						case "status":
							String statusText = parser.getText();

							if (statusText != null) {
								current.put("status", statusText);
							}

							break;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String endTag = parser.getName();

					if (endTag.equals("item")) {
						// Items without Freq are dropped entirely, and every item end starts a
						// fresh object so its fields never leak into the next item.
						if (!current.isNull("freq")) {
							favArray.put(current);

							if ((AppState.hotkeyCount > 0 && AppState.fmFavorites.length() < AppState.hotkeyCount) || AppState.fmFavorites.length() < 5) {
								AppState.fmFavorites.put(current);
							}
						}

						current = new JSONObject();
					}
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
		} finally {
			// finally always runs, so back is re-enabled and the list is shown with whatever items
			// were read, even after a parse error.
			retryPending = true;

			if (AppState.fmFavorites.length() == 0) {
				Toast.makeText(activity, R.string.no_signal, Toast.LENGTH_LONG).show();
			}

			showFavList(favArray);
		}
	}

	public void parseSfXml() {
		String xmlData = AppState.responseText;
		JSONArray sfArray = new JSONArray();
		JSONObject current = null;
		String modifiedXml = xmlData;

		try {
			current = new JSONObject();
			// Escape stray markup inside the values while keeping the list's own tags
			modifiedXml = modifiedXml.replace("&", "&#38;");
			// Because & was replaced first, the & in the entities added below, such as &#60;, is
			// not escaped a second time.
			modifiedXml = modifiedXml.replace("'", "&#39;");
			modifiedXml = modifiedXml.replace("\u009d", "");
			// Known tags and the XML declaration markers are swapped to fullwidth brackets, every
			// remaining ASCII < and > is escaped, then the swapped ones are restored. Example:
			// <name>Rock <Live></name> becomes <name>Rock &#60;Live&#62;</name>.
			modifiedXml = modifiedXml.replace("<?", "＜?");
			modifiedXml = modifiedXml.replace("?>", "?＞");
			modifiedXml = modifiedXml.replace("<menu>", "＜menu＞");
			modifiedXml = modifiedXml.replace("</menu>", "＜/menu＞");
			modifiedXml = modifiedXml.replace("<item_total>", "＜item_total＞");
			modifiedXml = modifiedXml.replace("</item_total>", "＜/item_total＞");
			modifiedXml = modifiedXml.replace("<item_return>", "＜item_return＞");
			modifiedXml = modifiedXml.replace("</item_return>", "＜/item_return＞");
			modifiedXml = modifiedXml.replace("<item>", "＜item＞");
			modifiedXml = modifiedXml.replace("</item>", "＜/item＞");
			modifiedXml = modifiedXml.replace("<id>", "＜id＞");
			modifiedXml = modifiedXml.replace("</id>", "＜/id＞");
			modifiedXml = modifiedXml.replace("<name>", "＜name＞");
			modifiedXml = modifiedXml.replace("</name>", "＜/name＞");
			modifiedXml = modifiedXml.replace("<status>", "＜status＞");
			modifiedXml = modifiedXml.replace("</status>", "＜/status＞");
			// Runs only after the swap, so it affects only brackets outside the listed tags.
			modifiedXml = modifiedXml.replace("<", "&#60;");
			modifiedXml = modifiedXml.replace(">", "&#62;");
			modifiedXml = modifiedXml.replace("＜?", "<?");
			modifiedXml = modifiedXml.replace("?＞", "?>");
			modifiedXml = modifiedXml.replace("＜menu＞", "<menu>");
			modifiedXml = modifiedXml.replace("＜/menu＞", "</menu>");
			modifiedXml = modifiedXml.replace("＜item_total＞", "<item_total>");
			modifiedXml = modifiedXml.replace("＜/item_total＞", "</item_total>");
			modifiedXml = modifiedXml.replace("＜item_return＞", "<item_return>");
			modifiedXml = modifiedXml.replace("＜/item_return＞", "</item_return>");
			modifiedXml = modifiedXml.replace("＜item＞", "<item>");
			modifiedXml = modifiedXml.replace("＜/item＞", "</item>");
			modifiedXml = modifiedXml.replace("＜id＞", "<id>");
			modifiedXml = modifiedXml.replace("＜/id＞", "</id>");
			modifiedXml = modifiedXml.replace("＜name＞", "<name>");
			modifiedXml = modifiedXml.replace("＜/name＞", "</name>");
			modifiedXml = modifiedXml.replace("＜status＞", "<status>");
			modifiedXml = modifiedXml.replace("＜/status＞", "</status>");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(modifiedXml));
			int eventType = parser.getEventType();
			String tagName = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
				} else if (eventType == XmlPullParser.TEXT && tagName != null && !parser.isWhitespace()) {
					switch (tagName) {
						case "id":
							String idText = parser.getText();

							if (idText != null) {
								current.put("id", idText);
							}

							break;
						case "name":
							String nameText = parser.getText();

							if (nameText != null) {
								current.put("name", nameText);
							}

							break;
						case "status":
							String statusText = parser.getText();

							if (statusText != null) {
								current.put("status", statusText);
							}

							break;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String endTag = parser.getName();

					if (endTag.equals("item")) {
						// Items without id are dropped.
						if (!current.isNull("id")) {
							sfArray.put(current);
						}

						current = new JSONObject();
					}
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			// On a parse error the items read so far are still shown.
			retryPending = true;
			showSfList(sfArray);
			return;
		}

		retryPending = true;

		// Reached only after a parse without error; a reply of exactly INVALID exits to the launch
		// screen instead of showing the list.
		if (modifiedXml.equals("INVALID")) {
			leaving = true;
			AllApplication.getInstance().exitToLaunch(activity);
		} else {
			showSfList(sfArray);
		}
	}

	/**
	 * Handles the /gochild reply: stores the SWUpdate text in AppState.swUpdate, sets
	 * swUpdateStatus to N and always leaves this screen. An INVALID_CMD or Error reply, or a parse
	 * failure, goes to the launch screen; any other reply goes to MainActivity.
	 */
	public void parseSwUpdate() {
		String xmlData = AppState.responseText;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xmlData));
			int eventType = parser.getEventType();
			String tagName = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
				} else if (eventType == XmlPullParser.TEXT && tagName != null && tagName.equals("SWUpdate") && !parser.isWhitespace()) {
					AppState.swUpdate = parser.getText();
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			AppState.swUpdateStatus = "N";
			leaving = true;
			retryPending = true;
			AllApplication.getInstance().exitToLaunch(activity);
			return;
		}

		AppState.swUpdateStatus = "N";
		leaving = true;
		retryPending = true;

		if (xmlData.contains("INVALID_CMD") || xmlData.equals("Error")) {
			AllApplication.getInstance().exitToLaunch(activity);
		} else {
			returnToMain();
		}
	}

	/**
	 * Guarded by retryPending like goBack; passes id, name and from FM_SF to IRActivity and
	 * finishes this screen.
	 */
	public void openIrActivity(String id, String name) {
		if (retryPending) {
			retryPending = false;
			leaving = true;
			loadingLayout.setVisibility(View.VISIBLE);
			cancelPendingTasks();

			Bundle extras = new Bundle();
			Intent irActivity = new Intent();
			extras.putString("id", id);
			extras.putString("name", name);
			extras.putString("from", "FM_SF");
			irActivity.putExtras(extras);
			irActivity.setClass(activity, IRActivity.class);
			startActivity(irActivity);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
	}

	/**
	 * Confirmation dialog that only Yes or the close icon dismiss. Yes sets leaving, so onStop
	 * does not also flag a quit, then hands the exit to AppExitHelper.
	 */
	public void showQuitDialog() {
		View dialogView = View.inflate(activity, R.layout.alert, null);
		TextView title = dialogView.findViewById(R.id.tv_alert_title);
		TextView message = dialogView.findViewById(R.id.tv_alert_msg);
		TextView yesButton = dialogView.findViewById(R.id.tv_ok);
		ImageView closeButton = dialogView.findViewById(R.id.iv_close);

		title.setText(R.string.quit);
		message.setText(R.string.msg_exit);

		Dialog exitDialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

		closeButton.setOnClickListener((v) -> {
			exitDialog.dismiss();
		});

		yesButton.setText(R.string.yes);
		yesButton.setOnClickListener((v) -> {
			exitDialog.dismiss();
			loadingLayout.setVisibility(View.VISIBLE);
			leaving = true;
			new AppExitHelper(activity);
		});

		exitDialog.requestWindowFeature(1);
		exitDialog.setContentView(dialogView);
		exitDialog.setCancelable(false);
		exitDialog.show();
	}

	/**
	 * Sends the current AppState.recordStart through VinylRecordStarter, disables the button and
	 * polls AppState.requestDone every second. When the request is done, the spinner hides and the
	 * button is re-enabled with the normal image. The icon is refreshed from recordStatus only
	 * after an OK reply to value 0.
	 */
	public void toggleRecord() {
		int recordValue = AppState.recordStart;
		final int finalRecordValue = recordValue;
		new VinylRecordStarter(recordValue);

		loadingLayout.setVisibility(View.VISIBLE);
		recButton.setEnabled(false);
		handler = new Handler();

		handler.postDelayed(new Runnable() {
			public void run() {
				if (AppState.requestDone) {
					loadingLayout.setVisibility(View.GONE);
					recButton.setEnabled(true);
					recButton.setImageResource(R.drawable.btn_rec);

					if (AppState.responseText.contains("<rt>OK</rt>")) {
						if (finalRecordValue == 0) {
							updateRecButton();
						}
					}
				} else {
					handler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}

	/**
	 * Clears only refreshHandler, the record polling loop; request chains posted on handler keep
	 * running.
	 */
	public void cancelPendingTasks() {
		if (refreshHandler != null) {
			refreshHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Builds ScreenMetrics again for the new configuration, as onCreate does at start.
		new ScreenMetrics(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ScreenMetrics(this);
		setContentView(R.layout.fragment);
		AllApplication.getInstance().addActivity(this);

		// Without permissions the screen goes straight to MainActivity before any view or field is
		// set up.
		if (!(new PermissionChecker()).hasPermissions(this)) {
			returnToMain();
			return;
		}

		activity = this;
		// Both flags are static and may hold values from a previous instance, so they are reset
		// here.
		retryPending = false;
		leaving = false;
		emptyView = findViewById(R.id.tv_empty);
		emptyView.setText(R.string.no_signal);
		loadingLayout = findViewById(R.id.ll_load);
		loadingLayout.setVisibility(View.VISIBLE);
		listView = findViewById(R.id.lv);
		recButton = findViewById(R.id.fab_rec);
		recButton.hide();

		if (AppState.commRec == 1) {
			startRecPolling();
			// updateRecButton sets the icon at once, because the polling loop first runs after one
			// second.
			updateRecButton();
			recButton.show();

			// The record button can be dragged; a touch with few moves counts as a click
			recButton.setOnTouchListener(new View.OnTouchListener() {
				// Drag state kept across touch events: the offset is the grab point relative to
				// the finger, and moveCount counts move events since the last down.
				float lastX;
				float lastY;
				float offsetX;
				float offsetY;
				int moveCount;

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					float parentX;
					float parentY;

					int action = event.getActionMasked();

					switch (action) {
						// Action 1 is ACTION_UP. A touch with at most 8 move events counts as a
						// tap and toggles recording; a longer drag just leaves the button where it
						// was dropped.
						case 1:
							recButton.setImageResource(R.drawable.btn_rec);

							if (moveCount <= 8) {
								view.performClick();
								toggleRecord();
							}

							break;
						// Action 2 is ACTION_MOVE. X is clamped to 0..screenWidth - recWidth and Y
						// to recHeight..screenHeight - recHeight; with screenWidth 1080 and
						// recWidth 150, an x of 1000 becomes 930.
						case 2:
							recButton.setImageResource(R.drawable.btn_rec_click);
							lastX = event.getRawX() + offsetX;

							if (lastX < 0) {
								lastX = 0f;
							} else if (lastX > AppState.screenWidth - AppState.recWidth) {
								lastX = AppState.screenWidth - AppState.recWidth;
							}

							lastY = event.getRawY() + offsetY;

							if (lastY < AppState.recHeight) {
								lastY = AppState.recHeight;
							} else if (lastY > AppState.screenHeight - AppState.recHeight) {
								lastY = AppState.screenHeight - AppState.recHeight;
							}

							view.setX(lastX);
							view.setY(lastY);
							moveCount++;
							break;
						// Other actions, such as cancel, reset the image and are not consumed.
						default:
							recButton.setImageResource(R.drawable.btn_rec);
							return false;
						// Action 0 is ACTION_DOWN; the stored offset keeps the button at the same
						// spot under the finger while dragging.
						case 0:
							parentX = view.getX();
							parentY = view.getY();
							offsetX = parentX - event.getRawX();
							offsetY = parentY - event.getRawY();
							moveCount = 0;

							break;
					}

					return true;
				}
			});
		}

		String packageName = AppState.packageName + ".FMListActivity";
		Intent appIntent = new Intent();
		appIntent.setClass(activity, AppService.class);
		appIntent.putExtra("act", packageName);
		startService(appIntent);

		Toolbar toolbar = findViewById(R.id.tb);
		toolbar.setTitle("FM");
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		try {
			// Defaults to empty so the checks here and in goBack work when the intent has no
			// extras.
			sourceTag = "";
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				sourceTag = extras.getString("from", "");
			}

			// The id list loads only when the screen was started with from SF and AppState.listId
			// is not empty; otherwise the favourites load.
			if (extras != null && sourceTag.equals("SF") && !AppState.listId.equals("")) {
				requestSfList();
			} else {
				requestFavList();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// onStop sets quitOnStop only when the screen stopped without leaving for another
			// screen, so destroying it then asks AppService to quit.
			if (AppState.quitOnStop) {
				Intent intent = new Intent();
				intent.putExtra("path", "quit");
				intent.setClass(activity, AppService.class);
				startService(intent);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so it never finishes the activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		int itemId = item.getItemId();

		// The up arrow behaves like the back key.
		if (itemId == android.R.id.home) {
			goBack();
			return true;
		} else if (itemId == R.id.action_home) {
			requestHome();
			return true;
		} else if (itemId == R.id.action_quit) {
			showQuitDialog();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Any stop without the leaving flag, for example going to the background, marks the app
		// for quitting in onDestroy.
		AppState.quitOnStop = !leaving;
	}
}
