package com.welrirel.smartcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the part of the system under Robolectric, which only records what the app asks for: it opens
 * the launcher activity, lets time pass on the main looper while the app's threads talk to the
 * stand-in device, and creates each activity, service and scheduled job that the app starts.
 */
public class AppDriver {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Integer, JobService> jobs = new HashMap<>();
    private final Map<Integer, JobParameters> jobParameters = new HashMap<>();
    private final Map<Integer, JobInfo> jobInfos = new HashMap<>();
    public Activity current;
    /** Whether the user answered the rating prompt in an earlier run (else the main screen may ask). */
    public boolean rated = true;
    /** Screens of other apps or of the system that the app asked for (settings, store, browser...). */
    public final List<Intent> outside = new ArrayList<>();
    /** Each screen's printout, when the start command wants it. */
    public boolean print;

    public AppDriver() {
        freshProcess();
        // what the phone grants at install: the manifest's normal (not runtime) permissions
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WAKE_LOCK);
        wifi(true);
    }

    /**
     * Every test starts as a new app process would: AppState's fields back at their initial values
     * (Robolectric keeps static fields between tests in one JVM).
     */
    static void freshProcess() {
        String name = AppState.class.getName();
        try (InputStream in = AppState.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            byte[] code = in.readAllBytes();
            Class<?> fresh = new ClassLoader(AppState.class.getClassLoader()) {
                Class<?> define() {
                    return defineClass(name, code, 0, code.length);
                }
            }.define();
            for (Field field : AppState.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    Field initial = fresh.getDeclaredField(field.getName());
                    initial.setAccessible(true);
                    field.setAccessible(true);
                    field.set(null, initial.get(null));
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's Wi-Fi connection, as the app sees it. */
    public void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        // the phone's own address on that network is this machine's loopback
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        try {
            shadowOf(wifiInfo).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    public Activity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(launch);
    }

    /**
     * The connect steps a user takes from the app's start: launch, accept the privacy policy if it
     * is asked, pick the device if a list is shown, and wait for the main screen. The stand-in
     * device(s) must be running; with a PIN set on it, answer the PIN dialog in the test instead.
     */
    public MainActivity toMain() {
        if (rated) app.getSharedPreferences("rank", Context.MODE_PRIVATE).edit().putBoolean("ranked", true).commit();
        launch();
        runUntil(() -> current instanceof PrivacyPolicyActivity || current instanceof DeviceActivity
                || current instanceof MainActivity, 20000);
        if (current instanceof PrivacyPolicyActivity) {
            current.findViewById(R.id.tv_pp).performClick();
        }
        // one device connects by itself; a list (a scan thread of an earlier test in this process may add a
        // device it heard then) waits for the user, who picks this machine's device
        runUntil(() -> current instanceof MainActivity || listed().size() > 1, 60000);
        List<String> listed = listed();
        if (listed.size() > 1 && listed.contains("127.0.0.1")) {
            shadowOf((android.widget.ListView) current.findViewById(R.id.lv)).performItemClick(listed.indexOf("127.0.0.1"));
        }
        return runUntil(MainActivity.class, 60000);
    }

    /** The list fragment in front on ListActivity: the deepest one in the nested containers; null elsewhere. */
    public androidx.fragment.app.Fragment listFragment() {
        if (!(current instanceof ListActivity)) return null;
        androidx.fragment.app.Fragment f = ((ListActivity) current).getSupportFragmentManager().findFragmentById(R.id.content);
        while (f != null && f.getChildFragmentManager().findFragmentById(R.id.fl) != null) {
            f = f.getChildFragmentManager().findFragmentById(R.id.fl);
        }
        return f;
    }

    /** ListFragment shows its rows in the refresh layout's list, MediaListFragment in the plain one. */
    public android.widget.ListView listView() {
        View root = listFragment().getView();
        android.widget.ListView lv = root.findViewById(R.id.RL_lv);
        return lv != null && root.findViewById(R.id.RL).getVisibility() == View.VISIBLE ? lv : root.findViewById(R.id.lv);
    }

    /** The texts of the list's rows as it draws them; none while no list shows. */
    public List<String> rows() {
        List<String> out = new ArrayList<>();
        if (listFragment() == null || listFragment().getView() == null) return out;
        android.widget.ListView lv = listView();
        android.widget.ListAdapter a = lv.getAdapter();
        if (a == null || lv.getVisibility() != View.VISIBLE) return out;
        try {
            for (int i = 0; i < a.getCount(); i++) {
                out.add(((TextView) a.getView(i, null, lv).findViewById(R.id.tv_item)).getText().toString());
            }
        } catch (RuntimeException e) {
            out.clear();    // a list on its way out, whose rows the next one has replaced
        }
        return out;
    }

    /** The addresses the device list shows, in its order. */
    private List<String> listed() {
        List<String> ips = new ArrayList<>();
        android.widget.ListView list = current instanceof DeviceActivity ? current.findViewById(R.id.lv) : null;
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ips.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("ip")));
        }
        return ips;
    }

    /** Lets the app run for about ms milliseconds of its own time. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            step();
        }
    }

    /** Runs until the screen of the given class is in front, for at most ms; returns it or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntil(Class<T> cls, long ms) {
        for (long t = 0; t < ms; t += 100) {
            if (cls.isInstance(current)) return (T) current;
            step();
        }
        return cls.isInstance(current) ? (T) current : null;
    }

    /** Runs until the condition holds, for at most ms. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms; t += 100) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        follow();
    }

    /** Starts what the app asked for since the last look. */
    public void follow() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(intent);    // another app's or the system's screen: recorded, not opened
            } else {
                open(intent);
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
        }
        followJobs();
        for (Activity a : new ArrayList<>(screens)) {
            if (a.isFinishing() && a != current) close(a);
        }
        if (current != null && current.isFinishing()) {
            Activity gone = current;
            screens.remove(gone);
            current = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            close(gone);
            if (current != null) {
                ActivityController<? extends Activity> c = activities.get(current);
                c.restart().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity previous = current;
            if (previous != null && !previous.isFinishing()) activities.get(previous).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            Activity a = c.get();
            activities.put(a, c);
            screens.add(a);
            current = a;
            if (previous != null && activities.containsKey(previous)) {
                if (previous.isFinishing()) {
                    screens.remove(previous);
                    close(previous);
                } else {
                    activities.get(previous).stop();
                }
            }
            if (print) System.out.println(describe(a));
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(Activity a) {
        ActivityController<? extends Activity> c = activities.remove(a);
        screens.remove(a);
        if (c != null) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that already went through these steps
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stopService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null) c.destroy();
    }

    /** The title of the notification the user sees (every service posts under id 1). */
    public String notificationTitle() {
        android.app.Notification n = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }

    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : c.get();
    }

    @SuppressWarnings("unchecked")
    private void followJobs() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        List<Integer> ids = new ArrayList<>();
        for (JobInfo info : pending) {
            ids.add(info.getId());
            if (jobs.containsKey(info.getId()) && jobInfos.get(info.getId()) == info) continue;
            if (jobs.containsKey(info.getId())) {
                // scheduled again under the same id: the system stops the running job and starts the new one
                JobService replaced = jobs.remove(info.getId());
                replaced.onStopJob(jobParameters.remove(info.getId()));
                replaced.onDestroy();
            }
            jobInfos.put(info.getId(), info);
            try {
                Class<? extends JobService> cls = (Class<? extends JobService>) Class.forName(info.getService().getClassName());
                JobService job = Robolectric.buildService(cls).create().get();
                JobParameters params = parameters(info);
                jobs.put(info.getId(), job);
                jobParameters.put(info.getId(), params);
                job.onStartJob(params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Integer id : new ArrayList<>(jobs.keySet())) {
            if (!ids.contains(id)) {
                JobService job = jobs.remove(id);
                job.onStopJob(jobParameters.remove(id));
                job.onDestroy();
            }
        }
    }

    public JobService job(int id) {
        return jobs.get(id);
    }

    /** JobParameters has no public constructor: the one the system uses, filled from the JobInfo. */
    private static JobParameters parameters(JobInfo info) throws ReflectiveOperationException {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) args[i] = info.getId();
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
            else if (types[i] == android.os.PersistableBundle.class) args[i] = info.getExtras();
            else if (types[i] == android.os.Bundle.class) args[i] = info.getTransientExtras();
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    /** The screen as a person sees it: its class, title, the texts it shows and its pictures' names in []. */
    public static String describe(Activity a) {
        StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"\n");
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    public static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof android.widget.ImageView && v.isEnabled() && v.getContentDescription() != null) {
            sb.append("  [").append(v.getContentDescription()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** Ends every screen, service and job, so the next test starts afresh. */
    public void shutdown() {
        for (Activity a : new ArrayList<>(screens)) close(a);
        for (String name : new ArrayList<>(services.keySet())) stopService(name);
        for (Map.Entry<Integer, JobService> job : jobs.entrySet()) {
            job.getValue().onStopJob(jobParameters.get(job.getKey()));
            job.getValue().onDestroy();
        }
        jobs.clear();
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        // the app's own list of open screens lives as long as its process
        if (AllApplication.getInstance() != null) AllApplication.getInstance().resetActivities();
    }
}
