/*
 * Starts the device INIT request and turns its XML reply into the shared AppState values the rest
 * of the app reads. The constructor resets those values to defaults and builds the INIT URL,
 * adding the PIN when one is given. It passes the URL to HttpFetcher and posts a poll on a Handler
 * that watches AppState.requestDone and AppState.responseText. The poll resends once on an Error
 * or Retry reply and otherwise hands the reply to parseInitResult. That method stops the poll,
 * copies each known element into AppState, derives feature flags, volume limits and connectState,
 * and saves its log. The poll and the exception path share one retry flag and one URL.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/*-----------------------------------------------------
 INITCONTROLLER.

 Functions to perform the Init command and process the xml reply
-----------------------------------------------------*/
class InitController {
    /**
     * Collects the request URL, the raw reply and each parsed value; parseInitResult copies it to
     * AppState.initLog in its finally block. It stays null when AppState.deviceIp is null, but then
     * parseInitResult is never scheduled.
     */
    private StringBuilder logBuilder;
    /**
     * Built once in the constructor and reused unchanged by both resend paths, so a resend repeats
     * the same language and PIN.
     */
    private String initUrl;
    /**
     * Created in the constructor with new Handler(), which binds it to the calling thread's
     * Looper, so the poll runs on that thread; parseInitResult clears its callbacks to stop the
     * poll.
     */
    private Handler handler;
    /**
     * Kept so the scan_wifi path in parseInitResult can post the same poll again after that method
     * has removed it from the handler.
     */
    private Runnable initPoll;

    /**
     * Shared by the poll and the catch block of parseInitResult, and whichever resends first sets
     * it, so INIT is sent at most twice in all.
     */
    private Boolean initRetried = false;

    /* CONSTRUCTOR AND METHODS */
    InitController (String pin) {

        // clear global variables
        AllApplication.getInstance().resetActivities();
        // These defaults are relied on later. The feature flags start at N so parseInitResult only
        // has to raise them to Y. versionNumber 0 is the test for whether a numeric ptver was
        // read. maxVol 15 and halfVol 7 hold unless ptver or MaxVol changes them.
        AppState.infoW1 = "";
        AppState.infoV1 = "";
        AppState.infoU1 = "";
        AppState.infoT1 = "";
        AppState.infoS1 = "";
        AppState.infoR1 = "";
        AppState.macAddress = "";
        AppState.infoB = "";
        AppState.infoA = "";
        AppState.itemList = new JSONArray();
        AppState.connectState = "I";    // I = initializing now
        AppState.versionNumber = 0;
        AppState.hotKey = "";
        AppState.leaveMsg = "";
        AppState.pushTalk = "";
        AppState.featureR = "N";
        AppState.featureS = "N";
        AppState.featureT = "N";
        AppState.featureU = "N";
        AppState.featureV = "N";
        AppState.smsSupport = "";
        AppState.featureX = "N";
        AppState.mkeySupport = "";
        AppState.featureZ = "N";
        AppState.featureA = "N";
        AppState.uartCd = "N";
        AppState.swUpdate = "NONE";
        AppState.brand = "";
        AppState.extraRef = null;
        AppState.flagC1 = "N";
        AppState.infoL = "";
        AppState.infoM = "";
        AppState.infoN = "";
        AppState.pinResult = 0;
        AppState.airableUrl = "";
        AppState.airableSecret = "";
        AppState.commRec = 0;
        AppState.sequence = 1;
        AppState.menuItems = new JSONArray();
        AppState.menuGroups = new JSONArray();
        AppState.menuTitles = new JSONArray();
        AppState.menuIcons = new JSONArray();
        AppState.menuUrls = new JSONArray();
        AppState.menuExtras = new JSONArray();
        AppState.flagL = "N";
        AppState.cloudFlag = "N";
        AppState.spotifyFlag = "N";
        AppState.maxVol = 15;
        AppState.halfVol = 7;
        AppState.infoA = "";
        AppState.infoB = "";
        AppState.macAddress = "";
        AppState.infoR1 = "";
        AppState.infoS1 = "";
        AppState.infoT1 = "";
        AppState.infoU1 = "";
        AppState.infoV1 = "";
        AppState.infoW1 = "";
        AppState.infoX1 = "";
        AppState.infoY1 = "";
        AppState.nextUrl = "";
        AppState.embeddedUrl = "";
        AppState.currentPlayName = "";
        AppState.currentPlayId = "";

        // instantiate language handlers
        new LanguageResolver(AppState.language);
        new LanguageResolver(AppState.locale);

        // begin init procedure
        if (AppState.deviceIp != null) {

            // create the INIT URL
            if (!pin.equals("")) {
                // pin must not be null, since equals is called on it. With language en and pin
                // 1234 the query becomes /init?language=en&PIN=1234, and an empty pin leaves the
                // PIN parameter off.
                initUrl = "http://" + AppState.deviceIp + "/init?language=" + AppState.language + "&PIN=" + pin;
            } else {
                initUrl = "http://" + AppState.deviceIp + "/init?language=" + AppState.language;
            }

            // send the INIT command
            logBuilder = new StringBuilder();
            // The log starts with the request URL, and parseInitResult appends the reply and each
            // value it reads after it.
            logBuilder.append(initUrl);
            new HttpFetcher(initUrl, 60000);

            // kill any previous progress loop handler
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);   // kill any previous progress loop handler
            }

            // create the timed handler here
            handler = new Handler();
            // Assigning initPoll inside the call keeps a reference for a later repost. The first
            // check runs after 1000 ms and later ones every 500 ms, with no limit on how many.
            handler.postDelayed(initPoll = new Runnable() {

                @Override
                public void run() {
                    // has init run?
                    if (AppState.requestDone) {

                        if (!initRetried && (AppState.responseText.equals("Error") || AppState.responseText.equals("Retry"))) {
                            AppState.connectState = "I";
                            initRetried = true;
                            // re-send the INIT command
                            new HttpFetcher(initUrl, 60000);
                        } else if (!AppState.responseText.equals("")){
                            // Only a non-empty reply is parsed; while requestDone is true with an
                            // empty responseText the poll keeps waiting.
                            parseInitResult();
                            return; // stop the loop
                        }
                    }
                    // Reached while no request has finished, when a finished reply is empty, or
                    // right after a resend, so the poll repeats in each of those cases.
                    handler.postDelayed(this, 500);    // delay and iterate
                }
            }, 1000);
        }
    }

    /**
     * Reads the INIT reply from AppState.responseText into AppState. The end state is P when
     * PIN_Result is above 0 and Y when a numeric ptver was seen. It is E on Error or Retry, or on
     * an exception before any ptver (the first scan_wifi exception gives I and sends INIT again).
     * Otherwise connectState is left as it was.
     */
    private void parseInitResult() {

        String tempStr;

        try {
            // kill the progress loop handler
            if (handler != null) {
                // Clears every pending post on this handler, so the poll cannot call this method a
                // second time for the same reply.
                handler.removeCallbacksAndMessages(null);
            }

            // parse the INIT result
            String initResStr = AppState.responseText;    // the full result to be parsed

            tempStr = "\nInit Result : \n" + initResStr;
            // The raw reply is logged before any check, so Error and Retry replies are recorded
            // too.
            logBuilder.append(tempStr);
            // if init not returned, flag the error
            if (initResStr.equals("Error") || initResStr.equals("Retry")) {
                AppState.connectState = "E";
                return;
            }

            // XmlPullParser code
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            tempStr = "\nSet factory : \n" + factory.toString();
            logBuilder.append(tempStr);

            // With namespace awareness getName returns the local name without any prefix, so the
            // switch below matches tags by their plain names.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            tempStr = "\nSet xpp : \n" + xpp.toString();
            logBuilder.append(tempStr);

            xpp.setInput(new StringReader(initResStr));
            int eventType = xpp.getEventType();
            // Stays 0 unless an SP_Play element carries text, and only the value 1 turns the flag
            // on after the loop.
            String spPlay = "0";
            // Holds the text of the MaxVol element (see that case). It is parsed into maxVol only
            // after the loop, and only when no positive PIN_Result returned first.
            String cur_play_menu_id = null;

            // Set on START_TAG and cleared on END_TAG, so a TEXT event after a closing tag, such
            // as whitespace before the next tag, is not read as the last element's value.
            String elementName = null;
            // Each TEXT event inside a known element is copied into AppState as it is met, so when
            // an element appears twice the later value wins. Elements not named in the switch are
            // skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    elementName = xpp.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    elementName = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    if (elementName != null) {
                        String eleStr;
                        switch (elementName) {
                            case "version":
                                tempStr = "\n\nversion=" + xpp.getText();
                                logBuilder.append(tempStr);
                                break;
                            case "ptver":
                                eleStr = xpp.getText();

                                // Only text that is all digits after trimming is used. For example
                                // " 20160422 " gives versionNumber 20160422. That sets featureR,
                                // S, U, T and V to Y and leaves X, Z and A at N. Being below
                                // 20160523, it also sets maxVol 31 and halfVol 15. Digits beyond
                                // int range make parseInt throw, which ends parsing in the catch
                                // block.
                                if (eleStr != null && eleStr.trim().matches("^[0-9]+$")) {
                                    AppState.versionNumber = Integer.parseInt(eleStr.trim());

                                    if (AppState.versionNumber >= 20140728)
                                        AppState.featureR = "Y";
                                    if (AppState.versionNumber >= 20160119)
                                        AppState.featureS = "Y";
                                    if (AppState.versionNumber >= 20160218)
                                        AppState.featureU = "Y";
                                    if (AppState.versionNumber >= 20160422) {
                                        AppState.featureT = "Y";
                                        AppState.featureV = "Y";
                                    }
                                    if (AppState.versionNumber >= 20160523)
                                        AppState.featureX = "Y";
                                    // Below this threshold the defaults 15 and 7 become 31 and 15,
                                    // and a MaxVol element can still replace them after the loop.
                                    if (AppState.versionNumber < 20160523) {
                                        AppState.maxVol = 31;
                                        AppState.halfVol = 15;
                                    }
                                    if (AppState.versionNumber >= 20170419)
                                        AppState.featureZ = "Y";
                                    if (AppState.versionNumber >= 20170508)
                                        AppState.featureA = "Y";
                                }
                                // The raw text is logged even when it was not numeric and so left
                                // versionNumber at 0.
                                tempStr = "\n\npt_ver=" + eleStr;
                                logBuilder.append(tempStr);
                                break;
                            case "hotkey_fav":
                                eleStr = xpp.getText();
                                tempStr = "\n\nhot_key=" + eleStr;
                                logBuilder.append(tempStr);
                                if (eleStr != null) {
                                    AppState.hotKey = eleStr;
                                }
                                break;
                            case "push_talk":
                                eleStr = xpp.getText();
                                tempStr = "\n\npush_talk=" + eleStr;
                                logBuilder.append(tempStr);
                                if (eleStr != null) {
                                    AppState.pushTalk = eleStr;
                                }
                                break;
                            case "leave_msg":
                                eleStr = xpp.getText();
                                tempStr = "\n\nleave_msg=" + eleStr;
                                logBuilder.append(tempStr);
                                if (eleStr != null) {
                                    AppState.leaveMsg = eleStr;
                                }
                                break;
                            case "SMS_SUPPORT":
                                eleStr = xpp.getText();
                                tempStr = "\n\nSMS_SUPPORT=" + eleStr;
                                logBuilder.append(tempStr);

                                // Only the exact text 1 sets Y. Anything else leaves smsSupport at
                                // the empty string from the constructor, not at N.
                                if (eleStr != null && eleStr.equals("1")) {
                                    AppState.smsSupport = "Y";
                                }
                                break;
                            case "MKEY_SUPPORT":
                                eleStr = xpp.getText();
                                tempStr = "\n\nMKEY_SUPPORT=" + eleStr;
                                logBuilder.append(tempStr);
                                if (eleStr != null) {
                                    AppState.mkeySupport = eleStr;
                                }
                                break;
                            case "SWUpdate":
                                eleStr = xpp.getText();
                                tempStr = "\n\nSWUpdate=" + eleStr;
                                logBuilder.append(tempStr);
                                if (eleStr != null) {
                                    AppState.swUpdate = eleStr;
                                }
                                break;
                            case "UART_CD":
                                eleStr = xpp.getText();
                                tempStr = "\n\nUART_CD=" + eleStr;
                                logBuilder.append(tempStr);

                                // Only 1 sets Y; any other value leaves the N default from the
                                // constructor.
                                if (eleStr != null && eleStr.equals("1")) {
                                    AppState.uartCd = "Y";
                                }
                                break;
                            case "PlayMode":
                                eleStr = xpp.getText();
                                if (eleStr != null) {
                                    // parseInt throws on non-numeric text, which abandons the rest
                                    // of the reply and goes to the catch block. The same holds for
                                    // PIN_Result, CommREC, EQ and M6B.
                                    AppState.playMode = Integer.parseInt(eleStr);
                                }
                                tempStr = "\n\nPlayMode=" + eleStr;
                                logBuilder.append(tempStr);
                                break;
                            // Both this element and cur_play_id write currentPlayId, and whichever
                            // comes later in the reply wins. Only cur_play_id also sets the prefix
                            // and cloudFlag.
                            case "cur_play_menu_id":
                                eleStr = xpp.getText();
                                tempStr = "\n\nCurrPlayID=" + eleStr;
                                logBuilder.append(tempStr);
                                if (eleStr != null) {
                                    AppState.currentPlayId = eleStr;
                                }
                                break;
                            case "cur_play_name":
                                eleStr = xpp.getText();
                                tempStr = "\n\nCurrPlayName=" + eleStr;
                                logBuilder.append(tempStr);
                                if (eleStr != null) {
                                    AppState.currentPlayName = eleStr;
                                }
                                break;
                            case "MaxVol":
                                // Only stored here; parsing it after the loop lets a positive
                                // PIN_Result return before maxVol is touched.
                                cur_play_menu_id = xpp.getText();
                                tempStr = "\n\nMaxVol=" + cur_play_menu_id;
                                logBuilder.append(tempStr);
                                break;
                            case "SP_Play":
                                if (xpp.getText() != null) {
                                    spPlay = xpp.getText();
                                    tempStr = "\n\nSP_Play=" + spPlay;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "cloud_music":
                                if (xpp.getText() != null) {
                                    // Besides storing the text, this sets the cloud flag and
                                    // replaces any cur_play_name already read. An SP_Play of 1
                                    // replaces the name again after the loop.
                                    AppState.cloudMusic = xpp.getText();
                                    AppState.cloudFlag = "Y";
                                    AppState.currentPlayName = "Cloud Music";
                                    tempStr = "\n\nCloudMusic=" + AppState.cloudMusic;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "IsProgramPlay":
                                if (xpp.getText() != null) {
                                    eleStr = xpp.getText();
                                    // Only 1 sets cloudProgram; any other value leaves whatever it
                                    // already held, since the constructor does not reset it.
                                    if (eleStr.equals("1")) {
                                        AppState.cloudProgram = true;
                                    }
                                    tempStr = "\n\nCloudMusic program=" + eleStr + " | " + AppState.cloudProgram;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "next_name":
                                if (xpp.getText() != null) {
                                    // next_name and next_play_name both write nextName, and
                                    // next_url and next_play_url both write nextUrl, so the later
                                    // one in the reply wins.
                                    AppState.nextName = xpp.getText();
                                    tempStr = "\n\nCloudMusic next_name=" + AppState.nextName;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "next_url":
                                if (xpp.getText() != null) {
                                    AppState.nextUrl = xpp.getText();
                                    tempStr = "\n\nCloudMusic next_url=" + AppState.nextUrl;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "PIN_Result":
                                if (xpp.getText() != null) {
                                    // A positive value makes the end state P right after the loop.
                                    AppState.pinResult = Integer.parseInt(xpp.getText());
                                    tempStr = "\n\nPIN_Result=" + AppState.pinResult;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "CommREC":
                                if (xpp.getText() != null) {
                                    AppState.commRec = Integer.parseInt(xpp.getText());
                                    tempStr = "\n\nCommREC=" + AppState.commRec;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "cur_play_id":
                                if (xpp.getText() != null) {
                                    AppState.currentPlayId = xpp.getText();
                                    if (AppState.currentPlayId != null) {
                                        // The prefix is the text before the first underscore, so
                                        // 12_345 gives 12, and a value with no underscore is used
                                        // whole.
                                        String[] arr = AppState.currentPlayId.split("_");
                                        AppState.currentPlayPrefix = arr[0];
                                    }
                                    // Any non-null cur_play_id sets the cloud flag, whatever its
                                    // value.
                                    AppState.cloudFlag = "Y";
                                    tempStr = "\n\ncur_play_id=" + AppState.currentPlayId;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "next_play_url":
                                if (xpp.getText() != null) {
                                    AppState.nextUrl = xpp.getText();
                                    tempStr = "\n\nnext_play_url=" + AppState.nextUrl;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "next_play_name":
                                if (xpp.getText() != null) {
                                    AppState.nextName = xpp.getText();
                                    tempStr = "\n\nnext_play_name=" + AppState.nextName;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "next_play_id":
                                if (xpp.getText() != null) {
                                    AppState.nextPlayId = xpp.getText();
                                    tempStr = "\n\nnext_play_id=" + AppState.nextPlayId;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "AirableSecret":
                                if (xpp.getText() != null) {
                                    AppState.airableSecret = xpp.getText();
                                    // the secret itself is kept out of the log
                                    tempStr = "\n\nAirableSecret=<hidden>";
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "AirableUrl":
                                if (xpp.getText() != null) {
                                    AppState.airableUrl = xpp.getText();
                                    tempStr = "\n\nAirableUrl=" + AppState.airableUrl;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "MAC":
                                if (xpp.getText() != null) {
                                    AppState.macAddress = xpp.getText();
                                    tempStr = "\n\nMAC=" + AppState.macAddress;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "BRAND":
                                if (xpp.getText() != null) {
                                    AppState.brand = xpp.getText();
                                    tempStr = "\n\nBRAND=" + AppState.brand;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "lang":
                                if (xpp.getText() != null) {
                                    AppState.lang = xpp.getText();
                                    tempStr = "\n\nlang=" + AppState.lang;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "EQ":
                                if (xpp.getText() != null) {
                                    AppState.eqMode = Integer.parseInt(xpp.getText());
                                    tempStr = "\n\nEQ=" + AppState.eqMode;
                                    logBuilder.append(tempStr);
                                }
                                break;
                            case "M6B":
                                if (xpp.getText() != null) {
                                    AppState.m6bMode = Integer.parseInt(xpp.getText());
                                    tempStr = "\n\nM6B=" + AppState.m6bMode;
                                    logBuilder.append(tempStr);
                                }
                                break;
                        }
                    }
                }
                eventType = xpp.next();
            }

            // set conditions
            if (AppState.pinResult > 0) {
                // Returning here skips MaxVol, the play-ID check, SP_Play and the ptver test, so P
                // wins even when a ptver was read. The finally block still saves the log.
                AppState.connectState = "P";
                return;
            }
            // For example, MaxVol 30 gives maxVol 30 and halfVol 15, and 31 also gives halfVol 15
            // by integer division. This replaces the ptver-based values, and non-numeric text
            // throws into the catch block.
            if (cur_play_menu_id != null) {
                AppState.maxVol = Integer.parseInt(cur_play_menu_id);
                AppState.halfVol = AppState.maxVol / 2;
            }
            // The play ID must be one of these exact strings, and both ID and name must be
            // non-empty; a name set by cloud_music counts. A match sets cloudFlag to Y and sets
            // the embedded URL.
            List<String> currentPlayIdList = Arrays.asList("51", "52", "59", "71", "75", "77", "87", "100", "153", "154", "168", "169", "170");
            if (!AppState.currentPlayId.equals("") && !AppState.currentPlayName.equals("") && currentPlayIdList.contains(AppState.currentPlayId)) {
                AppState.cloudFlag = "Y";
                AppState.embeddedUrl = "mediayou.net/embedded/playURL";
            }
            // Runs after the play-ID check, so an SP_Play of 1 replaces the play name even when
            // that check passed.
            if (spPlay.equals("1")) {
                AppState.spotifyFlag = "Y";
                AppState.currentPlayName = "Spotify Connect";
            }
            // versionNumber is nonzero only when a numeric ptver was read, since the constructor
            // set it to 0. Without one, connectState stays as it was set before.
            if (AppState.versionNumber != 0) {
                AppState.connectState = "Y";
            }

        } catch (Exception e) {
            // Any failure ends parsing here and keeps the values already copied. This includes a
            // parse error or non-numeric text in an element that is parsed as a number.
            tempStr = "\n\nInit Error : " + e.toString();
            logBuilder.append(tempStr);
            // A resend happens only when the exception text mentions scan_wifi and neither path
            // has resent yet. The poll must be posted again because this method removed it at the
            // start, and the return skips the E state.
            if (tempStr.contains("scan_wifi") && !initRetried) {
                AppState.connectState = "I";
                initRetried = true;
                logBuilder.append("\nRe-Init");
                // re-send the INIT command and wait for its reply again
                new HttpFetcher(initUrl, 60000);
                handler.postDelayed(initPoll, 1000);
                return;
            }
            // When a numeric ptver was already read, the error leaves connectState as it was
            // instead of E.
            if (AppState.versionNumber == 0) {
                AppState.connectState = "E";
            }
        } finally {
            // Runs on every exit, including the early returns for Error, P and the scan_wifi
            // resend, so initLog holds the log as it stands at each exit.
            AppState.initLog = logBuilder.toString();
        }
    }
}
