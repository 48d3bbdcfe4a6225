/*
 * Lets the user pick or photograph a picture, crops it to 4:3 through an external crop activity,
 * shrinks it to a 320×240 JPEG and hands the file to StartUpService, then reports the upload
 * outcome. pickImage checks permissions and launches the picker or camera with request code 1.
 * onActivityResult case 1 launches the crop with code 0. Case 0 resizes the result, starts the
 * service and polls AppState.uploadStatus until showResultDialog can report. The static
 * updateError flag decides whether back navigation may leave, and it is cleared while an upload
 * runs. The static returningToMain flag is copied inversely into AppState.quitOnDestroy in onStop,
 * and onDestroy reads that value to tell AppService to quit.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class StartUpActivity extends AppCompatActivity {
    /**
     * Set only in onCreate's permitted branch; the dialogs, preferences and intents below all use
     * it as their context.
     */
    private Activity activity;
    private FrameLayout loadingLayout;
    private ImageView photoView;
    /**
     * Fixed target startup.jpg. It is rewritten by the crop and resize steps and deleted on
     * leaving. imageUri points to the same file, as a content Uri on API 23+ and a file Uri below
     * that.
     */
    private File imageFile;
    private Uri imageUri;
    /**
     * Remembers the source across the permission request so onRequestPermissionsResult can resume
     * the same pick.
     */
    private String pendingSource = "";
    /**
     * Both flags are static, so their values survive activity recreation. updateError is true when
     * back navigation may leave: it is set on create, on a failed upload, or when the result
     * dialog cannot be built, and it is false while an upload is pending. returningToMain marks an
     * intended exit to the main screen.
     */
    private static boolean updateError,returningToMain;

    /* 업로드 결과 보고  */
    private void showResultDialog() {
        try {
            View view = View.inflate(this.activity, R.layout.alert, null);
            TextView tvTitle = view.findViewById(R.id.tv_alert_title);
            TextView tvMessage = view.findViewById(R.id.tv_alert_msg);
            TextView tvOk = view.findViewById(R.id.tv_ok);
            ImageView ivClose = view.findViewById(R.id.iv_close);
            tvOk.setText(R.string.ok);
            Dialog dialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            // A failed upload re-enables leaving. Either button dismisses the dialog and hides the
            // loading overlay, so another picture can be tried.
            if (AppState.uploadStatus.equals("Fail")) {
                updateError = true;
                tvMessage.setText(R.string.update_fail);
                ivClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    loadingLayout.setVisibility(View.GONE);
                    }
                });
                tvOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
            }
            else{
                // On success there is no close button; the only way out is OK, which goes through
                // proceedToMain.
                ivClose.setVisibility(View.GONE);
                tvTitle.setText(R.string.msg_restart_app);
                tvMessage.setText(R.string.msg_restart);
                tvOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                        proceedToMain();
                    }
                });
            }
            dialog.requestWindowFeature(1);
            dialog.setContentView(view);
            // Not cancelable, so back cannot dismiss the dialog; one of its buttons has to be
            // pressed.
            dialog.setCancelable(false);
            dialog.show();
        }
        catch (Exception e) {
            // If the dialog cannot be built or shown, back navigation is still unblocked.
            updateError = true;
        }
    }


    private void initViews() {
        loadingLayout = findViewById(R.id.fl_load);
        final TextView tvChoosePic =  findViewById(R.id.tv_choose_pic);
        final TextView tvTakePic =  findViewById(R.id.tv_take_pic);
        photoView =  findViewById(R.id.iv_photo);
        // Each button passes its source tag, and pickImage switches on exactly these two strings.
        tvChoosePic.setOnClickListener(view->pickImage("album"));
        tvTakePic.setOnClickListener(view->pickImage("photo"));
        // The toolbar's up arrow arrives as android.R.id.home in onOptionsItemSelected and leads
        // to exitToMain.
        setSupportActionBar((Toolbar)findViewById(R.id.tb));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    public void pickImage(String source) {
        // The two preference counters count how often each permission request was made. Zero means
        // it was never asked, which forces a system request even when no rationale is offered.
        SharedPreferences sharedPreference = this.activity.getSharedPreferences("permission_SD", MODE_PRIVATE);
        int iCount = sharedPreference.getInt("check", 0);
        SharedPreferences cameraPreference = this.activity.getSharedPreferences("permission_Camera", MODE_PRIVATE);
        int iCam = cameraPreference.getInt("check", 0);
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when a permission is held, so these
        // flags are true when one is missing.
        Boolean bStorage = ContextCompat.checkSelfPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0;
        Boolean bCam = ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA") != 0;
        // Runtime permissions exist only from API 23, so older devices always fall through to
        // launching the picker.
        if ((bStorage || bCam) && Build.VERSION.SDK_INT >= 23) {
            String sMessage = "";
            if (bStorage) {
                sMessage = "--- " + getResources().getString(R.string.storage_unauthorized) + "\n";
            }
            if (bCam) {
                sMessage += "--- " + getResources().getString(R.string.unauthorized) + " : " + getResources().getString(R.string.camera) + "\n";
            }
            // Requests again when the platform wants a rationale or either counter is still zero,
            // and both counters are bumped even if only one permission is missing. Otherwise, for
            // example once both counters are 1 and no rationale is offered, the user is sent to
            // the app's settings page instead.
            if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE") || iCount <= 0 || shouldShowRequestPermissionRationale("android.permission.CAMERA") || iCam <= 0) {
                SharedPreferences.Editor editor = sharedPreference.edit();
                editor.putInt("check", iCount + 1);
                editor.apply();
                SharedPreferences.Editor editor1 = cameraPreference.edit();
                editor1.putInt("check", iCam + 1);
                editor1.apply();
                pendingSource = source;
                // 291 is only the request code matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 291);
            } else {
                String sTitle;
                if (source.equals("album")) {
                    sTitle = getResources().getString(R.string.choose_pic);
                } else {
                    sTitle = getResources().getString(R.string.take_pic);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle(sTitle);
                builder.setMessage(sMessage);
                builder.setPositiveButton(R.string.set_permissions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cleared before opening settings, so the onStop that follows sets
                        // AppState.quitOnDestroy to true.
                        returningToMain = false;
                        Uri packageURI = Uri.parse("package:" + AppState.packageName);
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        } else {
            try {
                File directory;
                // Uses app-specific external storage when it is mounted and the internal files
                // directory otherwise; the same startup.jpg name is reused every time.
                if ("mounted".equals(Environment.getExternalStorageState())) {
                    directory = this.getExternalFilesDir(null);
                } else {
                    directory = this.getFilesDir();
                }
                if (directory != null && !directory.exists()) {
                    directory.mkdirs();
                }
                imageFile = new File(directory, "startup.jpg");
                if (Build.VERSION.SDK_INT >= 23) {
                    // From API 23 a FileProvider content Uri is used, with AppState.packageName as
                    // the authority, because the camera and cropper run in other apps; older
                    // versions get a plain file Uri.
                    this.imageUri = FileProvider.getUriForFile(StartUpActivity.this.activity, AppState.packageName, this.imageFile);
                } else {
                    this.imageUri = Uri.fromFile(this.imageFile);
                }
                Intent intent;
                switch (source) {
                    case "album":
                        intent = new Intent();
                        intent.setType("image/jpeg");
                        intent.setAction("android.intent.action.PICK");
                        break;
                    case "photo":
                        intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        if (Build.VERSION.SDK_INT >= 21) {
                            // On API 21+ the camera writes its output into imageUri. Without that
                            // extra, the camera returns only a thumbnail in the data extra, which
                            // case 1 handles.
                            intent.putExtra("output", this.imageUri);
                        } else {
                            intent.setAction("android.media.action.IMAGE_CAPTURE");
                        }
                        break;
                    default:
                        intent = new Intent();
                }
                // The grant flags let the receiving app read and write imageUri. Request code 1
                // routes the result to the crop step in onActivityResult.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, 1);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Resumes only if every result is granted. An empty result array also counts as granted,
        // and pickImage then rechecks the permissions itself.
        if (requestCode == 291) {
            boolean bGranted = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    bGranted = false;
                    break;
                }
            }
            if (bGranted) {
                pickImage(pendingSource);
            }
        }
    }

    /* 종료 확인  */
    public void showQuitDialog() {
        View view = View.inflate(this.activity, R.layout.alert, null);
        TextView tvTitle = view.findViewById(R.id.tv_alert_title);
        TextView tvMessage = view.findViewById(R.id.tv_alert_msg);
        TextView tvOk = view.findViewById(R.id.tv_ok);
        ImageView ivClose = view.findViewById(R.id.iv_close);

        tvTitle.setText(R.string.quit);
        tvMessage.setText(R.string.msg_exit);
        final Dialog dialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        ivClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvOk.setText(R.string.yes);
        // Confirming quit takes the same route as a successful upload, through proceedToMain; the
        // close icon only dismisses the dialog.
        tvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                proceedToMain();
            }
        });
        dialog.requestWindowFeature(1);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /* 뒤로 가기: 업로드 중이 아니면 메인 화면으로 이동  */
    public void exitToMain() {
        // While an upload is pending (updateError false) the user only gets AppState.waitMessage.
        // Leaving deletes the temporary image and sets returningToMain first, so onStop records
        // that no quit is wanted.
        if(updateError){
            updateError = false;
            if(imageFile!=null) {
                if (imageFile.exists())
                    imageFile.delete();
            }
            returningToMain = true;
            Intent intent = new Intent();
            intent.setClass(this.activity, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
        else {
            Toast.makeText(this.activity, AppState.waitMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached from both the success dialog and the quit dialog. It shows the overlay, deletes the
     * temporary image and marks the exit as intended before constructing AppExitHelper.
     */
    public void proceedToMain() {
        loadingLayout.setVisibility(View.VISIBLE);
        if(imageFile!=null) {
            if (imageFile.exists())
                imageFile.delete();
        }
        returningToMain = true;
        new AppExitHelper(this.activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. Code 1 is the picker or camera result and launches the
        // crop with code 0; code 0 is the cropped image, which is resized and uploaded.
        if (resultCode == RESULT_OK) {
            int iWidth = 0,iHeight = 0;
            Bitmap photo=null;
            switch (requestCode) {
                case 0: {
                    try{
                        String sBmpPath = imageFile.getPath();
                        // The cropper may return the bitmap in the data extra (return-data true);
                        // otherwise the crop was written to imageFile and is decoded from its
                        // path.
                        if (data != null && data.getExtras() != null) {
                            photo = data.getExtras().getParcelable("data");
                        }
                        if(photo==null) {
                            photo = BitmapFactory.decodeFile(sBmpPath);
                        }
                        if(photo!=null) {
                            int iLogoWidth = 320;
                            int iLogoHeight = 240;
                            int iCurWidth = photo.getWidth();
                            int iCurHeight = photo.getHeight();
                            // Independent scale factors stretch any input to exactly 320×240. A
                            // 640×480 crop scales by 0.5 on both axes, while an 800×480 one scales
                            // by 0.4 and 0.5 and changes its proportions.
                            float scaleWidth = (float) iLogoWidth / (float) iCurWidth;
                            float scaleHeight = (float) iLogoHeight / (float) iCurHeight;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleHeight);
                            Bitmap resizedBitmap = Bitmap.createBitmap(photo, 0, 0, iCurWidth, iCurHeight, matrix, true);
                            // The resized JPEG overwrites imageFile, and its new length becomes
                            // the size extra for the service. The preview shows the unresized
                            // bitmap.
                            FileOutputStream out = new FileOutputStream(imageFile);
                            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                            out.close();
                            photoView.setImageBitmap(photo);
                            String sSize = String.valueOf(imageFile.length());
                            // Blocking back navigation and resetting uploadStatus to Send before
                            // polling stops a Done or Fail left from an earlier upload from ending
                            // this one at once.
                            updateError = false;
                            AppState.uploadStatus = "Send";
                            final Handler handler = new Handler();
                            // Checks first after 100 ms, then every second, until the service sets
                            // Done or Fail; any other value reschedules the check.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        switch (AppState.uploadStatus) {
                                            case "Done":
                                            case "Fail":
                                                showResultDialog();
                                                break;
                                            default:
                                                handler.postDelayed(this, 1000);
                                                break;
                                        }
                                    }
                                    catch (Exception ignored){
                                    }
                                }
                            }, 100);
                            try {
                                Intent intent = new Intent();
                                intent.setClass(this.activity, StartUpService.class);
                                intent.putExtra("option", "send");
                                // sBmpPath is imageFile's path, so the service serves the resized
                                // file written just above.
                                intent.putExtra("path", sBmpPath);
                                intent.putExtra("size", sSize);

                                    // API 26+ starts the service with startForegroundService;
                                    // StartUpService calls startForeground in its onCreate on API
                                    // 24+.
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        startForegroundService(intent);
                                    } else {
                                        startService(intent);
                                    }
                            }
                            catch (Exception ignored){
                            }
                            // The overlay stays up until a result-dialog button hides it or
                            // proceedToMain takes over.
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception ignored){
                    }
                }
                    break;
                case 1: {
                    try {
                        Intent intent = new Intent();
                        // The 4:3 aspect matches the 320×240 target. If no app handles this
                        // action, startActivityForResult throws and the catch shows the error
                        // toast.
                        intent.setAction("com.android.camera.action.CROP");
                        intent.putExtra("crop", true);
                        intent.putExtra("aspectX", 4);
                        intent.putExtra("aspectY", 3);
                        intent.putExtra("noFaceDetection", true);
                        if (data != null) {
                            // A picker returns a content Uri. With no Uri, the image is either a
                            // thumbnail in the data extra or a file the camera wrote to imageUri.
                            Uri cropUri =  data.getData();
                            if (cropUri == null) {
                                if (data.getExtras() != null) {
                                    photo = (Bitmap) data.getExtras().get("data");
                                    if (photo != null) {
                                        iWidth = photo.getWidth();
                                        iHeight = photo.getHeight();
                                        // A thumbnail smaller than 320×240 on either side is
                                        // tripled before cropping: 160×120 becomes 480×360.
                                        if ((iWidth < 320) || (iHeight < 240)) {
                                            photo = Bitmap.createScaledBitmap(photo, iWidth * 3, iHeight * 3, false);
                                        }
                                    }
                                }
                                // Without a returned Uri, the crop source falls back to imageUri.
                                cropUri =  imageUri;
                            }
                            if (photo == null) {
                                // For a picked image, the bitmap is decoded from the returned Uri.
                                try (InputStream in = getContentResolver().openInputStream(cropUri)) {
                                    photo = BitmapFactory.decodeStream(in);
                                }
                            }
                            if (photo != null) {
                                // Any decoded bitmap is saved as a full-quality JPEG in imageFile,
                                // and its dimensions decide the crop source below.
                                FileOutputStream out = new FileOutputStream(imageFile);
                                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                iWidth = photo.getWidth();
                                iHeight = photo.getHeight();
                                out.flush();
                                out.close();
                            }
                            // When both sides exceed 320×240, the crop reads imageFile and writes
                            // back to imageUri; otherwise it reads cropUri and returns its bitmap
                            // in the result. For example, 480×360 takes the first branch, while
                            // 300×900 or a failed decode (0×0) take the second.
                            if ((iWidth > 320) && (iHeight > 240)) {
                                intent.setDataAndType(imageUri, "image/*");
                                intent.putExtra("return-data", false);
                                intent.putExtra("output", imageUri);
                            } else {
                                intent.setDataAndType(cropUri, "image/*");
                                intent.putExtra("return-data", true);
                            }
                        }
                        else {
                            // With no result intent at all, the crop works on imageUri in place.
                            intent.setDataAndType(imageUri, "image/*");
                            intent.putExtra("return-data", false);
                            intent.putExtra("output", imageUri);
                        }
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(intent, 0);
                    } catch (Exception e) {
                        Toast.makeText(this.activity, this.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the default finish never happens, and exitToMain decides whether
        // leaving is allowed. Other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitToMain();
            return true;
        }
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new layout replaces every view, so initViews must rebind references and listeners.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.startup_landscape);
        } else {
            setContentView(R.layout.startup);
        }
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AllApplication.getInstance().addActivity(this);
        // Without the permissions PermissionChecker checks for, the screen returns straight to
        // MainActivity with the exit marked as intended.
        if (!new PermissionChecker().hasPermissions(this)) {
            returningToMain = true;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            this.activity = this;
            // updateError starts true so back navigation works before any upload.
            updateError = true;
            returningToMain = false;
            String sActName = AppState.packageName+".StartUpActivity";
            Intent intent = new Intent();
            intent.setClass(this.activity, AppService.class);
            intent.putExtra("act", sActName);
            // Passes this activity's fully qualified name and the hint text to AppService.
            intent.putExtra("path", getResources().getString(R.string.hint_logo_act));
            startService(intent);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            AppState.screenHeight = dm.heightPixels;
            AppState.screenWidth = dm.widthPixels;
            // The layout is chosen by comparing screen dimensions at start; later rotations go
            // through onConfigurationChanged.
            if (AppState.screenHeight < AppState.screenWidth) {
                setContentView(R.layout.startup_landscape);
            }
            else {
                setContentView(R.layout.startup);
            }
            initViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The home menu item is hidden; the toolbar's up arrow is handled as android.R.id.home
        // instead.
        menu.findItem(R.id.action_home).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_quit:
                showQuitDialog();
                return true;
            case android.R.id.home:
                exitToMain();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // When onStop found the exit was not an intended return to main, AppService is sent a
            // quit path.
            if (AppState.quitOnDestroy) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(this.activity, AppService.class);
                startService(intent);
            }
        }
        catch (Exception ignored){
        }
    }
  @Override
    public void onStop() {
        super.onStop();
        // A true returningToMain leaves quitOnDestroy false, so onDestroy does not ask AppService
        // to quit.
        AppState.quitOnDestroy = !returningToMain;
    }
}
