/*
 * Runs as a foreground service that tells a networked player over HTTP to start a station or file,
 * then polls the player's playinfo reply and copies the parsed fields into the shared AppState.
 * onStartCommand waits for AppState.requestDone before calling playStation. When its request
 * thread ends, it posts to PlayInfoHandler, which runs prepareAdjacentTrack to find the
 * neighbouring "file" items and then starts the one-second poll loop. Each PlayInfoThread parses
 * one reply and, on a detected track change, posts to PlaybackHandler. AppState.requestDone gates
 * these steps, and AppState.versionNumber picks the port and the track-change rule.
 */
package com.welrirel.smartcontrol;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Foreground service that asks the device to play a station or file over HTTP. It polls playinfo
 * into AppState and mirrors the title in a media notification. Behaviour branches on
 * AppState.versionNumber.
 */
public class USBCDUPnPService extends Service {

	/**
	 * Set from the "from" extra, and set to "D" by startPlayback. The value "BPM" makes
	 * playStation request back_play_menu instead of the given URL and skip the multi-room step. It
	 * is static, so it is shared by every instance.
	 */
	private static String sourceType;
	/**
	 * Holds the last play_url text seen in a playinfo reply. Because it is static and never
	 * cleared, a reply without play_url leaves the earlier value, so the newer-firmware comparison
	 * reports no change.
	 */
	private static String playUrlFromXml;
	/**
	 * Holds the id from the last playStation call. startPlayback plays it again when
	 * AppState.playMode is 2.
	 */
	private static String currentStationId;
	/**
	 * Created in onStartCommand, so onBind returns null if it is called before any start command.
	 */
	private LocalBinder binder;
	/**
	 * Also used as the channel id through String.valueOf, giving "1". showNotification and
	 * playStation use the literal 1 for the same notification and channel.
	 */
	int notificationId = 1;
	private NotificationManager notificationManager;
	/**
	 * Both message handlers are built with the no-argument Handler constructor while the service
	 * is constructed, so they bind to that thread's Looper. Messages sent from the worker threads
	 * run their handleMessage there.
	 */
	private PlayInfoHandler playInfoHandler = new PlayInfoHandler(this);
	private PlaybackHandler trackChangeHandler = new PlaybackHandler(this);
	/**
	 * pollHandler, playbackHandler and startHandler are replaced with new instances on each use,
	 * and onDestroy clears only the instance each field holds at that moment.
	 */
	private Handler pollHandler;
	private Handler playbackHandler;
	private Handler startHandler;
	private MediaSessionCompat mediaSession;
	/**
	 * Counts polls since startPolling reset it to 0. On older firmware, a count above 8 with no
	 * time left counts as the end of a track.
	 */
	private volatile int retryCount;
	/**
	 * PlayInfoThread sets this false as it starts and sets it true in its finally block. While it
	 * is false the poll loop does not start another thread.
	 */
	private volatile boolean isPolling;
	
	/**
	 * Receives the message sent from the finally block of playStation's request thread and
	 * recomputes the neighbours of AppState.currentId. The weak reference lets a destroyed service
	 * be collected while a message is still queued.
	 */
	private static class PlayInfoHandler extends Handler {
		private WeakReference<USBCDUPnPService> serviceRef;
	
	    PlayInfoHandler(USBCDUPnPService service) {
	    	serviceRef = new WeakReference<USBCDUPnPService>(service);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        USBCDUPnPService service = serviceRef.get();
	        if (service != null) {
				service.prepareAdjacentTrack(AppState.currentId);
			}
	    }
	}
	
	/**
	 * Sent by the poll thread on a track change. Newer firmware follows the track the device went
	 * on to and refreshes the notification; older firmware requests the next item.
	 */
	private static class PlaybackHandler extends Handler {
		private WeakReference<USBCDUPnPService> serviceRef;
	
	    PlaybackHandler(USBCDUPnPService service) {
	    	serviceRef = new WeakReference<USBCDUPnPService>(service);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        USBCDUPnPService service = serviceRef.get();
	        if (service != null) {
				if (AppState.versionNumber >= 20200717) {
					// The device went on by itself to the next track: it becomes the current one,
					// with neighbours of its own.
					if (AppState.title.equals(AppState.nextTrackName)) {
						AppState.currentId = AppState.nextTrackId;
						service.prepareAdjacentTrack(AppState.currentId);
					}
					service.showNotification();
				} else {
					// On older firmware, a track change detected by PlayInfoThread leads here.
					// startPlayback clears the display fields and requests the next item or the
					// current station.
					service.startPlayback();
				}
			}
	    }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	
		Context context = getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
		// Tapping the notification opens LaunchActivity. FLAG_CANCEL_CURRENT replaces any earlier
		// PendingIntent that has the same request code and intent.
		Intent notificationIntent = new Intent(context, LaunchActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, String.valueOf(notificationId));
		builder.setContentTitle(getString(R.string.app_name));
		builder.setColor(getResources().getColor(R.color.black));
		builder.setSmallIcon(R.drawable.ic_icon);
		builder.setContentIntent(contentIntent);
		Notification notification = builder.build();
		if (notificationManager != null)
			notificationManager.notify(notificationId, notification);
	
		// On API 26 and above the channel is created with lights, vibration and sound turned off.
		// The builder above already names this channel as "1".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // for Android Oreo
			NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.enableVibration(false);
			channel.setSound(null, null);
			if (notificationManager != null)
				notificationManager.createNotificationChannel(channel);
		}
	
		// Only API 24 and above promote the service to the foreground here. On lower levels the
		// notification is only posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // for Android Nougat
			startForeground(notificationId, notification);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The poll loop is stopped first, so no new PlayInfoThread starts while the rest is torn
		// down.
		if (pollHandler != null)
			pollHandler.removeCallbacksAndMessages(null);
	
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancel(notificationId);
		if (playbackHandler != null)
			playbackHandler.removeCallbacksAndMessages(null);
		if (startHandler != null)
			startHandler.removeCallbacksAndMessages(null);
		playInfoHandler.removeCallbacksAndMessages(null);
		trackChangeHandler.removeCallbacksAndMessages(null);
		if (mediaSession != null)
			mediaSession.release();
	
		// multi_stop goes out only when grouped rooms exist, multiPlayFlag is "N", and either
		// looping is off or the last play request has not finished.
		if (AppState.multiRoomIps.size() > 0 &&
				AppState.multiPlayFlag.equals("N") &&
				(AppState.loopEnabled.equals("N") || !AppState.requestFinished)) {
			new DeviceCommand("multi_stop", "");
		}
	
		stopForeground(true);
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	private static class LocalBinder extends Binder {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new binder is made on every start command and replaces the one onBind returns.
		binder = new LocalBinder();
	
		try {
			// A null intent throws here, the empty catch absorbs it, and the null check below then
			// stops the service.
			sourceType = intent.getStringExtra("from");
			final String id = intent.getStringExtra("id");
			final String name = intent.getStringExtra("name");
			final String url = intent.getStringExtra("url");
	
			// Both name and url must be present, but id may be null. With either one missing, the
			// service stops at once.
			if (name != null && url != null) {
				startHandler = new Handler();
				final Handler handler = startHandler;
				// The first check runs after 500 ms, and the check repeats every 500 ms until
				// requestDone is true. playStation then runs once and the runnable is not posted
				// again.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (AppState.requestDone) {
							playStation(id, name, url);
						} else {
							handler.postDelayed(this, 500);
						}
					}
				}, 500);
			} else {
				stopSelf();
			}	
		} catch (Exception e) {
			
		}
		 
		if (intent == null)
			stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void startPolling() {
		try {
			// Resets the shared flags and the retry count before the loop starts, so the
			// end-of-track test in PlayInfoThread counts from zero.
			AppState.trackSwitching = false;
			AppState.pollingEnabled = true;
			isPolling = true;
			retryCount = 0;
			// Removes the previous loop, so two loops never run on the same pollHandler.
			if (pollHandler != null)
				pollHandler.removeCallbacksAndMessages(null);
			pollHandler = new Handler();
			pollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean startRQ = false;
					// Firmware at or above 20191224 polls even while requestDone is false or
					// polling is disabled, because its PlayInfoThread does not touch requestDone.
					// Older firmware polls only when both flags allow it.
					if (AppState.deviceIp != null && isPolling) {
						if (AppState.requestDone && AppState.pollingEnabled)
							startRQ = true;
						else if (AppState.versionNumber >= 20191224)
							startRQ = true;
					}
					if (startRQ) {
						Thread thread = new PlayInfoThread();
						thread.start();
					}
					// The loop reposts itself every 1000 ms whether or not a thread started. Only
					// removeCallbacksAndMessages in onDestroy, a later startPolling, or the
					// end-of-track branch stops it.
					pollHandler.postDelayed(this, 1000);
				}
			}, 500);
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Every text under a "url" tag overwrites the field, so the last one wins. Any target other
	 * than "prev" writes nextTrackUrl.
	 */
	private void parseNavigationUrl(String target) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			// Parses AppState.responseText. A parse error is swallowed, and any value already
			// written stays.
			xpp.setInput(new StringReader(AppState.responseText));
			int event = xpp.getEventType();
			// Holds the most recent start tag and is not cleared at end tags. In "<url>a</url>b"
			// the trailing "b" is still treated as url text and overwrites "a".
			String tag = null;
			
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					tag = xpp.getName();
				} else if (event == XmlPullParser.TEXT && !xpp.isWhitespace()) {
					if (tag != null && tag.equals("url")) {
						String value = xpp.getText();
						if (target.equals("prev"))
							AppState.prevTrackUrl = value;
						else
							AppState.nextTrackUrl = value;
					}
				}
				event = xpp.next();
			}
		} catch (Exception e) {
			
		}
	}
	
	private void startPlayback() {
		try {
			// Clears the track fields, so the display shows placeholders until the next poll fills
			// them in.
			AppState.trackSwitching = true;
			AppState.albumArtLoaded = false;
			AppState.playtimeLeft = "--:--:--";
			AppState.fileTime = "--:--:--";
			AppState.composer = "";
			AppState.lyricist = "";
			AppState.artist = "";
			AppState.song = "";
			AppState.title = "";
			
			new StopRequester();
	
			// Waits 1000 ms, then checks every 500 ms until requestDone is true before building
			// the next request.
			playbackHandler = new Handler();
			playbackHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (AppState.requestDone) {
						String id = "", name = "", url = "";
						// Play mode 2 plays currentStationId again. Every other mode plays the
						// neighbour chosen by prepareAdjacentTrack.
						if (AppState.playMode == 2) {
							id = currentStationId;
	                        name = AppState.currentName;
	                    } else {
							id = AppState.nextTrackId;
							name = AppState.nextTrackName;
	                    }
	                    // sourceType is set to "D" so that playStation uses this play_stn URL
	                    // rather than back_play_menu.
	                    url = "http://" + AppState.deviceIp + "/play_stn?id=" + id;
	                    sourceType = "D";
	                    
	                    // At playlist index 0 in play mode 0, only playlistEnded is set and nothing
	                    // is played.
	                    if (AppState.nextTrackIndex == 0 && AppState.playMode == 0)
	                    	AppState.playlistEnded = true;
	                    else
	                        playStation(id, name, url);
	                } else {
	                    playbackHandler.postDelayed(this, 500);
	                }
				}
			}, 1000);
		} catch (Exception e) {
			
		}
		
	}
	
	private void prepareAdjacentTrack(String id) {
		try {
			// With an empty cachedItems, playlistSize is 0 and prevIdx wraps to -1.
			// getJSONObject(-1) throws, and the catch starts polling.
			int playlistSize = AppState.cachedItems.length();
			// If id is not found, currentPos stays 0 and the first item is treated as current.
			int currentPos = 0;
	
	        for (int i=0; i<playlistSize; i++) {
	            JSONObject row = AppState.cachedItems.getJSONObject(i);
	            String itemId = row.getString("id");
	            
	            if (itemId.equals(id)) {
	                currentPos = i;
	                break;
	            }
	        }
			
	        // Wraps to the last item. For example, with 5 items and the current one at index 0,
	        // prevIdx becomes 4.
	        int prevIdx = currentPos - 1;
	        if (prevIdx < 0)
	        	prevIdx = playlistSize - 1;
	        
	        JSONObject prevItem = AppState.cachedItems.getJSONObject(prevIdx);
	        String prevType = prevItem.getString("status");
	        
	        if (!prevType.equals("file")) {
	        	// The backward scan stops at index 0 and does not wrap. If no
	        	// "file" is found, prevTrackId/prevTrackName keep their earlier values.
	        	for (int i=prevIdx-1; i>=0; i--) {
	        		prevItem = AppState.cachedItems.getJSONObject(i);
	                prevType = prevItem.getString("status");
	            	
	                if (prevType.equals("file")) {
	                	AppState.prevTrackId = prevItem.getString("id");
	                	AppState.prevTrackName = prevItem.getString("name");
	                	break;
	                }
	        	}
	        } else {
	        	AppState.prevTrackId = prevItem.getString("id");
	        	AppState.prevTrackName = prevItem.getString("name");
	        }
	        
	        // Wraps to the first item. For example, with 5 items and the current one at index 4,
	        // currentPos becomes 0.
	        currentPos++;
	        if (currentPos > (playlistSize - 1))
	        	currentPos = 0;
	        
	        // nextTrackIndex is the wrapped neighbour index even when the scan below skips further
	        // ahead. startPlayback tests it against 0.
	        AppState.nextTrackIndex = currentPos;
	        
	        JSONObject nextItem = AppState.cachedItems.getJSONObject(currentPos);
	        String nextType = nextItem.getString("status");
	        
	        if (!nextType.equals("file")) {
	        	// The forward scan stops at the last index and
	        	// does not wrap. If nothing matches, nextTrack* keep their earlier values.
	        	for (int i=currentPos+1; i<playlistSize; i++) {
	        		nextItem = AppState.cachedItems.getJSONObject(i);
	                nextType = nextItem.getString("status");
	            	
	                if (nextType.equals("file")) {
	                	AppState.nextTrackId = nextItem.getString("id");
	                	AppState.nextTrackName = nextItem.getString("name");
	                    break;
	                }
	        	}
	        } else {
	        	AppState.nextTrackId = nextItem.getString("id");
	        	AppState.nextTrackName = nextItem.getString("name");
	        }
	        
	        // The prev and next play_url requests are sent one after the other. Each waits for
	        // requestDone, then reads AppState.responseText into prevTrackUrl or nextTrackUrl before
	        // polling starts. If any condition fails, polling starts at once.
	        if (AppState.multiPlayFlag.equals("N") &&
	        		AppState.prevTrackId != null && AppState.nextTrackId != null &&
	        		(AppState.loopEnabled.equals("Y") || AppState.randomEnabled.equals("Y"))) {
		        // Three nested runnables run the sequence. Wait for requestDone, fetch prev, wait,
		        // parse prev and fetch next, wait, parse next, then start polling. Each wait
		        // rechecks every 500 ms.
		        playbackHandler = new Handler();
	        	playbackHandler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    if (AppState.requestDone) {
	                    	String playUrl = "http://" + AppState.deviceIp + "/play_url?id=" + AppState.prevTrackId;
	                        new HttpFetcher(playUrl, 30000);
	                        playbackHandler = new Handler();
	                        playbackHandler.postDelayed(new Runnable() {
	                            @Override
	                            public void run() {
	                                if (AppState.requestDone) {
	    		        	            parseNavigationUrl("prev");
	    		        	            
	    			                    String playUrl = "http://" + AppState.deviceIp + "/play_url?id=" + AppState.nextTrackId;
	    			                    new HttpFetcher(playUrl, 30000);
	    		                        playbackHandler = new Handler();
	    		                        playbackHandler.postDelayed(new Runnable() {
	    		                            @Override
	    		                            public void run() {
	    		                                if (AppState.requestDone) {
	    		                                	parseNavigationUrl("next");
											    	startPolling();
	    		                                } else {
	    		                                    playbackHandler.postDelayed(this, 500);
	    		                                }
	    		                            }
	    		                        }, 1000);
	                                } else {
	                                    playbackHandler.postDelayed(this, 500);
	                                }
	                            }
	                        }, 500);

	                    } else {
	                    	playbackHandler.postDelayed(this, 500);
	                    }
	                }
	            }, 500);
	        } else {
	        	startPolling();
	        }
		} catch (Exception e) {
			// A missing key or bad index in cachedItems ends up here, so polling still starts when
			// the playlist cannot be read.
			startPolling();
		}
	}
	
	public void showNotification() {
		try {
			// Clearing this lets the next poll fetch the cover for the new title.
			AppState.albumArtLoaded = false;
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Both PendingIntents use request code 1 but target different activities, so they do
			// not replace each other.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, new Intent(this, LaunchActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
			
			Intent main = new Intent(this, MainActivity.class);
			// MainActivity receives the extra "option" set to "exit" when the quit action is
			// tapped.
			main.putExtra("option", "exit");
			PendingIntent cancelIntent = PendingIntent.getActivity(this, 1, main, PendingIntent.FLAG_CANCEL_CURRENT);
			
			androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, String.valueOf(1));
			builder.setContentTitle(AppState.title);
			builder.setColor(getResources().getColor(R.color.black));
			builder.setSmallIcon(R.drawable.ic_icon);
			builder.setContentIntent(contentIntent);
			builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), contentIntent);
			builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), cancelIntent);
			
			androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
			ComponentName receiver = new ComponentName(getApplication(), "android.intent.action.MEDIA_BUTTON");
			// One media session is created on first use, then reused and released in onDestroy.
			if (mediaSession == null)
				mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), receiver, null);
			
			style.setMediaSession(mediaSession.getSessionToken());
			// Action indices 0 and 1 (the app action and quit) appear in the compact view.
			style.setShowActionsInCompactView(0, 1);
			builder.setStyle(style);
			builder.setShowWhen(false);
			
			Notification notification = builder.build();
			if (manager != null)
				manager.notify(1, notification);
			// On API 26 and above the service is promoted to the foreground again with the same
			// notification id.
			if (Build.VERSION.SDK_INT >= 26) {
				startForeground(1, builder.build());
			}
		} catch (Exception e) {
			
		}
		
		// For grouped rooms in non-multi-play mode, the title is sent to the group on a separate
		// thread, so the network call does not run on the Handler thread.
		if (AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N")) {
			Runnable task = new Runnable() {
				public void run() {
					try {
						// Each pass re-encodes the title one character shorter, then measures that
						// encoding. The loop ends once a measured encoding is within 64
						// bytes. Percent-escaping grows the text, for example é becomes %C3%A9,
						// which is 6 bytes.
						String encodedTitle = URLEncoder.encode(AppState.title, "UTF-8");
						byte[] bytes = encodedTitle.getBytes();
						int size = bytes.length;
						
						if (size > 64) {
							int removed = 1;
							while (size > 64) {
								// For a 70-character ASCII title with no escapes, the encoding is
								// 70 bytes. Passes with removed values 1 to 6 shorten it to 64,
								// and the loop stops. An empty title encodes to 0 bytes and never
								// enters the loop.
								encodedTitle = URLEncoder.encode(AppState.title.substring(0, AppState.title.length() - removed), "UTF-8");
								bytes = encodedTitle.getBytes();
								size = bytes.length;
								removed++;
							}
						}
						String payload = "http://DDD/Playpointedurl?name=" + encodedTitle + "&url=" + AppState.currentPlayUrl;
						new DeviceCommand("multi_play", payload);
					} catch (Exception e) {
						
					}
				}
			};
			Thread thread = new Thread(task);
			thread.start();
		}
	}
	
	/**
	 * requestDone is false while the play request is in flight, and every loop that polls
	 * requestDone waits for it. The finally block in the request thread always sets it back to
	 * true, even after a failure.
	 */
	public void playStation(final String id, final String name, String url) {
		try {
			// Setting this false holds back the start, playback and neighbour runnables until the
			// request thread's finally block sets it back.
			AppState.requestDone = false;
			currentStationId = id;
			AppState.currentId = id;
			AppState.currentName = name;
			// Clearing the neighbour names lets older firmware, at the end of a track, fall back
			// to playing the current item again when no neighbour has been found.
			AppState.nextTrackName = "";
			AppState.prevTrackName = "";
			// Drops the previous cover so no stale image shows for the new station.
			AppState.albumArtBase64 = null;
			AppState.playlistEnded = false;
			
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent playerIntent = new Intent(this, LaunchActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, playerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			Intent main = new Intent(this, MainActivity.class);
			main.putExtra("option", "exit");
			PendingIntent cancelIntent = PendingIntent.getActivity(this, 1, main, PendingIntent.FLAG_CANCEL_CURRENT);
	
			androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, String.valueOf(1));
			builder.setContentTitle(name);
			builder.setColor(getResources().getColor(R.color.black));
			builder.setSmallIcon(R.drawable.ic_icon);
			builder.setContentIntent(contentIntent);
			builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), contentIntent);
			builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), cancelIntent);
			
			androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
			ComponentName receiver = new ComponentName(getApplication(), "android.intent.action.MEDIA_BUTTON");
			if (mediaSession == null)
				mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), receiver, null);
			
			style.setMediaSession(mediaSession.getSessionToken());
			style.setShowActionsInCompactView(0, 1);
			builder.setStyle(style);
			builder.setShowWhen(false);
	
			Notification notification = builder.build();
			if (manager != null)
				manager.notify(1, notification);
			if (Build.VERSION.SDK_INT >= 26) {
				startForeground(1, builder.build());
			}
		} catch (Exception e) {
			
		}
	
		// Worked out before the thread starts. A "BPM" source requests back_play_menu on the
		// device, and any other source uses the url argument.
		final String playUrl = sourceType.equals("BPM") ? ("http://" + AppState.deviceIp + "/back_play_menu") : url;
		Runnable task = new Runnable() {
        	public void run() {
        		HttpURLConnection connection = null;
        		try {
        			// Runs on a new thread, because the request blocks until the whole reply is
        			// read.
        			URL requestUrl = new URL(playUrl);
        			connection = (HttpURLConnection) requestUrl.openConnection();
					connection.setRequestProperty("Authorization", AppState.authHeader);
        			connection.connect();
        			
        			InputStream stream = connection.getInputStream();
        			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        			StringBuilder builder = new StringBuilder();
        			String tempStr;
        			while ((tempStr = reader.readLine()) != null) {
        				builder.append(tempStr);
        			}
        			reader.close();
        			stream.close();
        			
        			String xmlValue = builder.toString().replaceAll("\n", "");
        			
        			// The group is told to play only when the device did not answer INVALID_CMD
        			// and the source is not "BPM".
        			if (!xmlValue.contains("INVALID_CMD") && !sourceType.equals("BPM")) {
        				if (AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N")) {
        					// Trims currentName with the same one-character-at-a-time loop as the
        					// title in showNotification, so the encoded name fits in 64 bytes.
        					String encodedName = URLEncoder.encode(AppState.currentName, "UTF-8");
    						byte[] bytes = encodedName.getBytes();
    						int size = bytes.length;
    						
    						if (size > 64) {
    							int removed = 1;
    							while (size > 64) {
    								encodedName = URLEncoder.encode(AppState.currentName.substring(0, AppState.currentName.length() - removed), "UTF-8");
    								bytes = encodedName.getBytes();
    								size = bytes.length;
    								removed++;
    							}
    						}
    						String payload = "http://DDD/Playpointedurl?name=" + encodedName + "&url=" + AppState.currentPlayUrl;
        					new DeviceCommand("multi_play", payload);
        				}
        			}
        			
        		} catch (Exception e) {
        			// state is reset in finally
    			} finally {
    				if (connection != null)
    					connection.disconnect();
    				// Runs on success and on failure alike. Either way the PlayInfoHandler message
    				// starts the neighbour lookup, which ends in polling.
    				AppState.requestDone = true;
    				AppState.requestFinished = true;
    				AppState.stopRequested = false;
    				AppState.lastMessage = "";
    				Message msg = new Message();
    				playInfoHandler.sendMessage(msg);
    			}
        	}
		};
		
		Thread thread = new Thread(task);
		thread.start();
	}
	
	/**
	 * On firmware at or above 20191224 this polls port 3388. Older firmware uses the default port
	 * and holds requestDone false until finally.
	 */
	private class PlayInfoThread extends Thread {
    	public void run() {
    		HttpURLConnection connection = null;
    		try {
				// Increments on every poll, whether it succeeds or fails.
				retryCount++;
				// Set false so the poll loop skips starting another thread until the finally block
				// sets it true.
				isPolling = false;
				
    			String requestUrl;
    			if (AppState.versionNumber >= 20191224) {
					requestUrl = "http://" + AppState.deviceIp + ":3388/playinfo";
				} else {
					// Only older firmware gates requestDone on its poll, so other requests wait
					// until its finally block releases it.
					AppState.requestDone = false;
					requestUrl = "http://" + AppState.deviceIp + "/playinfo";
				}
				
				connection = (HttpURLConnection) new URL(requestUrl).openConnection();
				// a request that never ends would hold back every later poll, as only one runs at a time
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setRequestProperty("Authorization", AppState.authHeader);
				connection.connect();
				InputStream stream = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				StringBuilder builder = new StringBuilder();
				String tempStr;
				
				while ((tempStr = reader.readLine()) != null) {
					builder.append(tempStr);
				}
				reader.close();
				stream.close();

				tempStr = builder.toString();
				// Bare ampersands and apostrophes are escaped before parsing. "Tom & Jerry"
				// becomes "Tom &#38; Jerry", which the parser reads back as "Tom & Jerry".
				tempStr = tempStr.replaceAll("&", "&#38;");
				tempStr = tempStr.replaceAll("\'", "&#39;");
				tempStr = tempStr.replaceAll("\n", "");
				
				// escape markup inside <title> text so the XML parser accepts it
				if (tempStr.indexOf("<title>") > 0) {
					// Segment 0 is the text before the first <title> and is kept as is. Each later
					// segment gets the tag back, with < and > inside its text escaped. Example:
					// "<a><title>x<y</title>" becomes "<a><title>x&#60;y</title>".
					String[] array = tempStr.split("<title>");
					StringBuilder builder2 = new StringBuilder();
					for (int i=0; i<array.length; i++) {
						String tagValue = array[i];
						int sizeTag = tagValue.indexOf("</title>");
						if (sizeTag >= 0) {
							String value = tagValue.substring(0, sizeTag);
							String replaceValue = value.replace("<", "&#60;");
							replaceValue = replaceValue.replace(">", "&#62;");
							tagValue = "<title>" + tagValue.replace(value, replaceValue);
						}
						builder2.append(tagValue);
					}
					tempStr = builder2.toString();
				}
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(tempStr));
				
				int event = xpp.getEventType();
				String tag = null;
				// Both are collected during the loop, and station_info is preferred for
				// displayText when it is not empty.
				String station = "", codec = "";
				
				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG) {
						tag = xpp.getName();
						event = xpp.next();
						continue;
					}
					// Skips end tags, whitespace and any text seen before the first start tag, so
					// only text under a known tag reaches the switch.
					if (event != XmlPullParser.TEXT || tag == null || xpp.isWhitespace()) {
						event = xpp.next();
						continue;
					}
					// Tags not listed here are ignored. A non-numeric vol, mute or rec_sts makes
					// parseInt throw, which ends parsing of this reply and skips displayText, but
					// the finally block still runs.
					switch (tag) {
					case "vol":
						tempStr = xpp.getText();
						if (tempStr != null)
							AppState.volume = Integer.parseInt(tempStr);
					break;
					case "mute":
						tempStr = xpp.getText();
						if (tempStr != null)
							AppState.mute = Integer.parseInt(tempStr);
					break;
					case "status":
						tempStr = xpp.getText();
						if (tempStr != null)
							AppState.status = tempStr;
					break;
					case "stream_format":
						codec = xpp.getText();
					break;
					case "station_info":
						station = xpp.getText();
					break;
					case "title":
						tempStr = xpp.getText();
						// Title text is ignored while sourceId is "7" or "14". The check uses the
						// sid seen earlier in this reply, or the value left from an earlier poll
						// if sid comes later.
						if (tempStr != null && !AppState.sourceId.equals("7") && !AppState.sourceId.equals("14")) {						
							AppState.title = tempStr.trim();
						}
					break;
					case "sid":
						tempStr = xpp.getText();
						if (tempStr != null) {
							AppState.sourceId = tempStr;
							
							// Sources "7" and "14" release requestDone at once, so waiting
							// runnables go ahead without waiting for this poll to end.
							if(tempStr.equals("7") || tempStr.equals("14")) {
								AppState.requestDone = true;
							}
						}
					break;
					case "album_img":
						tempStr = xpp.getText();
						// The cover is fetched once per track and is fetched again only after
						// startPlayback or showNotification clears albumArtLoaded.
						if (tempStr != null && !AppState.albumArtLoaded) {
							URL imageUrl = new URL(tempStr);
							HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
							try {
								// The Authorization header is sent only when the image is served
								// by the device itself.
								if (imageUrl.getHost().equalsIgnoreCase(AppState.deviceIp))
									conn.setRequestProperty("Authorization", AppState.authHeader);
								conn.setDoInput(true);
								conn.connect();
								InputStream imageStream = conn.getInputStream();
								try {
									Bitmap coverArt = BitmapFactory.decodeStream(imageStream);
									if (coverArt != null) {
										ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
										// Any decodable image is stored as a PNG encoded in
										// Base64. A stream that does not decode leaves
										// albumArtLoaded false, so the next poll tries again.
										coverArt.compress(Bitmap.CompressFormat.PNG, 100, stream2);
										AppState.albumArtBase64 = Base64.encodeToString(stream2.toByteArray(), Base64.DEFAULT);
										AppState.albumArtLoaded = true;
									}
								} finally {
									imageStream.close();
								}
							} finally {
								conn.disconnect();
							}
						}
					break;
					case "artist":  
						tempStr = xpp.getText();
						if (tempStr != null) {
							// Stored only when the GBK encoder can encode the text. Otherwise the
							// previous value stays, which after startPlayback is "".
							if (Charset.forName("GBK").newEncoder().canEncode(tempStr)) {
								AppState.artist = tempStr;
								AppState.artist = tempStr.trim();
							}
						}
					break;
					case "song":  
						tempStr = xpp.getText();
						if (tempStr != null) {
							if (Charset.forName("GBK").newEncoder().canEncode(tempStr)) {
								AppState.song = tempStr;
								AppState.song = tempStr.trim();
							}
						}
					break;
					case "file_time":
						tempStr = xpp.getText();
						if (tempStr != null) {
							AppState.fileTime = tempStr;
						}
					break;
					case "playtime_left":
						tempStr = xpp.getText();
						if (tempStr != null) {
							AppState.playtimeLeft = tempStr;
						}
					break;
					case "isAudioCD":
						tempStr = xpp.getText();
						if (tempStr != null) {
							// Any value other than "1" sets the flag false.
							if (tempStr.equals("1")) {
								AppState.isAudioCd = true;
							} else {
								AppState.isAudioCd = false;
							}
						}
					break;
					case "composer":
						tempStr = xpp.getText();
						if (tempStr != null) {
							if (Charset.forName("GBK").newEncoder().canEncode(tempStr)) {
								AppState.composer = tempStr;
							}
						}
					break;
					case "lyricist":
						tempStr = xpp.getText();
						if (tempStr != null) {
							if (Charset.forName("GBK").newEncoder().canEncode(tempStr)) {
								AppState.lyricist = tempStr;
							}
						}
					break;
					case "rec_sts":
						tempStr = xpp.getText();
						if (tempStr != null) {
							AppState.recordStatus = Integer.parseInt(tempStr);
						}
					break;
					case "play_url":
						tempStr = xpp.getText();
						if (tempStr != null) {
							playUrlFromXml = tempStr;
						}
					break;
					
					}
					event = xpp.next();
				}
				
				// For example, an empty station_info with stream_format " MP3 " gives "MP3".
				AppState.displayText = !station.equals("") ? station.trim() : codec.trim(); 
				
			} catch (Exception e) {
				// state is updated in finally
			} finally {
				if (connection != null)
					connection.disconnect();
				// Lets the next tick of the poll loop start a new thread.
				isPolling = true;
				
				// On newer firmware a change of play_url marks a new track. With currentPlayUrl
				// "a" and a reply carrying "b", currentPlayUrl becomes "b" and PlaybackHandler
				// gets a message.
				if (AppState.versionNumber >= 20200717) {
					if (!AppState.currentPlayUrl.equals(playUrlFromXml) && playUrlFromXml != null) {
						AppState.currentPlayUrl = playUrlFromXml;
						Message msg = new Message();
						trackChangeHandler.sendMessage(msg);
					}
				} else {
					if (AppState.versionNumber < 20191224)
						AppState.requestDone = true;

					// Sources "7" and "14" always end the track. Any source other than "6" ends it
					// once playtime_left reads "00:00:00" and more than 8 polls have run, for
					// example sid "3" on the 9th poll.
					if (AppState.sourceId.equals("7") || AppState.sourceId.equals("14")
							|| (!AppState.sourceId.equals("6") && AppState.playtimeLeft.equals("00:00:00") && retryCount > 8)) {
						// Stops the loop. It restarts only after a new play request, through
						// PlayInfoHandler and prepareAdjacentTrack.
						if (pollHandler != null)
							pollHandler.removeCallbacksAndMessages(null);
						
						// With no neighbour known, the current item becomes the next one, so the
						// same item plays again.
						if (AppState.nextTrackName.equals("") && AppState.nextTrackUrl.equals("")) {
							AppState.nextTrackId = AppState.currentId;
							AppState.nextTrackName = AppState.currentName;
							AppState.nextTrackUrl = AppState.currentPlayUrl;
						}
						
						// With an empty nextTrackId no message is sent, and polling stays stopped.
						if (!AppState.nextTrackId.equals("")) {
							AppState.requestDone = true;
							Message msg = new Message();
							trackChangeHandler.sendMessage(msg);
						}
					}
				}
			}
    	}
    }
}
