/*
 * Polls the device's playinfo endpoint from a main-thread Handler, parses the XML reply into
 * static AppState fields, and when the device reports sid "7" or "14" starts a chain of requests
 * that picks and plays the next track. Track choice goes through playNext, which uses either the
 * device's own prev/next answer or a locally paged trackList. It then runs playSong and
 * parseTrackJson, followed by parsePrevNextXml or requestAction, and the chains restart polling
 * through startPolling. Each request is made with HttpFetcher, and its end is awaited by Runnables
 * that re-post themselves on actionHandler until AppState.requestDone is set. onStartJob starts
 * the cycle and onStopJob cancels both handlers.
 */
package com.welrirel.smartcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Job service that follows what the device is playing for the cloud music source and moves on to
 * the next track. All shared state lives in static AppState fields. Each HttpFetcher is fired
 * without keeping a reference, and its result is picked up by polling AppState.requestDone and
 * AppState.responseText on a Handler.
 */
public class CloudMusicJobService extends JobService {
	/**
	 * Runs the playinfo loop. startPolling replaces it after removing the old loop's callbacks,
	 * and a track change clears it so no poll starts while the change is under way.
	 */
	private Handler pollHandler;
    /**
     * Package-visible so PlayPauseRunnable and PlayPauseWaitRunnable can post on it. Each request
     * step replaces it with a new Handler, so onStopJob only cancels callbacks on the latest one.
     */
    Handler actionHandler;
    /**
     * Counts loop ticks that found a poll still outstanding while requestDone was true. The second
     * such tick forces a new poll.
     */
    private int retryCount;
    /**
     * Static flags. stopped makes PlayInfoThread discard its response after onStopJob. needRefresh
     * is cleared when a PlayInfoThread starts and set again in its finally block, which gates when
     * the loop may start the next one.
     */
    private static boolean stopped,needRefresh;
    /**
     * Holds the service only weakly, so a pending advance message does not keep a finished service
     * alive.
     */
    private Handler eventHandler =new ServiceMessageHandler(this);
    /**
     * Static, so it survives across service instances. It lets the playinfo parse skip reloading a
     * logo URL it has already seen.
     */
    private static String lastImageUrl;
    /**
     * Created lazily by showNotification and released in onDestroy.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Downloads a cover on a new thread and stores a scaled copy in AppState.coverBitmap. Any
     * failure is swallowed and leaves the previous bitmap in place. The target size comes from the
     * bundled img_cloud_music drawable.
     */
    private void loadCover(final String url) {
    	new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Recorded before connecting, so a URL whose download fails is still not requested
                // again from playinfo.
                lastImageUrl = url;
                URL coverUrl = new URL(url);
                conn = (HttpURLConnection) coverUrl.openConnection();
                // The Authorization header is added only when the image host equals the device IP,
                // so the device credentials are not sent to other image hosts.
                if (AppState.deviceIp != null && coverUrl.getHost().equalsIgnoreCase(String.valueOf(AppState.deviceIp))) {
                    conn.setRequestProperty("Authorization", AppState.authHeader);
                }
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                final Bitmap Bmp = BitmapFactory.decodeStream(is);
                is.close();
                if (Bmp != null) {
                    final Bitmap BmpOrg =BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud_music);
                    int w, h;
                    w = BmpOrg.getWidth();
                    h = BmpOrg.getHeight();

                    ByteArrayOutputStream baos=new ByteArrayOutputStream();
                    Bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    boolean flag=(Bmp.getWidth()==Bmp.getHeight());
                    Bitmap newBmp;
                    if (!flag) {
                        // Example: if the drawable is 300x300, a 640x480 cover gets w = 300 / 3 *
                        // 4 = 400 and is scaled to 400x300. Integer division runs first, so a
                        // width of 301 also gives 400.
                        w = w / 3 * 4;
                    }
                    // A square cover is scaled to exactly the drawable's size, whatever its own
                    // size.
                    newBmp = Bitmap.createScaledBitmap(Bmp, w, h, true);
                    if (newBmp != null) AppState.coverBitmap = newBmp;
                }
                conn.disconnect();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Runs on the thread that created the service when PlayInfoThread posts its advance message.
     * The message content is never read.
     */
    private static class ServiceMessageHandler extends Handler {
        private WeakReference<CloudMusicJobService> serviceRef;

        ServiceMessageHandler(CloudMusicJobService service){
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CloudMusicJobService service=serviceRef.get();
            if(service!=null) {
                try {
                    // Without pagination, or for serviceId "deezer", it plays the next track
                    // directly. Otherwise it requests the page at AppState.nextUrl and plays its
                    // first entry through parseAndPlay.
                    if (!AppState.hasPagination || AppState.serviceId.equals("deezer")) service.playNext();
                    else service.requestList("change", AppState.nextUrl);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * One poll of the device: it fetches playinfo, escapes the text so the XML parser accepts it,
     * copies known tags into AppState, and in its finally block decides whether to advance to the
     * next track.
     */
    private class PlayInfoThread extends Thread {

		@Override
		public void run() {
			super.run();
			HttpURLConnection conn = null;
			try {
                needRefresh=false;
                URL url;
                // At or above version 20191224 the request goes to port 3388. Older versions use
                // the default port and clear requestDone for the request's duration, so chains
                // waiting on requestDone hold off until the finally block sets it again.
                if (AppState.versionNumber>=20191224) url=new URL("http://" + AppState.deviceIp + ":3388/" + "playinfo");
                else {
                    AppState.requestDone = false;
                    url = new URL("http://" + AppState.deviceIp + "/" + "playinfo");
                }
				conn =(HttpURLConnection)url.openConnection();
				// a request that never ends would hold back every later poll, as only one runs at a time
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setRequestProperty("Authorization", AppState.authHeader);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				StringBuilder buffer = new StringBuilder();
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}

				br.close();
				is.close();

				// Raw "&" and "'" are escaped before parsing, and "&" goes first so the new
				// entities are not escaped twice. Example: "Rock & Roll" becomes "Rock &#38;
				// Roll".
				String src = buffer.toString().replaceAll("&", "&#38;").replaceAll("'", "&#39;").replaceAll("\n","");
				// Escape markup inside <title> so the XML stays parseable
				if (src.indexOf("<title>")>0) {
					// Example: "<a><title>x<y</title>" splits into "<a>" and "x<y</title>". The
					// second part is rebuilt as "<title>x&#60;y</title>". An empty title has iTemp
					// 0 and is rebuilt the same way.
					String[] srcSplit = src.split("<title>");
					StringBuilder sb = new StringBuilder();
					for (String s : srcSplit) {
						int iTemp = s.indexOf("</title>");
						if (iTemp>=0) {
							String sub = s.substring(0, iTemp);
							sb.append("<title>").append(s.replace(sub,sub.replace("<","&#60;").replace(">","&#62;")));
						} else sb.append(s);
					}
					src = sb.toString();
				}

				XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				xmlFactoryObject.setNamespaceAware(true);
				XmlPullParser myparser = xmlFactoryObject.newPullParser();

				myparser.setInput(new StringReader(src));
				int event= myparser.getEventType();
				String text = null;
                String currentTag=null;

				// After onStopJob the response is discarded, but the finally block still runs.
				if (!stopped) {
				while (event!= XmlPullParser.END_DOCUMENT) {
					String name=myparser.getName();
					switch (event){
						case XmlPullParser.START_TAG:
							currentTag=String.valueOf(name);
							break;
						case XmlPullParser.TEXT:
							text=myparser.getText();
							break;
					}

	                // currentTag is not reset on end tags, so non-whitespace text is credited to the
	                // most recently opened element.
	                if (currentTag !=null && event== XmlPullParser.TEXT && !myparser.isWhitespace()) {
    	                switch (currentTag) {
        	                case "status": {
            	                if (text != null) {
                	                AppState.statusMessage = text;
                    	            AppState.statusMessage  = AppState.statusMessage.trim();
                        	    }
            	                break;
            	            }
                            case "vol": {
                                if (text != null) {
                                    // parseInt throws on non-numeric text. That ends parsing for
                                    // this poll, and tags later in the document keep their old
                                    // values.
                                    AppState.volumeLevel = Integer.parseInt(text);
                                }
                                break;
                            }
                            case "mute": {
                                if (text != null) {
                                    AppState.muteValue = Integer.parseInt(text);
                                }
                                break;
                            }
            	            case "title":
            	                if (text != null) {
            	                    // While stateCode is "7" or "14" the device's title is
            	                    // ignored, so AppState.title keeps the value the finally block
            	                    // may reuse as the replay name. stateCode here comes from the
            	                    // previous poll unless sid appeared earlier in this document.
            	                    if (!AppState.stateCode.equals("7")&&!AppState.stateCode.equals("14")) {
            	                        AppState.trackTitle = text;
                    	                AppState.trackTitle  = AppState.trackTitle.trim();
                        	            if (!AppState.title.equals(AppState.trackTitle)) {
                            	            // An empty title never replaces AppState.title.
                            	            if (!AppState.trackTitle.equals("")) AppState.title = AppState.trackTitle;
                                	    }
            	                    }
            	                }
            	                break;
           	                case "stream_format":
                	            if (text != null) {
                    	            AppState.formatName = text;
                        	        AppState.formatName  = AppState.formatName.trim();
                            	}
                                break;
                            case "song":
                                if (text != null) {
                                    AppState.albumName = text;
                                    AppState.albumName  = AppState.albumName.trim();
                                }
                                break;
                            case "artist":
                                if (text != null) {
                                    AppState.artistName = text;
                                    AppState.artistName  = AppState.artistName.trim();
                                }
                                break;
	                        case "airable_logo_img":
                                // Only a logo URL that differs from the last one starts a
                                // download.
                                if (!text.equals(lastImageUrl)) loadCover(text);
    	                        break;
                            case "file_time":
                                if (text != null) AppState.duration = text;
                                break;
                            case "playtime_left":
                                if (text != null) {
                                    AppState.timePlayed = text;
                                }
                                break;
                            case "sid":
                                if (text != null) {
                                    AppState.stateCode = text;
                                    if (AppState.stateCode.equals("7")||AppState.stateCode.equals("14")) AppState.requestDone = true;
                                }
                                break;
                            case "lyricist":
                                if (text != null) {
                                    AppState.lyricist = text;
                                }
                                break;
                            case "composer":
                                if (text != null) {
                                    AppState.composer = text;
                                }
                                break;
            	        }
                    }
      	            event=myparser.next();
                }
				}
            } catch (Exception ignored) {
            } finally {
            	if (conn != null) conn.disconnect();
            	// When the job is running and the source is "7" or "14", polling stops and
            	// eventHandler advances the track. loading stays true until that chain restarts
            	// polling. With no known next track, the current title and URL are replayed.
            	needRefresh=true;
				// On older versions requestDone is restored whether the request succeeded or
				// failed, which releases the chains waiting on it.
				if (AppState.versionNumber<20191224) AppState.requestDone=true;
				if (AppState.jobRunning&&(AppState.stateCode.equals("7")||AppState.stateCode.equals("14"))) {
                    if (pollHandler!=null) pollHandler.removeCallbacksAndMessages(null);

                    if (AppState.nextName.equals("")&&AppState.nextUrl.equals("")) {
    	                AppState.nextName = AppState.title;
    	                AppState.nextUrl = AppState.currentUrl;
                    }
                    AppState.requestDone=true;
                    AppState.loading = true;
    	            Message msg = new Message();
    	            eventHandler.sendMessage(msg);
            	}
            }
        }
    }

    // Polls the device's play info once a second
    final void startPolling(int Interval) {
    	// Forces a poll on the first tick, marks the job running and clears loading. Each
    	// track-change chain signals that it has finished by calling this method.
    	needRefresh=true;
        AppState.jobRunning=true;
        AppState.loading =false;
    	retryCount=0;
    	// Cancels the previous loop, so repeated calls never leave two loops running. handleNotice
    	// calls this twice, and the later 500 ms start replaces the 2000 ms one.
    	if (pollHandler!=null) pollHandler.removeCallbacksAndMessages(null);
    	pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            public void run() {
            	// Example: with a thread still outstanding (needRefresh false) and requestDone
            	// true, the first tick sets retryCount to 1 and the second sets it to 2 and forces
            	// needRefresh. A stalled poll is therefore overlapped after about two seconds.
            	if (!needRefresh && AppState.requestDone&&AppState.jobRunning) {
                	retryCount++;
                	if (retryCount>1) needRefresh=true;
            	}

            	// On older versions a poll also needs requestDone, so polling pauses while a
            	// chain's fetch is pending. Newer versions poll regardless of requestDone.
            	if (AppState.deviceIp!=null&&needRefresh&&((AppState.requestDone&&AppState.jobRunning)||AppState.versionNumber>=20191224)) {
                	retryCount=0;
                	(new PlayInfoThread()).start();
                }
                // After the first delay given by Interval, the loop re-posts itself every 1000 ms.
                pollHandler.postDelayed(this, 1000);
            }
        }, Interval);
    }
    
    /**
     * Fetches a list from list_airable with url appended as given, then waits on a fresh
     * actionHandler. "page" appends entries through parseEntries, and "change" plays the first
     * entry through parseAndPlay. Any other action is dropped once the request is done.
     */
    private void requestList(final String action,String url) {
    	try {
        	String sUrl = "http://" + AppState.deviceIp + "/" + "list_airable?url="+url;
            // The fetch starts at once, without first waiting for requestDone as
            // requestPrevNextSong and requestAction do.
            new HttpFetcher(sUrl,120000);
            actionHandler = new Handler();
            actionHandler.postDelayed(new Runnable() {
            	public void run() {
            		// The first check comes after 1000 ms and then every 200 ms with no limit, so
            		// the Runnable stays posted until the request is done or onStopJob clears the
            		// handler.
            		if (AppState.requestDone) {
                        switch (action) {
                            case "page":
                                parseEntries();
                                break;
                            case "change":
                                parseAndPlay(AppState.responseText);
                                break;
                        }
                    }
            		else actionHandler.postDelayed(this, 200);
            	}
            }, 1000);
    	} catch(Exception ignored) {
    		// Only exceptions raised while building the URL or handler reach here.
    		startPolling(100);
    	}
    }
    
    /**
     * Works in two stages. It waits every 200 ms until no request is pending, then fetches
     * AirableGetPrevNextSong, so the shared requestDone and responseText are not claimed by two
     * fetches at once.
     */
    private void requestPrevNextSong() {
    	try {
    		actionHandler = new Handler();
            actionHandler.postDelayed(new Runnable() {
            	public void run() {
            		if (AppState.requestDone) {
            			String sUrl = "http://" + AppState.deviceIp + "/" + "AirableGetPrevNextSong";
            			new HttpFetcher(sUrl,60000);
                        actionHandler = new Handler();
                        actionHandler.postDelayed(new Runnable() {
                            public void run() {
                                // An empty response keeps it waiting, with checks every 100 ms
                                // after the first second.
                                if (AppState.requestDone&&!AppState.responseText.equals("")) parsePrevNextXml();
                                else actionHandler.postDelayed(this, 100);
                            }
                        }, 1000);
                    } else actionHandler.postDelayed(this, 200);
            	}
            }, 200);
    	} catch(Exception ignored) {
			startPolling(500);
    	}
    }
    
    /**
     * Sends AirableAction with the given event URL once no request is pending, then passes the
     * reply to handleNotice. Here it is called with AppState.startUrl.
     */
    private void requestAction(final String actionUrl) {
    	try {
        	actionHandler = new Handler();
            actionHandler.postDelayed(new Runnable() {
            	public void run() {
            		if (AppState.requestDone) {
            			String sUrl = "http://" + AppState.deviceIp + "/" + "AirableAction?url="+actionUrl;
            			new HttpFetcher(sUrl,40000);
                        actionHandler = new Handler();
                        actionHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) handleNotice(AppState.responseText);
                                else actionHandler.postDelayed(this, 100);
                            }
                        }, 1000);
                    } else actionHandler.postDelayed(this, 100);
            	}
            }, 100);
    	} catch(Exception ignored) {}
    }
    
    /**
     * Stops polling and marks the service loading for the whole play request, then shows placeholders
     * until playinfo reports real values. parseTrackJson restarts polling.
     */
    private void playSong(String name,String url,int songNo) {
    	try {
    		if (pollHandler!=null) pollHandler.removeCallbacksAndMessages(null);
            AppState.loading =true;
    		// Each pass drops one more character from the raw name and encodes again, so a
    		// multi-byte escape is never cut in half. Example: 30 characters that each encode to 9
    		// bytes give 270 bytes, and the loop stops at 7 characters, which is 63 bytes.
    		String encodedName = URLEncoder.encode(name, "UTF-8");
    		byte[] byte_name = encodedName.getBytes();
    		// Shorten the name until its encoded form fits in 64 bytes
    		if (byte_name.length>64) {
    			int i=1;
    			while (byte_name.length>64) {
    				encodedName = URLEncoder.encode(name.substring(0,name.length()-i), "UTF-8");
    				byte_name = encodedName.getBytes();
    				i++;
    			}
    		}
    		String sUrl = "http://" + AppState.deviceIp + "/" + "AirablePlay?name="+encodedName+"&url="+url+"&song_N="+songNo;
        	// With stateCode "1", the PlayInfoThread finally block does not auto-advance until the
        	// device reports its own sid.
        	AppState.stateCode = "1";
        	// Placeholders shown until the next playinfo poll fills in real values.
        	AppState.statusMessage = getString(R.string.connecting);
    		AppState.timePlayed = "--:--:--";
        	AppState.duration = "--:--:--";
        	AppState.artistName = "- - -";
        	AppState.albumName = "- - -";
        	AppState.formatName = "- - -";
            // Kept so the playinfo finally block can replay this URL when no next track is known.
            AppState.currentUrl =url;
            new HttpFetcher(sUrl,60000);
        	actionHandler = new Handler();
            actionHandler.postDelayed(new Runnable() {
            	public void run() {
	            	// Checked every 500 ms after the first second. An empty response keeps it
	            	// waiting even when requestDone is set.
	            	if( AppState.requestDone&&!AppState.responseText.equals("")) parseTrackJson();
	            	else actionHandler.postDelayed(this, 500);
            	}
            }, 1000);
    	} catch(Exception ignored) {}
    }

    /**
     * Reads the play reply: start and pause event URLs, an optional actions list, title, id, the
     * last image, the streams and, for serviceId "qobuz", a description. It then asks the device
     * for prev/next neighbours or sends the start event, and restarts polling in every case,
     * including a parse failure.
     */
    private void parseTrackJson() {
        try {
            if (!AppState.responseText.equals("Error")&&!AppState.responseText.equals("")) {
                JSONObject jsonObject=new JSONObject(AppState.responseText);
                if (!jsonObject.isNull("events")) {
                    String sEvns=jsonObject.getString("events");
                    JSONObject jsonEvns=new JSONObject(sEvns);
                    AppState.startUrl =jsonEvns.getString("start");
                    AppState.pauseUrl =jsonEvns.getString("pause");
                }

                if (!jsonObject.isNull("content")) {
                    String sContent=jsonObject.getString("content");
                    JSONObject jsonContent=new JSONObject(sContent);
                    if (!jsonContent.isNull("actions")) {
                        String sActions=jsonContent.getString("actions");
                        // Only an actions array containing "rate.positive" is stored. Otherwise
                        // the value playNext cleared stays null.
                        if (sActions.contains("rate.positive")) AppState.actionsArray =new JSONArray(sActions);
                    }

                    if (!jsonContent.isNull("entries")) {
                        String sEntries=jsonContent.getString("entries");
                        // When entries is present, the track fields are read from it rather than
                        // from content.
                        jsonContent=new JSONObject(sEntries);
                    }

                    AppState.title =jsonContent.getString("title");
                    String sId=jsonContent.getString("id");
                    JSONArray jsonId=new JSONArray(sId);

                    // The third element of the id array is the key playNext matches against
                    // trackList ids. Example: an id of ["a","b","123"] gives currentId "123".
                    AppState.currentId =jsonId.get(2).toString();

                    if (!jsonContent.isNull("images")) {
                        String sImages=jsonContent.getString("images");
                        JSONArray jsonImages=new JSONArray(sImages);
                        // The last image listed is the one used for the cover.
                        sImages=jsonImages.get(jsonImages.length()-1).toString();
                        JSONObject jsonImage=new JSONObject(sImages);
                        String url=jsonImage.getString("url");
                        loadCover(url);
                    }

                    if (!jsonContent.isNull("streams")) {
                        String sStreams=jsonContent.getString("streams");
                        JSONArray jsonStreams=new JSONArray(sStreams);
                        // A single stream is not stored, so streamsArray stays null as playNext
                        // left it.
                        if (jsonStreams.length()>1) AppState.streamsArray =jsonStreams ;
                    }

                    if (!jsonContent.isNull("description")&&AppState.serviceId.equals("qobuz")) {
                        AppState.description =jsonContent.getString("description");
                    }
                }

                // The device is asked for neighbours when there is no listId, or when no local
                // trackList exists for a list without pagination or with serviceId "deezer".
                // Otherwise trackList already supplies them.
                if ((AppState.trackList ==null && (!AppState.hasPagination|| AppState.serviceId.equals("deezer")))||AppState.listId.equals("")) requestPrevNextSong();
                else {
                    AppState.loading =false;
                    if (AppState.startUrl !=null) requestAction(AppState.startUrl);
                }
            }
            // startPolling clears loading at once, even while the prev/next request or the start
            // event is still in flight.
            startPolling(1000);
        } catch (Exception e) {
            AppState.loading =false;
            startPolling(1000);
        }
    }
    
    /**
     * Appends one page of list entries to AppState.trackList and then plays the next track. Each
     * entry is flattened to id, name, format, stream, image, artist, album and desc. Entries
     * without streams are skipped.
     */
    private void parseEntries() {
    	try{
    		try {
    			String sData=AppState.responseText;
    			// Parsed once only to validate. A non-JSON reply throws JSONException and restarts
    			// polling.
    			new JSONObject(sData);
    			if (!sData.contains("INVALID_CMD")) {
    				JSONObject jsonControl= new JSONObject(sData);
    				String sContent=jsonControl.getString("content");
					jsonControl=new JSONObject(sContent);
					if (jsonControl.has("entries")) {
						// Without an entries key, sData still holds the whole reply. That fails to
						// parse as an array, so polling restarts.
						sData=jsonControl.getString("entries");
					}
					JSONArray jsonArray=new JSONArray();
					if (!sData.equals("")) jsonArray=new JSONArray(sData);
					String title,path,stream,image,artist,album,format,desc, id;
					int count=jsonArray.length();
					for (int i=0;i<count;i++) {
						jsonControl=jsonArray.getJSONObject(i);
						id=jsonControl.optString("id","");
						title=jsonControl.optString("title","");
						artist=jsonControl.optString("artist","");
						album=jsonControl.optString("album","");
						desc=jsonControl.optString("description","");
						sContent=jsonControl.optString("streams","");
						path=jsonControl.optString("images","");
						// Artist and album arrive as JSON objects, and only their "title" is kept.
						if (!artist.equals("")) {
							jsonControl=new JSONObject(artist);
							artist=jsonControl.getString("title");
						}
						if (!album.equals("")) {
							jsonControl=new JSONObject(album);
							album=jsonControl.getString("title");
						}
						image="";
						if (!path.equals("")) {
							JSONArray jsonImages=new JSONArray(path);
							// Prefers the second image's URL and falls back to the first when
							// there is only one image or the second has no url.
							if (jsonImages.length()>1)
							image=jsonImages.getJSONObject(1).optString("url");
							if (image.equals("")) image=jsonImages.getJSONObject(0).optString("url");
						}
						if (!sContent.equals("")) {
							JSONArray jsonStreams=new JSONArray(sContent);
							// Only the first stream's title and url are kept for each entry.
							format=jsonStreams.getJSONObject(0).optString("title");
							stream=jsonStreams.getJSONObject(0).optString("url");
								JSONObject jsonObject=new JSONObject();
								jsonObject.put("id", id);
								jsonObject.put("name", title);
								jsonObject.put("format", format);
								jsonObject.put("stream", stream);
								jsonObject.put("image", image);
								jsonObject.put("artist", artist);
								jsonObject.put("album", album);
								jsonObject.put("desc", desc);
				    			// trackList must already exist. If it is null the put throws, and
				    			// the outer catch restarts polling.
				    			AppState.trackList.put(jsonObject);
						}
					}
					// With the page appended, playNext can now find the entry after currentId.
					playNext();
    			} else {
    				startPolling(500);
    			} 
			} catch (JSONException e) {
				startPolling(500);
		    }
    	} catch (Exception e) {
			startPolling(500);
	    }
    }
    
    /**
     * Clears every prev/next field first, so stale values never survive a failed or partial parse.
     * A missing song number becomes 1. Afterwards loading is always cleared, and either the start
     * event is sent or polling resumes.
     */
    private void parsePrevNextXml() {
    	String text=null,currentTag=null;
    	try{
    		AppState.nextUrl=AppState.nextName="";
        	AppState.prevName=AppState.prevUrl="";
        	AppState.nextSongNumber=0;
        	AppState.prevSongNumber=0;
        	// A reply containing "INVALID" or equal to "Error" leaves every prev/next field
        	// cleared.
        	if (!AppState.responseText.contains("INVALID")&&!AppState.responseText.equals("Error")) {
            	XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
    			xmlFactoryObject.setNamespaceAware(true);
    			XmlPullParser myparser = xmlFactoryObject.newPullParser();
    			myparser.setInput(new StringReader(AppState.responseText));
    			int event = myparser.getEventType();
    			while (event != XmlPullParser.END_DOCUMENT) {
    				String name=myparser.getName();
    				switch (event){
    					case XmlPullParser.START_TAG:
    						currentTag=String.valueOf(name);
    						break;

					    case XmlPullParser.TEXT:
					    	if (currentTag!=null && !myparser.isWhitespace()) {
					    		switch (currentTag) {
									case "prev_name":
										text = myparser.getText();
										if (text != null) {
											AppState.prevName = text;
										} else {
											AppState.prevName = "";
										}
										break;

									case "next_name":
										text = myparser.getText();
										if (text != null) {
											AppState.nextName = text;
										} else {
											AppState.nextName = "";
										}
										break;

									case "prev_url":
										text = myparser.getText();
										if (text != null) {
											AppState.prevUrl = text;
										} else {
											AppState.prevUrl = "";
										}
										break;

									case "next_url":
										text = myparser.getText();
										if (text != null) {
											AppState.nextUrl = text;
										} else {
											AppState.nextUrl = "";
										}
										break;

									case "next_songN":
										text = myparser.getText();
										// Non-numeric text throws and stops parsing, and fields
										// set before it keep their values.
										AppState.nextSongNumber = Integer.parseInt(text != null ? text : "1");
										break;

									case "prev_songN":
										text = myparser.getText();
										AppState.prevSongNumber = Integer.parseInt(text != null ? text : "1");
										break;
								}
					    	}
					    	break;
    				}
    				event = myparser.next();
    			}
	        }
    	} catch (Exception ignored) {
	    }
    	// Reached whatever happened above, because the catch swallows every exception.
    	AppState.loading =false;
    	if (AppState.startUrl !=null) requestAction(AppState.startUrl);
    	else startPolling(500);
    }
    
    /**
     * Posts a PlayPauseRunnable after 500 ms. It sends PlayPause once no request is pending and
     * finally stores the notice in pendingNotice and restarts polling.
     */
    private void schedulePlayPause(final String song) {
    	try{
    		actionHandler = new Handler();
            actionHandler.postDelayed(new PlayPauseRunnable(this, song), 500);
    	} catch(Exception ignored) {
			startPolling(500);
    	}
    }
    
    /**
     * Plays the first entry of a list reply. It records pagination prev/next URLs, sets artwork,
     * artist, album and format, then plays the first stream with song number 0. A reply without
     * content only restarts polling.
     */
    private void parseAndPlay(String sData) {
    	try{
    		AppState.loading =true;
    		JSONObject jsonControl = new JSONObject(sData);
			if (jsonControl.has("content")) {
				String sContent=jsonControl.getString("content");
				jsonControl=new JSONObject(sContent);
				String pagination = null;

				if (!jsonControl.isNull("pagination")) {
					pagination = jsonControl.getString("pagination");
				}

				if (pagination != null) {
					JSONObject jsonPagination=new JSONObject(pagination);
					// Nothing here resets hasPagination to false, so later advances go through
					// requestList("change", nextUrl). Names are cleared because only the URLs come
					// from pagination.
					AppState.hasPagination = true;
					AppState.prevUrl = jsonPagination.getString("prev");
					AppState.nextUrl = jsonPagination.getString("next");
					AppState.nextName = "";
					AppState.prevName = "";
				}

				if (jsonControl.has("entries")) {
					sContent=jsonControl.getString("entries");
					try {
						jsonControl=new JSONObject(sContent);
					} catch (Exception e) {
						// When entries is an array rather than an object, its first element is
						// used.
						JSONArray jsonArray=new JSONArray(sContent);
						jsonControl=jsonArray.getJSONObject(0);
					}
				}
				
	            String name=jsonControl.getString("title");
	            // getString throws when title, images, artist or album is missing, and the catch
	            // restarts polling without playing.
	            String path=jsonControl.getString("images");
	            String artist=jsonControl.getString("artist");
	            String album=jsonControl.getString("album");

	            if (!path.equals("")&&!path.equals("null")) {
					JSONArray jsonArray = new JSONArray(path);
					String image = "";
					if (jsonArray.length() > 1)
						image = jsonArray.getJSONObject(1).optString("url");
					// Same image choice as parseEntries: the second image's url, else the first
					// one's.
					if (image.equals("")) AppState.artworkUrl = jsonArray.getJSONObject(0).optString("url");
					else AppState.artworkUrl = image;
				}
	        	if (!artist.equals("")) {
		            AppState.artistName=new JSONObject(artist).getString("title");
	        	}
	        	if (!album.equals("")) {
		            AppState.albumName=new JSONObject(album).getString("title");
	        	}
	        	String streams=jsonControl.getString("streams");
        		JSONArray jsonArray=new JSONArray(streams);
        		AppState.formatName =jsonArray.getJSONObject(0).optString("title");
	            String url=jsonArray.getJSONObject(0).optString("url");
	            // streamsArray is stored only when there is more than one stream.
	            if (jsonArray.length()>1) AppState.streamsArray =jsonArray ;
	            playSong(name, url, 0);
			} else startPolling(1000);
		} catch (Exception e) {
			startPolling(1000);
	    }
    }
    
    /**
     * Looks for an "id" array whose third element is "notice". Such a reply goes to
     * schedulePlayPause, or is stored in pendingNotice when stateCode is "9". Polling is restarted
     * on every path.
     */
    private void handleNotice(String sData) {
    	try{
    		// The finally block calls startPolling again and cancels this loop, so the 500 ms
    		// start is the one that takes effect.
    		startPolling(2000);
    		if (!sData.equals("")&&!sData.equals("null")) {
    			JSONObject jsonControl=new JSONObject(sData);
    			Iterator<String> iter= jsonControl.keys();
    			String sId ="";
		        while (iter.hasNext()){
		        	String nextKey=iter.next();
		        	if (nextKey.equals("id")) sId=jsonControl.getString("id");
		        }
		        if (!sId.equals("")) {
		        	JSONArray jsonArr=new JSONArray(sId);
		        	if (jsonArr.length()>2) {
		        		String identifier=jsonArr.get(2).toString();
		        		if (identifier.equals("notice")) {
		        			if (!AppState.stateCode.equals("9")) schedulePlayPause(sData);
			        		else AppState.pendingNotice = sData;
		        		}
		        	}
		        }
    		}
    	} catch (Exception ignored) {
    	} finally {
    		startPolling(500);
    	}
    }
    
    /**
     * Clears the display fields, then starts the next track. Without a local list or listId it
     * plays the device's next name, URL and number. Otherwise it finds the current position by
     * currentId, steps forward, loads the next page when needed, and records the prev/next
     * neighbours before playing.
     */
    private void playNext() {
    	try{
    		String lastPlayName,lastPlayUrl;
    		AppState.loading =true;
    		AppState.timePlayed = "--:--:--";
    		AppState.duration = "--:--:--";
    		AppState.albumName = "- - -";
    		AppState.artistName = "- - -";
    		AppState.formatName = "- - -";
    		AppState.pauseUrl =AppState.startUrl =null;
   			AppState.trackTitle ="";
   			AppState.streamsArray =null;
   			AppState.actionsArray =null;
   			AppState.description =null;
   			AppState.coverBitmap =null;
   			
    		if (AppState.trackList ==null ||AppState.listId.equals("")) playSong(AppState.nextName, AppState.nextUrl , AppState.nextSongNumber);
    		else {
    			// The track played is the next one worked out earlier, and nextName and nextUrl
    			// are overwritten below with the track after it.
    			lastPlayName=AppState.nextName;
    			lastPlayUrl=AppState.nextUrl;
    			int trackId=0;
    			for (int i=0;i< AppState.trackList.length();i++) {
    				JSONObject jsonEntry= AppState.trackList.getJSONObject(i);
    				String sId=jsonEntry.getString("id");
    				JSONArray jsonId=new JSONArray(sId);
    				String nowPlayingId=jsonId.get(2).toString();
    				// If currentId is not in the list, trackId stays 0 and becomes 1 after the
    				// increment.
    				if (nowPlayingId.equals(AppState.currentId)) {
    					trackId=i;
    					break;
    				}
    			}
    			trackId++;
    			// Example: with 10 entries, collectionSize 10 and the current track at index 9,
    			// trackId becomes 10 and wraps to 0.
    			if (trackId> AppState.trackList.length()-1&& AppState.trackList.length()== AppState.collectionSize) trackId=0;
    			JSONObject jsonEntry= AppState.trackList.getJSONObject(trackId);
    			AppState.formatName =jsonEntry.getString("format");
    			AppState.artistName =jsonEntry.getString("artist");
    			AppState.albumName =jsonEntry.getString("album");
    			int prev=trackId>0?trackId-1:AppState.trackList.length()-1;
    			int next=trackId+1;
    			// Load the next page before running past the end of the loaded list
    			if (next> AppState.trackList.length()-1&& AppState.trackList.length()< AppState.collectionSize) {
    				int page=AppState.trackList.length()/AppState.collectionLimit;
    				requestList("page",  AppState.pageInfo.getString("url").replace(AppState.pageInfo.getString("replace"), String.valueOf(page+1)));
    				return;
    			}
    			// prev wraps to the last entry when trackId has wrapped to 0.
    			jsonEntry= AppState.trackList.getJSONObject(prev);
				AppState.prevUrl = jsonEntry.getString("stream");
				AppState.prevName = jsonEntry.getString("name");
				int nextEntry=next;
				// At the end of a fully loaded collection, the next neighbour wraps to the first
				// entry.
				if (next> AppState.trackList.length()-1&& AppState.trackList.length()== AppState.collectionSize) nextEntry=0;
				jsonEntry= AppState.trackList.getJSONObject(nextEntry);
				AppState.nextUrl = jsonEntry.getString("stream");
    			AppState.nextName = jsonEntry.getString("name");

    			// The song number sent is the index after the entry now playing.
    			playSong(lastPlayName,lastPlayUrl,next);
    		}
    	 	   
    	} catch (Exception e) {
    		startPolling(1000);
	    }
	}
    
    /**
     * Shows media-style notification 1 on channel "1", titled with AppState.title. It has two
     * actions: one opens LaunchActivity and one opens MainActivity with option "exit". In this
     * class it is called only from onStartJob, so the title is not refreshed when the track
     * changes.
     */
    private void showNotification() {
		try {
			String channelId = String.valueOf(1);
			String description = AppState.title;
			NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Both PendingIntents use request code 1, but they target different activities, so
			// FLAG_CANCEL_CURRENT on one does not cancel the other.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, new Intent(this, LaunchActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("option", "exit");
			PendingIntent pendingIntentQuit = PendingIntent.getActivity(this,1,intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Channels exist only from Android O. Creating a channel that already exists only
			// updates its name and description.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = null;
				mChannel = new NotificationChannel(channelId, getString(R.string.play),NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setDescription(description);
				mChannel.enableLights(false);
				mChannel.enableVibration(false);
				mChannel.setSound(null, null);
				if (mNotifyManager != null) {
					mNotifyManager.createNotificationChannel(mChannel);
				}
			}
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,channelId);
			mBuilder.setContentTitle(description);
			mBuilder.setColor(getResources().getColor(R.color.gray_blue));
			mBuilder.setSmallIcon(R.drawable.ic_icon);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), contentIntent);
			mBuilder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), pendingIntentQuit);
			androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
			if (mediaSession == null) mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), null, null);
			mediaStyle.setMediaSession(mediaSession.getSessionToken());
			// Both actions, at indices 0 and 1, are shown in the compact view.
			mediaStyle.setShowActionsInCompactView(0,1);
            mBuilder.setStyle(mediaStyle);
			mBuilder.setAutoCancel(false);
			Notification mNotif = mBuilder.build();
			if (mNotifyManager!=null) mNotifyManager.notify(1, mNotif);
		} catch (Exception ignored) {}
    }
	
	/**
	 * Returns true, so the job counts as still running after this method returns. The first poll
	 * comes after 3000 ms.
	 */
	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		try {
            stopped =false;
            showNotification();
            startPolling(3000);
		} catch (Exception ignored) {}
		return true;
	}
	
	/**
	 * Clearing jobRunning and setting stopped stops an outstanding PlayInfoThread from parsing or
	 * advancing the track. Returning false asks the system not to reschedule the job.
	 */
	@Override
	public boolean onStopJob(JobParameters jobParameters) {
        AppState.jobRunning=false;
        stopped=true;
        if (pollHandler!=null) pollHandler.removeCallbacksAndMessages(null);
        if (actionHandler!=null) actionHandler.removeCallbacksAndMessages(null);
		return false;
	}

	/**
	 * Releases the media session created for the notification.
	 */
	@Override
	public void onDestroy() {
		if (mediaSession != null) mediaSession.release();
		super.onDestroy();
	}

}
