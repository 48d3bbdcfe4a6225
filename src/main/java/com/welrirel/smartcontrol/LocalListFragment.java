/*
 * Shows the device's MediaStore audio either as a list of categories (albums, artists, genres,
 * playlists) or as a list of songs, inside a fragment whose host must be a LocalListActivity.
 * onActivityCreated copies the "folder", "folder_id" and "path" arguments into static fields.
 * startLoader then starts one background thread that queries the ContentResolver, appends rows to
 * the shared static items list (and, for songs, to songsJson), and posts a "list", "folder" or
 * "empty" result to ResultHandler. The handler calls showResult, which binds items to the
 * ListView. Tapping a category opens a new instance for that id; tapping a song hands songsJson to
 * AppState and asks the activity to open playback. onRefresh moves back up a level: from a
 * category's songs to the category overview, and from an overview to the folder list or to
 * stopping playback.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one level: a category overview when categoryId is "All", or the songs of one
 * entry otherwise. Navigation between levels replaces fragments inside R.id.fl.
 */
public class LocalListFragment extends Fragment implements Refreshable {
    /**
     * Built in the same order as items by every loader that produces song rows, so index i here
     * matches row i of the list. It is handed whole to AppState when a song is tapped.
     */
    private static JSONArray songsJson;
    /**
     * Category ids already emitted during the current load. Each category loader resets it before
     * querying, so one album, artist, genre or playlist id appears at most once.
     */
    private static ArrayList<String> seenIds;
    private static FragmentTransaction fragmentTransaction;
    private static ActionBar actionBar;
    private LocalListActivity activity;
    private View rootView;
    private ListView listView;
    private TextView emptyView;
    private LinearLayout loadingLayout;
    ContentResolver contentResolver;
    String idColumn=MediaStore.Audio.Media._ID;
    String nameColumn=MediaStore.Audio.Media.DISPLAY_NAME;
    String artistColumn=MediaStore.Audio.Media.ARTIST;
    String sizeColumn=MediaStore.Audio.Media.SIZE;
    String mimeColumn=MediaStore.Audio.Media.MIME_TYPE;
    Uri audioContentUri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Rows for the adapter. Each map holds "id" and "data", plus "info" for songs. The field is
     * static, so every instance reads and replaces the same list; onCreate and onActivityCreated
     * each swap in a fresh empty list before a load starts.
     */
    static ArrayList<HashMap<String,Object>> items;
    HashMap<String,Object> currentItem;
    /**
     * Static, so they hold the values of the most recently created instance. When a fragment has
     * no arguments, they keep whatever an earlier instance stored.
     */
    private static String category,categoryId,path;
    /**
     * Receives each loader's result message. The handler keeps only a weak reference to the
     * fragment, so once the fragment is collected, a late message is dropped instead of touching
     * its views.
     */
    private Handler handler= new LocalListFragment.ResultHandler(this);
    /**
     * Makes onRefresh at the "All" level act in two steps: the first call opens the folder list,
     * and later calls stop playback. It is reset to false in onActivityCreated.
     */
    private boolean localFileShown;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try{
            super.onActivityCreated(savedInstanceState);
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            final Bundle bundle=getArguments();
            if (bundle !=null){
                // Missing keys fall back to "All", "All" and "". For example, a bundle with only
                // folder="Album" gives category "Album" and categoryId "All", which is the album
                // overview.
                category=bundle.getString("folder","All");
                categoryId=bundle.getString("folder_id","All");
                path=bundle.getString("path","");
                // Publishes the current category to the app-wide state before loading starts.
                AppState.currentFolder=category;
                if(categoryId==null)
                    categoryId="All";

            }
            loadingLayout=rootView.findViewById(R.id.ll_load);
            loadingLayout.setVisibility(View.VISIBLE);
            emptyView=rootView.findViewById(R.id.tv_empty);
            listView=rootView.findViewById(R.id.lv);
            actionBar=activity.getSupportActionBar();
            if(actionBar!=null){
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                // With arguments present, path defaults to "", so the title is set. A null path
                // can only come from an earlier static value.
                if(path!=null){
                    actionBar.setTitle(path);
                }
                else
                    actionBar.setTitle(null);
            }
            localFileShown=false;
            // Clears the shared results again right before the loader starts, so rows left by
            // another instance are not shown here.
            items= new ArrayList<HashMap<String, Object>>();
            songsJson= new JSONArray();
            startLoader();
        }catch (Exception e){}
    }

    @Override
    public void onRefresh() {
        try{

            // Shows the spinner immediately. Every branch below replaces this fragment or stops
            // playback, so nothing hides the spinner again here.
            loadingLayout.setVisibility(View.VISIBLE);
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            Bundle bundle= new Bundle();
            if(!categoryId.equals("All")){
                // inside a category: go back to the category overview
                localFileShown=false;
                // Only Album, Artist and Genre get a localized title. For Playlist, or any other
                // category, path keeps its current static value.
                String label="";
                Fragment fragment = null;
                switch (category){
                    case "Album":
                        label=getResources().getString(R.string.albums);
                        path=label;
                        break;
                    case "Artist":
                        label=getResources().getString(R.string.artists);
                        path=label;
                        break;
                    case "Genre":
                        label=getResources().getString(R.string.genres);
                        path=label;
                        break;
                }
                // The new bundle has no "folder_id", so the new instance falls back to "All" and
                // loads the overview. Example: category "Artist" with id "7" gives folder
                // "Artist", path set to the artists label, and ArtistLoader lists every artist.
                fragment= new LocalListFragment();
                bundle.putString("folder",category);
                bundle.putString("path",path);
                fragment.setArguments(bundle);
                fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                // The replacement goes on the back stack, so the back action returns to the
                // current song list.
                fragmentTransaction.replace(R.id.fl, fragment,"list");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            else{
                // The first refresh at the top level opens FolderListFragment and sets
                // localFileShown. Any later refresh on this instance asks the activity to stop
                // playback instead.
                if(localFileShown){
                    activity.stopPlayback(true);
                }
                else{
                    Fragment fragment= new FolderListFragment();
                    bundle.putString("path",getString(R.string.local_file));
                    fragment.setArguments(bundle);
                    fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                    fragmentTransaction.replace(R.id.fl, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                localFileShown=true;
            }


        }catch (Exception e){
            // Any exception during refresh, for example a null categoryId, falls back to stopping
            // playback.
            activity.stopPlayback(true);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the views exist. It caches the host activity and its ContentResolver for
        // the loader threads. The cast throws if the host is not a LocalListActivity.
        setHasOptionsMenu(true);
        activity=(LocalListActivity)getActivity();
        if(activity !=null){
            // When there is no activity, contentResolver stays null. A loader's query then throws
            // inside its try, and the result reported is "empty".
            contentResolver=activity.getContentResolver();
        }
        items= new ArrayList<HashMap<String, Object>>();
        songsJson= new JSONArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored so that onActivityCreated can find the loading layout, empty view and list inside
        // it.
        rootView=inflater.inflate(R.layout.list,container,false);
        return rootView;
    }
    /**
     * Only one thread is started per call. Its results reach the UI only through handler, never by
     * touching views directly.
     */
    public void startLoader(){
        Thread loadingThread;
        // Genre and Playlist keep their own loaders even for a single entry, since their songs come
        // from the members URI and SongLoader has no such clause. Every other category with a
        // specific id goes to SongLoader.
        if(category.equals("Genre") || category.equals("Playlist") || categoryId.equals("All")){
            // Examples: ("Album", "All") gives AlbumLoader; ("Album", "42") gives SongLoader;
            // ("Genre", "5") and ("Genre", "All") both give GenreLoader. A null category makes the
            // first equals throw, which the caller's catch absorbs.
            switch (category){
                case "Album":
                    loadingThread=new LocalListFragment.AlbumLoader();
                    break;
                case "Genre":
                    loadingThread=new LocalListFragment.GenreLoader();
                    break;
                case "Artist":
                    loadingThread=new LocalListFragment.ArtistLoader();
                    break;
                case "Playlist":
                    loadingThread=new LocalListFragment.PlaylistLoader();
                    break;
                default:
                    loadingThread=new LocalListFragment.SongLoader();
            }
        }
        else{
            loadingThread=new LocalListFragment.SongLoader();
        }
        loadingThread.start();
    }
    /**
     * Runs on the handler's looper once a loader finishes. The result can be "list" (songs),
     * "folder" (categories) or anything else, including "empty" and "", which shows the empty
     * view.
     */
    private void showResult(String result){
        loadingLayout.setVisibility(View.GONE);
        if(actionBar!=null)
        {
            if(path!=null){
                // The subtitle counts items, which are category rows or song rows depending on the
                // result. For example, 12 albums show the total label followed by " : 12".
                String title=activity.getResources().getString(R.string.total)+" : "+LocalListFragment.items.size();
                actionBar.setSubtitle(title);
            }
        }
        switch (result){
            case "list":
                // The keys "data" and "info" bind each song row's title and artist text.
                SimpleAdapter arrayAdapter= new SimpleAdapter(activity,items,R.layout.list_music, new String[]{"data", "info"}, new int[]{R.id.text_music,R.id.text_music_info});
                arrayAdapter.notifyDataSetChanged();
                listView.setAdapter(arrayAdapter);
                // Returning true consumes the long press, so the click listener does not also
                // fire. The title is switched to one focused line.
                listView.setOnItemLongClickListener((adapterView, view, i, l) -> {
                    TextView text=view.findViewById(R.id.text_music);
                    text.setSingleLine(true);
                    text.setFocusable(true);
                    text.requestFocus();
                    return true;
                });
                listView.setOnItemClickListener((adapterView, view, i, l) -> {
                    loadingLayout.setVisibility(View.VISIBLE);
                    // Passes the whole list in displayed order. Because songsJson and items are
                    // filled together, position i in the player list is the tapped song.
                    AppState.songList=songsJson;
                    String id=String.valueOf(items.get(i).get("id"));
                    String data=String.valueOf(items.get(i).get("data"));
                    if(AppState.serviceRunning.equals("Y")){
                        // stop the running local playback before opening the new song
                        if(!AppState.manufacturer.equals("HUAWEI") && Build.VERSION.SDK_INT!=21){
                            JobScheduler mJobScheduler = (JobScheduler)activity. getSystemService(Context.JOB_SCHEDULER_SERVICE);
                            mJobScheduler.cancel(3388005);
                        }
                        else{
                            Intent intent=new Intent();
                            intent.setClass(activity,LocalService.class);
                            intent.putExtra("option","stop");
                            activity.startService(intent);
                        }
                        // When playback is running, opening the tapped song waits 1000 ms after
                        // the stop request. Otherwise it opens at once below. This Handler is
                        // created on the click's thread, which is the UI thread.
                        new Handler().postDelayed(() -> activity.openLocalActivity(category, categoryId,id,data,"N"), 1000);
                    }
                    else{
                        activity.openLocalActivity(category, categoryId,id,data,"N");
                    }

                });
                break;
            case "folder":
                // Category rows show only the name under "data". Their "id" is used on click.
                SimpleAdapter arrayAdapter2= new SimpleAdapter(activity,items,R.layout.list_folder, new String[]{"data"}, new int[]{R.id.tv_folder});
                arrayAdapter2.notifyDataSetChanged();
                listView.setAdapter(arrayAdapter2);
                listView.setOnItemLongClickListener((adapterView, view, i, l) -> {
                    TextView text=view.findViewById(R.id.tv_folder);
                    text.setSelected(true);
                    text.requestFocus();
                    return true;
                });
                // Opens the chosen entry as a new instance with folder_id set. For example, an
                // album with id "42" leads to SongLoader filtering on album_id, while a playlist
                // or genre id leads to PlaylistLoader or GenreLoader for that single entry.
                listView.setOnItemClickListener((adapterView, view, i, l) -> {
                    String id=String.valueOf(items.get(i).get("id"));
                    String data=String.valueOf(items.get(i).get("data"));
                    Bundle bundle= new Bundle();
                    Fragment fragment = new LocalListFragment();
                    bundle.putString("folder",category);
                    bundle.putString("folder_id",id);
                    bundle.putString("path",data);
                    fragment.setArguments(bundle);
                    // A fresh transaction is needed because each transaction can be committed only
                    // once. The push is added to the back stack so the back action returns to the
                    // overview.
                    fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.replace(R.id.fl,fragment);
                    fragmentTransaction.commit();
                });
                break;
            default:
                emptyView.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Static, so it holds no implicit reference to the fragment. Only the WeakReference links the
     * two.
     */
    private static class ResultHandler extends Handler {
        private WeakReference<LocalListFragment> fragmentRef;
        ResultHandler(LocalListFragment fragment) {
            fragmentRef =new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LocalListFragment fragment=fragmentRef.get();
            if(fragment != null){
                Bundle bundle=msg.getData();
                // An absent "result" becomes "", which showResult treats like "empty".
                fragment.showResult(bundle.getString("result",""));
            }
        }
    }
    /**
     * Loads songs: every song when categoryId is "All" or the category has no filter clause, or
     * only one album's or one artist's songs.
     */
    private class SongLoader extends Thread{
        public void run(){
            super.run();
            Message msg= new Message();
            Bundle bundle= new Bundle();
            // Set first, so any exception or empty cursor still reports "empty".
            bundle.putString("result","empty");
            try{
                // supported audio types only, empty files skipped
                String selection="("+mimeColumn+"=? or "+mimeColumn+"=? or "+mimeColumn+"=? or "+mimeColumn+"=? or "+mimeColumn+"=?) and "+sizeColumn+" > 0";
                String[] projection={idColumn,nameColumn,artistColumn,sizeColumn};
                // The sixth argument fills the album_id or artist_id placeholder appended below.
                // The default branch drops it because the number of arguments must match the
                // number of "?" placeholders.
                String[] args={"audio/mpeg","audio/m4a","audio/x-wav","audio/x-ms-wma","audio/aac",categoryId};
                Cursor cursor=null;

                switch (category){
                    case "Album":
                        selection+=" and album_id=?";
                        break;
                    case "Artist":
                        selection+=" and artist_id=?";
                        break;
                    default:
                        args=new String[]{"audio/mpeg","audio/m4a","audio/x-wav","audio/x-ms-wma","audio/aac"};
                        break;
                }
                // Rows come back sorted by display name. The same order fills items and songsJson.
                cursor=contentResolver.query(audioContentUri,projection,selection,args,nameColumn);
                if(cursor!=null){
                    try{
                    // On an empty cursor, moveToFirst fails and the first getString throws. The
                    // outer catch takes it, and the message still goes out as "empty" from
                    // finally.
                    cursor.moveToFirst();
                    do {
                        String id=cursor.getString(cursor.getColumnIndexOrThrow(idColumn));
                        String data=cursor.getString(cursor.getColumnIndexOrThrow(nameColumn));
                        String info=cursor.getString(cursor.getColumnIndexOrThrow(artistColumn));
                        // A continue in a do-while jumps to the loop condition, so moveToNext
                        // still runs and the skipped row does not stall the loop.
                        if(data.equals("msg.wav")){
                            continue;
                        }
                        currentItem= new HashMap<>();
                        currentItem.put("id",id);
                        currentItem.put("data",data);
                        currentItem.put("info",info);
                        items.add(currentItem);
                        JSONObject jsonObject=null;
                        jsonObject= new JSONObject();
                        jsonObject.put("id",id);
                        jsonObject.put("song",data);
                        songsJson.put(jsonObject);
                    }
                    while (cursor.moveToNext());
                    }finally{
                    cursor.close();
                    }
                    // Checks the shared static list, which onActivityCreated cleared just before
                    // this load.
                    if(LocalListFragment.items.size()>0)
                        bundle.putString("result","list");
                }

            }
            catch (Exception e){}
            finally {
                msg.setData(bundle);
                // Runs on every path, so the fragment always gets exactly one result per loader
                // and the spinner is hidden.
                handler.sendMessage(msg);
            }
        }
    }
    /**
     * With categoryId "All", lists playlists that contain at least one song of a supported type.
     * With a specific id, lists that playlist's supported, non-empty songs.
     */
    private class PlaylistLoader extends Thread{
        public void run(){
            super.run();
            Message msg= new Message();
            Bundle bundle= new Bundle();
            bundle.putString("result","empty");
            try{
                LocalListFragment.seenIds=new ArrayList<>();
                String[] projection={MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.NAME};
                String selection=null;
                String [] args=null;
                // For the songs of one playlist, the playlist query itself is narrowed to that id,
                // so the outer loop runs at most once.
                if(!categoryId.equals("All")){
                    selection=MediaStore.Audio.Playlists._ID+"=?";
                    args=new String[]{categoryId};
                }
                Cursor cursorPlaylist=contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,projection,selection,args,MediaStore.Audio.Playlists.NAME);
                if(cursorPlaylist!=null){
                    try{
                    cursorPlaylist.moveToFirst();
                    // Guards the do-while, so an empty playlist table reports "empty" without
                    // reading an invalid row.
                    if(cursorPlaylist.getCount()>0){
                        do {
                            int playlistIdColIndex=cursorPlaylist.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
                            // The numeric id builds the members URI, and the string form (catId)
                            // is what is stored and compared in seenIds.
                            long playlistId=Long.parseLong(cursorPlaylist.getString(playlistIdColIndex));
                            String catId=cursorPlaylist.getString(playlistIdColIndex);
                            String data=cursorPlaylist.getString(cursorPlaylist.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                            Uri playlistUri= MediaStore.Audio.Playlists.Members.getContentUri("external",playlistId);
                            String[] songProjection={idColumn,nameColumn,artistColumn,mimeColumn,sizeColumn};
                            // Members are fetched unfiltered and sorted by name. Type and size are
                            // checked in code below.
                            Cursor cursorSong=contentResolver.query(playlistUri,songProjection,null,null,nameColumn);
                            if(cursorSong!=null){
                                try{
                                if(cursorSong.moveToFirst())
                                do {
                                    String mimeColIndex=cursorSong.getString(cursorSong.getColumnIndexOrThrow(mimeColumn));
                                    String songId=cursorSong.getString(cursorSong.getColumnIndexOrThrow(idColumn));
                                    String songData=cursorSong.getString(cursorSong.getColumnIndexOrThrow(nameColumn));
                                    String songInfo=cursorSong.getString(cursorSong.getColumnIndexOrThrow(artistColumn));
                                    int songSize=cursorSong.getInt(cursorSong.getColumnIndexOrThrow(sizeColumn));
                                    if(categoryId.equals("All")){
                                        // Once one member qualifies, the playlist's id is in
                                        // seenIds, and the remaining members add nothing more.
                                        // Example: a playlist whose first member is "audio/flac"
                                        // and second is "audio/mpeg" is listed once, when the
                                        // second row is read.
                                        if(!LocalListFragment.seenIds.contains(catId)){
                                            int validMime;
                                            // Maps each of the five accepted types to 0 to 4 and
                                            // everything else to -1. A null MIME value makes the
                                            // string switch throw, which ends the whole load in
                                            // the outer catch with the result set so far.
                                            switch (mimeColIndex){
                                                case "audio/mpeg":
                                                    validMime=0;
                                                    break;
                                                case "audio/m4a":
                                                    validMime=1;
                                                    break;
                                                case "audio/x-wav":
                                                    validMime=2;
                                                    break;
                                                case "audio/x-ms-wma":
                                                    validMime=3;
                                                    break;
                                                case "audio/aac":
                                                    validMime=4;
                                                    break;
                                                default:
                                                    validMime=-1;
                                            }
                                            if(validMime==0||validMime==1||validMime==2||validMime==3||validMime==4){
                                                LocalListFragment.seenIds.add(catId);
                                                currentItem= new HashMap<>();
                                                currentItem.put("id",catId);
                                                currentItem.put("data",data);
                                                items.add(currentItem);
                                                bundle.putString("result","folder");
                                            }

                                        }

                                    }
                                    else{
                                        // File size is checked only when listing songs. The
                                        // overview branch above accepts a playlist on its members'
                                        // type alone.
                                        if(songSize>0){
                                            int validMime;
                                            switch (mimeColIndex){
                                                case "audio/mpeg":
                                                    validMime=0;
                                                    break;
                                                case "audio/m4a":
                                                    validMime=1;
                                                    break;
                                                case "audio/x-wav":
                                                    validMime=2;
                                                    break;
                                                case "audio/x-ms-wma":
                                                    validMime=3;
                                                    break;
                                                case "audio/aac":
                                                    validMime=4;
                                                    break;
                                                default:
                                                    validMime=-1;
                                            }
                                            if(validMime==0||validMime==1||validMime==2||validMime==3||validMime==4){
                                                currentItem= new HashMap<>();
                                                currentItem.put("id",songId);
                                                currentItem.put("data",songData);
                                                currentItem.put("info",songInfo);
                                                items.add(currentItem);
                                                JSONObject jsonObject=null;
                                                jsonObject= new JSONObject();
                                                jsonObject.put("id",songId);
                                                jsonObject.put("song",songData);
                                                songsJson.put(jsonObject);
                                                // Set for each added song. If no member qualifies,
                                                // the result stays "empty".
                                                bundle.putString("result","list");
                                            }
                                        }
                                    }

                                }
                                while (cursorSong.moveToNext());
                                }finally{
                                cursorSong.close();
                                }
                            }
                        }
                        while (cursorPlaylist.moveToNext());

                    }
                    }finally{
                    cursorPlaylist.close();
                    }
                }

            }
            catch (Exception e){}
            finally {
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }
    /**
     * Same structure as PlaylistLoader, but for genres: the overview lists genres with at least
     * one supported member, and a single genre lists its supported, non-empty songs.
     */
    private class GenreLoader extends Thread{
        public void run(){
            super.run();
            Message msg= new Message();
            Bundle bundle= new Bundle();
            bundle.putString("result","empty");
            try{
                // The genre table is read with literal "_id" and "name" column names.
                String[] projection={"_id","name"};
                String selection=null;
                String [] args=null;
                LocalListFragment.seenIds=new ArrayList<>();
                if(!categoryId.equals("All")){
                    selection="_id"+"=?";
                    args=new String[]{categoryId};
                }

                Cursor cursorGenre=contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,projection,selection,args,"name");
                if(cursorGenre!=null){
                    try{
                    // There is no count check here. If the genre table is empty, the first
                    // getString throws, and the load ends through the outer catch as "empty".
                    cursorGenre.moveToFirst();
                    do {
                        int genreIdColIndex=cursorGenre.getColumnIndexOrThrow("_id");
                        long genreId=Long.parseLong(cursorGenre.getString(genreIdColIndex));
                        String catId=cursorGenre.getString(genreIdColIndex);
                        String data=cursorGenre.getString(cursorGenre.getColumnIndexOrThrow("name"));
                        Uri genreUri= MediaStore.Audio.Genres.Members.getContentUri("external",genreId);
                        String[] songProjection={idColumn,nameColumn,artistColumn,mimeColumn,sizeColumn};
                        Cursor cursorSong=contentResolver.query(genreUri,songProjection,null,null,nameColumn);
                        if(cursorSong!=null){
                            try{
                            // An empty member cursor is skipped, so the genres after it are still
                            // read.
                            if(cursorSong.moveToFirst())
                            do {
                                String mimeColIndex=cursorSong.getString(cursorSong.getColumnIndexOrThrow(mimeColumn));
                                String songId=cursorSong.getString(cursorSong.getColumnIndexOrThrow(idColumn));
                                String songData=cursorSong.getString(cursorSong.getColumnIndexOrThrow(nameColumn));
                                String songInfo=cursorSong.getString(cursorSong.getColumnIndexOrThrow(artistColumn));
                                int songSize=cursorSong.getInt(cursorSong.getColumnIndexOrThrow(sizeColumn));
                                if(categoryId.equals("All")){
                                    // Same rule as for playlists: a genre is added once, on its
                                    // first member whose type is in the accepted set.
                                    if(!LocalListFragment.seenIds.contains(catId)){
                                        int validMime;
                                        switch (mimeColIndex){
                                            case "audio/mpeg":
                                                validMime=0;
                                                break;
                                            case "audio/m4a":
                                                validMime=1;
                                                break;
                                            case "audio/x-wav":
                                                validMime=2;
                                                break;
                                            case "audio/x-ms-wma":
                                                validMime=3;
                                                break;
                                            case "audio/aac":
                                                validMime=4;
                                                break;
                                            default:
                                                validMime=-1;
                                        }
                                        if(validMime==0||validMime==1||validMime==2||validMime==3||validMime==4){
                                            LocalListFragment.seenIds.add(catId);
                                            currentItem= new HashMap<>();
                                            currentItem.put("id",catId);
                                            currentItem.put("data",data);
                                            items.add(currentItem);
                                            bundle.putString("result","folder");
                                        }

                                    }

                                }
                                else{
                                    // The song branch also requires a positive size, which matches
                                    // the size > 0 clause in SongLoader.
                                    if(songSize>0){
                                        int validMime;
                                        switch (mimeColIndex){
                                            case "audio/mpeg":
                                                validMime=0;
                                                break;
                                            case "audio/m4a":
                                                validMime=1;
                                                break;
                                            case "audio/x-wav":
                                                validMime=2;
                                                break;
                                            case "audio/x-ms-wma":
                                                validMime=3;
                                                break;
                                            case "audio/aac":
                                                validMime=4;
                                                break;
                                            default:
                                                validMime=-1;
                                        }
                                        if(validMime==0||validMime==1||validMime==2||validMime==3||validMime==4){
                                            currentItem= new HashMap<>();
                                            currentItem.put("id",songId);
                                            currentItem.put("data",songData);
                                            currentItem.put("info",songInfo);
                                            items.add(currentItem);
                                            JSONObject jsonObject=null;
                                            jsonObject= new JSONObject();
                                            jsonObject.put("id",songId);
                                            jsonObject.put("song",songData);
                                            songsJson.put(jsonObject);
                                            bundle.putString("result","list");
                                        }
                                    }
                                }
                            }
                            while (cursorSong.moveToNext());
                            }finally{
                            cursorSong.close();
                            }
                        }
                    }
                    while (cursorGenre.moveToNext());
                    }finally{
                    cursorGenre.close();
                    }
                }

            }
            catch (Exception e){}
            finally {
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }
    /**
     * Builds the artist overview from the audio table itself, one row per distinct artist_id that
     * has at least one supported track.
     */
    private class ArtistLoader extends Thread{
        public void run(){
            super.run();
            Message msg= new Message();
            Bundle bundle= new Bundle();
            bundle.putString("result","empty");
            try{
                LocalListFragment.seenIds=new ArrayList<>();
                String[] artistProjection={"artist_id",artistColumn,mimeColumn};
                // The query is neither filtered nor deduplicated. Rows are sorted by artist name,
                // and duplicates are removed through seenIds.
                Cursor artistCursor=contentResolver.query(audioContentUri,artistProjection,null,null,artistColumn);
                if(artistCursor!=null){
                    try{
                    artistCursor.moveToFirst();
                    do{
                        String id=artistCursor.getString(artistCursor.getColumnIndexOrThrow("artist_id"));
                        String data=artistCursor.getString(artistCursor.getColumnIndexOrThrow(artistColumn));
                        String mime=artistCursor.getString(artistCursor.getColumnIndexOrThrow(mimeColumn));
                        // A null artist name is skipped before the switch, so only the MIME value
                        // can still be null there.
                        if(LocalListFragment.seenIds.contains(id)||data==null)
                            continue;
                        int validMime;
                        switch (mime){
                            case "audio/mpeg":
                                validMime=0;
                                break;
                            case "audio/m4a":
                                validMime=1;
                                break;
                            case "audio/x-wav":
                                validMime=2;
                                break;
                            case "audio/x-ms-wma":
                                validMime=3;
                                break;
                            case "audio/aac":
                                validMime=4;
                                break;
                            default:
                                validMime=-1;
                        }
                        if(validMime==0||validMime==1||validMime==2||validMime==3||validMime==4){
                            // The id is recorded before the "<unknown>" check. Later rows of an
                            // unknown artist are then skipped by the seenIds test without
                            // evaluating their type again.
                            LocalListFragment.seenIds.add(id);
                            if(data.equals("<unknown>"))
                                continue;
                            currentItem= new HashMap<>();
                            currentItem.put("id",id);
                            currentItem.put("data",data);
                            items.add(currentItem);
                        }
                    }
                    while (artistCursor.moveToNext());
                    }finally{
                    artistCursor.close();
                    }
                    // The result switches to "folder" only when at least one artist was kept.
                    if(LocalListFragment.items.size()>0)
                        bundle.putString("result","folder");
                }
            }
            catch (Exception e){}
            finally {
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }
    /**
     * Builds the album overview from the audio table, one row per distinct album_id with at least
     * one supported track.
     */
    private class AlbumLoader extends Thread{
        public void run(){
            super.run();
            Message msg= new Message();
            Bundle bundle= new Bundle();
            bundle.putString("result","empty");
            try{
                LocalListFragment.seenIds=new ArrayList<>();
                String[] albumProjection = {"album_id","album",mimeColumn};
                // Like the artist query, it covers all audio and is sorted by album name.
                // Filtering happens in the loop.
                Cursor albumCursor=contentResolver.query(audioContentUri,albumProjection,null,null,"album");
                if(albumCursor!=null){
                    try{
                    albumCursor.moveToFirst();
                    do{
                        String id=albumCursor.getString(albumCursor.getColumnIndexOrThrow("album_id"));
                        String data=albumCursor.getString(albumCursor.getColumnIndexOrThrow("album"));
                        String mime=albumCursor.getString(albumCursor.getColumnIndexOrThrow(mimeColumn));
                        if(LocalListFragment.seenIds.contains(id))
                            continue;
                        // Two fixed album titles are never listed. A null album title makes equals
                        // throw, which ends the load in the outer catch.
                        if(data.equals("MEDIONLifeTune") || data.equals("AirMusic"))
                            continue;
                        int validMime;
                        // Unlike the other loaders, this one also accepts "audio/wav", so six
                        // types are valid here and the codes run from 0 to 5.
                        switch (mime){
                            case "audio/mpeg":
                                validMime=0;
                                break;
                            case "audio/m4a":
                                validMime=1;
                                break;
                            case "audio/wav":
                                validMime=2;
                                break;
                            case "audio/x-wav":
                                validMime=3;
                                break;
                            case "audio/x-ms-wma":
                                validMime=4;
                                break;
                            case "audio/aac":
                                validMime=5;
                                break;
                            default:
                                validMime=-1;
                        }
                        if(validMime==0||validMime==1||validMime==2||validMime==3||validMime==4||validMime==5){
                            // The id is recorded only for an accepted track. An album whose
                            // earlier rows have unsupported types can still be listed when a later
                            // row qualifies.
                            LocalListFragment.seenIds.add(id);
                            currentItem= new HashMap<>();
                            currentItem.put("id",id);
                            currentItem.put("data",data);
                            items.add(currentItem);
                        }
                    }
                    while (albumCursor.moveToNext());
                    }finally{
                    albumCursor.close();
                    }
                    // The result switches to "folder" only when at least one album was kept.
                    if(LocalListFragment.items.size()>0)
                        bundle.putString("result","folder");
                }

            }
            catch (Exception e){
            }
            finally {
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

}
