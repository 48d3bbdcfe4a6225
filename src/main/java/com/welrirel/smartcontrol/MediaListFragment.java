/*
 * Shows one level of the device's menu as a list screen and lets the user browse, search, play
 * items, manage presets and control playback over HTTP requests to AppState.deviceIp. The
 * arguments pick the start: a "child" id first goes through /gochild and its reply can replace the
 * list id, while a "list" id goes straight to FetchThread. FetchThread pages through /list on a
 * background thread and posts one result to ResultHandler, which calls populateList to build rows,
 * dialogs and preset buttons. Most other device calls share one pattern on pollHandler: wait until
 * AppState.requestDone is true, start a request, then wait again before reading
 * AppState.responseText. Static fields (ids, jsonItems, the transaction, the actionReady busy flag
 * and the retried flag) carry state across the instances that replace each other in R.id.fl, and
 * while something plays a one-second syncHandler poll copies AppState volume and playback fields
 * into the player bars.
 */
package com.welrirel.smartcontrol;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MediaListFragment extends Fragment implements com.welrirel.smartcontrol.Refreshable {
    /**
     * Set in onCreate by casting the activity, so the fragment can only be attached to a
     * ListActivity; goToMain, openPlayer, openMusic and prepareNavigation are all called on it.
     */
    private ListActivity hostActivity;
    /**
     * Stored by onCreateView and used for every findViewById in onActivityCreated, so no view
     * field is bound before that callback has run.
     */
    private View rootView;
    private EditText searchInput;
    /**
     * Static, and begun anew on the child fragment manager in onActivityCreated of each instance.
     * The first navigation method to run commits it (child list, preset list, search results,
     * cloud music, parent list); a FragmentTransaction can be committed only once, which is why
     * each new screen begins its own.
     */
    private static FragmentTransaction fragmentTransaction;
    private LinearLayout loadingView;
    private TextView statusText, emptyText;
    private ListView listView;
    /**
     * Static so ResultHandler, which holds no views itself, can set the subtitle; fetched from the
     * host in onCreate and may stay null if the host has no support action bar.
     */
    private static ActionBar actionBar;
    /**
     * Rows of the current list as JSONObjects with an id, a name and optional status, rad_id and
     * sleep_id keys. onActivityCreated empties it, FetchThread replaces it only after a fully
     * successful parse, and populateList, playWithUrl and playStation read it.
     */
    private static JSONArray jsonItems;
    private InputMethodManager inputManager;
    /**
     * Handler of the request chain in progress. Every chain stores a new Handler here and its
     * reposting Runnables call postDelayed on the field as it is at run time, so cancelPending
     * removes whatever chain last stored its handler here.
     */
    Handler pollHandler;
    /**
     * Drives the one-second status poll; ensureJobAndWait clears it before starting a new chain,
     * so at most one status poll runs through this field, and cancelPending clears it too.
     */
    private Handler syncHandler;
    /**
     * childId and listId start from the arguments and are rewritten by device replies; listPath is
     * both the screen title and the play option passed to playItem; commandUrl is the last built
     * setvol URL with host DDD; totalLabel is the localized word for the subtitle; errorText is
     * the last message of the add-station form.
     */
    private static String childId, listPath, commandUrl, listId, totalLabel, errorText;
    /**
     * Busy flag shared by every instance: user actions check it, set it to false before starting
     * work and depend on a completion path to set it true again, so while it is false those
     * actions do nothing.
     */
    static boolean actionReady;
    /**
     * reloadPending is set in onCreate and consumed by the first onRefresh or up-button press;
     * retried allows a single retry of a failed list or child request and is reset in onCreate of
     * each new screen.
     */
    private static boolean reloadPending, retried;

    // 즐겨찾기 스테이션 레이아웃 변수
    private ImageView presetImage1, presetImage2, presetImage3, presetImage4, presetImage5;
    /**
     * Made visible by setupPresets and hidden at the start of populateList, which calls
     * setupPresets again when the list is a preset source.
     */
    private LinearLayout presetsLayout;

    // 플레이어 레이아웃 변수
    private LinearLayout playerLayout, spotifyLayout;
    private ImageButton stopButton, playButton, pauseButton, muteButton, volumeButton,
            openSpotifyButton, backPlayButton;
    /**
     * Its maximum is AppState.maxVol and its progress is set from AppState.volumeLevel on every
     * status poll.
     */
    private SeekBar volumeBar;
    private TextView playingText, spotifyText;

    private TextView actionText1, actionText2;
    private TextView actionTitle;
    /**
     * The action dialog views are inflated anew for every tap or long press; these fields keep the
     * latest ones so listeners and addToPresets can reach and dismiss the current dialog.
     */
    private View actionView;
    private ImageView closeButton;
    private Dialog actionDialog;

    /*
     *  기기와의 통신 결과를 리스트 메뉴로 변환 처리하는 핸들러
     * */
    private static class ResultHandler extends Handler {

        /**
         * A weak reference so a pending message does not keep a destroyed fragment in memory; a
         * message that arrives after the fragment has been collected is dropped.
         */
        private WeakReference<MediaListFragment> fragmentReference;

        ResultHandler(MediaListFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        /**
         * Routes on the result string FetchThread stored in the bundle. "OK" writes the total to
         * the subtitle and builds the rows, "Cloud Music" passes the decompressed JSON to
         * openCloudMusic, and every other value ("INVALID", "error", "Error") refetches once
         * through the static retried flag and afterwards builds the list with that value, which
         * populateList shows as the empty view.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final MediaListFragment fragment = fragmentReference.get();
            if (fragment == null) {
                return;
            }
            try {
                Bundle b = msg.getData();
                if (b != null) {
                    switch (b.getString("result", "")) {
                        case "OK":
                            // The total comes from the <item_total> of the first page and defaults
                            // to 0 when the reply had none; with a total of 42 the subtitle reads
                            // the localized label followed by " : 42".
                            int listTotal = b.getInt("total", 0);
                            String msgTotal = MediaListFragment.totalLabel + " : " + listTotal;
                            if (MediaListFragment.actionBar != null) {
                                MediaListFragment.actionBar.setSubtitle(msgTotal);
                            }
                            // 리스트를 표시 함
                            fragment.populateList(b.getString("result", ""));
                            break;
                        case "Cloud Music":
                            fragment.openCloudMusic(b.getString("json", ""));
                            break;
                        default:
                            if (!MediaListFragment.retried) {
                                MediaListFragment.retried = true;
                                // Starts a new FetchThread; its outcome arrives later as another
                                // message to this handler.
                                fragment.fetchList();
                            } else {
                                fragment.populateList(b.getString("result", ""));
                            }
                            break;
                    }
                } else {
                    // A message without data is treated like a failure: one refetch first, then
                    // the empty view.
                    if (!MediaListFragment.retried) {
                        MediaListFragment.retried = true;
                        fragment.fetchList();
                    } else {
                        fragment.populateList("");
                    }
                }
            } catch (Exception e) {
                // Any exception while routing still ends in the empty view, so the screen is not
                // left blank behind the loading view.
                fragment.populateList("");
            }
        }
    }

    /*
     *  기기와의 통신 결과를 핸들러로 전송해주는 스레드
     * */
    private class FetchThread extends Thread {

        /**
         * Runs on its own thread: fetches the first 250 items of listId, then, for an XML reply,
         * the remaining pages, and finally either schedules a single retry or sends exactly one
         * Message to messageHandler. listResult starts as "Error" and only the branches below
         * change it, so a reply without a Content-Type header is reported as "Error".
         */
        @Override
        public void run() {
            super.run();
            // 목록 조회 결과
            String listResult = "Error", urlString;
            HttpURLConnection urlConnection = null;
            InputStream inputStream;
            BufferedReader bReader;
            StringBuilder currentResponse;
            String line, response, tmpId, tmpName, tmpStatus, tmpSleepId, tmpRadId;
            // 핸들러로 전달할 번들
            Bundle listBundle = new Bundle();
            // 스레드에서 메시지를 만들어 핸들러로 전송할 메소드
            Message msg;
            /*
            오디오 기기로 목록을 조회 후 응답 형태에 따라 처리한다.
            클라우드 음원의 경우 zip 형태로 응답이 넘어 오며, 압축 해제 후 그대로 전달한다.

            그 외의 응답은 태그 이외의 특수 문자를 문자 참조로 치환한 후에 XML 파싱을 통해 목록을 구성한다.
             */
            try {
                // Pages use a 1-based start and a count of 250; the same page size drives the
                // follow-up loop further down.
                urlString = "http://" + AppState.deviceIp + "/list?id=" + listId + "&start=1&count=250";
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Every list request sends AppState.authHeader and allows 60 seconds to connect
                // and 60 seconds between reads.
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
                urlConnection.connect();
                // For HTTP error status codes getInputStream throws, which lands in the catch
                // below and reports "INVALID".
                inputStream = urlConnection.getInputStream();
                if (urlConnection.getContentType() != null) {
                    // The header must equal application/zip exactly; any other value, including
                    // one with parameters added, takes the XML branch.
                    if (urlConnection.getContentType().equals("application/zip")) {
                        // 클라우드 음원 응답 처리
                        String json;
                        // The whole body is buffered in memory in reads of up to 8000 bytes, then
                        // decompressed as GZIP and read line by line into one string.
                        byte[] byteBuffer = new byte[8000];
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        int bytesRead;
                        while ((bytesRead = inputStream.read(byteBuffer)) != -1) {
                            byteArrayOutputStream.write(byteBuffer, 0, bytesRead);
                        }
                        byte[] contentEncoded = byteArrayOutputStream.toByteArray();
                        InputStream streamInput = new ByteArrayInputStream(contentEncoded);
                        GZIPInputStream gzipInputStream = new GZIPInputStream(streamInput);
                        InputStreamReader inputStreamReader = new InputStreamReader(gzipInputStream);
                        bReader = new BufferedReader(inputStreamReader);
                        currentResponse = new StringBuilder();
                        // readLine drops line terminators, so the JSON is joined into a single
                        // line; line breaks in JSON can only sit between tokens, so the text still
                        // parses.
                        while ((line = bReader.readLine()) != null) {
                            currentResponse.append(line);
                        }
                        bReader.close();
                        inputStream.close();
                        json = currentResponse.toString();
                        // Marker that ResultHandler routes to openCloudMusic; jsonItems is not
                        // touched in this branch.
                        listResult = "Cloud Music";
                        listBundle.putString("json", json);
                    } else {
                        // 일반 응답 처리
                        // 응답 데이터 처리
                        bReader = new BufferedReader(new InputStreamReader(inputStream));
                        currentResponse = new StringBuilder();
                        while ((line = bReader.readLine()) != null) {
                            currentResponse.append(line);
                        }
                        bReader.close();
                        inputStream.close();
                        response = currentResponse.toString();
                        // 개행을 없앰
                        response = response.replaceAll("\n", "");
                        // Device errors are detected by substring before any parsing: INVALID_CMD
                        // becomes "INVALID", which the finally block retries once itself, and an
                        // <error> element becomes "error", which ResultHandler retries once.
                        if (response.contains("INVALID_CMD")) {
                            listResult = "INVALID";
                        } else if (response.contains("<error>")) {
                            listResult = "error";
                        } else {
                            // 특수 문자에 대한 encoding
                            response = response.replace("&", "&#38;");
                            // Rewrites the reply so that only the known tags stay markup and all
                            // other text parses as characters. The ampersand replacement just
                            // above has to come first, or the &#60; and &#62; references added
                            // later would have their own ampersand escaped. Example: <name>Rock &
                            // <Roll></name> becomes <name>Rock &#38; &#60;Roll&#62;</name>, which
                            // the parser reads back as the text Rock & <Roll>.
                            response = response.replace("'", "&#39;");
                            response = response.replace("\u009D", "");

                            // 태그를 임시로 전각 기호로 치환
                            response = response.replace("<?", "＜?");
                            // These swaps, beginning with the one above, put full-width brackets
                            // (U+FF1C and U+FF1E) around the XML declaration and each known tag so
                            // the blanket escaping below passes over them. A tag that is not in
                            // this list, or that carries attributes, is escaped into item text
                            // instead.
                            response = response.replace("?>", "?＞");
                            response = response.replace("<menu>", "＜menu＞");
                            response = response.replace("</menu>", "＜/menu＞");

                            response = response.replace("<item_total>", "＜item_total＞");
                            response = response.replace("</item_total>", "＜/item_total＞");

                            response = response.replace("<item_return>", "＜item_return＞");
                            response = response.replace("</item_return>", "＜/item_return＞");

                            response = response.replace("<item>", "＜item＞");
                            response = response.replace("</item>", "＜/item＞");

                            response = response.replace("<id>", "＜id＞");
                            response = response.replace("</id>", "＜/id＞");

                            response = response.replace("<name>", "＜name＞");
                            response = response.replace("</name>", "＜/name＞");

                            response = response.replace("<status>", "＜status＞");
                            response = response.replace("</status>", "＜/status＞");

                            response = response.replace("<sleep_id>", "＜sleep_id＞");
                            response = response.replace("</sleep_id>", "＜/sleep_id＞");

                            response = response.replace("<rad_id>", "＜rad_id＞");
                            response = response.replace("</rad_id>", "＜/rad_id＞");

                            // Every angle bracket still left belongs to text or to unlisted markup
                            // and becomes a numeric character reference.
                            response = response.replace("<", "&#60;");
                            response = response.replace(">", "&#62;");

                            // encoding을 통해 치환된 값 원복
                            response = response.replace("＜?", "<?");
                            response = response.replace("?＞", "?>");
                            // Puts the protected tags back as real markup. This list must name the
                            // same tags as the swap list above; a tag swapped there but not
                            // restored here would stay in full-width form and its content would
                            // not be parsed as an element.
                            response = response.replace("＜menu＞", "<menu>");
                            response = response.replace("＜/menu＞", "</menu>");

                            response = response.replace("＜item_total＞", "<item_total>");
                            response = response.replace("＜/item_total＞", "</item_total>");

                            response = response.replace("＜item_return＞", "<item_return>");
                            response = response.replace("＜/item_return＞", "</item_return>");

                            response = response.replace("＜item＞", "<item>");
                            response = response.replace("＜/item＞", "</item>");

                            response = response.replace("＜id＞", "<id>");
                            response = response.replace("＜/id＞", "</id>");

                            response = response.replace("＜name＞", "<name>");
                            response = response.replace("＜/name＞", "</name>");

                            response = response.replace("＜status＞", "<status>");
                            response = response.replace("＜/status＞", "</status>");

                            response = response.replace("＜sleep_id＞", "<sleep_id>");
                            response = response.replace("＜/sleep_id＞", "</sleep_id>");

                            response = response.replace("＜rad_id＞", "<rad_id>");
                            response = response.replace("＜/rad_id＞", "</rad_id>");

                            // 응답을 파싱하여 리스트 작성을 하기 위한 변수
                            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                            // A pull parser walks the rewritten reply; fields of the current item
                            // gather in tmpJson and are appended to fetchedItems when its </item>
                            // closes.
                            parserFactory.setNamespaceAware(true);
                            XmlPullParser xpp = parserFactory.newPullParser();
                            xpp.setInput(new StringReader(response));
                            int eventType = xpp.getEventType();
                            // tmpTotal keeps the raw <item_total> text so the paging check after
                            // the loop can read it again.
                            String tog = null, tmpTotal = null;
                            // 가져올 목록을 전체 담아둘 변수
                            JSONArray fetchedItems = new JSONArray();
                            JSONObject tmpJson = new JSONObject();

                            // XML을 순회하면서 목록 처리
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                // Only the most recent start tag is remembered, so text is filed
                                // under whatever tag opened last, and end tags other than </item>
                                // do not clear it.
                                if (eventType == XmlPullParser.START_TAG) {
                                    // tog remembers the last start tag; non-whitespace text that
                                    // follows is filed under it until another start tag appears.
                                    tog = xpp.getName();
                                } else if (eventType == XmlPullParser.TEXT && tog != null && !xpp.isWhitespace()) {
                                    switch (tog) {
                                        case "item_total":
                                            // 조회 가능한 전체 목록 수
                                            tmpTotal = xpp.getText();
                                            if (tmpTotal == null) {
                                                break;
                                            }
                                            // A non-numeric total throws, and the outer catch
                                            // turns that into an "INVALID" result.
                                            int resultTotal = Integer.parseInt(tmpTotal);
                                            listBundle.putInt("total", resultTotal);
                                            break;
                                        // Each put overwrites the key, so if an item repeats a
                                        // tag, the last value wins.
                                        case "id":
                                            // 목록 아이템 ID
                                            tmpId = xpp.getText();
                                            if (tmpId != null) {
                                                tmpJson.put("id", tmpId);
                                            }
                                            break;
                                        case "rad_id":
                                            // 라디오 아이템 ID
                                            tmpRadId = xpp.getText();
                                            if (tmpRadId != null) {
                                                tmpJson.put("rad_id", tmpRadId);
                                            }
                                            break;
                                        case "sleep_id":
                                            // 슬립 사운드 아이콘을 고르기 위한 ID
                                            tmpSleepId = xpp.getText();
                                            if (tmpSleepId != null) {
                                                tmpJson.put("sleep_id", tmpSleepId);
                                            }
                                            break;
                                        case "name":
                                            // 목록 아이템명
                                            tmpName = xpp.getText();
                                            if (tmpName != null) {
                                                tmpJson.put("name", tmpName);
                                            }
                                            break;
                                        case "status":
                                            // 목록 아이템의 상태
                                            tmpStatus = xpp.getText();
                                            if (tmpStatus != null) {
                                                tmpJson.put("status", tmpStatus);
                                            }
                                            break;
                                    }
                                } else if (eventType == XmlPullParser.END_TAG) {
                                    // An item is kept only when it carried an <id>; tmpJson is
                                    // replaced either way so fields of a dropped item never carry
                                    // into the next one.
                                    if (xpp.getName().equals("item")) {
                                        if (!tmpJson.isNull("id")) {
                                            fetchedItems.put(tmpJson);
                                        }
                                        // JSONObject 초기화
                                        tmpJson = new JSONObject();
                                    }
                                }
                                // Advances the parser and reads the new event type in two calls;
                                // the loop stops at END_DOCUMENT.
                                xpp.next();
                                eventType = xpp.getEventType();
                            }
                            // 모든 목록의 수 만큼 순회를 했는지 체크하고 아닐 경우 기기로 추가 조회처리를 함
                            if (tmpTotal != null) {
                                int listTotal = Integer.parseInt(tmpTotal);
                                if (fetchedItems.length() < listTotal) {
                                    JSONObject tmpMore = new JSONObject();
                                    // The loop below runs listTotal / 250 times and each pass asks
                                    // for the 250 items that follow those collected so far.
                                    // Example: a total of 600 with 250 items on the first page
                                    // gives 600 / 250 = 2 passes, starting at 251 and then at 501.
                                    int noOfTimes = listTotal / 250;
                                    noOfTimes = noOfTimes + 1;
                                    for (int i = 1; i < noOfTimes; i++) {
                                        int lastCount = fetchedItems.length();
                                        // The start offset is one past the number of items
                                        // collected so far, not a page count.
                                        urlString = "http://" + AppState.deviceIp + "/list?id=" + listId +
                                                "&start=" + (lastCount + 1) + "&count=250";
                                        URL urlLast = new URL(urlString);
                                        // urlConnection is reused for each page, so after the loop
                                        // it refers to the connection of the last page.
                                        urlConnection = (HttpURLConnection) urlLast.openConnection();
                                        urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                                        urlConnection.setConnectTimeout(60000);
                                        urlConnection.setReadTimeout(60000);
                                        urlConnection.connect();
                                        inputStream = urlConnection.getInputStream();
                                        // 결과 수신처리
                                        bReader = new BufferedReader(new InputStreamReader(inputStream));
                                        currentResponse = new StringBuilder();
                                        while ((line = bReader.readLine()) != null) {
                                            currentResponse.append(line);
                                        }
                                        bReader.close();
                                        inputStream.close();
                                        response = currentResponse.toString();
                                        // Later pages get the same escaping as the first page but
                                        // skip its INVALID_CMD and <error> checks.
                                        response = response.replaceAll("\n", "");

                                        // 2차 encoding
                                        response = response.replace("&", "&#38;");
                                        response = response.replace("'", "&#39;");
                                        response = response.replace("\u009D", "");

                                        // 태그를 임시로 전각 기호로 치환
                                        response = response.replace("<?", "＜?");
                                        response = response.replace("?>", "?＞");
                                        response = response.replace("<menu>", "＜menu＞");
                                        response = response.replace("</menu>", "＜/menu＞");

                                        response = response.replace("<item_total>", "＜item_total＞");
                                        response = response.replace("</item_total>", "＜/item_total＞");

                                        response = response.replace("<item_return>", "＜item_return＞");
                                        response = response.replace("</item_return>", "＜/item_return＞");

                                        response = response.replace("<item>", "＜item＞");
                                        response = response.replace("</item>", "＜/item＞");

                                        response = response.replace("<id>", "＜id＞");
                                        response = response.replace("</id>", "＜/id＞");

                                        response = response.replace("<name>", "＜name＞");
                                        response = response.replace("</name>", "＜/name＞");

                                        response = response.replace("<status>", "＜status＞");
                                        response = response.replace("</status>", "＜/status＞");

                                        response = response.replace("<sleep_id>", "＜sleep_id＞");
                                        response = response.replace("</sleep_id>", "＜/sleep_id＞");

                                        response = response.replace("<rad_id>", "＜rad_id＞");
                                        response = response.replace("</rad_id>", "＜/rad_id＞");

                                        response = response.replace("<", "&#60;");
                                        response = response.replace(">", "&#62;");

                                        // encoding을 통해 치환된 값 원복
                                        response = response.replace("＜?", "<?");
                                        response = response.replace("?＞", "?>");
                                        response = response.replace("＜menu＞", "<menu>");
                                        response = response.replace("＜/menu＞", "</menu>");

                                        response = response.replace("＜item_total＞", "<item_total>");
                                        response = response.replace("＜/item_total＞", "</item_total>");

                                        response = response.replace("＜item_return＞", "<item_return>");
                                        response = response.replace("＜/item_return＞", "</item_return>");

                                        response = response.replace("＜item＞", "<item>");
                                        response = response.replace("＜/item＞", "</item>");

                                        response = response.replace("＜id＞", "<id>");
                                        response = response.replace("＜/id＞", "</id>");

                                        response = response.replace("＜name＞", "<name>");
                                        response = response.replace("＜/name＞", "</name>");

                                        response = response.replace("＜status＞", "<status>");
                                        response = response.replace("＜/status＞", "</status>");

                                        response = response.replace("＜sleep_id＞", "<sleep_id>");
                                        response = response.replace("＜/sleep_id＞", "</sleep_id>");

                                        response = response.replace("＜rad_id＞", "<rad_id>");
                                        response = response.replace("＜/rad_id＞", "</rad_id>");

                                        // 응답을 파싱하여 리스트 작성을 하기 위한 변수
                                        parserFactory = XmlPullParserFactory.newInstance();
                                        parserFactory.setNamespaceAware(true);
                                        XmlPullParser pageParser = parserFactory.newPullParser();
                                        pageParser.setInput(new StringReader(response));
                                        int pageEventType = pageParser.getEventType();

                                        // XML을 순회하면서 추가 조회한 목록 반영 처리
                                        while (pageEventType != XmlPullParser.END_DOCUMENT) {
                                            if (pageEventType == XmlPullParser.START_TAG) {
                                                tog = pageParser.getName();
                                            } else if (pageEventType == XmlPullParser.TEXT && tog != null && !pageParser.isWhitespace()) {
                                                switch (tog) {
                                                    // Ids on later pages are not taken from the reply
                                                    // text; each new item continues the numbering of the
                                                    // last collected item. Example: after 12_249 the
                                                    // next item gets 12_250. The previous id must have
                                                    // the form prefix_number, or split or parseInt
                                                    // throws and the whole fetch reports "INVALID".
                                                    case "id":
                                                        // 추가 조회분의 ID는 마지막 아이템 번호에 이어서 부여
                                                        tmpId = pageParser.getText();
                                                        String tmpPrevId = fetchedItems.getJSONObject(fetchedItems.length() - 1).getString("id");
                                                        String[] prevIdSplit = tmpPrevId.split("_");
                                                        int prevNumber = Integer.parseInt(prevIdSplit[1]);
                                                        String prevId = prevIdSplit[0] + "_" +
                                                                (prevNumber + 1);
                                                        if (tmpId != null) {
                                                            tmpMore.put("id", prevId);
                                                        }
                                                        break;
                                                    // Only id, rad_id, name and status are copied from
                                                    // later pages; sleep_id is not read here.
                                                    case "rad_id":
                                                        tmpRadId = pageParser.getText();
                                                        if (tmpRadId != null) {
                                                            tmpMore.put("rad_id", tmpRadId);
                                                        }
                                                        break;
                                                    case "name":
                                                        tmpName = pageParser.getText();
                                                        if (tmpName != null) {
                                                            tmpMore.put("name", tmpName);
                                                        }
                                                        break;
                                                    case "status":
                                                        tmpStatus = pageParser.getText();
                                                        if (tmpStatus != null) {
                                                            tmpMore.put("status", tmpStatus);
                                                        }
                                                        break;
                                                }
                                            } else if (pageEventType == XmlPullParser.END_TAG) {
                                                // Same rule as on the first page: an item needs an
                                                // id to be kept, and tmpMore is reset after every
                                                // </item>.
                                                if (pageParser.getName().equals("item")) {
                                                    if (!tmpMore.isNull("id")) {
                                                        fetchedItems.put(tmpMore);
                                                    }
                                                    tmpMore = new JSONObject();
                                                }
                                            }
                                            pageEventType = pageParser.next();
                                        }
                                    }
                                }
                            }
                            // jsonItems is replaced only on this success path; every other outcome
                            // leaves the array onActivityCreated set up.
                            MediaListFragment.jsonItems = fetchedItems;
                            listResult = "OK";
                        }
                    }
                }
                // Closes the connection of the last request made on the success and device-error
                // paths.
                urlConnection.disconnect();
            } catch (Exception e) {
                // Any network, decompression, JSON or parsing failure becomes "INVALID" and frees
                // the busy flag so the UI accepts input again.
                listResult = "INVALID";
                MediaListFragment.actionReady = true;
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } finally {
                // INVALID 응답은 한 번만 목록 조회를 재시도한다.
                if (listResult.equals("INVALID") && !retried) {
                    // The first "INVALID" of a screen starts a new FetchThread and sends nothing,
                    // so the UI keeps waiting for the retry's own message; a second "INVALID"
                    // falls through to the else branch.
                    retried = true;
                    fetchList();
                } else {
                    // Every other result, and an "INVALID" after the retry, is delivered through
                    // messageHandler so populateList runs on the handler's thread rather than on
                    // this one.
                    listBundle.putString("result", listResult);
                    msg = new Message();
                    msg.setData(listBundle);
                    messageHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Created during construction with the no-argument Handler constructor, so it uses the looper
     * of the thread that builds the fragment, and FetchThread results are handled there.
     */
    private Handler messageHandler = new ResultHandler(this);

    public MediaListFragment() {
    }

    /**
     * Handles a refresh from the host. When R.id.fl holds a Refreshable child it is forwarded
     * there; otherwise the first refresh after onCreate clears the status text, blocks actions and
     * starts checkHotKeysPrep, which sends /back and navigates by the reply. Later refreshes only
     * show the loading view.
     */
    @Override
    public void onRefresh() {
        try {
            loadingView.setVisibility(View.VISIBLE);
            Fragment frg = getChildFragmentManager().findFragmentById(R.id.fl);
            if (frg instanceof com.welrirel.smartcontrol.Refreshable) {
                ((com.welrirel.smartcontrol.Refreshable) frg).onRefresh();
            } else {
                if (reloadPending) {
                    reloadPending = false;
                    statusText.setText("");
                    actionReady = false;
                    checkHotKeysPrep();
                }
            }
        } catch (Exception e) {
            // An exception above, for example while views are still unbound, still sends the /back
            // request.
            checkHotKeysPrep();
        }
    }

    /*
     * 즐겨찾기 스테이션 아이템 설정
     * */
    public void setupPresets() {
        // Builds the five preset buttons from AppState.hotkeyList and AppState.hotkeyCount, which
        // parseHotKeys fills. All five start disabled; a button is enabled and given a click
        // listener only when an entry exists at its index and its status is not "emptyfile".
        // Nothing changes when hotkeyCount is 0 apart from showing the layout.
        try {
            // 즐겨찾기 스테이션 레이아웃의 프리셋 아이템이 개수에 맞게 표시 처리
            presetsLayout.setVisibility(View.VISIBLE);
            int itemLength = AppState.hotkeyList.length();
            if (AppState.hotkeyCount > 0) {
                // Sets AppState.requestDone to true, which lets any polling chain waiting on that
                // flag go ahead.
                AppState.requestDone = true;
                presetImage1.setEnabled(false);
                presetImage2.setEnabled(false);
                presetImage3.setEnabled(false);
                presetImage4.setEnabled(false);
                presetImage5.setEnabled(false);
                if (AppState.hotkeyCount < 4) {
                    // Slots 4 and 5 are hidden when fewer slots exist. The loop below shows them
                    // again if hotkeyList has entries at those positions.
                    presetImage4.setVisibility(View.GONE);
                }
                if (AppState.hotkeyCount < 5) {
                    presetImage5.setVisibility(View.GONE);
                }
                // The switch covers indices 0 to 4 only. A missing name or status key throws out
                // of the loop into the ignored catch, so later buttons stay disabled.
                for (int i = 0; i < itemLength; i++) {
                    String itemName, itemStatus;
                    JSONObject jsonObject = AppState.hotkeyList.getJSONObject(i);
                    itemName = jsonObject.getString("name");
                    itemStatus = jsonObject.getString("status");
                    switch (i) {
                        case 0:
                            if (!itemStatus.equals("emptyfile")) {
                                presetImage1.setEnabled(true);
                                // The listener passes the preset id as 75_index and its 1-based
                                // position; for the third entry that is 75_2 and 3.
                                presetImage1.setOnClickListener(view -> {
                                    openPresetItem("75_0", "1", itemName, itemStatus);
                                });
                            }
                            break;
                        case 1:
                            if (!itemStatus.equals("emptyfile")) {
                                presetImage2.setEnabled(true);
                                presetImage2.setOnClickListener(view -> {
                                    openPresetItem("75_1", "2", itemName, itemStatus);
                                });
                            }
                            break;
                        case 2:
                            if (!itemStatus.equals("emptyfile")) {
                                presetImage3.setEnabled(true);
                                presetImage3.setOnClickListener(view -> {
                                    openPresetItem("75_2", "3", itemName, itemStatus);
                                });
                            }
                            break;
                        case 3:
                            presetImage4.setVisibility(View.VISIBLE);
                            if (!itemStatus.equals("emptyfile")) {
                                presetImage4.setEnabled(true);
                                presetImage4.setOnClickListener(view -> {
                                    openPresetItem("75_3", "4", itemName, itemStatus);
                                });
                            }
                            break;
                        case 4:
                            presetImage5.setVisibility(View.VISIBLE);
                            if (!itemStatus.equals("emptyfile")) {
                                presetImage5.setEnabled(true);
                                presetImage5.setOnClickListener(view -> {
                                    openPresetItem("75_4", "5", itemName, itemStatus);
                                });
                            }
                            break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * 즐겨찾기 스테이션 아이템 클릭 시 프리셋 아이템이 있는 경우 해당 스테이션을 재생 처리
     * */
    private void openPresetItem(String playId, String favPos, String playName, String status) {
        // A preset whose status is "content" opens list 75 under the preset title as a new screen;
        // any other status plays at once with listPath set to "HotKey", which makes playWithUrl
        // title the player with its lastUrl argument.
        loadingView.setVisibility(View.VISIBLE);
        // Stops pending polls without changing AppState.isLoading.
        cancelPending(false);
        if (status.equals("content")) {
            Bundle bundle = new Bundle();
            String child = "75";
            bundle.putString("child", child);
            String title = getString(R.string.preset);
            bundle.putString("path", title);
            Fragment fragment = new MediaListFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.fl, fragment);
            fragmentTransaction.commit();
        } else {
            listPath = "HotKey";
            playItem(playId, playName, favPos, "HotKey");
        }
    }

    /*
     * 검색 처리를 체크하여 알림을 표시하거나 검색을 진행하기 위한 메소드
     * */
    private void search(String queryText) {
        // Clears AppState.isLoading first. An empty query sets it again and only focuses the
        // field, forces the keyboard open and shows a hint toast; tapping row 100 uses this path
        // to open the search field.
        try {
            AppState.isLoading = false;
            if (queryText.equals("")) {
                AppState.isLoading = true;
                searchInput.requestFocus();
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                Toast.makeText(hostActivity.getApplicationContext(), getResources().getString(R.string.input_enter), Toast.LENGTH_SHORT).show();
            } else {
                // A search starts only while no other action holds actionReady. SearchStationTask
                // runs after 100 ms on pollHandler, so cancelPending can still drop it; the
                // keyboard is hidden even when the search was skipped.
                if (actionReady) {
                    actionReady = false;
                    loadingView.setVisibility(View.VISIBLE);
                    // 검색 작업을 진행하는 스레드로 검색 키워드를 전달
                    pollHandler = new Handler();
                    pollHandler.postDelayed(new SearchStationTask(MediaListFragment.this, queryText), 100);
                }
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        } catch (Exception ignored) {
            // If scheduling failed, the busy flag is released and the loading view hidden.
            actionReady = true;
            loadingView.setVisibility(View.GONE);
        }
    }

    /*
     * 즐겨찾기 스테이션 삭제를 위한 처리 메소드
     * */
    private void removePreset(String selectedPos) {
        // Clears AppState.isLoading and schedules DeleteFavoriteTask after 100 ms with the preset
        // position, which callers take from after the underscore of the row id (3 for 75_3).
        try {
            AppState.isLoading = false;
            pollHandler = new Handler();
            pollHandler.postDelayed(new DeleteFavoriteTask(this, selectedPos), 100);
        } catch (Exception ignored) {

        }
    }

    /**
     * Creates a ServiceStarter only when no pending job with the fixed id is scheduled, then
     * starts the one-second status poll. Any earlier syncHandler chain is removed first, so
     * repeated calls from setupPlayer, setupSpotify, parseVolume and togglePlayback do not stack
     * polls.
     */
    private void ensureJobAndWait() {
        try {
            // Sets AppState.isLoading, which updateStatus reads when deciding whether the loading
            // view may be hidden.
            AppState.isLoading = true;
            JobScheduler jobScheduler = (JobScheduler) hostActivity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean hasBeenScheduled = false;
            // getAllPendingJobs lists this app's pending jobs; a match on the fixed id skips
            // creating a new ServiceStarter.
            for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                if (jobInfo.getId() == 3388200) {
                    hasBeenScheduled = true;
                    break;
                }
            }
            if (!hasBeenScheduled) {
                new ServiceStarter(hostActivity);
            }
            /*
             * 잡 작업이 완료될 때까지 1초마다 상태를 갱신
             * */
            if (syncHandler != null) {
                syncHandler.removeCallbacksAndMessages(null);
            }
            // A fresh handler is used for each chain; the Runnable reposts itself on this field
            // until AppState.playerStopped is set.
            syncHandler = new Handler();
            syncHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Poll every second. When AppState.playerStopped is set, polling ends and playback
                    // is stopped. Until then the player UI is refreshed from AppState.
                    if (AppState.playerStopped) {
                        cancelPending(true);
                        requestStop();
                    } else {
                        updateStatus();
                        syncHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        } catch (Exception ex) {

        }
    }

    /*
     * 뷰를 초기화하고 전달받은 인자에 따라 목록 조회를 시작하는 메소드
     * */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds all views, wires the search box and chooses the first request from the arguments.
        // Device results are handled later on the main thread, after this method returns, so
        // totalLabel and the action bar title are in place before any result is shown.
        try {
            // Each new screen starts its own transaction here before any navigation method can
            // commit it.
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            loadingView = rootView.findViewById(R.id.ll_load);
            loadingView.setVisibility(View.VISIBLE);
            LinearLayout emptyLayout = rootView.findViewById(R.id.ll_search);
            emptyLayout.setVisibility(View.GONE);
            searchInput = rootView.findViewById(R.id.et_search);
            ImageView sendButton = rootView.findViewById(R.id.iv_send);
            ImageView resetButton = rootView.findViewById(R.id.iv_reset);
            // Both the search and the send IME actions run the search with the trimmed text and
            // report the action as handled.
            searchInput.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND) {
                    search(searchInput.getText().toString().trim());
                    handled = true;
                }
                return handled;
            });
            // The send button is visible only while the field holds text; onTextChanged and
            // afterTextChanged apply the same rule.
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (charSequence.length() > 0) {
                        sendButton.setVisibility(View.VISIBLE);
                    } else {
                        sendButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0) {
                        sendButton.setVisibility(View.VISIBLE);
                    } else {
                        sendButton.setVisibility(View.GONE);
                    }
                }
            });
            // The send button hides itself before searching and the TextWatcher shows it again
            // when the text changes.
            sendButton.setOnClickListener(view -> {
                sendButton.setVisibility(View.GONE);
                search(searchInput.getText().toString().trim());
            });
            // Emptying the field also hides the send button through the TextWatcher.
            resetButton.setOnClickListener(view -> {
                searchInput.setText("");
                searchInput.clearFocus();
            });
            statusText = rootView.findViewById(R.id.tv_stu);
            emptyText = rootView.findViewById(R.id.tv_empty);
            listView = rootView.findViewById(R.id.lv);
            // 즐겨찾기 스테이션 레이아웃 초기화
            presetsLayout = rootView.findViewById(R.id.ll_presets);
            presetImage1 = rootView.findViewById(R.id.iv_p1);
            presetImage2 = rootView.findViewById(R.id.iv_p2);
            presetImage3 = rootView.findViewById(R.id.iv_p3);
            presetImage4 = rootView.findViewById(R.id.iv_p4);
            presetImage5 = rootView.findViewById(R.id.iv_p5);
            // 스테이션 재생 레이아웃 초기화
            playerLayout = rootView.findViewById(R.id.ll_player);
            stopButton = rootView.findViewById(R.id.ib_stop);
            playButton = rootView.findViewById(R.id.ib_play);
            pauseButton = rootView.findViewById(R.id.ib_pause);
            muteButton = rootView.findViewById(R.id.ib_mute);
            volumeButton = rootView.findViewById(R.id.ib_volume);
            volumeBar = rootView.findViewById(R.id.sb);
            playingText = rootView.findViewById(R.id.tv_play_background);
            playingText.setSelected(true);

            backPlayButton = rootView.findViewById(R.id.ib_back_play);
            // 스포티파이 레이아웃 초기화
            spotifyLayout = rootView.findViewById(R.id.ll_player_spotify);
            spotifyText = rootView.findViewById(R.id.tv_play_spotify);
            openSpotifyButton = rootView.findViewById(R.id.ib_open_spotify);
            // Without arguments, or with neither a child nor a list id, the screen cancels polls
            // and returns to the main screen.
            Bundle bundle = getArguments();
            if (bundle == null) {
                cancelPending(false);
                hostActivity.goToMain();
            } else {
                childId = bundle.getString("child");
                listId = bundle.getString("list");
                listPath = bundle.getString("path");
                if (childId == null && listId == null) {
                    cancelPending(false);
                    hostActivity.goToMain();
                } else {
                    // Actions stay blocked until a result path sets actionReady again.
                    actionReady = false;
                    AppState.currentChild = childId;
                    // Starts from an empty array so a failed fetch cannot show the rows of the
                    // previous screen.
                    MediaListFragment.jsonItems = new JSONArray();
                    if (childId != null) {
                        // The search bar is shown when the id, cut before its first underscore, is
                        // a search source; for 12_3 the checked value is 12, while an id without
                        // an underscore is checked whole.
                        String hmmm = childId;
                        if (childId.contains("_")) {
                            hmmm = childId.split("_")[0];
                        }
                        if (Arrays.asList(AppState.searchSourceIds).contains(hmmm)) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        // A child id is sent through /gochild first, and the reply may supply a
                        // different listId before the list is fetched.
                        requestChild();
                    } else {
                        AppState.currentChild = listId;
                        String hmm = listId;
                        if (listId.contains("_")) {
                            hmm = listId.split("_")[0];
                        }
                        if (Arrays.asList(AppState.searchSourceIds).contains(hmm)) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        // A list id is fetched directly without /gochild.
                        fetchList();
                    }
                }
                totalLabel = getResources().getString(R.string.total);
                if (actionBar != null) {
                    if (listPath != null) {
                        actionBar.setTitle(listPath);
                    } else {
                        actionBar.setTitle("");
                    }
                    actionBar.setSubtitle("");
                }
                // Starts AppService with the fully qualified ListActivity name and the current
                // path as extras each time a valid argument set arrives.
                String childName = AppState.packageName + ".ListActivity";
                Intent backServiceIntent = new Intent();
                backServiceIntent.setClass(hostActivity, AppService.class);
                backServiceIntent.putExtra("act", childName);
                backServiceIntent.putExtra("path", listPath);
                hostActivity.startService(backServiceIntent);
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * 스포티파이 앱 오픈을 위한 메소드 (설치되어 있지 않으면 마켓으로 이동)
     * */
    private void openSpotify() {
        // Works only while no other action is running. Starting the explicit component throws when
        // that app is absent, and the catch opens its market page instead. In both cases
        // pendingHome is set, so when this fragment starts again onStart sends the user to the
        // main screen, and a ServiceStopper is created.
        if (actionReady) {
            actionReady = false;
            try {
                cancelPending(true);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"));
                startActivity(intent);
            } catch (Exception ex) {
                Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.spotify.music"));
                startActivity(intent2);
            } finally {
                AppState.pendingHome = true;
                actionReady = true;
                new ServiceStopper(hostActivity);
            }
        }
    }

    /*
     * 즐겨찾기 스테이션을 등록한 이후의 결과를 노출하기 위한 메소드
     * */
    private void showAddStationResult() {
        // Reads the /setfav reply from AppState.responseText. result starts as the whole reply and
        // is overwritten by the text of every <reson> or <rt> element, so the last such element
        // decides which toast appears.
        String response = AppState.responseText;
        try {
            // 응답을 분석하여 결과를 토스트로 표시
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();
            String tog = null, tmpReson, tmpRt, result = response;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tog = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && tog != null && !xpp.isWhitespace()) {
                    switch (tog) {
                        case "reson":
                            tmpReson = xpp.getText();
                            if (tmpReson == null) {
                                break;
                            }
                            result = tmpReson;
                            break;
                        case "rt":
                            tmpRt = xpp.getText();
                            if (tmpRt == null) {
                                break;
                            }
                            result = tmpRt;
                            break;
                    }
                }
                xpp.next();
                eventType = xpp.getEventType();
            }
            loadingView.setVisibility(View.GONE);

            // Known codes have their own messages; any other value, including a whole reply
            // without those elements, shows the generic failure toast.
            switch (result) {
                case "OK":
                    Toast.makeText(hostActivity, R.string.preset_add, Toast.LENGTH_SHORT).show();
                    break;
                case "EXIST":
                    Toast.makeText(hostActivity, R.string.preset_exist, Toast.LENGTH_SHORT).show();
                    break;
                case "NO_SUCH_STATION":
                    Toast.makeText(hostActivity, R.string.no_station_data, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(hostActivity, R.string.add_fail, Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (Exception e) {
            loadingView.setVisibility(View.GONE);
            Toast.makeText(hostActivity, R.string.add_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * 라디오 스테이션 추가 요청의 응답을 검증하는 메소드
     * */
    private void handleAddStation() {
        // Judges the /AddRadioStation reply by substring only: INVALID_CMD calls prepareNavigation
        // and exitToLaunch, a reply containing OK counts as success, and any other reply is passed
        // on as the failure value. A null reply throws and also calls exitToLaunch.
        String handlerResult = "OK";
        String hmm = AppState.responseText;
        try {
            if (hmm.contains("INVALID_CMD")) {
                handlerResult = "INVALID";
            } else if (!hmm.contains("OK")) {
                handlerResult = hmm;
            }
        } catch (Exception e) {
            hostActivity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(hostActivity);
            return;
        }
        if (handlerResult.equals("INVALID")) {
            hostActivity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(hostActivity);
        } else {
            handleAddResult(handlerResult);
        }
    }

    /*
     * 즐겨찾기 스테이션을 등록한 이후에 프리셋 데이터 재조회 및 노출을 위한 메소드
     * */
    private void handleAddResult(String result) {
        // On success list 75 opens under the preset title as a new screen so the new entry is
        // listed; any other value hides the loading view and shows the failure toast.
        try {
            if (result.equals("OK")) {
                Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.preset_add), Toast.LENGTH_SHORT).show();
                Bundle bundle = new Bundle();
                String child = "75";
                bundle.putString("child", child);
                String title = hostActivity.getResources().getString(R.string.preset);
                bundle.putString("path", title);
                Fragment fragment = new MediaListFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.fl, fragment);
                fragmentTransaction.commit();
            } else {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.add_fail), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /*
     *  재생 요청 응답에서 url을 파싱한 후 플레이어 화면으로 전환하는 메소드
     * */
    public void playWithUrl(final String stationName, final String stationUrl, final String lastUrl) {
        // Expects the reply to a play request in AppState.responseText. tmpUrl takes the text of
        // the last <url> element and stays empty when there is none. A parse failure or the exact
        // reply INVALID calls exitToLaunch; otherwise polls stop, the list may be cached and the
        // player opens.
        String response = AppState.responseText, tmpUrl = "";
        try {
            // 응답 분석
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();
            String tog = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tog = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && tog != null && !xpp.isWhitespace()) {
                    if (tog.equals("url")) {
                        tmpUrl = xpp.getText();
                    }
                }
                xpp.next();
                eventType = xpp.getEventType();
            }
        } catch (Exception e) {
            hostActivity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(hostActivity);
            return;
        }
        if (response.equals("INVALID")) {
            hostActivity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(hostActivity);
        } else {
            try {
                cancelPending(false);
                // Caching here needs an id with an underscore; for a plain id such as 75 the block
                // is skipped, and jsonItems is stored only when the prefix is a cached source.
                if (listId.contains("_")) {
                    String chack = listId.split("_")[0];
                    if (Arrays.asList(AppState.cachedSourceIds).contains(chack)) {
                        AppState.cachedItems = jsonItems;
                    }
                }
                String actTitle = stationName;
                if (listPath != null) {
                    // For presets started from the buttons, listPath is "HotKey", and lastUrl
                    // replaces stationName as the title.
                    if (listPath.equals("HotKey")) {
                        actTitle = lastUrl;
                    }
                }
                // playStation receives actTitle as its target, stationUrl as its title, the parsed
                // url and listPath as its option.
                playStation(actTitle, stationUrl, tmpUrl, listPath);
            } catch (Exception ignored) {
            }
        }
    }

    /*
     * Airable 재생 요청을 지연 실행하는 메소드
     * */
    private void startDelayedPlay(String playTarget, String title, String favPos) {
        // Shows the loading view and runs PlayUrlTask after 500 ms on pollHandler, so a
        // cancelPending before then drops the play request.
        try {
            loadingView.setVisibility(View.VISIBLE);
            pollHandler = new Handler();
            pollHandler.postDelayed(new PlayUrlTask(this, playTarget, title, favPos), 500);
        } catch (Exception ex) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Sets AppState.requestDone to true so waiting polling chains can proceed, then
            // refreshes the player texts from AppState.
            AppState.requestDone = true;
            if (AppState.playing.equals("Y")) {
                if (playingText != null) {
                    if (!AppState.playingName.equals("")) {
                        playingText.setText(AppState.playingName);
                        playingText.setSingleLine(true);
                        playingText.setSelected(true);
                        playingText.setFocusable(true);
                    }
                }
            }
            if (AppState.spotifyFlag.equals("Y")) {
                if (spotifyText != null) {
                    if (!AppState.playingName.equals("")) {
                        spotifyText.setText(AppState.playingName);
                        spotifyText.setSingleLine(true);
                        spotifyText.setSelected(true);
                        spotifyText.setFocusable(true);
                    }
                }
            }
            // pendingHome is set by openSpotify before it hands over to another app; when this
            // fragment starts again, it goes straight to the main screen.
            if (AppState.pendingHome) {
                loadingView.setVisibility(View.VISIBLE);
                cancelPending(false);
                hostActivity.goToMain();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     * 호스트 액티비티, 액션바, 키보드 관리자를 획득하고 상태 플래그를 초기화하는 메소드
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any view exists: grabs the host, turns on the up button of the shared action
        // bar, gets the keyboard manager and resets the three static flags, so every new screen
        // starts ready, with a reload pending and with one retry available.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast throws unless the host is a ListActivity.
        hostActivity = (ListActivity) getActivity();
        if (hostActivity != null) {
            actionBar = hostActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            inputManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        reloadPending = true;
        actionReady = true;
        retried = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only stores the root view; all lookups wait for onActivityCreated.
        rootView = inflater.inflate(R.layout.list, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both polling chains so no delayed Runnable of this screen runs after it is
        // destroyed.
        cancelPending(false);
    }

    /*홈(뒤로) 버튼 선택 처리*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first up-button press consumes reloadPending and cancels polls; the call to super
        // returns the Fragment default of false, so the item is not consumed here.
        if (item.getItemId() == android.R.id.home) {
            if (reloadPending) {
                reloadPending = false;
                cancelPending(false);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends /back to the device and navigates by its reply. Polls and isLoading are cleared first;
     * the chain then checks every 500 ms until AppState.requestDone is true, sends the request
     * with a 30 second timeout, and checks every 200 ms before parseNavigation reads the reply.
     */
    private void checkHotKeysPrep() {
        cancelPending(true);
        // A null childId becomes an empty string before the chain starts.
        if (childId == null) {
            childId = "";
        }
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppState.requestDone) {
                    String urlString = "http://" + AppState.deviceIp + "/back";
                    new HttpFetcher(urlString, 30000);
                    pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (AppState.requestDone) {
                                parseNavigation();
                            } else {
                                pollHandler.postDelayed(this, 200);
                            }
                        }
                    }, 500);
                } else {
                    pollHandler.postDelayed(this, 500);
                }
            }
        }, 200);
    }

    /**
     * Asks the device to enter childId with a 60 second timeout and passes the reply to
     * handleListResult. The first check runs after 100 ms and repeats every 500 ms while
     * AppState.requestDone is false; the reply check repeats every 200 ms. actionReady is released
     * before the reply is parsed.
     */
    private void requestChild() {
        try {
            AppState.isLoading = false;
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        // childId goes into the query as it stands, without URL encoding.
                        String urlString = "http://" + AppState.deviceIp + "/gochild?id=" + childId;
                        new HttpFetcher(urlString, 60000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    actionReady = true;
                                    handleListResult();
                                } else {
                                    pollHandler.postDelayed(this, 200);
                                }
                            }
                        }, 500);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
            actionReady = true;
        }
    }

    /**
     * Turns the /gochild reply into the next step. The last <id> text replaces listId, cdMenu is
     * reset to N and set to Y only when in_cd_menu is 1, and SWUpdate is copied; then
     * continueLoading fetches the list. INVALID_CMD calls exitToLaunch.
     */
    private void handleListResult() {
        String handlerResult = "";
        try {
            String tmpUrl, response = AppState.responseText;
            // A Retry reply requests the child once more. On a second Retry the parse below either
            // throws or leaves handlerResult at Retry, and both paths end in exitToLaunch.
            if (response.equals("Retry")) {
                handlerResult = "Retry";
            }
            // Retry 응답은 재시도를 이미 한 경우에만 파싱
            if (!response.equals("Retry") || retried) {
                if (response.contains("INVALID_CMD")) {
                    handlerResult = "INVALID";
                } else {
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                    XmlPullParser xpp = parserFactory.newPullParser();
                    xpp.setInput(new StringReader(response));
                    int eventType = xpp.getEventType();
                    String tog = null;
                    // Reset before parsing so a reply without in_cd_menu leaves cdMenu at N.
                    AppState.cdMenu = "N";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            tog = xpp.getName();
                        } else if (eventType == XmlPullParser.TEXT && tog != null && !xpp.isWhitespace()) {
                            switch (tog) {
                                case "id":
                                    tmpUrl = xpp.getText();
                                    if (tmpUrl != null) {
                                        listId = tmpUrl;
                                    }
                                    break;
                                case "in_cd_menu":
                                    tmpUrl = xpp.getText();
                                    if (tmpUrl != null) {
                                        if (tmpUrl.equals("1")) {
                                            AppState.cdMenu = "Y";
                                        }
                                    }
                                    break;
                                case "SWUpdate":
                                    tmpUrl = xpp.getText();
                                    AppState.swUpdate = tmpUrl;
                                    break;
                            }
                        }
                        xpp.next();
                        eventType = xpp.getEventType();
                    }
                }
            }
        } catch (Exception e) {
            hostActivity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(hostActivity);
            return;
        }
        // Only INVALID and Retry leave the normal path; an empty handlerResult continues loading.
        switch (handlerResult) {
            case "INVALID":
                hostActivity.prepareNavigation();
                AllApplication.getInstance().exitToLaunch(hostActivity);
                break;
            case "Retry":
                if (!retried) {
                    retried = true;
                    requestChild();
                } else {
                    hostActivity.prepareNavigation();
                    AllApplication.getInstance().exitToLaunch(hostActivity);
                }
                break;
            default:
                continueLoading();
                break;
        }
    }

    /*
     * 하위 메뉴 이동 응답을 받은 이후 메뉴 상태와 프리셋을 정리하고 목록을 조회하는 메소드
     * 유효한 하위 메뉴가 아니면 메인 화면으로 전환한다.
     * */
    private void continueLoading() {
        try {
            // A null child and child 1 both return to the main screen instead of loading a list.
            if (childId != null && !childId.equals("1")) {
                // A CD menu refreshes the options menu, except for child 146.
                if (AppState.cdMenu.equals("Y") && !childId.equals("146")) {
                    hostActivity.invalidateOptionsMenu();
                }
                // Presets appear when the child is a preset source and AppState.hotKey is 1.
                boolean presetsLegacy = Arrays.asList(AppState.presetSourceIds).contains(childId);
                if (presetsLegacy && AppState.hotKey.equals("1")) {
                    setupPresets();
                }
                // If the reply carried no id, the child id itself serves as listId.
                if (listId == null) {
                    listId = childId;
                }
                fetchList();
            } else {
                cancelPending(false);
                hostActivity.goToMain();
            }
        } catch (Exception ignored) {
        }
    }

    /*뒤로 이동 요청의 응답을 파싱하여 메인 화면 또는 상위 목록으로 전환하는 메소드*/
    private void parseNavigation() {
        // targetId starts as Home and becomes List when the reply has an <id> other than 1, whose
        // text becomes nextListId; with several ids, the last one that is not 1 wins. cdMenu is
        // reset and SWUpdate copied as in handleListResult.
        String response = AppState.responseText, tmpUrl, nextListId = "", targetId = "Home";
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();
            String tog = null;
            AppState.cdMenu = "N";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tog = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && tog != null && !xpp.isWhitespace()) {
                    switch (tog) {
                        case "id":
                            tmpUrl = xpp.getText();
                            if (!tmpUrl.equals("1")) {
                                targetId = "List";
                                nextListId = tmpUrl;
                            }
                            break;
                        case "in_cd_menu":
                            tmpUrl = xpp.getText();
                            if (tmpUrl != null) {
                                if (tmpUrl.equals("1")) {
                                    AppState.cdMenu = "Y";
                                }
                            }
                            break;
                        case "SWUpdate":
                            tmpUrl = xpp.getText();
                            AppState.swUpdate = tmpUrl;
                            break;
                    }
                }
                xpp.next();
                eventType = xpp.getEventType();
            }
        } catch (Exception e) {
            hostActivity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(hostActivity);
            return;
        }
        // Only the exact reply INVALID counts as failure here; other replies that fail to parse
        // were already handled in the catch.
        if (response.equals("INVALID")) {
            hostActivity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(hostActivity);
        } else {
            try {
                if (targetId.equals("Home")) {
                    // Returning home from list 171 marks AppState.playing as N.
                    if (listId.equals("171")) {
                        AppState.playing = "N";
                    }
                    hostActivity.goToMain();
                } else {
                    Bundle bundle = new Bundle();
                    // The parent is opened by list id, so the new screen skips /gochild and
                    // fetches directly.
                    bundle.putString("list", nextListId);
                    Fragment fragment = new MediaListFragment();
                    fragment.setArguments(bundle);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.replace(R.id.fl, fragment);
                    fragmentTransaction.commit();
                }
            } catch (Exception ignored) {
            }
        }
    }

    // 기기로 목록을 조회 요청하는 메소드. 목록 응답에 따라 재생 제어 UI 등에 대한 변화를 수행하게 된다.
    private void fetchList() {
        // Every call starts a new FetchThread; earlier threads are not stopped and each posts its
        // own result.
        FetchThread thread = new FetchThread();
        thread.start();
    }

    /*
     * 검색 요청의 응답을 확인한 후 검색 결과 목록(100)으로 전환하는 메소드
     * */
    final void handleResult(String result) {
        // Handles a search reply already in AppState.responseText: INVALID_CMD calls exitToLaunch,
        // anything else opens list 100 as a new screen titled with the result argument. Both paths
        // release actionReady.
        String handlerResult;
        try {
            String tmpXml = AppState.responseText;
            if (tmpXml.contains("INVALID_CMD")) {
                handlerResult = "INVALID";
            } else {
                handlerResult = "";
            }
        } catch (Exception e) {
            actionReady = true;
            hostActivity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(hostActivity);
            return;
        }
        actionReady = true;
        if (handlerResult.equals("INVALID")) {
            hostActivity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(hostActivity);
        } else {
            Bundle bundle = new Bundle();
            String child = "100";
            bundle.putString("child", child);
            String title = result;
            bundle.putString("path", title);
            Fragment fragment = new MediaListFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.fl, fragment);
            fragmentTransaction.commit();
        }
    }

    /*
     * 프리셋 삭제 요청 이후 프리셋 목록을 다시 조회하거나 현재 메뉴를 다시 불러오는 메소드
     * */
    final void refreshPresets(String position) {
        // Runs after a preset delete. When the reply contains OK, the position is below 5 and
        // AppState.hotKey is 1, /hotkeylist is fetched and parseHotKeys rebuilds the presets and
        // then reloads the child; otherwise the child is requested again at once. A hotkey reply
        // equal to Error ends the chain, and a non-numeric position throws so nothing is reloaded.
        String response = AppState.responseText;
        try {
            if (response.contains("OK") && Integer.parseInt(position) < 5 && AppState.hotKey.equals("1")) {
                String urlString = "http://" + AppState.deviceIp + "/hotkeylist";
                new HttpFetcher(urlString, 30000);
                pollHandler = new Handler();
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            if (!AppState.responseText.equals("Error")) {
                                parseHotKeys();
                            }
                        } else {
                            pollHandler.postDelayed(this, 200);
                        }
                    }
                }, 1000);
            } else {
                requestChild();
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * Airable 사용 여부에 따라 재생 요청을 분기하는 메소드
     * */
    public void playItem(String playUrl, final String title, String favPos, final String option) {
        // With useAirable Y the request goes through PlayUrlTask after 500 ms and isLoading is
        // cleared; otherwise polls stop and the player opens at once with an empty url, leaving
        // isLoading as it is.
        try {
            if (AppState.useAirable.equals("Y")) {
                cancelPending(true);
                startDelayedPlay(playUrl, title, favPos);
            } else {
                cancelPending(false);
                playStation(playUrl, title, "", option);
            }
        }catch (Exception ignored){

        }
    }

    /*
     * 플레이어 액티비티로 전환하는 메소드
     * 캐시 대상 소스의 목록인 경우 현재 목록과 CD 메뉴 상태를 보관한다.
     * */
    private void playStation(String target, String title, String url, String option) {
        // The source is listId before its first underscore. Unless the option is BPM, a cached
        // source stores jsonItems and the current cdMenu in AppState before the player opens. A
        // null listId throws and no player is opened.
        try {
            String source = listId;
            if (listId.contains("_")) {
                source = listId.split("_")[0];
            }
            if (Arrays.asList(AppState.cachedSourceIds).contains(source) && !option.equals("BPM")) {
                AppState.cachedItems = jsonItems;
                AppState.savedInCdMenu = AppState.cdMenu;
            }
            hostActivity.openPlayer(target, title, url, option);
        } catch (Exception ignored) {
        }
    }

    /*
     * 선택한 아이템을 즐겨찾기 스테이션으로 등록 요청하는 메소드
     * */
    private void addToPresets(String itemId) {
        // Registers a row as a preset after AppState.requestDone is true, checking every 300 ms,
        // and lets showAddStationResult report the outcome once the reply is in.
        try {
            loadingView.setVisibility(View.VISIBLE);
            statusText.setText(AppState.loadingMessage);
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // The row id is split at underscores; for 12_5 the request becomes
                        // /setfav?id=12&item=5&favpos=0.
                        String[] idParts = itemId.split("_");
                        String sourceId = idParts[0];
                        String itemNo = idParts[1];
                        String urlString = "http://" + AppState.deviceIp + "/setfav?id=" + sourceId + "&item=" + itemNo
                                + "&favpos=0";
                        new HttpFetcher(urlString, 30000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    showAddStationResult();
                                } else {
                                    pollHandler.postDelayed(this, 300);
                                }
                            }
                        }, 1000);
                    } else {
                        pollHandler.postDelayed(this, 300);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
        } finally {
            // The finally runs as soon as the first check is scheduled, so the dialog closes
            // before the device answers.
            actionDialog.dismiss();
        }
    }

    /*
     * 사용자가 입력한 라디오 스테이션을 기기에 추가 요청하는 메소드
     * */
    private void addRadioStation(String stationName, String stationUrl) {
        // Waits for AppState.requestDone in 500 ms steps, sends /AddRadioStation with a 30 second
        // timeout, then checks every 300 ms before handleAddStation reads the reply.
        try {
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        try {
                            // The name is form-encoded as UTF-8 and every %25 is then doubled, so
                            // a name such as 50% FM is sent as 50%25%25+FM. The url is appended as
                            // typed.
                            String encodedName = URLEncoder.encode(stationName, "UTF-8").replace("%25", "%25%25");
                            String urlString = "http://" + AppState.deviceIp + "/AddRadioStation?name=" + encodedName
                                    + "&url=" + stationUrl;
                            new HttpFetcher(urlString, 30000);
                            pollHandler = new Handler();
                            pollHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        handleAddStation();
                                    } else {
                                        pollHandler.postDelayed(this, 300);
                                    }
                                }
                            }, 1000);
                        } catch (Exception ignored) {
                        }
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
        }
    }

    /*
     * 진행 중인 폴링을 취소하는 메소드
     * */
    private void cancelPending(boolean keepLoading) {
        // Removes all callbacks from both handlers. When the flag is true AppState.isLoading is
        // also cleared. If nothing is playing the player bar is hidden; exceptions, such as
        // unbound views before onActivityCreated, are ignored.
        try {
            if (keepLoading) {
                AppState.isLoading = false;
            }
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            if (syncHandler != null) {
                syncHandler.removeCallbacksAndMessages(null);
            }
            if (AppState.playing.equals("N")) {
                playerLayout.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * 조회한 목록으로 리스트를 구성하고 아이템별 클릭/롱클릭 동작을 설정하는 메소드
     * */
    private void populateList(String result) {
        // Builds the screen from jsonItems. It always hides the presets and loading view and
        // releases actionReady; rows are built only when result is OK and jsonItems is not empty,
        // otherwise the empty text replaces the list. Presets, the player bar and the second
        // player bar are shown again according to AppState flags before the rows are built.
        try {
            presetsLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            actionReady = true;
            int length = jsonItems.length();
            if (result.equals("OK") && length > 0) {
                // The preset check uses childId when it is set and listId otherwise.
                if (AppState.hotKey.equals("1") && (childId != null
                        ? Arrays.asList(AppState.presetSourceIds).contains(childId)
                        : Arrays.asList(AppState.presetSourceIds).contains(listId))) {
                    setupPresets();
                }
                playerLayout.setVisibility(View.GONE);
                if (AppState.playing.equals("Y") && AppState.playerSupported.equals("Y")) {
                    setupPlayer();
                }
                spotifyLayout.setVisibility(View.GONE);
                if (AppState.spotifyFlag.equals("Y")) {
                    setupSpotify();
                }
                // One map per row, shared by every adapter, binder and listener below, which read
                // rows back by position.
                ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonItems.getJSONObject(i);
                    String itemId = jsonObject.getString("id");
                    String itemName = jsonObject.getString("name");
                    String itemStatus = "";
                    if (!jsonObject.isNull("status")) {
                        itemStatus = jsonObject.getString("status");
                    }
                    // bitmap stays null when no icon applies; the binders then leave that
                    // ImageView to SimpleAdapter.
                    Bitmap bitmap = null;
                    String sleepId = jsonObject.isNull("sleep_id") ? null : jsonObject.getString("sleep_id");
                    SimpleAdapter adapter;
                    // Ids without an underscore are top-level menu entries with an icon chosen by
                    // id; ids with one are child items with optional sleep icons and a more
                    // button.
                    if (!itemId.contains("_")) {
                        // 최상위 메뉴는 메뉴 ID에 맞는 아이콘을 표시
                        switch (itemId) {
                            case "75":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_fav);
                                break;
                            case "71":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_music);
                                break;
                            case "87":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_lr);
                                break;
                            case "153":
                            case "154":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_sleep);
                                break;
                            case "59":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_history);
                                break;
                            case "100":
                                // Row 100 shows the service icon only while hideServiceIcon is N.
                                if (AppState.hideServiceIcon.equals("N")) {
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_service);
                                }
                                break;
                            case "4":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_service);
                                break;
                            case "122":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_usb);
                                break;
                            case "146":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_cd);
                                break;
                            case "8":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_upnp);
                                break;
                            case "159":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud);
                                break;
                            default:
                                break;
                        }
                        // Top-level rows store no status, so the click handler later reads the
                        // string null for them and opens them as child screens.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("img", bitmap);
                        map.put("id", itemId);
                        map.put("name", itemName);
                        list.add(map);
                        // The adapter is rebuilt over the shared list on every pass and set on the
                        // ListView each time, so the adapter left in place is the one from the
                        // last pass and its column mapping binds all rows.
                        adapter = new SimpleAdapter(getActivity(), list, R.layout.list_item,
                                new String[]{"img", "name"},
                                new int[]{R.id.img_icon, R.id.tv_item});
                        // Only bitmaps are bound here; returning false lets SimpleAdapter bind the
                        // name column itself.
                        adapter.setViewBinder((view, data, textRepresentation) -> {
                            if (view instanceof ImageView && data instanceof Bitmap) {
                                ImageView iconView = (ImageView) view;
                                iconView.setImageBitmap((Bitmap) data);
                                iconView.setVisibility(View.VISIBLE);
                                return true;
                            }
                            return false;
                        });
                    } else {
                        // 슬립 사운드 아이템의 아이콘
                        if (sleepId != null) {
                            // sleep_id 1 to 8 selects an icon; other values and rows without
                            // sleep_id get none.
                            switch (sleepId) {
                                case "1":
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_birds);
                                    break;
                                case "2":
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_piano);
                                    break;
                                case "3":
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_rain);
                                    break;
                                case "4":
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_spa);
                                    break;
                                case "5":
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_space);
                                    break;
                                case "6":
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_wave);
                                    break;
                                case "7":
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_white_noise);
                                    break;
                                case "8":
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_lullaby);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // 즐겨찾기 목록은 프리셋 번호를 앞에 붙여 표시
                        String show = i < AppState.hotkeyCount && listId.equals("75")
                                ? "(" + (i + 1) + ") " + itemName : itemName;
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("img", bitmap);
                        map.put("id", itemId);
                        map.put("name", itemName);
                        // show numbers the first hotkeyCount rows of list 75; with hotkeyCount 3
                        // the first row reads (1) followed by its name, while the fourth row shows
                        // its plain name.
                        map.put("show", show);
                        map.put("status", itemStatus);
                        // Packs status and row index for the more button, for example content_4;
                        // the binder splits it again to find the row's id and name.
                        map.put("actions", itemStatus + "_" + i);
                        list.add(map);
                        // The source, listId before its first underscore, decides which more
                        // actions and long-press menus rows get.
                        String source = listId.split("_")[0];
                        adapter = new SimpleAdapter(getActivity(), list, R.layout.list_item,
                                new String[]{"img", "show", "actions"},
                                new int[]{R.id.img_icon, R.id.tv_item, R.id.iv_more});
                        // Returning true marks the view as bound here; TextViews and ImageViews
                        // with neither a bitmap nor a string return false and are bound by
                        // SimpleAdapter.
                        adapter.setViewBinder((view, data, textRepresentation) -> {
                            if (view instanceof ImageView) {
                                if (data instanceof Bitmap) {
                                    ImageView iconView = (ImageView) view;
                                    iconView.setImageBitmap((Bitmap) data);
                                    iconView.setVisibility(View.VISIBLE);
                                    return true;
                                }
                                if (data instanceof String) {
                                    // "상태_위치" 값으로 더보기 버튼 구성
                                    ImageView moreView = (ImageView) view;
                                    // actionParts[1] is the row index packed above and is used to
                                    // read the row from the shared list.
                                    String[] actionParts = textRepresentation.split("_");
                                    String rowStatus = actionParts[0];
                                    int row = Integer.parseInt(actionParts[1]);
                                    String rowItemId = String.valueOf(list.get(row).get("id"));
                                    String rowName = String.valueOf(list.get(row).get("name"));
                                    View.OnClickListener moreListener;
                                    switch (rowStatus) {
                                        case "content":
                                            // content rows outside list 75 show the button but
                                            // return before any listener is set here; in list 75
                                            // they get a dialog whose only action removes the
                                            // preset.
                                            if (!source.equals("75")) {
                                                moreView.setVisibility(View.VISIBLE);
                                                return true;
                                            }
                                            moreView.setImageResource(R.drawable.btn_action);
                                            moreView.setVisibility(View.VISIBLE);
                                            moreListener = more -> {
                                                actionView = View.inflate(getActivity(), R.layout.actions, null);
                                                actionTitle = actionView.findViewById(R.id.tv_act_title);
                                                actionText1 = actionView.findViewById(R.id.tv_act1);
                                                closeButton = actionView.findViewById(R.id.iv_close);
                                                actionTitle.setText(rowName);
                                                actionText1.setVisibility(View.VISIBLE);
                                                Dialog dialog = new Dialog(hostActivity,
                                                        R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                                closeButton.setOnClickListener(close -> dialog.dismiss());
                                                actionText1.setText(R.string.preset_remove);
                                                actionText1.setOnClickListener(remove -> {
                                                    try {
                                                        loadingView.setVisibility(View.VISIBLE);
                                                        // The preset position is the number after the
                                                        // underscore of the row id.
                                                        removePreset(rowItemId.split("_")[1]);
                                                    } catch (Exception ignored) {
                                                    } finally {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialog.setContentView(actionView);
                                                dialog.setCancelable(false);
                                                dialog.show();
                                            };
                                            break;
                                        // Empty slots get no more button.
                                        case "emptyfile":
                                            moreView.setVisibility(View.GONE);
                                            return true;
                                        default:
                                            // Other statuses: list 75 offers play and remove, the
                                            // listed sources get no button, and every other source
                                            // offers play and add to presets.
                                            switch (source) {
                                                case "75":
                                                    moreView.setImageResource(R.drawable.btn_action);
                                                    moreView.setVisibility(View.VISIBLE);
                                                    moreListener = more -> {
                                                        try {
                                                            actionView = View.inflate(getActivity(), R.layout.actions, null);
                                                            actionTitle = actionView.findViewById(R.id.tv_act_title);
                                                            actionText1 = actionView.findViewById(R.id.tv_act1);
                                                            actionText2 = actionView.findViewById(R.id.tv_act2);
                                                            closeButton = actionView.findViewById(R.id.iv_close);
                                                            actionTitle.setText(rowName);
                                                            actionText2.setVisibility(View.VISIBLE);
                                                            actionDialog = new Dialog(hostActivity,
                                                                    R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                                            closeButton.setOnClickListener(close -> actionDialog.dismiss());
                                                            actionText1.setText(R.string.play);
                                                            actionText1.setOnClickListener(play -> {
                                                                try {
                                                                    cancelPending(false);
                                                                    // listPath is passed on as the play option.
                                                                    playItem(rowItemId, rowName, "", listPath);
                                                                } catch (Exception ignored) {
                                                                } finally {
                                                                    actionDialog.dismiss();
                                                                }
                                                            });
                                                            actionText2.setText(R.string.preset_remove);
                                                            actionText2.setOnClickListener(remove -> {
                                                                try {
                                                                    loadingView.setVisibility(View.VISIBLE);
                                                                    removePreset(rowItemId.split("_")[1]);
                                                                } catch (Exception ignored) {
                                                                } finally {
                                                                    actionDialog.dismiss();
                                                                }
                                                            });
                                                            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                            actionDialog.setContentView(actionView);
                                                            actionDialog.setCancelable(false);
                                                            actionDialog.show();
                                                        } catch (Exception ignored) {
                                                        }
                                                    };
                                                    break;
                                                case "7":
                                                case "8":
                                                case "122":
                                                case "146":
                                                case "154":
                                                case "171":
                                                    moreView.setVisibility(View.GONE);
                                                    return true;
                                                default:
                                                    moreView.setImageResource(R.drawable.btn_action);
                                                    moreView.setVisibility(View.VISIBLE);
                                                    // This branch sets its own listener and re-reads id
                                                    // and name from the list when tapped, so it returns
                                                    // before the shared assignment below.
                                                    moreView.setOnClickListener(more -> {
                                                        String clickedId = String.valueOf(list.get(row).get("id"));
                                                        String clickedName = String.valueOf(list.get(row).get("name"));
                                                        actionView = View.inflate(getActivity(), R.layout.actions, null);
                                                        actionTitle = actionView.findViewById(R.id.tv_act_title);
                                                        actionText1 = actionView.findViewById(R.id.tv_act1);
                                                        actionText2 = actionView.findViewById(R.id.tv_act2);
                                                        closeButton = actionView.findViewById(R.id.iv_close);
                                                        actionTitle.setText(clickedName);
                                                        actionText2.setVisibility(View.VISIBLE);
                                                        actionDialog = new Dialog(hostActivity,
                                                                R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                                        closeButton.setOnClickListener(close -> actionDialog.dismiss());
                                                        actionText1.setText(R.string.play);
                                                        actionText1.setOnClickListener(play -> {
                                                            try {
                                                                playItem(clickedId, clickedName, "", listPath);
                                                            } catch (Exception ignored) {
                                                            } finally {
                                                                actionDialog.dismiss();
                                                            }
                                                        });
                                                        actionText2.setText(R.string.preset_add);
                                                        actionText2.setOnClickListener(add -> addToPresets(clickedId));
                                                        actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                        actionDialog.setContentView(actionView);
                                                        actionDialog.setCancelable(false);
                                                        actionDialog.show();
                                                    });
                                                    return true;
                                            }
                                            break;
                                    }
                                    // Reached only from the two list 75 branches, which are the
                                    // ones that assign moreListener.
                                    moreView.setOnClickListener(moreListener);
                                    return true;
                                }
                            }
                            return false;
                        });
                    }
                    // Like the adapter, the item click listener below is replaced on every pass
                    // with the same logic over the same list, so the last assignment is the one in
                    // effect.
                    listView.setAdapter(adapter);
                    // Row taps by id, then status: 100 focuses the search field, 14 opens the
                    // add-station form, a file plays, an empty slot does nothing, a content row in
                    // list 75 shows a not-supported notice, and any other row, including top-level
                    // rows without status, opens as a new child screen.
                    listView.setOnItemClickListener((parent, clickedView, position, clickedRowId) -> {
                        try {
                            String clickedId = String.valueOf(list.get(position).get("id"));
                            String clickedName = String.valueOf(list.get(position).get("name"));
                            String clickedStatus = String.valueOf(list.get(position).get("status"));
                            switch (clickedId) {
                                case "100":
                                    // 검색 메뉴는 검색 입력창으로 포커스 이동
                                    search("");
                                    break;
                                case "14":
                                    // 라디오 스테이션 직접 추가 다이얼로그
                                    if (actionReady) {
                                        // The form holds actionReady while it is open; closing it
                                        // or an exception in save releases the flag, and a valid
                                        // save hands the work to addRadioStation.
                                        actionReady = false;
                                        View addView = View.inflate(getActivity(), R.layout.add_new, null);
                                        TextView titleView = addView.findViewById(R.id.tv_title);
                                        TextView resetView = addView.findViewById(R.id.tv_reset);
                                        TextView saveView = addView.findViewById(R.id.tv_ok);
                                        ImageView closeView = addView.findViewById(R.id.iv_close);
                                        EditText nameInput = addView.findViewById(R.id.edit_radio);
                                        EditText urlInput = addView.findViewById(R.id.edit_url);
                                        titleView.setText(clickedName);
                                        Dialog dialog = new Dialog(hostActivity,
                                                R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                        closeView.setOnClickListener(closed -> {
                                            try {
                                                actionReady = true;
                                                if (inputManager != null) {
                                                    inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                                                }
                                            } catch (Exception ignored) {
                                            } finally {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(addView);
                                        saveView.setText(R.string.save);
                                        saveView.setOnClickListener(saved -> {
                                            try {
                                                String stationName = nameInput.getText().toString();
                                                String stationUrl = urlInput.getText().toString();
                                                String columnMessage = getResources().getString(R.string.pls_enter_column);
                                                Toast toast;
                                                if (nameInput.length() == 0) {
                                                    // The localized template has a * that is replaced by
                                                    // the label of the missing field.
                                                    errorText = columnMessage.replace("*", getResources().getString(R.string.station));
                                                    nameInput.requestFocus();
                                                    toast = Toast.makeText(hostActivity, errorText, Toast.LENGTH_SHORT);
                                                } else if (urlInput.length() != 0) {
                                                    if (urlInput.length() > 10 && (stationUrl.contains("http://")
                                                            || stationUrl.contains("https://") || stationUrl.contains("mms://")
                                                            || stationUrl.contains("rtsp://"))) {
                                                        if (inputManager != null) {
                                                            inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                                                        }
                                                        dialog.dismiss();
                                                        loadingView.setVisibility(View.VISIBLE);
                                                        statusText.setText(AppState.loadingMessage);
                                                        // The form is already dismissed and the loading view
                                                        // shown before the request chain starts.
                                                        addRadioStation(stationName, stationUrl);
                                                        return;
                                                    }
                                                    errorText = getResources().getString(R.string.incorrect_url)
                                                            + "\n(http://, https://, mms://, rtsp://)";
                                                    toast = Toast.makeText(hostActivity, errorText, Toast.LENGTH_SHORT);
                                                } else {
                                                    errorText = columnMessage.replace("*", getResources().getString(R.string.url));
                                                    urlInput.requestFocus();
                                                    toast = Toast.makeText(hostActivity, errorText, Toast.LENGTH_SHORT);
                                                }
                                                toast.show();
                                            } catch (Exception ex) {
                                                actionReady = true;
                                                dialog.dismiss();
                                            }
                                        });
                                        resetView.setOnClickListener(reset -> {
                                            nameInput.setText(null);
                                            urlInput.setText(null);
                                        });
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        nameInput.requestFocus();
                                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    }
                                    break;
                                default:
                                    if (inputManager != null) {
                                        inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                                    }
                                    // status is the string stored in the row map, so rows without
                                    // a status key compare as null here.
                                    switch (clickedStatus) {
                                        case "file":
                                            playItem(clickedId, clickedName, "", listPath);
                                            break;
                                        case "emptyfile":
                                            break;
                                        default:
                                            if (listId.equals("75") && clickedStatus.equals("content")) {
                                                // 재생할 수 없는 즐겨찾기 항목 안내
                                                View alertView = View.inflate(getActivity(), R.layout.alert, null);
                                                TextView alertTitle = alertView.findViewById(R.id.tv_alert_title);
                                                TextView alertMessage = alertView.findViewById(R.id.tv_alert_msg);
                                                TextView okView = alertView.findViewById(R.id.tv_ok);
                                                ImageView closeView = alertView.findViewById(R.id.iv_close);
                                                alertTitle.setText(clickedName);
                                                alertMessage.setText(R.string.no_support);
                                                Dialog dialog = new Dialog(hostActivity,
                                                        R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                                closeView.setOnClickListener(closed -> dialog.dismiss());
                                                okView.setText(R.string.ok);
                                                okView.setOnClickListener(confirmed -> dialog.dismiss());
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialog.setContentView(alertView);
                                                dialog.setCancelable(false);
                                                dialog.show();
                                            } else {
                                                // The row id becomes the child argument, so the new
                                                // screen goes through /gochild, and the row name
                                                // becomes its title.
                                                cancelPending(false);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("child", clickedId);
                                                bundle.putString("path", clickedName);
                                                Fragment fragment = new MediaListFragment();
                                                fragment.setArguments(bundle);
                                                fragmentTransaction.addToBackStack(null);
                                                fragmentTransaction.replace(R.id.fl, fragment);
                                                fragmentTransaction.commit();
                                            }
                                            break;
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            actionReady = true;
                        }
                    });
                    // Long-press menus depend on this row's status and the list source. A
                    // listener, once set, stays for the whole list: in list 75 any non-empty row
                    // sets it, elsewhere a row with status file does, and the listed sources get
                    // none.
                    if (!itemStatus.equals("emptyfile")) {
                        String listSource = listId.split("_")[0];
                        switch (listSource) {
                            // This branch also rewrites the static childId to 75, which later
                            // preset checks in populateList and continueLoading read.
                            case "75":
                                // 즐겨찾기 목록의 롱클릭 메뉴
                                childId = "75";
                                listView.setOnItemLongClickListener((parent, pressedView, position, pressedRowId) -> {
                                    String pressedId = String.valueOf(list.get(position).get("id"));
                                    String pressedName = String.valueOf(list.get(position).get("name"));
                                    TextView removeView;
                                    View.OnClickListener removeListener;
                                    // content presets offer removal only; other presets offer play
                                    // and removal.
                                    if (String.valueOf(list.get(position).get("status")).equals("content")) {
                                        actionView = View.inflate(getActivity(), R.layout.actions, null);
                                        actionTitle = actionView.findViewById(R.id.tv_act_title);
                                        actionText1 = actionView.findViewById(R.id.tv_act1);
                                        closeButton = actionView.findViewById(R.id.iv_close);
                                        actionTitle.setText(pressedName);
                                        actionDialog = new Dialog(hostActivity,
                                                R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                        closeButton.setOnClickListener(close -> actionDialog.dismiss());
                                        actionText1.setText(R.string.preset_remove);
                                        removeView = actionText1;
                                        removeListener = remove -> {
                                            try {
                                                loadingView.setVisibility(View.VISIBLE);
                                                removePreset(pressedId.split("_")[1]);
                                            } catch (Exception ignored) {
                                            } finally {
                                                actionDialog.dismiss();
                                            }
                                        };
                                    } else {
                                        actionView = View.inflate(getActivity(), R.layout.actions, null);
                                        actionTitle = actionView.findViewById(R.id.tv_act_title);
                                        actionText1 = actionView.findViewById(R.id.tv_act1);
                                        actionText2 = actionView.findViewById(R.id.tv_act2);
                                        closeButton = actionView.findViewById(R.id.iv_close);
                                        actionTitle.setText(pressedName);
                                        actionText2.setVisibility(View.VISIBLE);
                                        actionDialog = new Dialog(hostActivity,
                                                R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                        closeButton.setOnClickListener(close -> actionDialog.dismiss());
                                        actionText1.setText(R.string.play);
                                        actionText1.setOnClickListener(play -> {
                                            try {
                                                playItem(pressedId, pressedName, "", listPath);
                                            } catch (Exception ignored) {
                                            } finally {
                                                actionDialog.dismiss();
                                            }
                                        });
                                        actionText2.setText(R.string.preset_remove);
                                        removeView = actionText2;
                                        removeListener = remove -> {
                                            try {
                                                loadingView.setVisibility(View.VISIBLE);
                                                removePreset(pressedId.split("_")[1]);
                                            } catch (Exception ignored) {
                                            } finally {
                                                actionDialog.dismiss();
                                            }
                                        };
                                    }
                                    removeView.setOnClickListener(removeListener);
                                    actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    actionDialog.setContentView(actionView);
                                    actionDialog.setCancelable(false);
                                    actionDialog.show();
                                    // Returning true consumes the long press, so no item click
                                    // follows it.
                                    return true;
                                });
                                break;
                            case "7":
                            case "8":
                            case "122":
                            case "146":
                            case "154":
                            case "171":
                                break;
                            default:
                                if (itemStatus.equals("file")) {
                                    // 재생 가능한 파일 목록의 롱클릭 메뉴
                                    listView.setOnItemLongClickListener((parent, pressedView, position, pressedRowId) -> {
                                        String pressedId = String.valueOf(list.get(position).get("id"));
                                        String pressedName = String.valueOf(list.get(position).get("name"));
                                        // The listener ignores empty slots but still returns true,
                                        // so a long press on one does nothing and triggers no
                                        // click.
                                        if (!String.valueOf(list.get(position).get("status")).equals("emptyfile")) {
                                            actionView = View.inflate(getActivity(), R.layout.actions, null);
                                            actionTitle = actionView.findViewById(R.id.tv_act_title);
                                            actionText1 = actionView.findViewById(R.id.tv_act1);
                                            actionText2 = actionView.findViewById(R.id.tv_act2);
                                            closeButton = actionView.findViewById(R.id.iv_close);
                                            actionTitle.setText(pressedName);
                                            actionText2.setVisibility(View.VISIBLE);
                                            actionDialog = new Dialog(hostActivity,
                                                    R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                            closeButton.setOnClickListener(close -> actionDialog.dismiss());
                                            actionText1.setText(R.string.play);
                                            actionText1.setOnClickListener(play -> {
                                                try {
                                                    playItem(pressedId, pressedName, "", listPath);
                                                } catch (Exception ignored) {
                                                } finally {
                                                    actionDialog.dismiss();
                                                }
                                            });
                                            actionText2.setText(R.string.preset_add);
                                            actionText2.setOnClickListener(add -> addToPresets(pressedId));
                                            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            actionDialog.setContentView(actionView);
                                            actionDialog.setCancelable(false);
                                            actionDialog.show();
                                        }
                                        return true;
                                    });
                                }
                                break;
                        }
                    }
                }
            } else {
                // Shown when the result is not OK or the list is empty.
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Also covers any exception while building rows, such as a row without a name.
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    // 클라우드 음원 목록 화면으로 전환하는 메소드
    private void openCloudMusic(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("path", listPath);
        bundle.putString("json", json);
        bundle.putBoolean("home", true);
        // The decompressed JSON, the current path and home set to true are handed to
        // AirableListFragment in the same container.
        Fragment fragment = new AirableListFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.fl, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /*미디어 플레이어 UI 구성을 위한 메소드*/
    public void setupPlayer(){
        // Sets up the player bar for AppState.playingId. A versionNumber below the threshold in
        // the code, or a source prefix outside versionCheckIds, gets only a stop button; otherwise
        // play shows when sourceId is 9 and pause for other sources. The status poll is started at
        // the end.
        try {
            String playId = AppState.playingId.split("_")[0];
            if ((AppState.versionNumber < 20191224) || (!Arrays.asList(AppState.versionCheckIds).contains(playId))) {
                stopButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
            } else {
                stopButton.setVisibility(View.GONE);
                if(!AppState.sourceId.equals("9")){
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }else{
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            }
            // CD menus never show the stop button.
            if (AppState.cdMenu.equals("Y")) {
                stopButton.setVisibility(View.GONE);
            }
            playerLayout.setVisibility(View.VISIBLE);
            actionReady = true;
            // With bpmEnabled, tapping the bar or the back-play button reopens what is playing:
            // through openMusic when a linked service is set, otherwise through playStation with
            // option BPM, which skips list caching. Both take actionReady first.
            if((AppState.bpmEnabled.equals("Y"))){
                playerLayout.setOnClickListener(view -> {
                    if (actionReady) {
                        actionReady = false;
                        cancelPending(false);
                        String tmpTarget = AppState.playingId;
                        if(!AppState.linkedService.equals("")){
                            String tmpId = AppState.linkedService;
                            int tmpStartAt = 1;
                            String tmpTitle = AppState.playingName;
                            String tmpSub = AppState.playingFile;
                            String tmpListPath = "BPM";
                            hostActivity.openMusic(tmpId, tmpStartAt, tmpTitle, tmpSub, tmpListPath);
                        }else{
                            String tmpAction = "BPM";
                            String tmpTitle = AppState.playingName;
                            String tmpSub = AppState.playingFile;
                            playStation(tmpTarget, tmpTitle, tmpSub, tmpAction);
                        }
                    }
                });
                backPlayButton.setVisibility(View.VISIBLE);
                backPlayButton.setOnClickListener(view -> {
                    if (actionReady) {
                        actionReady = false;
                        cancelPending(false);
                        String tmpTarget = AppState.playingId;
                        if(!AppState.linkedService.equals("")){
                            String tmpId = AppState.linkedService;
                            int tmpStartAt = 1;
                            String tmpTitle = AppState.playingName;
                            String tmpSub = AppState.playingFile;
                            String tmpListPath = "BPM";
                            hostActivity.openMusic(tmpId, tmpStartAt, tmpTitle, tmpSub, tmpListPath);
                        }else {
                            String tmpAction = "BPM";
                            String tmpTitle = AppState.playingName;
                            String tmpSub = AppState.playingFile;
                            playStation(tmpTarget, tmpTitle, tmpSub, tmpAction);
                        }
                    }
                });
            }
            // Stop clears isLoading and polls, and requestStop releases actionReady once the
            // device is done.
            stopButton.setOnClickListener(view -> {
                if (actionReady) {
                    actionReady = false;
                    cancelPending(true);
                    requestStop();
                }
            });
            // Both buttons end in togglePlayback, which sends the same PlayPause command; the
            // argument only decides which button shows next.
            playButton.setOnClickListener(view -> {
                if (actionReady) {
                    actionReady = false;
                    togglePlayback("play");
                }
            });
            pauseButton.setOnClickListener(view -> {
                if (actionReady) {
                    actionReady = false;
                    togglePlayback("pause");
                }
            });
            // 볼륨 조절 버튼 구성
            ImageButton initButton;
            // muteState 1 hides the volume button so only the mute button shows; any other value
            // shows the volume button instead.
            if (AppState.muteState == 1) {
                initButton = volumeButton;
            } else {
                initButton = muteButton;
            }
            initButton.setVisibility(View.GONE);
            // Touch events are used instead of clicks: pressing pauses polling, releasing flips
            // the buttons and sends setvol with the current volume and mute 0. Returning true
            // consumes every event.
            muteButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (actionReady) {
                        cancelPending(true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (actionReady) {
                        actionReady = false;
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                        // 음소거 해지 버튼 터치시
                        commandUrl = "http://DDD/setvol?vol=" + AppState.volumeLevel + "&mute=0";
                        // The host part DDD is swapped for AppState.deviceIp in sendVolume;
                        // parseVolume also forwards this URL to linked devices.
                        sendVolume();
                    }
                }
                return true;
            });
            volumeButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (actionReady) {
                        cancelPending(true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (actionReady) {
                        actionReady = false;
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        // 음소거 설정 버튼 터치 시
                        commandUrl = "http://DDD/setvol?vol=" + AppState.volumeLevel + "&mute=1";
                        // Mirror of the mute button: releasing sends the current volume with mute
                        // 1.
                        sendVolume();
                    }
                }
                return true;
            });
            // The bar range comes from AppState.maxVol, so progress values are device volume
            // steps.
            volumeBar.setMax(AppState.maxVol);
            volumeBar.setProgress(AppState.volumeLevel);
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Only rebuilds commandUrl; the request is sent from onStopTrackingTouch.
                    // Position 0 also sets mute 1, so dragging to zero builds vol=0&mute=1 while
                    // 12 builds vol=12&mute=0. setProgress from updateStatus runs this callback
                    // too and rewrites commandUrl without sending it.
                    int volumeBar = seekBar.getProgress();
                    int tempMute = 0;
                    if (volumeBar == 0) {
                        tempMute = 1;
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }
                    commandUrl = "http://DDD/setvol?vol=" + i + "&mute=" + tempMute;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Starting a drag stops the status poll so updateStatus does not move the bar
                    // under the finger.
                    if (actionReady) {
                        cancelPending(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (actionReady) {
                        actionReady = false;
                        sendVolume();
                    }
                }
            });
            playingText.setText(AppState.playingName);
            playingText.setSingleLine(true);
            playingText.setSelected(true);
            playingText.setFocusable(true);
            // Starts the one-second status poll that keeps this bar in step with AppState.
            ensureJobAndWait();
        }catch (Exception ignored){

        }
    }

    /*스포티파이용 플레이어 UI 구성을 위한 메소드*/
    public void setupSpotify() {
        // Shows the second player bar with the playing name; tapping its text or its button calls
        // openSpotify, and the status poll starts as for the main bar.
        try {
            spotifyLayout.setVisibility(View.VISIBLE);
            if (!AppState.playingName.equals("")) {
                spotifyText.setText(AppState.playingName);
                spotifyText.setSelected(true);
            }
            spotifyText.setOnClickListener(view -> {
                openSpotify();
            });
            openSpotifyButton.setOnClickListener(view -> {
                openSpotify();
            });

            ensureJobAndWait();
        } catch (Exception ignored) {

        }
    }

    /**
     * Rebuilds AppState.hotkeyList from the /hotkeylist reply: item_return gives hotkeyCount,
     * capped at 5 so a value of 7 becomes 5, and each <item> with a name is appended while fewer
     * than five are stored. The finally always calls requestChild so the current screen reloads
     * with the new presets.
     */
    private void parseHotKeys() {
        String tmpUrl, response = AppState.responseText;
        String strItemName = "", strStatus = "";
        try {
            AppState.hotkeyList = new JSONArray();
            JSONObject tmpJson = new JSONObject();
            XmlPullParserFactory serverParser = XmlPullParserFactory.newInstance();
            serverParser.setNamespaceAware(true);
            XmlPullParser server = serverParser.newPullParser();
            server.setInput(new StringReader(response));
            int eventType = server.getEventType();
            String tog = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tog = server.getName();
                } else if (eventType == XmlPullParser.TEXT && tog != null && !server.isWhitespace()) {
                    switch (tog) {
                        case "item_return":
                            tmpUrl = server.getText();
                            AppState.hotkeyCount = Integer.parseInt(tmpUrl);
                            if (AppState.hotkeyCount > 5) {
                                AppState.hotkeyCount = 5;
                            }
                            break;
                        case "name":
                            strItemName = server.getText();
                            if (strItemName == null) {
                                strItemName = getString(R.string.empty);
                            }
                            // Once five items are stored, later items collect no name and are
                            // therefore never appended.
                            if (AppState.hotkeyList.length() < 5) {
                                tmpJson.put("name", strItemName);
                            }
                            break;
                        case "status":
                            strStatus = server.getText();
                            if (strStatus == null) {
                                strStatus = "emptyfile";
                            }
                            if (AppState.hotkeyList.length() < 5) {
                                tmpJson.put("status", strStatus);
                            }
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = server.getName();
                    switch (endTag) {
                        case "item":
                            // Items without a name are skipped, and tmpJson is reset after every
                            // </item> either way.
                            if (!tmpJson.isNull("name")) {
                                AppState.hotkeyList.put(tmpJson);
                            }
                            tmpJson = new JSONObject();
                            break;
                    }
                }
                server.next();
                eventType = server.getEventType();
            }
        } catch (Exception ignored) {
        } finally {
            requestChild();
        }
    }

    /**
     * Shows the stop text and waits for AppState.requestDone in 500 ms steps before creating a
     * StopRequester, then waits again in 500 ms steps; when done it hides the player bar and
     * loading view, marks AppState.playing N and releases actionReady.
     */
    private void requestStop() {
        try {
            loadingView.setVisibility(View.VISIBLE);
            playingText.setText(R.string.stop);
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        new StopRequester();
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    actionReady = true;
                                    playerLayout.setVisibility(View.GONE);
                                    loadingView.setVisibility(View.GONE);
                                    AppState.playing = "N";
                                } else {
                                    pollHandler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception ignored) {
            loadingView.setVisibility(View.GONE);
            actionReady = true;
        }
    }

    /**
     * Copies <vol> and <mute> from the setvol reply into AppState. The finally always releases
     * actionReady and restarts the status poll that sendVolume stopped.
     */
    private void parseVolume() {
        try {
            String response = AppState.responseText, tmpUrl;
            // 볼륨 정보 분석
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();
            String tog = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tog = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && tog != null && !xpp.isWhitespace()) {
                    switch (tog) {
                        case "vol":
                            tmpUrl = xpp.getText();
                            if (tmpUrl != null) {
                                AppState.volumeLevel = Integer.parseInt(tmpUrl);
                            }
                            break;
                        case "mute":
                            tmpUrl = xpp.getText();
                            if (tmpUrl != null) {
                                AppState.muteState = Integer.parseInt(tmpUrl);
                            }
                            break;
                    }
                }
                xpp.next();
                eventType = xpp.getEventType();
            }
            // 연결된 기기가 있으면 동일한 볼륨 명령을 전달
            if (AppState.multiRoomIps.size() > 0) {
                // When linked devices exist, the same commandUrl, host DDD included, is passed to
                // DeviceCommand.
                new DeviceCommand("vol", MediaListFragment.commandUrl);
            }
        } catch (Exception ignored) {
        } finally {
            actionReady = true;
            ensureJobAndWait();
        }
    }

    /**
     * Runs every second from ensureJobAndWait and copies AppState into the player bars. The
     * loading view is hidden only while the player is not busy and isLoading is true. A pending
     * notice cancels polls and goes to handleSpotifyNotice before the bars are updated.
     */
    private void updateStatus() {
        if (!AppState.playerBusy && AppState.isLoading) {
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (!AppState.pendingNotice.equals("")) {
            cancelPending(false);
            handleSpotifyNotice(AppState.pendingNotice);
        }
        actionReady = true;
        // 볼륨에 대한 값 처리 및 defualtView에 대한 화면 구성
        volumeBar.setProgress(AppState.volumeLevel);
        // Volume and mute buttons follow AppState on every poll, overriding any change the user
        // made that has not been confirmed.
        if (AppState.muteState == 1) {
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        } else {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }
        // 재생/일시정지를 지원하는 소스인 경우 재생 상태에 맞게 버튼 표시
        String currentChild = AppState.playingId.split("_")[0];
        // Play and pause follow sourceId only for sources that pass the same version check as
        // setupPlayer: play shows when sourceId is 9, pause otherwise.
        if ((AppState.versionNumber >= 20191224) && (Arrays.asList(AppState.versionCheckIds).contains(currentChild))) {
            if(AppState.sourceId.equals("9")){
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }else{
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        // sourceId 1 or 3 shows the connecting text and 99 shows please wait, on the second bar
        // when its flag is Y and on the main bar otherwise; other values show playingName.
        switch (AppState.sourceId) {
            case "1":
            case "3":
                if (AppState.spotifyFlag.equals("Y")) {
                    spotifyText.setText(R.string.connecting);
                } else {
                    playingText.setText(R.string.connecting);
                }
                break;
            case "99":
                if (AppState.spotifyFlag.equals("Y")) {
                    spotifyText.setText(R.string.pls_wait);
                } else {
                    playingText.setText(R.string.pls_wait);
                }
                break;
            default:
                if (!AppState.playingName.equals("")) {
                    if (AppState.spotifyFlag.equals("Y")) {
                        // When the second bar's text changed, the method returns right after
                        // updating it, and the main bar text is updated on a later poll.
                        if (!spotifyText.getText().equals(AppState.playingName)) {
                            spotifyText.setText(AppState.playingName);
                            return;
                        }
                    }
                    if (!playingText.getText().equals(AppState.playingName)) {
                        playingText.setText(AppState.playingName);
                    }
                }
                break;
        }
    }

    /**
     * Flips the buttons at once (pause shows play, play shows pause) and shows please wait.
     * Grouped devices get the PlayPause command through DeviceCommand first when multiPlay is Y;
     * the device itself gets it once AppState.requestDone is true. After the reply, actionReady is
     * released and the status poll resumes, resetting the buttons from AppState.
     */
    private void togglePlayback(String playaction) {
        try {
            AppState.isLoading = false;
            loadingView.setVisibility(View.VISIBLE);
            playingText.setText(R.string.pls_wait);
            if (playaction.equals("pause")) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
            if ((AppState.multiPlay.equals("Y")) && (AppState.multiRoomIps.size() > 0)) {
                new DeviceCommand("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
            }
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        String urlString = "http://" + AppState.deviceIp + "/PlayOP?cmd=PlayPause";
                        new HttpFetcher(urlString, 30000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    actionReady = true;
                                    ensureJobAndWait();
                                } else {
                                    pollHandler.postDelayed(this, 200);
                                }
                            }
                        }, 1000);
                    } else {
                        pollHandler.postDelayed(this, 200);
                    }
                }
            }, 300);
        } catch (Exception ex) {
            loadingView.setVisibility(View.GONE);
            actionReady = true;
        }
    }

    /**
     * Needs both commandUrl and AppState.deviceIp; otherwise it only releases actionReady. Polls
     * are cleared, then the request is sent with a 5 second timeout once AppState.requestDone is
     * true.
     */
    private void sendVolume() {
        try {
            if ((commandUrl != null) && (AppState.deviceIp != null)) {
                cancelPending(true);
                pollHandler = new Handler();
                pollHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppState.requestDone) {
                            String urlString = commandUrl.replace("DDD", AppState.deviceIp);
                            new HttpFetcher(urlString, 5000);
                            pollHandler = new Handler();
                            pollHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        // The reply check waits in 500 ms steps until the request
                                        // is done and responseText is not empty before parseVolume
                                        // reads it.
                                        if (!AppState.responseText.equals("")) {
                                            actionReady = true;
                                            parseVolume();
                                        } else {
                                            pollHandler.postDelayed(this, 500);
                                        }
                                    } else {
                                        pollHandler.postDelayed(this, 500);
                                    }
                                }
                            }, 500);
                        } else {
                            pollHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            } else {
                actionReady = true;
            }
        } catch (Exception ex) {
            actionReady = true;
        }
    }

    private void handleSpotifyNotice(String strNotice) {
        // Reads a notice JSON whose id field holds another JSON array as text, for example an id
        // of ["a","b","notice"]. When the third element is notice and AppState.linkedService
        // equals the value checked below, playback reopens through openMusic with option BPM. An
        // empty notice, or any parse failure such as an array shorter than three elements, stops
        // playback through requestStop.
        try {
            actionReady = true;
            if (!strNotice.equals("")) {
                JSONObject noticeJson = new JSONObject(strNotice);
                String noticeId = noticeJson.getString("id");
                JSONArray noticeArray = new JSONArray(noticeId);
                if (noticeArray.get(2).toString().equals("notice")) {
                    if (AppState.linkedService.equals("amazon")) {
                        cancelPending(false);
                        int startAt = 1;
                        String tmpAction = "BPM";
                        String tmpTitle = AppState.playingName;
                        String tmpSub = AppState.playingFile;
                        hostActivity.openMusic(AppState.linkedService, startAt, tmpTitle, tmpSub, tmpAction);
                    }
                }
            } else {
                requestStop();
            }
        } catch (Exception ignored) {
            requestStop();
        }
    }
}
