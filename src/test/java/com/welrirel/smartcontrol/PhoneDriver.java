package com.welrirel.smartcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AppDriver for screens that hand work to other apps: an intent for another app (the permission
 * dialog, gallery, camera, crop, settings page, browser, store, Spotify) is kept in {@link #outside}
 * for the test to look at and answer, as that app would, instead of being opened as one of ours.
 * (What AppDriver could do itself: then this class goes.)
 */
public class PhoneDriver extends AppDriver {

    public final List<Intent> outside = new ArrayList<>();

    @Override
    public void follow() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else {
                outside.add(intent);
            }
        }
        super.follow();
    }

    /**
     * Ends the app as its process ends between two tests: the closing screens' exit requests end
     * here, and what lives in statics starts empty in the next test: the app's own list of open
     * screens, and the FileProvider's paths (each test has its own files folder).
     */
    @Override
    public void shutdown() {
        super.shutdown();
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        AllApplication.getInstance().resetActivities();
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last intent sent to another app (once the main looper has run what is due), taken off the list. */
    public Intent takeOutside() {
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return outside.isEmpty() ? null : outside.remove(outside.size() - 1);
    }

    private void open(Intent intent) {
        try {
            Method open = AppDriver.class.getDeclaredMethod("open", Intent.class);
            open.setAccessible(true);
            open.invoke(this, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
