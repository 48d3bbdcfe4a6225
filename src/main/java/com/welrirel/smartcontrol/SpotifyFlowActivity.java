/*
 * Screen that offers to open or install the Spotify app and lets the user go back to the main
 * screen. On creation it checks permissions, labels the open button by whether the Spotify package
 * is installed, and starts AppService with this activity's name and path. Back re-initializes the
 * controller at the saved PIN and polls the shared AppState until the request finishes, then goes
 * to MainActivity, asks for a PIN, or hands off to exitToLaunch. The stayingInApp flag, copied in
 * onStop, decides whether onDestroy tells AppService to quit.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrirel.smartcontrol.pm.AppState;

public class SpotifyFlowActivity extends Activity {

    private Activity activity;
    /**
     * Counts only polls made after AppState.requestDone is true; each connect resets it to 0.
     */
    private int retryCount;
    private LinearLayout loadingLayout;
    /**
     * Static, so it is shared across instances; each connect replaces it.
     */
    private static Handler handler;
    /**
     * Makes back a one-shot while a connect is running; goToMain, onCreate and the back-press
     * catch set it again.
     */
    private static boolean backEnabled;
    /**
     * onStop copies its inverse into AppState.stopOnExit; true means the service is not told to
     * quit on destroy.
     */
    private static boolean stayingInApp;

    /**
     * Set before finish, so the later onStop leaves AppState.stopOnExit false and onDestroy does
     * not stop the service.
     */
    private void goToMain() {
        stayingInApp = true;
        backEnabled = true;
        Intent newIntent = new Intent();
        newIntent.setClass(this, MainActivity.class);
        startActivity(newIntent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    //PIN check
    private void showPinDialog() {
        try {
            //open the pin enter view
            String title = getResources().getString(R.string.pls_enter_column).replace("*", "PIN");
            View view = View.inflate(this, R.layout.pin, null);
            TextView tvTitle = view.findViewById(R.id.tv_title);
            tvTitle.setText(title);
            ImageView ivClose = view.findViewById(R.id.iv_close);
            TextView tvMsg = view.findViewById(R.id.tv_msg);
            //display the notice message
            final String wrongText = getResources().getString(R.string.wrong_x).replace("*", "PIN");
            tvMsg.setText(wrongText);
            // pinResult 2 shows the wrong-PIN notice; any other value hides it.
            if (AppState.pinResult == 2) {
                tvMsg.setVisibility(View.VISIBLE);
            } else {
                tvMsg.setVisibility(View.GONE);
            }
            final EditText etPin = view.findViewById(R.id.edit_pin);
            TextView tvReset = view.findViewById(R.id.tv_reset);
            TextView tvOk = view.findViewById(R.id.tv_ok);
            final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            final InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            //listen the pin cancel button
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (imm != null) {
                            //close the soft keypad
                            imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Cancel gives up on the PIN: reconnect runs even if hiding the keyboard
                        // throws, then the dialog closes.
                        reconnect();
                        dialog.dismiss();
                    }
                }
            });
            //load the background style
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            //listen the pin ok button
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //get the input pin
                        final String pin = etPin.getText().toString().trim();
                        // Empty or all-space input keeps the dialog open with a toast, and nothing
                        // is sent.
                        if (pin.equals("")) {
                            Toast.makeText(SpotifyFlowActivity.this.getApplicationContext(), wrongText, Toast.LENGTH_SHORT).show();
                        } else {
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);
                            }
                            dialog.dismiss();
                            // The entered PIN is passed as the address; if accepted, connect saves
                            // it as AppState.pin and in preferences.
                            connect(pin);
                        }
                    } catch (Exception e) {
                        dialog.dismiss();
                    }
                }
            });
            //listen the reset button
            tvReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etPin.setText(null);
                }
            });
            //show the pin
            dialog.setCancelable(false);
            dialog.show();
            etPin.setSelected(true);
        } catch (Exception ignored) {
        }
    }

    //try to connect to the main controller
    private void connect(final String address) {
        // Polls the shared AppState after starting InitController, every 500 ms with no limit
        // while requestDone is false. Once done, Y saves the address and goes to main, P shows the
        // PIN dialog, and E hands off to reconnect; any other state re-polls every 200 ms.
        // retryCount is 1 at the first done poll, so the 11th done poll, about 2 s later, ends in
        // reconnect.
        try {
            //reset the main controller
            loadingLayout.setVisibility(View.VISIBLE);
            // The object is not kept; progress is read only through AppState.requestDone and
            // connectState.
            new InitController(address);
            retryCount = 0;
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //main controller is ready
                    if (AppState.requestDone) {
                        retryCount ++;
                        try {
                            //accepted
                            if (AppState.connectState.equals("Y")) {
                                //save the new address
                                AppState.pin = address;
                                // Stored in the PIN preferences file under
                                // AppState.savedDeviceName, so each device name keeps its own
                                // value.
                                SharedPreferences.Editor editor = getSharedPreferences("PIN", Context.MODE_PRIVATE).edit();
                                editor.putString(AppState.savedDeviceName, address);
                                editor.apply();
                                goToMain();
                            //pop up pin dialog
                            } else if (AppState.connectState.equals("P")) {
                                showPinDialog();
                            //error or retried enough times
                            } else if (AppState.connectState.equals("E") || retryCount > 10) {
                                reconnect();
                            //retry again
                            } else {
                                handler.postDelayed(this, 200);
                            }
                        } catch (Exception e) {
                            reconnect();
                        }
                    //retry again
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 500);
        //connection error
        } catch (Exception e) {
            reconnect();
        }
    }

    //show the reconnect notice and hand over to the application
    private void reconnect() {
        // Starts no new connect: it shows the notice and hands off to exitToLaunch, with
        // stayingInApp set first so onStop leaves AppState.stopOnExit false.
        try {
            stayingInApp = true;
            Toast.makeText(this, R.string.notice_recon, Toast.LENGTH_LONG).show();
            AllApplication.getInstance().exitToLaunch(activity);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        try {
           // Cleared at once, so further back presses do nothing until backEnabled is set again.
           if (backEnabled) {
               backEnabled = false;
               loadingLayout.setVisibility(View.VISIBLE);
               //reset the main controller
               connect(AppState.pin);
            }
        } catch (Exception e) {
            backEnabled = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spotify_connect);

        AllApplication.getInstance().addActivity(this);
        //go to main activity if permission check fail
        if (! new PermissionChecker().hasPermissions(this)) {
            goToMain();

        } else {
            activity = this;
            backEnabled = true;
            stayingInApp = false;
            //get the Spotify app status
            try {
                PackageManager packageManager = this.getPackageManager();
                // Installation is judged only by whether getPackageInfo finds the package;
                // NameNotFoundException means not installed.
                boolean isInstalled = true;
                try {
                    packageManager.getPackageInfo("com.spotify.music", 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                    isInstalled = false;
                }
                TextView tvSpotifyBack = findViewById(R.id.tv_spotify_back);
                TextView tvMore = findViewById(R.id.tv_more);
                TextView tvOpen = findViewById(R.id.tv_open);
                if (isInstalled) {
                    //already installed, set button to OPEN
                    tvOpen.setText(R.string.sp_open);
                } else {
                    //not installed, set button to GET
                    tvOpen.setText(R.string.sp_get);
                }
                //back button
                tvSpotifyBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                //more button (go to Spotify website)
                tvMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving for the browser counts as leaving the app, so onStop sets
                        // stopOnExit and a later onDestroy tells the service to quit.
                        stayingInApp = false;
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.spotify.com/connect/"));
                        SpotifyFlowActivity.this.startActivity(webIntent);
                    }
                });
                //open button (GET or OPEN Spotify app)
                tvOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            //send the stop request first if flagged
                            if (AppState.stopServiceFlag.equals("Y")) {
                                // Started before Spotify is launched; the object is not kept.
                                new StopRequester();
                            }
                            //open Spotify app
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            // Explicit component for Spotify's main activity; if it cannot be
                            // started, the catch opens the store page instead.
                            intent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"));
                            SpotifyFlowActivity.this.startActivity(intent);
                        } catch (Exception e) {
                            //open the store page
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music"));
                            SpotifyFlowActivity.this.startActivity(webIntent);
                        } finally {
                            // Runs after either launch path, so leaving for Spotify or the store
                            // marks the service to stop in onStop.
                            stayingInApp = false;
                            // Pass this activity so every stop step runs.
                            new ServiceStopper(SpotifyFlowActivity.this);
                        }
                    }
                });
                //loading view
                loadingLayout = findViewById(R.id.ll_load);
                //start the app service
                String actName = AppState.packageName + ".SpotifyFlowActivity";
                Intent service = new Intent();
                service.setClass(this, AppService.class);
                service.putExtra("act", actName);
                // AppService gets this activity's class name under act and the spotify label under
                // path; onDestroy later reuses path with quit.
                service.putExtra("path", getString(R.string.spotify));
                this.startService(service);
            //ignore setup errors
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //tell the app service to quit
        if (AppState.stopOnExit) {
            // Sent only when the last onStop found stayingInApp false.
            Intent service = new Intent();
            service.putExtra("path","quit");
            service.setClass(this, AppService.class);
            startService(service);
        }
    }

    @Override
    public void onStop() {
        // onStop runs before onDestroy, so the flag read there reflects how this screen was last
        // left.
        super.onStop();
        //register status variable
        AppState.stopOnExit = ! stayingInApp;
    }

}
