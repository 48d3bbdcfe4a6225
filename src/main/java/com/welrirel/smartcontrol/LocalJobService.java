/*
 * Plays a song from the phone's media library on a networked device by serving the file over a
 * one-connection HTTP server on port 8888 and asking the device to fetch it. onStartJob reads the
 * song from the job extras and shows a media notification, then starts playback once no device
 * request is pending. After the device answers the play request, a one-second timer polls its
 * playinfo XML into AppState and counts elapsed seconds. When the device reports sid 7 or 14, or
 * the count reaches the song's length, playNext tears everything down, picks the next playlist
 * entry by play mode and reads its metadata, which starts playback again.
 */
package com.welrirel.smartcontrol;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocalJobService extends JobService {
	
	/**
	 * Replaced on each schedulePolling call; stopPlayback removes its callbacks, which is the only
	 * thing that ends the polling loop.
	 */
	private Handler timerHandler;
	/**
	 * These handlers bind to the looper of the thread that builds the service, so worker threads
	 * use them to run schedulePolling, playNext and startPlayback back on that thread.
	 */
	private Handler pollHandler = new PollHandler(this);
	private Handler nextHandler = new NextHandler(this);
	private Handler playHandler = new PlayHandler(this);
	/**
	 * Cleared while a PlayInfoThread runs and set back in its finally block; the timer starts a
	 * new poll only while it is true.
	 */
	private boolean polling;
	/** Set once the system ends the job, so a poll still on its way then starts no next song. */
	private boolean ended;
	private static Thread workerThread;
	private static Socket clientSocket;
	private static ServerSocket serverSocket;
	/**
	 * duration holds milliseconds from the extras or MediaStore until startPlayback divides it to
	 * seconds; playedSeconds is then compared with it, one count per poll that reports sid 6.
	 */
	private static int contentLength, duration, playedSeconds;
	/**
	 * Static so the static StreamThread can read the path, type and size of the file it serves.
	 */
	private static String filePath, mimeType, fileSize, command;
	private static Notification notification;
	private static NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private MediaSessionCompat mediaSessionCompat;
	
	/**
	 * The weak reference lets the service be collected while a message is still queued; a cleared
	 * reference simply drops the message.
	 */
	private static class PollHandler extends Handler {
		private WeakReference<LocalJobService> serviceRef;
		
		PollHandler(LocalJobService service) {
			serviceRef = new WeakReference<>(service);
		}
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LocalJobService service = serviceRef.get();
			if(service != null) service.schedulePolling();
		}
	}
	
	private static class NextHandler extends Handler {
		private WeakReference<LocalJobService> serviceRef;
		
		NextHandler(LocalJobService service) {
			serviceRef = new WeakReference<>(service);
		}
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LocalJobService service = serviceRef.get();
			if(service != null && !service.ended) service.playNext();
		}
	}
	
	private static class PlayHandler extends Handler {
		private WeakReference<LocalJobService> serviceRef;
		
		PlayHandler(LocalJobService service) {
			serviceRef = new WeakReference<>(service);
		}
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LocalJobService service = serviceRef.get();
			if(service != null) service.startPlayback();
		}
	}
	
	/**
	 * Called after each play request completes; the first poll fires after 500 ms, then one per
	 * second.
	 */
	private void schedulePolling() {
		try {
			polling = true;
			AppState.pollingEnabled = true;
			// Clearing the old handler first keeps two timer loops from running at once.
			if(timerHandler != null) timerHandler.removeCallbacksAndMessages(null);
			timerHandler = new Handler();
			timerHandler.postDelayed(new Runnable() {
				public void run() {
					// Older firmware is polled only after the previous request finished, since
					// PlayInfoThread clears requestDone for it; version 20191224 and later skip
					// that check and use the separate port.
					if(AppState.deviceIp!=null && polling==true &&
						((AppState.requestDone==true && AppState.pollingEnabled==true) || AppState.versionNumber>=20191224))
						new PlayInfoThread().start();
					timerHandler.postDelayed(this, 1000);
				}
			}, 500);
		} catch(Exception e) { }
	}
	
	/**
	 * Also called by playNext before every song change, so it must leave the service able to start
	 * again.
	 */
	public void stopPlayback() {
		try {
			Runnable r = () -> {
				try {
					URL url = new URL("http://"+AppState.deviceIp+"/stop");
					String authStr = AppState.authHeader;
					HttpURLConnection con = (HttpURLConnection)url.openConnection();
					con.setRequestProperty("Authorization", authStr);
					con.connect();
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) sb.append(line);
					in.close();
				} catch(Exception e) { }
			};
			// The stop request runs on its own thread because network calls on the main thread are
			// rejected; its response is read and discarded.
			new Thread(r).start();
			
			if(workerThread != null) workerThread.interrupt();
			if(clientSocket != null) clientSocket.close();
			// Closing the server socket makes a still-blocked accept throw, which ends the serving
			// thread.
			if(serverSocket != null) serverSocket.close();
			if(timerHandler != null) timerHandler.removeCallbacksAndMessages(null);
			
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			if(notificationManager != null) notificationManager.cancel(1);
		} catch(Exception e) {
		} finally {
			workerThread = null;
			clientSocket = null;
			serverSocket = null;
			// Runs even when a close throws, so the static sockets are always reset before the
			// next song.
			stopSelf();
		}
	}
	
	public void startPlayback() {
		try {
			AppState.stopped = false;
			playedSeconds = 0;
			// Example: 245000 ms becomes 245 s, giving s = 5, h = 0, m = 4 and the text
			// "00:04:05".
			duration = duration/1000;
			int s = duration % 60;
			int h,m;
			// Hours are split out only above 60 minutes; shorter songs keep all minutes in m.
			if((duration/60) > 60) {
				h = (duration/60) / 60;
				m = (duration/60) % 60;
			} else {
				h = 0;
				m = duration / 60;
			}
			String ss = String.valueOf(s);
			if(s < 10) ss = "0"+s;
			String hh = String.valueOf(h);
			if(h < 10) hh = "0"+h;
			String mm = String.valueOf(m);
			if(m < 10) mm = "0"+m;
			AppState.durationText = (duration>0) ? (hh+":"+mm+":"+ss) : "00:00:00";

			notificationBuilder.setContentTitle(AppState.songName);
			notification = notificationBuilder.build();
			if(notificationManager != null) notificationManager.notify(1, notification);
			
			// fileSize must be a decimal number; otherwise the exception skips the server start
			// and the multi-room forwarding below.
			contentLength = Integer.parseInt(fileSize);
			if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {
				startForeground(1, notificationBuilder.build());
			}
			
			AppState.playingFlag = "Y";

			// serves the local file to the device over HTTP on port 8888, listening before the device is told to fetch it
			Runnable r = () -> {
				try {
					serverSocket = new ServerSocket();
					serverSocket.setReuseAddress(true);
					serverSocket.bind(new InetSocketAddress(8888));
				} catch(Exception e) { }
				new PlayRequestThread().start();
				try {
					// Only one connection is accepted per song; the serving thread then ends.
					clientSocket = serverSocket.accept();
					new StreamThread(clientSocket).start();
				} catch(Exception e) { }
			};
			new Thread(r).start();
			
			// When other rooms are linked, MultiRoomService is handed the same file details so it
			// can play them as well.
			if(AppState.multiRoomIps.size() > 0) {
				Intent intent = new Intent();
				intent.setClass(this, MultiRoomService.class);
				intent.putExtra("option", "play");
				intent.putExtra("path", filePath);
				intent.putExtra("file_name", AppState.songName);
				intent.putExtra("mine_type", mimeType);
				intent.putExtra("size", fileSize);
				startService(intent);
			}
		} catch(Exception e) { }
	}
	
	/**
	 * Run on the main thread when a poll reports the end of a song; stopPlayback is called first
	 * so the old server and timer are gone before MetadataThread leads to a new startPlayback.
	 */
	public void playNext() {
		try {
			stopPlayback();
			if(AppState.multiRoomIps.size() > 0) {
				Intent intent = new Intent();
				intent.setClass(this, MultiRoomService.class);
				intent.putExtra("option", "stop");
				startService(intent);
			}
			
			AppState.trackTitle = "";
			AppState.trackSubtitle = "";
			AppState.album = "";
			AppState.artist = "";
			AppState.durationText = "--:--:--";
			AppState.elapsedText = "--:--:--";
			AppState.albumArt = null;

			switch(AppState.playMode) {
				case 0:
				case 1:
					// In mode 0 a pendingIndex of 0 means the list has wrapped, so playback stops
					// instead of restarting the list.
					if(AppState.playMode==0 && AppState.pendingIndex==0) {
						AppState.stopped = true;
						AppState.playingFlag = "N";
						AppState.playerSid = "7";
						stopPlayback();
					} else {
						AppState.currentIndex = AppState.pendingIndex;
						JSONObject obj = AppState.playlist.getJSONObject(AppState.currentIndex);
						AppState.songId = obj.getString("id");
						AppState.songName = obj.getString("song");
						new MetadataThread().start();
					}
					break;
				case 2:
					// the same song again, its length read anew in ms as startPlayback expects
					new MetadataThread().start();
					break;
				// Mode 3 always moves to the pendingIndex drawn at random by the previous call.
				case 3:
					if(AppState.playMode==0 && AppState.pendingIndex==0) {
						AppState.stopped = true;
						AppState.playingFlag = "N";
						AppState.playerSid = "7";
						stopPlayback();
					} else {
						AppState.currentIndex = AppState.pendingIndex;
						JSONObject obj = AppState.playlist.getJSONObject(AppState.currentIndex);
						AppState.songId = obj.getString("id");
						AppState.songName = obj.getString("song");
						new MetadataThread().start();
					}
					break;
			}

			JSONObject obj;
			// Picks the song after this one ahead of time, so the next call can use pendingIndex
			// and nextSongName can be shown.
			int height = AppState.playlist.length();
			if(AppState.playMode == 3) {
				Random r = new Random();
				int r_num = 0;
				int i = 0;
				// Up to ten draws to avoid repeating the current song; with a one-entry playlist
				// every draw is 0 and that entry is kept. An empty playlist makes nextInt throw,
				// which is caught.
				while (i < 10) {
					r_num = r.nextInt(height);
					if(r_num != AppState.currentIndex) break;
					i++;
				}
				obj = AppState.playlist.getJSONObject(r_num);
				AppState.pendingIndex = r_num;
			} else {
				int next;
				// Example: with 5 entries and currentIndex 4, next wraps to 0.
				if(AppState.currentIndex < (height-1)) next = AppState.currentIndex + 1;
				else next = 0;
				obj = AppState.playlist.getJSONObject(next);
				AppState.pendingIndex = next;
			}
			AppState.nextSongName = obj.getString("song");
		} catch(Exception e) { }
	}
	
	/**
	 * Fills AppState and the static file fields for AppState.songId from MediaStore, then hands
	 * over to startPlayback.
	 */
	private class MetadataThread extends Thread {
		
		public void run() {
			super.run();
			Cursor cursor = null;
			try {
				String[] projection = {"_id", "artist", "album", "duration", "_data", "mime_type", "_size", "_id"};
				String selection = "_id" + "=?";
				String[] selectionArgs = {AppState.songId};
				Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
				if(cursor != null) {
					// An empty result makes the first read throw; the finally block still starts
					// playback with the fields as they were.
					cursor.moveToFirst();
					do {
						AppState.artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
						AppState.album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
						duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
						filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
						mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
						fileSize = cursor.getString(cursor.getColumnIndexOrThrow("_size"));
						Uri itemUri = ContentUris.withAppendedId(baseUri, cursor.getLong(cursor.getColumnIndex("_id")));
						Bitmap bitmap = null;
						try {
							// The album-art URI for this id is tried first; if it yields no
							// bitmap, the audio item itself is decoded.
							Uri artUri = Uri.parse("content://media/external/audio/media/" + AppState.songId + "/albumart");
							if(artUri != null) {
								ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(artUri, "r");
								if(pfd != null) { bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor()); pfd.close(); }
							}
						} catch(Exception e) { }
						if(bitmap == null) {
							try {
								ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(itemUri, "r");
								if(pfd != null) { bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor()); pfd.close(); }
							} catch(Exception e) { }
						}
						AppState.albumArt = bitmap;
					} while(cursor.moveToNext());
					cursor.close();
				}
			} catch(Exception e) {
			} finally {
				if(cursor != null) cursor.close();
				Message msg = new Message();
				// Sent in every case, so each MetadataThread leads to exactly one startPlayback
				// call.
				playHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Tells the device to fetch the file from this phone's port 8888, then starts polling.
	 */
	private class PlayRequestThread extends Thread {
		
		public void run() {
			try {
				URL url;
				String path = AppState.localIp;
				String name = URLEncoder.encode(AppState.songName, "UTF-8");
				byte[] b = name.getBytes();
				// Drops one more trailing character per pass and re-encodes until the encoded name
				// fits in 64 bytes.
				if(b.length > 64) {
					int i = 1;
					while(b.length > 64) {
						name = URLEncoder.encode(AppState.songName.substring(0, AppState.songName.length()-i), "UTF-8");
						b = name.getBytes();
						i++;
					}
				}
				url = new URL("http://"+AppState.deviceIp+"/LocalPlay?url=http://"+path+":8888/local&name="+name);
				String authStr = AppState.authHeader;
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				con.setRequestProperty("Authorization", authStr);
				con.connect();
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while((line = in.readLine()) != null) sb.append(line);
				String str = sb.toString();
				in.close();
				// The device's reply is checked only for INVALID_CMD.
				if(str.contains("INVALID_CMD")) new StopRequester();
			} catch(Exception e) {
			} finally {
				// Set even when the request fails, so the start wait in onStartJob and the poll
				// gate are released.
				AppState.requestDone = true;
				Message msg = new Message();
				pollHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		try {
			// A missing extra makes requireNonNull throw; the exception is caught, so the job
			// returns true without starting anything.
			command = Objects.requireNonNull(params.getExtras().get("option")).toString();
			filePath = Objects.requireNonNull(params.getExtras().get("path")).toString();
			AppState.songName = Objects.requireNonNull(params.getExtras().get("file_name")).toString();
			mimeType = Objects.requireNonNull(params.getExtras().get("mine_type")).toString();
			fileSize = Objects.requireNonNull(params.getExtras().get("size")).toString();
			duration = Integer.parseInt(Objects.requireNonNull(params.getExtras().get("duration")).toString());

			if(command == null) command = "stop";
			
			if(command.equals("stop")) {
				stopPlayback();
			} else {
				// Checks every 100 ms until requestDone is true, then clears it so polling on
				// older firmware stays held until PlayRequestThread sets it back.
				Handler handle = new Handler();
				handle.postDelayed(new Runnable() {
					public void run() {
						if(AppState.requestDone == true) {
							AppState.requestDone = false;
							if(!fileSize.equals("") && filePath!=null && command.equals("play"))
								startPlayback();
							else stopPlayback();
						} else handle.postDelayed(this, 100);
					}
				}, 100);
				
				notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				Intent intent1 = new Intent(this, LaunchActivity.class);
				// Both pending intents use request code 1 but target different activities, so they
				// stay distinct.
				PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 1, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
				Intent intent;
				// A command of "BPM" makes the quit action open LocalListActivity instead of
				// LocalActivity, passing "exit".
				if(command.equals("BPM")) intent = new Intent(this, LocalListActivity.class);
				else intent = new Intent(this, LocalActivity.class);
				intent.putExtra("option", "exit");
				PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(1));
				notificationBuilder.setContentTitle(getString(R.string.local_file));
				notificationBuilder.setColor(getResources().getColor(R.color.black));
				notificationBuilder.setSmallIcon(R.drawable.ic_icon);
				notificationBuilder.setContentIntent(pendingIntent1);
				notificationBuilder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pendingIntent1);
				notificationBuilder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), pendingIntent2);
				androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
				// The session is created once and reused; the notification's media style needs its
				// token.
				if(mediaSessionCompat == null) mediaSessionCompat = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(this.getApplication(), "android.intent.action.MEDIA_BUTTON"), null);
				mediaStyle.setMediaSession(mediaSessionCompat.getSessionToken());
				mediaStyle.setShowActionsInCompactView(0, 1);
				notificationBuilder.setStyle(mediaStyle);
				notificationBuilder.setShowWhen(false);
				notification = notificationBuilder.build();
				if(notificationManager != null) notificationManager.notify(1, notification);
				
				// Uses the same id 1 as the notify calls, so later updates replace the foreground
				// notification.
				if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {
					startForeground(1, notificationBuilder.build());
				}
			}
		} catch(Exception e) { }
		// Returning true tells the scheduler that work goes on after this method returns.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Checked by NextHandler, so a poll still in progress cannot start another song.
		ended = true;
		AppState.requestDone = true;
		stopPlayback();
		stopSelf();
		// Returning false asks the scheduler not to reschedule the job.
		return false;
	}

	@Override
	public void onDestroy() {
		// Releases the session created in onStartJob.
		if(mediaSessionCompat != null) mediaSessionCompat.release();
		super.onDestroy();
	}

	/**
	 * Writes a minimal HTTP response: status line, content type, content length, then the raw file
	 * bytes.
	 */
	private static class StreamThread extends Thread {
		StreamThread(Socket socket) {
			// Stores the socket in the shared static field, where stopPlayback can close it.
			clientSocket = socket;
		}
		
		public void run() {
			try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
				DataOutputStream outToClient = new DataOutputStream(clientSocket.getOutputStream());
				outToClient.writeBytes("HTTP/1.1 200 OK\n");
				outToClient.flush();
				outToClient.writeBytes("Content-Type: "+mimeType+"\r\n");
				outToClient.flush();
				outToClient.writeBytes("Content-Length: "+contentLength+"\r\n\r\n");
				outToClient.flush();
				int size = contentLength;
				// Example: a 3,000,000-byte file uses a 65536-byte buffer; a 1000-byte file uses
				// 1000 bytes.
				int bufferSize = Math.min(contentLength, 65536);
				BufferedInputStream fin = new BufferedInputStream(fileInputStream);
				byte[] buffer = new byte[bufferSize];
				int count;
				while((count = fin.read(buffer)) != -1) {
					outToClient.write(buffer, 0, count);
					outToClient.flush();
				}
				fin.close();
				fileInputStream.close();
			} catch(Exception e) { }
		}
	}

	/**
	 * One poll of the device; it writes volume, mute, status and sid into AppState and decides
	 * whether the song has ended.
	 */
	private class PlayInfoThread extends Thread {
		
		public void run() {
			super.run();
			HttpURLConnection con = null;
			try {
				polling = false;
				URL url;
				// Newer firmware answers on port 3388; older firmware uses the default port and
				// holds requestDone false until this poll ends.
				if(AppState.versionNumber >= 20191224) url = new URL("http://"+AppState.deviceIp+":3388/playinfo");
				else {
					AppState.requestDone = false;
					url = new URL("http://" + AppState.deviceIp + "/playinfo");
				}
				final String authStr = AppState.authHeader;
				con = (HttpURLConnection)url.openConnection();
				// a request that never ends would hold back every later poll, as only one runs at a time
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				con.setRequestProperty("Authorization", authStr);
				con.connect();
				InputStream inputStream = con.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder sb = new StringBuilder();
				String line;
				while((line = in.readLine()) != null) sb.append(line);
				String str = sb.toString();
				in.close();
				inputStream.close();
				
				// Bare ampersands and apostrophes would otherwise make the XML parser fail;
				// newlines are dropped so the text parses as one line.
				str = str.replaceAll("&", "&#38;");
				str = str.replaceAll("'", "&#39;");
				str = str.replaceAll("\n", "");
				// escape angle brackets inside <title> text so the parser accepts it
				if(str.indexOf("<title>") > 0) {
					// Example: "a<title>x<y</title>b" splits into "a" and "x<y</title>b", and the
					// second part becomes "<title>x&#60;y</title>b".
					String[] strings = str.split("<title>");
					sb = new StringBuilder();
					for(String s : strings) {
						int start = s.indexOf("</title>");
						if(start >= 0) {
							String temp = s.substring(0, start);
							s = "<title>" + s.replace(temp, temp.replace("<", "&#60;").replace(">", "&#62;"));
						}
						sb.append(s);
					}
					str = sb.toString();
				}
				
				String tag = null;
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(str));
				int eventType = xpp.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT: case XmlPullParser.END_DOCUMENT: break;
						case XmlPullParser.START_TAG:
							// Remembers the most recent start tag, so each text event is matched
							// to the element that opened it.
							tag = xpp.getName();
							break;
						case XmlPullParser.END_TAG:
							break;
						case XmlPullParser.TEXT:
							if(tag != null && !xpp.isWhitespace()) {
								switch(tag) {
									case "vol":
										String txt = xpp.getText();
										if(txt != null) AppState.volume = Integer.parseInt(txt);
										break;
									case "mute":
										String txt1 = xpp.getText();
										if(txt1 != null) AppState.mute = Integer.parseInt(txt1);
										break;
									case "status":
										String txt2 = xpp.getText();
										if(txt2 != null) AppState.playerStatus = txt2;
										break;
									case "sid":
										String txt3 = xpp.getText();
										if(txt3 != null) {
											AppState.playerSid = txt3;
											// Each poll reporting sid 6 counts as one second
											// played, since polls run about once a second.
											if(txt3.equals("6")) playedSeconds++;
										}
										break;
								}
							}
							break;
							default:
								break;
					}
					eventType = xpp.next();
				}

				String ss, mm, hh;
				// Example: 3725 s gives m = 62 and s = 5; since m > 60 this becomes h = 1, m = 2,
				// shown as "01:02:05".
				int h, m = playedSeconds / 60;
				int s = playedSeconds % 60;
				if(m > 60) {
					h = m / 60;
					m = m % 60;
					if(h < 10) hh = "0"+h;
					else hh = String.valueOf(h);
				} else hh = "00";
				if(m < 10) mm = "0"+m;
				else mm = String.valueOf(m);
				if(s < 10) ss = "0"+s;
				else ss = String.valueOf(s);
				String cur = hh+":"+mm+":"+ss;
				AppState.elapsedText = (playedSeconds>0) ? cur : "00:00:00";
			} catch(Exception e) { }
			finally {
				if(con != null) con.disconnect();
				polling = true;
				AppState.requestDone = true;
				// Signals the end of the song when sid is 7 or 14, or when the counted seconds
				// reach the song's length in seconds.
				if(AppState.playerSid.equals("7") || AppState.playerSid.equals("14") || (playedSeconds >= duration)) {
					Message msg = new Message();
					nextHandler.sendMessage(msg);
				}
			}
		}
	}

}
