/*
 * Shows the privacy policy in a WebView, either as the first-run consent screen with an agree
 * button or, once agreed, as a page the user can leave with back. onCreate checks permissions,
 * maps the device locale to the AppState language and countryCode, and picks a policy URL. It then
 * starts a background probe whose result reaches the UI thread through ActivityHandler, which
 * calls reload. The static exiting flag marks a deliberate leave; onStop stores its opposite in
 * AppState.quitServiceOnDestroy, and onDestroy uses that to ask AppService to quit.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrirel.smartcontrol.pm.AppState;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private WebView webView;
    private LinearLayout loadingView;
    private Activity hostActivity;
    /**
     * Set true on each deliberate leave (back after consent, agree, a followed link, missing
     * permissions) and false when the page opens normally.
     */
    private static boolean exiting;
    private static String baseUrl;
    /**
     * Static and written by the probe thread, then read by reload once the handler message
     * arrives; an emptied value sends reload to the bundled asset.
     */
    private static String policyUrl;
    private static String language;
    /**
     * Holds the check boolean that records whether the user has agreed.
     */
    private SharedPreferences sp;

    /**
     * Created during field initialisation on the main thread, so the no-argument Handler binds to
     * the main looper and reload runs on the UI thread.
     */
    private Handler reloadHandler = new ActivityHandler(this);

    private static class ActivityHandler extends Handler {

        /**
         * A weak reference, so a pending message does not keep a finished activity alive; a
         * collected activity simply skips the reload.
         */
        private WeakReference<PrivacyPolicyActivity> activityRef;

        ActivityHandler(PrivacyPolicyActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PrivacyPolicyActivity myActivity = activityRef.get();
            if (myActivity != null) {
                myActivity.reload();
            }
        }
    }

    private void reload(){
        try{
            // For the asset, the loading view is hidden here because onPageFinished is what hides
            // it for remote pages; any exception also falls back to the asset.
            if(policyUrl.equals("")){
                loadingView.setVisibility(View.GONE);
                webView.loadUrl("file:///android_asset/privacy_policy.html");
            }else {
                webView.loadUrl(policyUrl);
            }
        }catch (Exception e){
            loadingView.setVisibility(View.GONE);
            webView.loadUrl("file:///android_asset/privacy_policy.html");
        }
    }

    @Override
    public void onBackPressed(){
        try{
            boolean check = sp.getBoolean("check", false);
            if(!check){
                new AppExitHelper(this);
            }else{
                exiting = true;
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        }catch(Exception ignored){

        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // True only when onStop saw a leave without exiting set, for example pressing home; the
        // quit value in the path extra is what AppService receives.
        if(AppState.quitServiceOnDestroy){
            Intent intent = new Intent();
            intent.putExtra("path", "quit");
            intent.setClass(hostActivity, AppService.class);
            startService(intent);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Called before onDestroy, so the flag it stores decides whether onDestroy stops the
        // service.
        AppState.quitServiceOnDestroy = !exiting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);

        AllApplication.getInstance().addActivity(this);

        PermissionChecker permissionChecker = new PermissionChecker();
        // Without permissions, control goes back to LaunchActivity; exiting is set first so onStop
        // does not flag the service to quit.
        if(!permissionChecker.hasPermissions(this)){
            exiting = true;
            Intent intent = new Intent();
            intent.setClass(this, LaunchActivity.class);
            startActivity(intent);
            finish();
        }else{
            try{
                hostActivity = this;
                exiting = false;

                final TextView back = findViewById(R.id.tv_pp_back);
                final TextView title = findViewById(R.id.tv_pp_text);
                final TextView agree = findViewById(R.id.tv_pp);
                loadingView = findViewById(R.id.ll_load);
                webView = findViewById(R.id.wv);

                // 允许WebView显示滚动的纵轴
                webView.setVerticalScrollBarEnabled(true);
                webView.requestFocus();
                // 指定WebView的行为
                PolicyWebViewClient policyWebViewClient = new PolicyWebViewClient();
                webView.setWebViewClient(policyWebViewClient);
                webView.clearHistory();
                webView.clearFormData();
                // With the cache cleared and LOAD_NO_CACHE set, each load comes from the network
                // rather than a stored copy.
                webView.clearCache(true);
                WebSettings webSettings = webView.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lets a page loaded over https also load subresources over http.
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }

                permissionChecker = new PermissionChecker();
                // A second check inside the try; on failure exitToLaunch hands the user back to
                // the launch screen.
                if(!permissionChecker.hasPermissions(this)){
                    exiting = true;
                    AllApplication.getInstance().exitToLaunch(hostActivity);
                }else{
                    AppState.language = Locale.getDefault().getLanguage();
                    AppState.locale = Locale.getDefault().toString();
                    // Maps the two-letter language to a three-letter countryCode (fr gives fre,
                    // for example); nb and no both become language no with nor, and unlisted
                    // languages get eng, which selects the English page.
                    switch (AppState.language) {
                        case "fr": {
                            AppState.countryCode = "fre";
                            break;
                        }
                        case "de": {
                            AppState.countryCode = "ger";
                            break;
                        }
                        case "it": {
                            AppState.countryCode = "ita";
                            break;
                        }
                        case "es": {
                            AppState.countryCode = "spn";
                            break;
                        }
                        case "nl": {
                            AppState.countryCode = "dut";
                            break;
                        }
                        case "sv": {
                            AppState.countryCode = "swe";
                            break;
                        }
                        case "pl": {
                            AppState.countryCode = "pol";
                            break;
                        }
                        case "ru": {
                            AppState.countryCode = "rus";
                            break;
                        }
                        case "tr": {
                            AppState.countryCode = "tur";
                            break;
                        }
                        case "ja": {
                            AppState.countryCode = "jpn";
                            break;
                        }
                        case "fi": {
                            AppState.countryCode = "fin";
                            break;
                        }
                        case "da": {
                            AppState.countryCode = "dan";
                            break;
                        }
                        case "hu": {
                            AppState.countryCode = "hun";
                            break;
                        }
                        case "sk": {
                            AppState.countryCode = "slo";
                            break;
                        }
                        case "pt": {
                            AppState.countryCode = "por";
                            break;
                        }
                        case "cs": {
                            AppState.countryCode = "cze";
                            break;
                        }
                        case "ko": {
                            AppState.countryCode = "kor";
                            break;
                        }
                        case "nb":
                        case "no": {
                            AppState.language = "no";
                            AppState.countryCode = "nor";
                            break;
                        }
                        default: {
                            AppState.countryCode = "eng";
                            break;
                        }
                    }

                    // Chinese is decided by the full locale and overrides the first switch: zh_CN
                    // and its Hans form give chn, while zh and the HK, MO and TW forms give twn; a
                    // locale such as zh_SG keeps eng from the default case.
                    switch (AppState.locale) {
                        case "zh":
                        case "zh_HK":
                        case "zh_MO":
                        case "zh_TW":
                        case "zh_TW_#Hant": {
                            AppState.countryCode = "twn";
                            AppState.language = "zh_TW";
                            break;
                        }
                        case "zh_CN":
                        case "zh_CN_#Hans": {
                            AppState.countryCode = "chn";
                            AppState.language = "zh_CN";
                            break;
                        }
                    }
                    // The page file uses nb even though AppState keeps no, so a nb_NO device asks
                    // for policy/nb.html.
                    language = AppState.language;
                    if(AppState.language.equals("no")){
                        language = "nb";
                    }

                    baseUrl = "https://www.policy-site.example/web/";
                    policyUrl = baseUrl + "policy/en.html";
                    // A de device, for example, gets policy/de.html, while any eng device gets
                    // policy/en.html.
                    if(!AppState.countryCode.equals("eng")){
                        policyUrl = baseUrl + "policy/" + language + ".html";
                    }

                    // Check the localized page, then English, then the backup site; an empty URL means the bundled page
                    new Thread(() -> {
                        try{
                            // Each probe connects with a 2-second connect timeout and keeps only
                            // the status code; anything but 200 moves on to the next step.
                            HttpURLConnection connection = (HttpURLConnection) new URL(policyUrl).openConnection();
                            connection.setConnectTimeout(2000);
                            connection.connect();
                            int code = connection.getResponseCode();
                            connection.disconnect();
                            if(code != HttpURLConnection.HTTP_OK){
                                // An eng device skips this English retry, because the first probe
                                // already tried English, and goes to the backup site with the
                                // first probe's code.
                                if (!AppState.countryCode.equals("eng")) {
                                    policyUrl = baseUrl + "policy/en.html";
                                    connection = (HttpURLConnection) new URL(policyUrl).openConnection();
                                    connection.setConnectTimeout(2000);
                                    connection.connect();
                                    code = connection.getResponseCode();
                                    connection.disconnect();
                                }
                                if(code != HttpURLConnection.HTTP_OK){
                                    // The backup site is tried once, with the same language choice
                                    // as the first URL; a non-200 answer there leaves the bundled
                                    // asset.
                                    baseUrl = "https://www.backup-site.example/";
                                    policyUrl = baseUrl + "policy/en.html";
                                    if(!AppState.countryCode.equals("eng")){
                                        policyUrl = baseUrl + "policy/" + language + ".html";
                                    }

                                    connection = (HttpURLConnection) new URL(policyUrl).openConnection();
                                    connection.setConnectTimeout(2000);
                                    connection.connect();
                                    code = connection.getResponseCode();
                                    connection.disconnect();
                                    if(code != HttpURLConnection.HTTP_OK) {
                                        policyUrl = "";
                                    }
                                }
                            }
                        }catch(Exception e){
                            // Any exception, such as having no network, also falls back to the
                            // bundled page.
                            policyUrl = "";
                        }finally{
                            // Sent in finally, so reload always runs, whether the probe succeeds,
                            // fails or throws.
                            Message message = new Message();
                            reloadHandler.sendMessage(message);
                        }
                    }).start();
                }

                // After consent only the back control shows; before consent the title and agree
                // button replace it.
                back.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                agree.setVisibility(View.GONE);

                sp = getSharedPreferences("privacy_policy.html", MODE_PRIVATE);
                boolean check = sp.getBoolean("check", false);
                if (!check) {
                    back.setVisibility(View.GONE);
                    title.setVisibility(View.VISIBLE);
                    agree.setVisibility(View.VISIBLE);
                }

                back.setOnClickListener(v -> onBackPressed());

                // Sets exiting before finishing so the service is not flagged, and stores check as
                // true so later visits show the back control and back closes normally.
                agree.setOnClickListener(v -> {
                    try{
                        exiting = true;
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("check", true);
                        editor.apply();
                        Intent intent2 = new Intent();
                        intent2.setClass(getApplicationContext(), LaunchActivity.class);
                        startActivity(intent2);
                        finish();
                    }catch(Exception ignored){

                    }
                });

                // Starts AppService with the act extra holding this class's full name and the path
                // extra holding the pp string.
                String cls = AppState.packageName + ".PrivacyPolicyActivity";

                Intent intent = new Intent();
                intent.setClass(this, AppService.class);
                intent.putExtra("act", cls);
                intent.putExtra("path", getString(R.string.pp));
                startService(intent);
            }catch(Exception ignored){

            }
        }
    }

    /**
     * Every page-started navigation leaves the app: mailto links go to ACTION_SENDTO and anything
     * else to ACTION_VIEW, then the activity finishes with exiting set; returning true keeps the
     * WebView from loading the link itself.
     */
    private class PolicyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            exiting = true;
            Intent intent;
            if (url.startsWith("mailto:")) {
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_SENDTO, uri);
            } else {
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            startActivity(intent);
            finish();
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            try{
                loadingView.setVisibility(View.GONE);
            }catch(Exception e){
                PrivacyPolicyActivity.this.webView.loadUrl("file:///android_asset/privacy_policy.html");
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
            try{
                loadingView.setVisibility(View.GONE);
                View view1 = View.inflate(hostActivity, R.layout.alert, null);
                TextView title = view1.findViewById(R.id.tv_alert_title);
                TextView txt = view1.findViewById(R.id.tv_alert_msg);
                TextView op = view1.findViewById(R.id.tv_op);
                TextView ok = view1.findViewById(R.id.tv_ok);
                ImageView close = view1.findViewById(R.id.iv_close);
                title.setText(R.string.ssl_error);
                txt.setText(R.string.ssl_msg);
                final Dialog dialog1 = new Dialog(hostActivity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handler.cancel();
                        dialog1.dismiss();
                    }
                });
                op.setVisibility(View.VISIBLE);
                op.setText(R.string.no);
                op.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handler.cancel();
                        dialog1.dismiss();
                    }
                });
                ok.setText(R.string.yes);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handler.proceed();
                        dialog1.dismiss();
                    }
                });
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog1.setContentView(view1);
                // The dialog cannot be dismissed by back or by tapping outside, so the handler
                // always gets a proceed or a cancel.
                dialog1.setCancelable(false);
                dialog1.show();
            }catch(Exception ignored){
                PrivacyPolicyActivity.this.webView.loadUrl("file:///android_asset/privacy_policy.html");
            }
        }
    }
}
