/*
 * Builds the settings screen for the currently selected device: the activity only sets up the
 * action bar and hosts SettingsFragment, which does the real work. Each preference tap sends a
 * request to an HTTP path on AppState.deviceIp by constructing an HttpFetcher. A Handler then
 * re-posts a Runnable until AppState.requestDone is set, after which a parser method reads
 * AppState.responseText, mostly as XML. The activity and fragment share static fields and the
 * AppState globals, with itClick gating taps so one action runs at a time. progDialog,
 * mMainHandler and mSubHandler each hold only the latest dialog or poll handler.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The activity itself only registers with AllApplication, captures the current device, shows the
 * up arrow and swaps SettingsFragment into the content root; everything else is static state read
 * by the fragment.
 */
@SuppressWarnings("ALL")
public class ConfigurationActivity extends AppCompatActivity {
    
    /**
     * Both handlers are static slots that are reassigned whenever a new poll starts, so
     * removeCallbacksAndMessages on them reaches only the handler stored at that moment;
     * mSubHandler is used only by the firmware-update sub-poll.
     */
    private static Handler mMainHandler, mSubHandler;
    
    /**
     * sMsg is a localized template whose "*" is replaced with a field name before it is shown;
     * pName, pIp and pMac snapshot the device at onCreate so onConnectFailed can roll AppState
     * back to it.
     */
    private static String sMsg, sSms, pName, pIp, pMac;
    /**
     * Working selection of the device chooser: it starts at the current device with an empty MAC
     * and is updated by the radio group listener before OK reads it.
     */
    private static String sName, sIp, sMac;
    /**
     * Holds AppState.dlnaName from just before a device switch so onConnectFailed can restore it.
     */
    private static String pDlna;
    /**
     * pCnt counts finished connection polls for one connectWithPin attempt, and more than ten
     * means failure; cnt counts firmware-update requests issued and makes every third PROCESSING
     * poll show a toast.
     */
    private static int pCnt, cnt;
    /**
     * itClick is true while no action is in flight: handlers set it false on entry and the
     * completion or close paths set it back. sCheck becomes true once the firmware check reaches
     * DONE and then blocks further checks; both are static, so they outlive a single fragment.
     */
    private static boolean itClick, sCheck;
    private static InputMethodManager imm;
    /**
     * Shared slot for whichever dialog is open (device chooser, SMS editor, loading or update
     * alert); completion paths dismiss through it, so a newer assignment hides the older
     * reference.
     */
    private static Dialog progDialog;
    
    /**
     * Everything in onCreate sits inside one try that swallows exceptions, so a failure part way
     * leaves the screen partly built with no message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        try {
            AllApplication.getInstance().addActivity(this);

            // The "*" in this template is later replaced by a field label, for example the SMS
            // label when the SMS text is left empty.
            sMsg = getResources().getString(R.string.pls_enter_column);

            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            
            // The flags are reset for each new activity because the static values from an earlier
            // instance could otherwise leave taps blocked or the firmware check disabled.
            itClick = true;
            sCheck = false;
            
            // Captured before any device switch so a failed connection can restore this device.
            pName = AppState.deviceName;
            pIp = AppState.deviceIp;
            pMac = AppState.macAddress;
            
            
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null){
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle( R.string.settings );
                actionBar.show();
            }
            // Replacing android.R.id.content puts the preference fragment directly in the window
            // root, with no layout of its own.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(android.R.id.content, new SettingsFragment());
            fragmentTransaction.commit();
            
        } catch (Exception ignored) {
        
        }
    }

    /**
     * The shared main menu is inflated for consistency, but home and quit are hidden so the up
     * arrow is the only navigation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // findItem returns null if R.menu.main lacks these ids, and setVisible would then throw;
        // both ids must stay in that menu.
        final MenuItem home = menu.findItem(R.id.action_home);
        home.setVisible(false);
        final MenuItem quit = menu.findItem(R.id.action_quit);
        quit.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes the screen with the same fade pair used when switching devices
            // succeeds.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * The fragment is a static nested class and reaches the activity only through thisContext and
     * the outer static fields.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Set in onCreatePreferences and used by every listener below for dialogs, toasts,
         * preferences and navigation; pSw and pDevice are kept because asynchronous callbacks
         * update their summaries.
         */
        Activity thisContext;
        Preference pSw;
        Preference pDevice;

        @Override
        public void onDestroy() {
            // Cancelling both pending polls stops their runnables from touching pSw, pDevice or
            // dialogs after the fragment is gone.
            if (mMainHandler != null) mMainHandler.removeCallbacksAndMessages(null);
            if (mSubHandler != null) mSubHandler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }
        
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // All findPreference lookups below depend on keys defined in R.xml.preferences; a
            // missing key returns null and the listener setup would throw.
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // Query the active network
            thisContext = getActivity();
            
            ConnectivityManager cnnm = (ConnectivityManager) thisContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            //noinspection unused
            NetworkInfo wifi = null;
            if (cnnm != null) {
                wifi = cnnm.getActiveNetworkInfo();
            }
            
            // System info is fetched here only when the device name is known and firmware is still
            // unknown; with an empty name the DLNA request below runs first and readDlnaName calls
            // getSystemInfo afterwards.
            if(AppState.firmwareVersion.equals("") && !AppState.deviceName.equals("")){
                getSystemInfo();
            }
            
            // SW update
                pSw = findPreference("pf_sw");
                pSw.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public  boolean onPreferenceClick(Preference preference) {
                        // A tap is ignored while another action runs or after a completed check
                        // has set sCheck.
                        if(itClick && !sCheck){
                            itClick = false;
                            // The summary shows the wait text until showUpdateStatus replaces it
                            // or moves to a dialog.
                            pSw.setSummary(AppState.waitMessage);

                            final String strJsonUrl = "http://" + AppState.deviceIp + "/checknewsw";
                            // The same 30000 argument is passed for every request except the
                            // repeated updatenewsw call in showUpdateStatus.
                            new HttpFetcher(strJsonUrl, 30000);

                            mMainHandler = new Handler();
                            Runnable changeUI = new Runnable() {
                                @Override
                                public void run() {
                                    // Each request is followed by polling AppState.requestDone
                                    // once a second. The response is then read from
                                    // AppState.responseText by the matching handler.
                                    if (AppState.requestDone) {
                                        // updateAlert turns the response into a status string and
                                        // hands it to showUpdateStatus, which decides between
                                        // dialog, toast or summary.
                                        updateAlert();
                                    } else {
                                        mMainHandler.postDelayed(this, 1000);
                                    }
                                }
                            };
                            mMainHandler.postDelayed(changeUI, 1000);
                        }
                        return true;
                    }
                });

            // Rescan sets AppState.relaunchRequired and leaves through the back stack; itClick
            // stays false because the screen is being closed, and the next onCreate resets it.
            Preference pScan = findPreference("pf_rescan");

            pScan.setOnPreferenceClickListener(preference -> {
                if(itClick){
                    itClick = false;

                    AppState.relaunchRequired = true;
                    thisContext.onBackPressed();
                }
                return true;
            });

            Preference pChoose = findPreference("pf_choose");

                // The chooser is removed only when exactly one device is known; with zero or
                // several devices it stays and gets the listener.
                if(AppState.devices.length() == 1){
                    PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference("device");
                    Objects.requireNonNull(preferenceGroup).removePreference(pChoose);
                }else{
                    pChoose.setOnPreferenceClickListener(preference -> {
                        if(itClick){
                            itClick = false;
                            try {
                                // The choice layout holds both a loading panel and a choice panel;
                                // OK swaps them so the same dialog shows progress while
                                // connecting.
                                View view = View.inflate(thisContext, R.layout.choice, null);
                                final LinearLayout ll_load = view.findViewById(R.id.ll_load);
                                final LinearLayout ll_choice = view.findViewById(R.id.ll_choice);
                                final TextView title = view.findViewById(R.id.tv_title);
                                final TextView ok = view.findViewById(R.id.tv_ok);
                                final ImageView close = view.findViewById(R.id.iv_close);
                                final RadioGroup rg = view.findViewById(R.id.rg);

                                // The new dialog replaces progDialog, and the close button
                                // dismisses it and re-enables taps.
                                progDialog = new Dialog(thisContext, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

                                title.setText(R.string.device_choose);
                                close.setOnClickListener(v -> {
                                    try {
                                        itClick = true;
                                        progDialog.dismiss();

                                    } catch (Exception e) { }
                                });

                                // The selection starts at the current device with an empty MAC, so
                                // pressing OK without changing the radio only dismisses.
                                sName = AppState.deviceName;
                                sIp = AppState.deviceIp;
                                sMac = "";

                                int rbCnt = 0;
                                int dLength = AppState.devices.length();
                                // Each radio row is two and a half title lines tall, for example a
                                // 20 px line height gives 50 px rows.
                                int rbHeight = (int)(2.5*title.getLineHeight());
                                if (dLength > 0) {
                                    for (int i = 0; i < dLength; i++) {
                                        try {
                                            JSONObject networkInfo = AppState.devices.getJSONObject(i);
                                            String ip = networkInfo.optString("ip");
                                            String nM = networkInfo.optString("name");
                                            RadioButton rb = new RadioButton(thisContext);
                                            rb.setText(nM);
                                            rb.setTextSize(16);
                                            // The radio id equals the device's index in
                                            // AppState.devices; children are added in that order,
                                            // so the change listener can use getChildAt(checkedId)
                                            // and then read the same JSON index.
                                            rb.setId(i);
                                            rb.setHeight(rbHeight);
                                            // The entry whose ip matches the current device is
                                            // preselected; if none matches, rbCnt stays 0 and the
                                            // first entry is checked.
                                            if (ip.equals(AppState.deviceIp)) {
                                                rbCnt = i;
                                            }
                                            rg.addView(rb);

                                        } catch (Exception e) { break; }
                                    }
                                }

                                // With no radio added, getChildAt returns null and getId throws;
                                // the outer catch then re-enables taps and no dialog appears.
                                View rb = rg.getChildAt(rbCnt);
                                rg.check(rb.getId());
                                rg.setOnCheckedChangeListener((group, checkedId) -> {
                                    try {
                                        View rb1 = rg.getChildAt(checkedId);
                                        int vId = rb1.getId();

                                        // The guard keeps the JSON lookup within the list length
                                        // read when the dialog was built.
                                        if (vId < dLength) {
                                            JSONObject tmp = AppState.devices.getJSONObject(vId);
                                            sIp = tmp.optString("ip");
                                            sName = tmp.optString("name");
                                            // The MAC is optional; without one the OK handler
                                            // skips the saved-PIN lookup.
                                            sMac = tmp.optString("mac_address", "");
                                        }

                                    } catch (Exception e) {
                                        // A failed lookup closes the chooser and re-enables taps
                                        // instead of leaving a half-updated selection.
                                        itClick = true;
                                        progDialog.dismiss();
                                    }
                                });

                                // requestWindowFeature must come before setContentView, which
                                // Android requires for window features.
                                progDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                progDialog.setContentView(view);

                                // OK re-enables taps at once; choosing the current device or an
                                // entry with an empty ip only closes the dialog.
                                ok.setOnClickListener(v -> {
                                    itClick = true;
                                    try {
                                        if (sIp.equals(AppState.deviceIp) || sIp.equals("")) {
                                            progDialog.dismiss();

                                        } else {
                                            // AppState is switched to the chosen device before
                                            // connecting, and the old DLNA name is kept in pDlna
                                            // so onConnectFailed can undo the switch.
                                            pDlna = AppState.dlnaName;
                                            AppState.deviceName = sName;
                                            AppState.dlnaName = sName;
                                            AppState.deviceIp = sIp;
                                            AppState.macAddress = sMac;

                                            // A PIN saved by an earlier successful connection is
                                            // read from the "PIN" preferences keyed by MAC;
                                            // without a MAC the attempt starts with an empty PIN.
                                            String pinCode = "";
                                            if (!sMac.equals("")) {
                                                SharedPreferences sp = thisContext.getSharedPreferences("PIN", MODE_PRIVATE);
                                                pinCode = sp.getString(sMac, "");
                                            }

                                            // The dialog stays open on its loading panel;
                                            // onConnectFailed or showPinDialog dismisses it, and
                                            // success finishes the activity instead.
                                            connectWithPin(sMac, pinCode);
                                            ll_load.setVisibility(View.VISIBLE);
                                            ll_choice.setVisibility(View.GONE);
                                        }

                                    } catch (Exception e) { progDialog.dismiss(); }
                                });

                                // Non-cancelable, so back cannot close the chooser while itClick
                                // is false; only close, OK or a failure path ends it.
                                progDialog.setCancelable(false);
                                progDialog.show();

                            } catch (Exception ignore) { itClick = true; }
                        }
                        return true;
                    });
                }
            
            // The firmware row is display only; its summary is filled from
            // AppState.firmwareVersion by the else branch below or after a system-info or DLNA
            // request.
            pDevice = findPreference("pf_device_version");
            pDevice.setEnabled(false);
            
            Preference pNetwork = findPreference("pf_net");
            // Network info opens ConfigNetInfoActivity with a slide animation and is not gated by
            // itClick.
            pNetwork.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent();
                intent.setClass(thisContext, ConfigNetInfoActivity.class);
                startActivity(intent);
                thisContext.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                return true;
            });
            
            Preference pSms = findPreference("pf_sms");
            // The SMS category is only kept when smsSupport is exactly "Y"; the pf_sms listener
            // is attached either way.
            if (!AppState.smsSupport.equals("Y")) {
                PreferenceCategory pSmsCategory;
                pSmsCategory = (PreferenceCategory)findPreference("SMS");
                getPreferenceScreen().removePreference(pSmsCategory);
            }
            // The SMS row fetches the current text from GetSMSMsg; readSmsMessage then opens the
            // editor or leaves to the launch screen.
            pSms.setOnPreferenceClickListener(preference -> {
                if(itClick){
                    itClick = false;

                    final String strJsonUrl = "http://" + AppState.deviceIp + "/GetSMSMsg";
                    new HttpFetcher(strJsonUrl, 30000);

                    mMainHandler = new Handler();
                    Runnable changeUI = new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                readSmsMessage();

                            } else {
                                mMainHandler.postDelayed(this, 1000);
                            }
                        }
                    };
                    mMainHandler.postDelayed(changeUI, 1000);
                }
                return true;
            });
            
            // A second choice layout is inflated only for its loading panel, used as a blocking
            // progress dialog during the first DLNA request.
            View view = View.inflate(getActivity(), R.layout.choice, null);
            
            final LinearLayout ll_load = view.findViewById(R.id.ll_load);
            final LinearLayout ll_choice = view.findViewById(R.id.ll_choice);
            ll_load.setVisibility(View.VISIBLE);
            ll_choice.setVisibility(View.GONE);
            
            // With no device name yet, taps stay blocked behind a non-cancelable loading dialog
            // until readDlnaName has parsed getdlnaname and dismissed it.
            if(AppState.deviceName.equals("")){
                progDialog = new Dialog(thisContext, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                progDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progDialog.setContentView(view);
                progDialog.setCancelable(false);
                progDialog.show();
                
                itClick = false;
                
                final String strJsonUrl = "http://" + AppState.deviceIp + "/getdlnaname";
               
                new HttpFetcher(strJsonUrl, 30000);
                
                mMainHandler = new Handler();
                Runnable changeUI = new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            readDlnaName();
                            
                        } else {
                            mMainHandler.postDelayed(this, 1000);
                        }
                    }
                };
                mMainHandler.postDelayed(changeUI, 1000);
            } else {
                // With a known device the DLNA name falls back to the device name when unset, and
                // the cached firmware version is shown without a request.
                if (AppState.dlnaName == null) AppState.dlnaName = AppState.deviceName;
                pDevice.setSummary(AppState.firmwareVersion);
            }
        }
        
        /**
         * The SMS text is the last non-whitespace text seen while SMSMsg was the latest start tag;
         * it stays empty when the tag is missing.
         */
        private void readSmsMessage() {
            final String result = AppState.responseText;
            String name = "";
            
            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(true);
                XmlPullParser parser = pullParserFactory.newPullParser();
                
                parser.setInput(new StringReader(result));
                
                int eventType = parser.getEventType();
                String currentTag = null;
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    
                    if(eventType == XmlPullParser.START_TAG) {
                        
                        currentTag = parser.getName();
                        
                    } else if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                        
                        if (currentTag != null && currentTag.equals("SMSMsg")) {
                            String text = parser.getText();
                            
                            if (text != null) {
                                name = text;
                            }
                        }
                    }
                    eventType = parser.next();
                }
                
            } catch (Exception e) {
                // An unparsable response sends the app back to the launch screen rather than
                // opening the editor.
                AllApplication.getInstance().exitToLaunch(thisContext);
                return;
            }

            // Even a parsable response leaves to the launch screen if it contains INVALID anywhere
            // or is exactly Error.
            if (result.contains("INVALID") || result.equals("Error")) {
                AllApplication.getInstance().exitToLaunch(thisContext);

            } else {
                showSmsDialog(name);
            }
        }
        
        /**
         * The editor is prefilled with the device's current text, and OK checks, in order, for
         * empty input, unchanged input, then encoded length before sending.
         */
        private void showSmsDialog(final String sms) {
            try {
                View view = View.inflate(getActivity(), R.layout.enter, null);
                final LinearLayout ll_load = view.findViewById(R.id.ll_load);
                final LinearLayout ll_enter = view.findViewById(R.id.ll_enter);

                final TextView title = view.findViewById(R.id.tv_title);
                final TextView text = view.findViewById(R.id.tv_key);
                final TextView reset = view.findViewById(R.id.tv_reset);
                final TextView ok = view.findViewById(R.id.tv_ok);
                final ImageView close = view.findViewById(R.id.iv_close);
                final EditText edit = view.findViewById(R.id.edit_key);

                title.setText(R.string.sms_setup);
                text.setText(R.string.sms);
                edit.setText(sms);

                progDialog = new Dialog(thisContext, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

                // Close hides the keyboard first, because dismissing the dialog alone can leave
                // the soft keyboard up over the settings list.
                close.setOnClickListener(v -> {
                    try {
                        itClick = true;
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                        }
                        progDialog.dismiss();

                    } catch (Exception ignored) {}
                });

                progDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progDialog.setContentView(view);

                ok.setText(R.string.save);
                ok.setOnClickListener(v -> {
                    try {
                        String sms1 = edit.getText().toString().trim();

                        String errMsg;
                        if (sms1.equals("")) {
                            // The template's "*" becomes the SMS label, so the toast names the
                            // empty field.
                            sSms = sMsg.replace("*", thisContext.getResources().getString(R.string.sms));
                            Toast.makeText(thisContext.getApplicationContext(),
                                    sSms, Toast.LENGTH_SHORT).show();

                        } else if (sms1.equals(sms)) {
                            Toast.makeText(thisContext.getApplicationContext(),
                                    R.string.no_change, Toast.LENGTH_SHORT).show();

                        } else {
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                            }

                            // The limit applies to the URL-encoded form, not the typed text: "a b"
                            // becomes "a+b" (3 characters), while "é" becomes "%C3%A9" (6), so
                            // non-ASCII text reaches 160 much sooner.
                            String strOut = URLEncoder.encode(sms1, "UTF-8");
                            if (strOut.length() <= 160) {
                                // The dialog switches to its loading panel and stays open until
                                // showSmsSaveResult dismisses it through progDialog.
                                ll_load.setVisibility(View.VISIBLE);
                                ll_enter.setVisibility(View.GONE);

                                sendSmsMessage(strOut);

                            } else {
                                // The max_alert text has "NN" replaced by the same 160 limit
                                // checked above.
                                errMsg = thisContext.getResources().getString(R.string.max_alert).replace("NN", "160");

                                Toast.makeText(thisContext.getApplicationContext(),
                                        errMsg, Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                        // Any failure while validating or sending re-enables taps but leaves the
                        // editor open.
                        itClick = true;
                    }
                });

                // Reset only clears the field; the unchanged check still compares with the fetched
                // text.
                reset.setOnClickListener(v -> edit.setText(null));

                progDialog.setCancelable(false);
                progDialog.show();

            } catch (Exception ignore) {}
        }
        
        /**
         * The system-info request polls every 500 ms, faster than the other requests, and
         * parseDeviceInfo always runs once it finishes.
         */
        private void getSystemInfo() {
            final String strJsonUrl = "http://" + AppState.deviceIp + "/GetSystemInfo";
            
            new HttpFetcher(strJsonUrl, 30000);
            
            mMainHandler = new Handler();
            Runnable changeUI = new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        parseDeviceInfo();
                    } else {
                        mMainHandler.postDelayed(this, 500);
                    }
                }
            };
            mMainHandler.postDelayed(changeUI, 500);
        }
        
        /**
         * This rolls AppState back to the device captured in onCreate (pName, pIp, pMac). With
         * okCheck it also reconnects to that device using AppState.pin, unless AppState already
         * pointed at it, and shows the failure toast; without it, the state is only restored.
         */
        private void onConnectFailed(boolean okCheck) {
    
            // Stops a pending update sub-poll before AppState is rolled back.
            if (mSubHandler != null) mSubHandler.removeCallbacksAndMessages(null);
            
            itClick = true;
            if (progDialog != null) progDialog.dismiss();
            
            // This must be computed before the restore below, because afterwards AppState.deviceIp
            // always equals pIp; for example a failed switch to another ip gives true, while
            // retrying a PIN for the original device gives false.
            boolean reconnect = !Objects.equals(pIp, AppState.deviceIp);
            AppState.deviceName = pName;
            AppState.dlnaName = pDlna;
            AppState.deviceIp = pIp;
            AppState.macAddress = pMac;

            if (okCheck) {
                // The reconnect uses the PIN last stored in AppState, not the one just tried.
                if (reconnect) connectWithPin(pMac, AppState.pin);
                Toast.makeText(thisContext, R.string.conn_fail, Toast.LENGTH_SHORT).show();
            }
        }
        
        /**
         * Each listed tag's text fills a local that starts empty, and an AppState field is
         * overwritten only when its local is non-empty, so missing tags keep earlier values.
         */
        private void parseDeviceInfo() {
            final String result = AppState.responseText;

            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(true);
                XmlPullParser parser = pullParserFactory.newPullParser();

                parser.setInput(new StringReader(result));

                int eventType = parser.getEventType();
                String currentTag = null;

                String SW_Ver = "";
                String status = "";
                String MAC = "";
                String SSID = "";
                String IP = "";
                String Subnet = "";
                String Gateway = "";
                String DNS1 = "";
                String DNS2 = "";
                String Signal = "";
                String Encryption = "";
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    
                    if(eventType == XmlPullParser.START_TAG) {
                        
                        currentTag = parser.getName();
                        
                    } else if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                        
                        if (currentTag != null) {
                            String text = parser.getText();
    
                            if(text != null){
                                // Unlisted tags are ignored, and a tag that appears twice keeps
                                // its last text.
                                switch (currentTag) {
                                    case "SW_Ver":
                                        SW_Ver = parser.getText();
                                        break;
                                    case "status":
                                        status = parser.getText();
                                        break;
                                    case "MAC":
                                        MAC = parser.getText();
                                        break;
                                    case "SSID":
                                        SSID = parser.getText();
                                        break;
                                    case "IP":
                                        IP = parser.getText();
                                        break;
                                    case "Subnet":
                                        Subnet = parser.getText();
                                        break;
                                    case "Gateway":
                                        Gateway = parser.getText();
                                        break;
                                    case "DNS1":
                                        DNS1 = parser.getText();
                                        break;
                                    case "DNS2":
                                        DNS2 = parser.getText();
                                        break;
                                    case "Signal":
                                        Signal = parser.getText();
                                        break;
                                    case "Encryption":
                                        Encryption = parser.getText();
                                        break;
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                }
                
                // Assignments run only after the whole document parsed, so a parse error leaves
                // all AppState fields as they were.
                if(!SW_Ver.equals("")) {
                    AppState.firmwareVersion = SW_Ver;
                }
                if(!status.equals("")) {
                    AppState.deviceStatus = status;
                }
                if(!MAC.equals("")) {
                    AppState.deviceMacInfo = MAC;
                }
                if(!SSID.equals("")) {
                    AppState.ssid = SSID;
    
                }
                if(!IP.equals("")) {
                    AppState.ipInfo = IP;
    
                }
                if(!Subnet.equals("")) {
                    AppState.subnet = Subnet;
    
                }
                if(!Gateway.equals("")) {
                    AppState.gateway = Gateway;
    
                }
                if(!DNS1.equals("")) {
                    AppState.dns1 = DNS1;
    
                }
                if(!DNS2.equals("")) {
                    AppState.dns2 = DNS2;
    
                }
                if(!Signal.equals("")) {
                    AppState.signal = Signal;
    
                }
                if(!Encryption.equals("")) {
                    AppState.encryption = Encryption;
                }

            } catch (Exception e) {
        
            } finally {
                // Runs on success or failure, re-enabling taps and showing whatever firmware
                // version is now known, possibly still empty.
                itClick = true;
                pDevice.setSummary(AppState.firmwareVersion);
            }
        }
        
        /**
         * The DLNA name is written to AppState as soon as text under a name tag is seen, so text
         * found before a later parse error is kept.
         */
        private void readDlnaName() {
            final String result = AppState.responseText;
            
            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(true);
                XmlPullParser parser = pullParserFactory.newPullParser();
                
                parser.setInput(new StringReader(result));
                
                int eventType = parser.getEventType();
                String currentTag = null;
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    
                    if(eventType == XmlPullParser.START_TAG) {
                        
                        currentTag = parser.getName();
                        
                    } else if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                        
                        if (currentTag != null && currentTag.equals("name")) {
                            AppState.dlnaName = parser.getText();
                        }
                    }
                    eventType = parser.next();
                }
                
            } catch (Exception e) {

                
            } finally {
                // Cleanup runs even on a parse error, closing the loading dialog opened in
                // onCreatePreferences and re-enabling taps.
                if (progDialog != null) progDialog.dismiss();
                pDevice.setSummary(AppState.firmwareVersion);
                itClick = true;
                // Chains the system-info request when firmware is still unknown, which is why
                // onCreatePreferences skips it when the device name was empty.
                if (AppState.firmwareVersion.equals("")) getSystemInfo();
            }
        }

        /**
         * This is a two-stage poll. Every 200 ms it waits for the pending request to finish, then
         * starts InitController with the given pin, then polls AppState.connectState every 200 ms
         * after a 500 ms delay. "Y" means success, "P" asks for a PIN, and "E" or more than ten
         * finished polls means failure.
         */
        private void connectWithPin(String MAC, String pin) {
            try {
                //noinspection unused
                ServiceStopper ss = new ServiceStopper(thisContext);

                // The first stage checks every 200 ms after a 1000 ms start for the previous
                // request to finish, so InitController does not start while another request is
                // running.
                mMainHandler = new Handler();
                Runnable changeUI = new Runnable() {
                    public void run() {
                        if (AppState.requestDone) {
                            new InitController(pin);

                            // The failure counter restarts for each attempt, including retries
                            // from the PIN dialog.
                            pCnt = 0;

                            mMainHandler = new Handler();
                            Runnable change = new Runnable() {
                                public void run() {
                                    if (AppState.requestDone) {
                                        // Only finished polls are counted: if AppState.requestDone
                                        // is false the poll re-posts without counting, so after 11
                                        // finished polls with no Y, P or E, pCnt is 11 and the
                                        // attempt fails.
                                        pCnt++;
                                        try {
                                            if (AppState.connectState.equals("Y")) {
                                                // On success the MAC and PIN are stored in AppState
                                                // and saved under the MAC in "PIN", which is where
                                                // the chooser's OK handler looks them up next time.
                                                AppState.macAddress = MAC;
                                                AppState.pin = pin;

                                                SharedPreferences sp = thisContext.getSharedPreferences("PIN", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sp.edit();
                                                editor.putString(MAC, pin);
                                                editor.apply();

                                                Intent intent = new Intent();
                                                intent.setClass(thisContext, MainActivity.class);
                                                // MainActivity is started and this screen finished,
                                                // so the chooser dialog is not dismissed on this
                                                // path.
                                                startActivity(intent);
                                                thisContext.finish();
                                                thisContext.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                            } else if (AppState.connectState.equals("P")) {
                                                // Polling stops here because nothing is re-posted;
                                                // the PIN dialog's OK starts a new connectWithPin.
                                                showPinDialog(MAC);

                                            } else if (AppState.connectState.equals("E") || pCnt > 10) {
                                                onConnectFailed(true);

                                            } else {
                                                mMainHandler.postDelayed(this, 200);
                                            }

                                        } catch (Exception e) {
                                            onConnectFailed(true);
                                        }

                                    } else {
                                        mMainHandler.postDelayed(this, 200);
                                    }
                                }
                            };
                            mMainHandler.postDelayed(change, 500);

                        } else {
                            mMainHandler.postDelayed(this, 200);
                        }
                    }
                };
                mMainHandler.postDelayed(changeUI, 1000);

            } catch (Exception e) {
                onConnectFailed(true);
            }
        }
        
        /**
         * Asks for a PIN after the device answered P: the loading dialog is dismissed first, and
         * OK retries the connection with the typed value.
         */
        private void showPinDialog(final String MAC) {

            try {
                if (progDialog != null) {
                    progDialog.dismiss();
                }

                String vPin = getResources().getString(R.string.pls_enter_column);
                vPin = vPin.replace("*", "PIN");

                View view = View.inflate(thisContext, R.layout.pin, null);
                TextView title = view.findViewById(R.id.tv_title);
                title.setText(vPin);

                ImageView cancel = view.findViewById(R.id.iv_close);

                TextView message = view.findViewById(R.id.tv_msg);
                // The wrong-PIN text is built even when hidden because OK also shows it as a toast
                // for empty input.
                String pMsg = getResources().getString(R.string.wrong_x).replace("*", "PIN");
                message.setText(pMsg);

                // The wrong-PIN message is only shown when pinResult is exactly 2.
                if (AppState.pinResult == 2) {
                    message.setVisibility(View.VISIBLE);
                } else {
                    message.setVisibility(View.GONE);
                }

                final EditText edit = view.findViewById(R.id.edit_pin);
                TextView reset = view.findViewById(R.id.tv_reset);
                TextView ok = view.findViewById(R.id.tv_ok);

                // This local dialog and InputMethodManager shadow the static fields, so
                // progDialog.dismiss calls in onConnectFailed do not reach it; cancel and OK
                // dismiss it themselves.
                final Dialog progDialog = new Dialog(thisContext, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                final InputMethodManager imm = (InputMethodManager) thisContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                cancel.setOnClickListener(v -> {
                    try {
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                        }

                    } catch (Exception ignore) {
                    } finally {
                        itClick = true;
                        // A positive pinResult restores the original device and reconnects it with
                        // a failure toast; otherwise the state is only rolled back.
                        if (AppState.pinResult > 0) {
                            onConnectFailed(true);

                        } else {
                            onConnectFailed(false);
                        }
                    }
                    progDialog.dismiss();
                });

                progDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progDialog.setContentView(view);

                ok.setOnClickListener(v -> {
                    try {
                        String str = edit.getText().toString().trim();
                        if (str.equals("")) {
                            Toast.makeText(thisContext, pMsg, Toast.LENGTH_SHORT).show();

                        } else {
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                            }
                            progDialog.dismiss();

                            // Each OK starts a fresh attempt with its own counter; a wrong PIN
                            // that triggers P again reopens this dialog.
                            connectWithPin(MAC, str);
                        }
                    } catch (Exception e) {
                        progDialog.dismiss();
                    }
                });

                reset.setOnClickListener(v -> edit.setText(null));

                progDialog.setCancelable(false);
                progDialog.show();
                // The field is marked selected once the dialog is showing.
                edit.setSelected(true);

            } catch (Exception e) {
                itClick = true;
            }
        }
        
        /**
         * The status starts as the whole raw response, so a body with no result tag reaches
         * showUpdateStatus unchanged; a parse error becomes ERROR.
         */
        private void updateAlert() {
            final String result = AppState.responseText;
            String status = result;
            
            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(true);
                XmlPullParser parser = pullParserFactory.newPullParser();
                
                parser.setInput(new StringReader(result));
                
                int eventType = parser.getEventType();
                String currentTag = null;
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    
                    if(eventType == XmlPullParser.START_TAG) {
                        
                        currentTag = parser.getName();
                        
                    } else if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                        
                        if (currentTag != null && currentTag.equals("result")) {
                            status = parser.getText();
                        }
                    }
                    eventType = parser.next();
                }
                
            } catch (Exception e) {
                status = "ERROR";
                
            } finally {
                // showUpdateStatus runs in finally, so each finished check ends in exactly one of
                // its branches.
                showUpdateStatus(status);
            }
        }
        
        /**
         * Runs after each updatenewsw request finishes; a status other than PROCESSING ends the
         * update, and only OK counts as success.
         */
        private void pollUpdateResult() {
            final String result = AppState.responseText;
            String status = result;
            
            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(true);
                XmlPullParser parser = pullParserFactory.newPullParser();
                
                parser.setInput(new StringReader(result));
                
                int eventType = parser.getEventType();
                String currentTag = null;
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    
                    if(eventType == XmlPullParser.START_TAG) {
                        
                        currentTag = parser.getName();
                        
                    } else if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                        
                        if (currentTag != null) {
                            if (currentTag.equals("result")) {
                                String text = parser.getText();
                                
                                if (text != null) {
                                    status = text;
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                }
                
            } catch (Exception e) {
                // mSubHandler is non-null here because this method is only reached from the
                // mSubHandler runnable.
                mMainHandler.removeCallbacksAndMessages(null);
                mSubHandler.removeCallbacksAndMessages(null);
                progDialog.dismiss();
                AppState.updateStatus = "FAIL";
                showUpdateStatus("FAIL");
                return;
            }

            // Any final status cancels both polls and the loading dialog before the result alert:
            // OK maps to OK and anything else to FAIL.
            if (!status.equals("PROCESSING")) {
                mMainHandler.removeCallbacksAndMessages(null);
                mSubHandler.removeCallbacksAndMessages(null);
                progDialog.dismiss();
                if (status.equals("OK")) {
                    AppState.updateStatus = "OK";
                } else {
                    AppState.updateStatus = "FAIL";
                }
                showUpdateStatus(AppState.updateStatus);
            } else if(cnt % 3 == 0){
                Toast.makeText(thisContext, getResources().getString(R.string.sw_update), Toast.LENGTH_SHORT).show();
            }
        }
        
        /**
         * Maps a status to UI: YES asks to install, OK reports completion, NO and DONE only mark
         * the check finished, and PROCESSING, FAIL and ERROR show a failure toast.
         */
        private void showUpdateStatus(final String status) {
            View view = View.inflate(thisContext, R.layout.alert, null);

            TextView title = view.findViewById(R.id.tv_alert_title);
            TextView msg = view.findViewById(R.id.tv_alert_msg);
            TextView ok = view.findViewById(R.id.tv_ok);
            ImageView cancel = view.findViewById(R.id.iv_close);
            final LinearLayout ll_load = view.findViewById(R.id.ll_load);
            final LinearLayout ll_alert = view.findViewById(R.id.ll_alert);

            View.OnClickListener onlickListener;
            
            switch (status) {
                case "YES":
                    title.setText(R.string.sw_text);
                    msg.setText(R.string.sw_msg);
                    
                    progDialog = new Dialog(thisContext, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    
                    // Declining is treated as finished: the status is set to DONE and the method
                    // recurses, which updates the summary and sets sCheck.
                    cancel.setOnClickListener(v -> {
                        progDialog.dismiss();
                        AppState.updateStatus = "DONE";
                        showUpdateStatus(AppState.updateStatus);
                        
                    });
                    
                    ok.setText(R.string.yes);
                    
                    onlickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ll_load.setVisibility(View.VISIBLE);
                            ll_alert.setVisibility(View.GONE);
                            
                            // The request counter restarts so the every-third-poll toast counts
                            // from this update.
                            cnt = 0;
                            Toast.makeText(thisContext, getResources().getString(R.string.sw_update), Toast.LENGTH_LONG).show();
                            
                            mMainHandler = new Handler();
                            Runnable changeUI = new Runnable() {
                                @Override
                                public void run() {
                                    // The outer loop issues a new updatenewsw request each time
                                    // the previous one has finished, and mSubHandler waits for
                                    // that request before calling pollUpdateResult.
                                    if (AppState.requestDone) {
                                        final String strJsonUrl = "http://" + AppState.deviceIp + "/updatenewsw";
                                        //noinspection unused
                                        HttpFetcher rr = new HttpFetcher(strJsonUrl, 5000);

                                        cnt++;

                                        mSubHandler = new Handler();
                                        Runnable changeUI = new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppState.requestDone) {
                                                    pollUpdateResult();
                                                } else {
                                                    mSubHandler.postDelayed(this, 1000);
                                                }
                                            }
                                        };
                                        mSubHandler.postDelayed(changeUI, 1000);

                                    }
                                    // This re-post is unconditional, so the loop keeps running
                                    // until pollUpdateResult, onConnectFailed or onDestroy removes
                                    // mMainHandler's callbacks.
                                    mMainHandler.postDelayed(this, 1000);
                                }
                            };
                            mMainHandler.postDelayed(changeUI, 1000);
                        }
                    };
                    break;
                
                // There is no break, so NO falls through and is handled exactly like DONE.
                case "NO":
                    AppState.updateStatus = "DONE";
                    
                case "DONE":
                    itClick = true;
                    sCheck = true;
                    // DONE shows no dialog; it marks the check finished, so pSw ignores further
                    // taps until sCheck is reset.
                    pSw.setSummary(R.string.sw_latest);
                    AppState.updateStatus = "DONE";
                    return;
                
                case "OK":
                    title.setText(R.string.sw_latest);
                    msg.setText(R.string.msg_sw_update);
                    
                    progDialog = new Dialog(thisContext, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    
                    cancel.setVisibility(View.GONE);
                    
                    ok.setText(R.string.ok);
                    
                    // Confirming the completed update dismisses the alert and creates
                    // AppExitHelper.
                    onlickListener = v -> {
                        progDialog.dismiss();
                        //noinspection unused
                        AppExitHelper aeh = new AppExitHelper(thisContext);
                    };
                    break;
                
                // PROCESSING arrives here only through updateAlert, since pollUpdateResult never
                // passes it on; all three report failure and end the check without setting sCheck.
                case "PROCESSING":
                case "FAIL":
                case "ERROR":
                    itClick = true;
                    AppState.updateStatus = "DONE";
                    String message1 = getResources().getString(R.string.sw_text) + " : " + getResources().getString(R.string.sw_fail);
                    Toast.makeText(thisContext, message1, Toast.LENGTH_LONG).show();
                    return;

                default:
                    return;
            }
            
            // Only YES and OK reach this point, and both assign onlickListener and a new
            // progDialog before it.
            ok.setOnClickListener(onlickListener);
            
            // The feature request again precedes setContentView, as Android requires.
            progDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progDialog.setContentView(view);
            
            progDialog.setCancelable(false);
            progDialog.show();
        }
        
        private void sendSmsMessage(String message) {
            // The message is appended to the query string as given, so callers must pass it
            // already URL-encoded, as showSmsDialog does.
            final String strJsonUrl = "http://" + AppState.deviceIp + "/SetSMSMsg?msg=" + message;
            
            new HttpFetcher(strJsonUrl, 30000);
            
            mMainHandler = new Handler();
            Runnable changeUI = new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // Polling stops once the request finishes, and showSmsSaveResult closes
                        // the editor.
                        showSmsSaveResult();
                    } else {
                        mMainHandler.postDelayed(this, 1000);
                    }
                }
            };
            mMainHandler.postDelayed(changeUI, 1000);
        }
        
        private void showSmsSaveResult() {
            try {
                final String result = AppState.responseText;
                
                String err;
                
                // Any response containing OK anywhere counts as success; anything else shows the
                // failure toast.
                if (result.contains("OK")) {
                    err = getResources().getString(R.string.update_success);
                } else {
                    err = getResources().getString(R.string.update_fail);
                }
                Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                
            } catch (Exception e) {
                
                
            } finally {
                // Runs after any outcome, re-enabling taps and closing the SMS editor that is
                // still stored in progDialog.
                itClick = true;
                if (progDialog == null) {
                    return;
                }
                progDialog.dismiss();
            }
        }
    }
}
