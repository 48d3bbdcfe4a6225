package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrirel.smartcontrol.pm.AppState;

/**
 * Remote-control screen. It sends key codes over HTTP to AppState.deviceIp. Back re-initializes
 * the controller at the saved address and, once accepted, returns to MainActivity.
 */
public class RemoteControlActivity extends Activity {

    private Activity activity;
    private LinearLayout loadingLayout;
    private int retryCount;
    private boolean destroyed;
    /**
     * These are static, so they outlive this instance. onCreate resets the flags, and connect and
     * sendKey replace the handler each time.
     */
    private static Handler handler;
    private static boolean keyReady;
    private static boolean leavingToMain;
    private static boolean backEnabled;

    //PIN check for current service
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
            ivClose.setOnClickListener(v -> {
                try {
                    if (imm != null) {
                        //close the soft keypad
                        imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);
                    }
                } catch (Exception ignored) {
                } finally {
                    // Closing without a PIN falls back to reconnect() on the saved address.
                    reconnect();
                    dialog.dismiss();
                }
            });
            //load the background style
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            //listen the pin ok button
            tvOk.setOnClickListener(v -> {
                try {
                    //get the input pin
                    final String pin = etPin.getText().toString().trim();
                    // Whitespace-only input trims to empty and is rejected while the dialog stays
                    // open.
                    if (pin.equals("")) {
                        Toast.makeText(RemoteControlActivity.this.getApplicationContext(), wrongText, Toast.LENGTH_SHORT).show();
                    } else {
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                        // The entered PIN is passed as the address; once accepted it becomes
                        // the saved PIN.
                        connect(pin);
                    }
                } catch (Exception e) {
                    // On an exception the dialog closes without reconnecting.
                    dialog.dismiss();
                }
            });
            //listen the reset button
            tvReset.setOnClickListener(v -> etPin.setText(null));
            //show the pin
            dialog.setCancelable(false);
            dialog.show();
            etPin.setSelected(true);
        } catch (Exception ignored) {
        }
    }

    //press the back button
    private void handleBack() {
        //if the back enabled
        if (backEnabled) {
            // Cleared first so repeated back presses do not start parallel polls. A completed key
            // in sendKey sets it true again.
            backEnabled = false;
            //reset the main controller
            connect(AppState.pin);
        }
    }

    //try to connect to the main controller
    private void connect(String address) {
        // Polls AppState until ready: every 500 ms with no limit while not ready. Once ready,
        // connectState Y saves the PIN and goes to main, P asks for a PIN, and E reconnects.
        // Otherwise it re-polls every 200 ms. retryCount only counts ready polls; the 11th ends in
        // reconnect, about 2 s after the first ready poll.
        try {
            //reset the main controller
            loadingLayout.setVisibility(View.VISIBLE);
            new InitController(address);
            retryCount = 0;
            // Replacing the handler does not cancel runnables already posted on the old one. The
            // runnable reads the field at run time, so it follows the current handler.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) return;
                    //main controller is ready
                    if (AppState.requestDone) {
                        retryCount ++;
                        try {
                            //accepted
                            if (AppState.connectState.equals("Y")) {
                                //save the new address
                                AppState.pin = address;
                                SharedPreferences.Editor editor = getSharedPreferences("PIN", Context.MODE_PRIVATE).edit();
                                editor.putString(AppState.savedDeviceName, address);
                                // apply() writes in the background; goToMain does not wait for it.
                                editor.apply();
                                goToMain();
                            //pop up pin dialog
                            } else if (AppState.connectState.equals("P")) {
                                // Polling stops here; OK in the dialog starts a new connect with
                                // the PIN.
                                showPinDialog();
                            //error or retried enough times
                            } else if (AppState.connectState.equals("E") || retryCount > 10) {
                                //reconnect with saved address
                                reconnect();
                            //retry again
                            } else {
                                handler.postDelayed(this, 200);
                            }
                        } catch (Exception e) {
                            //reconnect with saved address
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
            //reconnect with saved address
            reconnect();
        }
    }

    //no matter success or fail, reconnect to already connected main controller
    private void reconnect() {
        // connect() calls back here on E, on timeout or on error, so each failed cycle shows this
        // toast again. Only an exception here leaves, via exitToLaunch.
        try {
            loadingLayout.setVisibility(View.GONE);
            //connect back to saved address
            connect(AppState.pin);
            Toast.makeText(activity, R.string.notice_recon, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            AllApplication.getInstance().exitToLaunch(activity);
        }
    }

    //return to main activity
    private void goToMain() {
        // Makes onStop set stopOnExit false, so the onDestroy that follows finish() does not tell
        // the service to quit.
        leavingToMain = true;
        Intent newIntent = new Intent();
        newIntent.setClass(activity, MainActivity.class);
        startActivity(newIntent);
        finish();
        // Must follow startActivity/finish so the transition applies to this switch.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    //listen all of the key buttons
    private void bindButtons() {
        //back key
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> handleBack());
        //SB click
        ImageButton rcButtonSb = findViewById(R.id.btn_rc_sb);
        rcButtonSb.setOnClickListener(v -> sendKey("7"));
        //SB long click
        rcButtonSb.setOnLongClickListener(v -> {
            // Returning false leaves the long press unconsumed, so release also fires the click
            // listener. sendKey drops that second key while keyReady is false.
            sendKey("57");
            return false;
        });
        //UP button click
        ImageButton rcButtonUp = findViewById(R.id.btn_rc_up);
        rcButtonUp.setOnClickListener(v -> sendKey("2"));
        //UP button long click
        rcButtonUp.setOnLongClickListener(v -> {
            sendKey("52");
            return false;
        });
        //DOWN button click
        ImageButton rcButtonDwon = findViewById(R.id.btn_rc_down);
        rcButtonDwon.setOnClickListener(v -> sendKey("3"));
        //DOWN button long click
        rcButtonDwon.setOnLongClickListener(v -> {
            sendKey("53");
            return false;
        });
        //PREV button click
        ImageButton rcButtonPrev = findViewById(R.id.btn_rc_prev);
        rcButtonPrev.setOnClickListener(v -> sendKey("4"));
        //PREV button long click
        rcButtonPrev.setOnLongClickListener(v -> {
            sendKey("54");
            return false;
        });
        //NEXT button click
        ImageButton rcButtonNext = findViewById(R.id.btn_rc_next);
        rcButtonNext.setOnClickListener(v -> sendKey("5"));
        //NEXT button long click
        rcButtonNext.setOnLongClickListener(v -> {
            sendKey("55");
            return false;
        });
        //OK button click
        ImageButton rcButtonOk = findViewById(R.id.btn_rc_ok);
        rcButtonOk.setOnClickListener(v -> sendKey("6"));
        //OK button long click
        rcButtonOk.setOnLongClickListener(v -> {
            sendKey("56");
            return false;
        });
        //MUTE button click
        ImageButton rcButtonMute = findViewById(R.id.btn_rc_mute);
        rcButtonMute.setOnClickListener(v -> sendKey("8"));
        //MUTE button long click
        rcButtonMute.setOnLongClickListener(v -> {
            sendKey("58");
            return false;
        });
        //VOLUME UP button click
        ImageButton RcButtonVolUp = findViewById(R.id.btn_rc_vol_up);
        RcButtonVolUp.setOnClickListener(v -> sendKey("9"));
        //VOLUME UP button long click
        RcButtonVolUp.setOnLongClickListener(v -> {
            sendKey("59");
            return false;
        });
        //VOLUME DOWN button click
        ImageButton RcButtonVolDown = findViewById(R.id.btn_rc_vol_down);
        RcButtonVolDown.setOnClickListener(v -> sendKey("10"));
        //VOLUME DOWN button long click
        RcButtonVolDown.setOnLongClickListener(v -> {
            sendKey("60");
            return false;
        });
        //HOME button click
        ImageButton rcButtonHome = findViewById(R.id.btn_rc_home);
        rcButtonHome.setOnClickListener(v -> sendKey("1"));
        //HOME button long click
        rcButtonHome.setOnLongClickListener(v -> {
            sendKey("51");
            return false;
        });
        //PRESET button click
        ImageButton rcButtonPreset = findViewById(R.id.btn_rc_preset);
        rcButtonPreset.setOnClickListener(v -> sendKey("15"));
        //PRESET button long click
        rcButtonPreset.setOnLongClickListener(v -> {
            sendKey("65");
            return false;
        });
        //SLEEP button click
        ImageButton rcButtonSleep = findViewById(R.id.btn_rc_sleep);
        rcButtonSleep.setOnClickListener(v -> sendKey("12"));
        //SLEEP button long click
        rcButtonSleep.setOnLongClickListener(v -> {
            sendKey("62");
            return false;
        });
        //ALARM button click
        ImageButton rcButtonAlarm = findViewById(R.id.btn_rc_alarm);
        rcButtonAlarm.setOnClickListener(v -> sendKey("11"));
        //ALARM button long click
        rcButtonAlarm.setOnLongClickListener(v -> {
            sendKey("61");
            return false;
        });
        //DIMMER button click
        ImageButton rcButtonDimmer = findViewById(R.id.btn_rc_dimmer);
        rcButtonDimmer.setOnClickListener(v -> sendKey("14"));
        //DIMMER button long click
        rcButtonDimmer.setOnLongClickListener(v -> {
            sendKey("64");
            return false;
        });
        //BACKWARD button click
        ImageButton rcButtonBackward = findViewById(R.id.btn_rc_backward);
        rcButtonBackward.setOnClickListener(v -> sendKey("32"));
        //BACKWARD button long click
        rcButtonBackward.setOnLongClickListener(v -> {
            sendKey("128");
            return false;
        });
        //PLAY button click
        ImageButton rcButtonPlay = findViewById(R.id.btn_rc_play_pause);
        rcButtonPlay.setOnClickListener(v -> sendKey("29"));
        //PLAY button long click
        rcButtonPlay.setOnLongClickListener(v -> {
            sendKey("125");
            return false;
        });
        //FORWARD button click
        ImageButton rcButtonForward = findViewById(R.id.btn_rc_forward);
        rcButtonForward.setOnClickListener(v -> sendKey("31"));
        //FORWARD button long click
        rcButtonForward.setOnLongClickListener(v -> {
            sendKey("127");
            return false;
        });
        //KEYMODE button and KEY button if enabled
        LinearLayout linearLayout = findViewById(R.id.linear_key);
        TextView textMode = findViewById(R.id.text_mode);
        textMode.setOnClickListener(v -> sendKey("28"));
        textMode.setOnLongClickListener( v -> {
            sendKey("124");
            return false;
        });
        // KEY is wired only when the value is exactly "1"; otherwise its row keeps the layout's
        // visibility.
        if (AppState.mkeySupport.equals("1")) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView textKey = findViewById(R.id.text_key);
            textKey.setOnClickListener(v -> sendKey("168"));
            textKey.setOnLongClickListener( v -> {
                sendKey("169");
                return false;
            });
        }
        //RC1 click
        TextView rcButtonRc1 = findViewById(R.id.tv_rc1);
        rcButtonRc1.setOnClickListener(v -> sendKey("115"));
        //RC1 long click
        rcButtonRc1.setOnLongClickListener(v -> {
            sendKey("125");
            return false;
        });
        //RC2 click
        TextView rcButtonRc2 = findViewById(R.id.tv_rc2);
        rcButtonRc2 .setOnClickListener(v -> sendKey("116"));
        //RC2 long click
        rcButtonRc2.setOnLongClickListener(v -> {
            sendKey("126");
            return false;
        });
        //RC3 click
        TextView rcButtonRc3 = findViewById(R.id.tv_rc3);
        rcButtonRc3.setOnClickListener(v -> sendKey("117"));
        //RC3 long click
        rcButtonRc3.setOnLongClickListener(v -> {
            sendKey("127");
            return false;
        });
        //RC4 click
        TextView rcButtonRc4 = findViewById(R.id.tv_rc4);
        rcButtonRc4.setOnClickListener(v -> sendKey("118"));
        //RC4 long click
        rcButtonRc4.setOnLongClickListener(v -> {
            sendKey("128");
            return false;
        });
        //RC5 click
        TextView rcButtonRc5 = findViewById(R.id.tv_rc5);
        rcButtonRc5.setOnClickListener(v -> sendKey("119"));
        //RC5 long click
        rcButtonRc5.setOnLongClickListener(v -> {
            sendKey("129");
            return false;
        });
        //EQ button if enabled
        LinearLayout llEq = findViewById(R.id.ll_eq);
        TextView rcButtonEq = findViewById(R.id.tv_rc_eq);
        // The listener is bound even when the row is hidden below.
        rcButtonEq.setOnClickListener(v -> sendKey("106"));
        if (AppState.eqMode == 0) {
            llEq.setVisibility(View.GONE);
        }
        //loading layout
        loadingLayout = findViewById(R.id.ll_load);
    }

    //send a key once the main controller is ready
    public void sendKey(String keyCode) {
        // One key at a time. keyReady stays false from the press until a ready check 500 ms after
        // sending; keys pressed meanwhile are dropped, not queued. "7" and "57" exit the app after
        // sending instead of re-enabling keys. An exception re-enables keys.
        try {
            if (keyReady) {
                keyReady = false;
                if (keyCode.equals("7") || keyCode.equals("57")) {
                    Toast.makeText(activity, getResources().getString(R.string.quit), Toast.LENGTH_SHORT).show();
                }
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) return;
                        if (AppState.requestDone) {
                            // keyCode goes into the URL unencoded; every code passed here is
                            // digits only.
                            String url = "http://" + AppState.deviceIp + "/Sendkey?key=" + keyCode;
                            new HttpFetcher(url, 0);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (destroyed) return;
                                    if (AppState.requestDone) {
                                        //key SB or 57, exit the application
                                        if (keyCode.equals("7") || keyCode.equals("57")) {
                                            new AppExitHelper(activity);
                                        //other keys
                                        } else {
                                            // backEnabled is only restored here or in onCreate, so
                                            // back stays blocked after a back press until a key
                                            // completes.
                                            backEnabled = true;
                                            keyReady = true;
                                        }
                                    } else {
                                        handler.postDelayed(this, 500);
                                    }
                                }
                            }, 500);
                        } else {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            keyReady = true;
        }
    }

    //listen the layout changed
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int layoutResource;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        AppState.screenHeight = dm.heightPixels;
        AppState.screenWidth = dm.widthPixels;
        //horizontal
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutResource = R.layout.remote_control_landscape;
        } else {
             if (AppState.screenHeight < 1794) {
                 layoutResource = R.layout.remote_control_s;
             } else {
                 layoutResource = R.layout.remote_control;
             }
        }
        setContentView(layoutResource);
        bindButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutResource;
        // The flags are static and may hold values from an earlier instance, so they are reset on
        // every create.
        AllApplication.getInstance().addActivity(this);
        activity = this;
        backEnabled = true;
        keyReady = true;
        leavingToMain = false;
        //load resolution
        DisplayMetrics dm = getResources().getDisplayMetrics();
        AppState.screenHeight = dm.heightPixels;
        AppState.screenWidth = dm.widthPixels;
        //get screen orientation
        if (AppState.screenHeight < AppState.screenWidth) {
            //horizontal
            layoutResource = R.layout.remote_control_landscape;
        } else {
            if (AppState.screenHeight < 1794) {
                //low hight
                layoutResource = R.layout.remote_control_s;
            } else {
                layoutResource = R.layout.remote_control;
            }
        }
        setContentView(layoutResource);

        //start the app service
        String actName = AppState.packageName + ".RemoteControlActivity";
        Intent service = new Intent();
        service.setClass(this, AppService.class);
        // The service is told which activity started it through the "act" extra.
        service.putExtra("act", actName);
        startService(service);
        new ServiceStopper(this);
        //listen all key buttons
        bindButtons();
    }

    //activity destroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        //tell the app service to quit
        try {
            // stopOnExit comes from onStop, which runs before onDestroy. It is false only when
            // leaving through goToMain.
            if (AppState.stopOnExit) {
                Intent service = new Intent();
                service.putExtra("path","quit");
                service.setClass(activity, AppService.class);
                startService(service);
            }
        } catch (Exception ignored) {
        }
    }

    //listen the physical buttons
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //press the physical back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key stops the default finish; the controller reset replaces it.
            handleBack();
            return true;
        //other keys are not handled
        } else {
            return false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //register the app status variable
        AppState.stopOnExit = ! leavingToMain;
    }

}
