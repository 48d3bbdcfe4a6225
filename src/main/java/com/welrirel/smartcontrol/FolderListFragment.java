/*
 * Shows the fixed local-media categories as a list and opens a LocalListFragment for the tapped
 * category in the child container R.id.fl, but only once storage write permission is held.
 * onCreateView inflates the root view; onActivityCreated then finds the views and loads the
 * localized labels into static fields before populateFolderList reads them. A tap stores the
 * category key and label, then checkStoragePermission asks for permission, points the user to app
 * settings, or calls showFolderTracks. After a grant, onRequestPermissionsResult runs that check
 * again.
 */
package com.welrirel.smartcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welrirel.smartcontrol.pm.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FolderListFragment extends Fragment implements Refreshable {
    /**
     * Static, so it survives the fragment instance. Holds the raw key ("Album", "Artist" and so
     * on) of the last tap, which is reused after a permission grant.
     */
    private static String selectedCategory;
    /**
     * Localized label of the last tap, or the "path" argument from onCreate. It is used as the
     * action bar title and passed on as "path".
     */
    private static String selectedFolderLabel;
    /**
     * Holds a FragmentTransaction rather than a manager. showFolderTracks begins a new one on each
     * call because a committed transaction cannot be committed again.
     */
    private static FragmentTransaction fragmentManager;
    private LocalListActivity activity;
    /**
     * The order must match the list rows, since the click handler indexes this array by row
     * position.
     */
    private String[] categories = {"Album", "Artist", "Genre", "Playlist", "All"};
    private LinearLayout loadingLayout;
    private View rootView;
    private ListView folderListView;
    private static String albumsLabel;
    private static String artistsLabel;
    private static String genresLabel;
    private static String playlistsLabel;
    private static String allLabel;

    /**
     * Hides the loading view and builds one row map per category under the "name" key. Any key
     * without a case, here "All", falls through to allLabel.
     */
    public void populateFolderList() {
        loadingLayout.setVisibility(View.GONE);
        ArrayList<Map<String, Object>> folderData = new ArrayList<>();
        for (String category : categories) {
            int index = -1;
            switch (category) {
                case "Album":
                    index = 0;
                    break;
                case "Artist":
                    index = 1;
                    break;
                case "Genre":
                    index = 2;
                    break;
                case "Playlist":
                    index = 3;
                    break;
            }
            String folderName;
            switch (index) {
                case 0:
                    folderName = albumsLabel;
                    break;
                case 1:
                    folderName = artistsLabel;
                    break;
                case 2:
                    folderName = genresLabel;
                    break;
                case 3:
                    folderName = playlistsLabel;
                    break;
                default:
                    folderName = allLabel;
                    break;
            }
            Map<String, Object> folderItem = new HashMap<>();
            folderItem.put("name", folderName);
            folderData.add(folderItem);
            
            // The adapter and listener are rebuilt on each pass over the growing list, so after
            // the fifth pass the view shows all five rows.
            SimpleAdapter adapter = new SimpleAdapter(activity, folderData,
                com.welrirel.smartcontrol.R.layout.list_folder, new String[]{"name"}, new int[]{com.welrirel.smartcontrol.R.id.tv_folder});
            folderListView.setAdapter(adapter);
            // The row position indexes categories directly: tapping the third row gives "Genre",
            // folderIndex 2 and genresLabel.
            folderListView.setOnItemClickListener((parent, view, position, id) -> {
                int folderIndex = -1;
                String selected = categories[position];
                selectedCategory = selected;
                switch (selected) {
                    case "Album":
                        folderIndex = 0;
                        break;
                    case "Artist":
                        folderIndex = 1;
                        break;
                    case "Genre":
                        folderIndex = 2;
                        break;
                    case "Playlist":
                        folderIndex = 3;
                        break;
                }
                switch (folderIndex) {
                    case 0:
                        selectedFolderLabel = albumsLabel;
                        break;
                    case 1:
                        selectedFolderLabel = artistsLabel;
                        break;
                    case 2:
                        selectedFolderLabel = genresLabel;
                        break;
                    case 3:
                        selectedFolderLabel = playlistsLabel;
                        break;
                    default:
                        selectedFolderLabel = allLabel;
                        break;
                }
                checkStoragePermission(selectedCategory);
            });
        }
        // With an empty category the check can prompt for permission but never opens a folder.
        checkStoragePermission("");
    }

    /**
     * Runtime permission is checked only on API 23 and later; older versions go straight to the
     * else-if branch. A tap count is kept under "check" in the "permission_SD" preferences to tell
     * a first request from a later one, since the rationale call returns false in both cases. The
     * first call finds 0, so it requests and stores 1. A later call with no rationale finds a
     * count above 0 and shows the settings dialog instead.
     */
    public void checkStoragePermission(String category) {
        SharedPreferences prefs = activity.getSharedPreferences("permission_SD", Context.MODE_PRIVATE);
        int attempts = prefs.getInt("check", 0);

        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!activity.shouldShowRequestPermissionRationale(
                "android.permission.WRITE_EXTERNAL_STORAGE")
                && attempts > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.local_file);
                builder.setMessage(R.string.storage_unauthorized);
                builder.setPositiveButton(R.string.set_permissions, (dialog, which)
                    -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + AppState.packageName))));
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            } else {
                prefs.edit().putInt("check", attempts + 1).apply();
                // The request code must match the one tested in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 291);
            }
        } else if (!category.equals("")) {
            showFolderTracks();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Any denied entry ends the handling. An empty results array passes the loop, so the check
        // simply runs again.
        if (requestCode == 291) {
            for (int result : results) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            checkStoragePermission(selectedCategory != null ? selectedCategory : "");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This transaction is never committed; showFolderTracks begins its own.
        fragmentManager = getChildFragmentManager().beginTransaction();
        // rootView is set by onCreateView, which runs before this callback.
        loadingLayout = rootView.findViewById(R.id.ll_load);
        folderListView = rootView.findViewById(R.id.lv);
        albumsLabel = getString(R.string.albums);
        artistsLabel = getString(R.string.artists);
        genresLabel = getString(R.string.genres);
        playlistsLabel = getString(R.string.playlist);
        allLabel = getString(R.string.all);
        // Must come after the label assignments, because the rows and the click handler read those
        // static fields.
        populateFolderList();
    }

    @Override
    public void onRefresh() {
        // If the child at R.id.fl is not Refreshable or no child exists, or if any exception
        // occurs, the activity's stopPlayback(true) is called instead.
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fl);
            if (fragment instanceof Refreshable) {
                ((Refreshable) fragment).onRefresh();
            } else {
                activity.stopPlayback(true);
            }
        } catch (Exception e) {
            activity.stopPlayback(true);
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        setHasOptionsMenu(true);
        activity = (LocalListActivity) getActivity();
        // Clears the shared AppState.currentPath each time this fragment is created.
        AppState.currentPath = "";
        Bundle bundle = getArguments();
        // Without an arguments bundle, the static label keeps whatever value it held before, which
        // may be null.
        if (bundle != null) {
            selectedFolderLabel = bundle.getString("path", "");
        }
        // getActivity can return null, so the action bar is set up only when an activity is
        // attached.
        AppCompatActivity appActivity = activity;
        if (appActivity != null) {
            ActionBar actionBar = appActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle(selectedFolderLabel);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        rootView = inflater.inflate(R.layout.list, container, false);
        return rootView;
    }

    /**
     * Passes the category key as "folder", the fixed value "All" as "folder_id" and the label as
     * "path". Adding to the back stack lets Back return to the category list. Any exception is
     * ignored, in which case no child is shown.
     */
    public void showFolderTracks() {
        try {
            Bundle args = new Bundle();
            args.putString("folder", selectedCategory);
            args.putString("folder_id", "All");
            args.putString("path", selectedFolderLabel);
            LocalListFragment localListFragment = new LocalListFragment();
            localListFragment.setArguments(args);
            fragmentManager = getChildFragmentManager().beginTransaction();
            fragmentManager.addToBackStack(null);
            fragmentManager.replace(R.id.fl, localListFragment);
            fragmentManager.commit();
        } catch (Exception ignored) {
        }
    }
}
