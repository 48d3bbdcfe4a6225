package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListsTest {

    /** ListFragment serves a device from 20200717, MediaListFragment an older one. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "version {0}")
    public static List<Object[]> versions() {
        return List.of(new Object[] {20200717}, new Object[] {20170101});
    }

    private final int version;

    public ListsTest(int version) {
        this.version = version;
    }

    private final AppDriver driver = new AppDriver();
    private DeviceStandIn device;

    @After
    public void tearDown() {
        driver.shutdown();
        if (device != null) device.stop();
    }

    private ListActivity open(String id, String name) throws Exception {
        device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", version);
        device.start();
        driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
        MainActivity main = driver.toMain();
        assertNotNull(main);
        main.openList(id, name, false);
        ListActivity list = driver.runUntil(ListActivity.class, 10000);
        assertNotNull(list);
        return list;
    }

    /** The list fragment in front: the deepest one in the nested containers. */
    private Fragment top() {
        Fragment f = ((ListActivity) driver.current).getSupportFragmentManager().findFragmentById(R.id.content);
        while (f != null && f.getChildFragmentManager().findFragmentById(R.id.fl) != null) {
            f = f.getChildFragmentManager().findFragmentById(R.id.fl);
        }
        return f;
    }

    private ListView listView() {
        View root = top().getView();
        ListView lv = root.findViewById(R.id.RL_lv);
        return lv != null && root.findViewById(R.id.RL).getVisibility() == View.VISIBLE ? lv : root.findViewById(R.id.lv);
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView lv = listView();
        ListAdapter a = lv.getAdapter();
        if (a == null || lv.getVisibility() != View.VISIBLE) return out;
        try {
            for (int i = 0; i < a.getCount(); i++) {
                out.add(((TextView) a.getView(i, null, lv).findViewById(R.id.tv_item)).getText().toString());
            }
        } catch (RuntimeException e) {
            // a list underneath, whose rows the list in front has replaced
            out.clear();
        }
        return out;
    }

    private boolean shows(String row) {
        return driver.runUntil(() -> top() != null && top().getView() != null && rows().contains(row), 10000);
    }

    @Test
    public void explore() throws Exception {
        ListActivity list = open("52", "Internet Radio");
        assertTrue(shows("Jazz"));
        System.out.println(top() + " " + rows());
        shadowOf(listView()).performItemClick(rows().indexOf("Jazz"));
        assertTrue(shows("Smooth Jazz"));
        System.out.println(top() + " " + rows() + " " + list.getSupportActionBar().getTitle());
        shadowOf(listView()).performItemClick(rows().indexOf("Bebop"));
        assertTrue(shows("Bebop Street"));
        System.out.println(top() + " " + rows() + " " + list.getSupportActionBar().getTitle());
        list.onBackPressed();
        assertTrue(shows("Smooth Jazz"));
        System.out.println(top() + " " + rows() + " " + list.getSupportActionBar().getTitle());
        list.onBackPressed();
        assertTrue(shows("Jazz"));
        list.onBackPressed();
        MainActivity m = driver.runUntil(MainActivity.class, 10000);
        System.out.println("back at main " + m + " " + device.requests() + " menu " + device.currentMenu());
    }
}
