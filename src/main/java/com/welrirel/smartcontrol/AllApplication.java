/*
 * Tracks added activities in a lazily created list so they can all be finished at once. Each one
 * is finished with a fade transition after notification id 1 is cancelled. An exit path finishes
 * the tracked activities and returns to LaunchActivity. Exceptions in both teardown methods are
 * swallowed.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

public class AllApplication extends Application {
    private static AllApplication instance;
    private List<Activity> activities;

    public static synchronized AllApplication getInstance() {
        if (instance == null) {
            instance = new AllApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // Lazy creation lets addActivity and getActivityCount work before resetActivities has ever
        // been called.
        if (activities == null) {
            resetActivities();
        }
        activities.add(activity);
    }

    public int getActivityCount() {
        if (activities == null) {
            resetActivities();
        }
        return activities.size();
    }

    public void resetActivities() {
        activities = new LinkedList<>();
    }

    public void finishAllActivities() {
        try {
            if (activities != null) {
                for (Activity activity : activities) {
                    if (activity != null) {
                        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                        if (mNotificationManager != null)
                            mNotificationManager.cancel(1);
                        activity.finish();
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            }
            // The list is replaced rather than cleared, so the finished activities are no longer
            // referenced by it.
            resetActivities();
        } catch (Exception ignored) {
        }
    }

    public void exitToLaunch(Activity act) {
        try {
            // The newest entry is dropped from the list first, so with three tracked activities
            // only the two older ones are finished by the loop; act itself is finished below.
            if (activities != null && activities.size() > 1) {
                activities.remove(activities.size() - 1);
                finishAllActivities();
            }
            if (act != null) {
                new ServiceStopper(act);
                Intent i = new Intent();
                i.setClass(act, LaunchActivity.class);
                act.startActivity(i);
                act.finish();
            }
        } catch (Exception ignored) {
        }
    }
}
