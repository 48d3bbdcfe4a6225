/*
 * Builds a music library for tests that the app reads through MediaStore content URIs. Creating a
 * PhoneMusic makes a temporary folder and registers a new MediaProvider for the media authority.
 * song writes a WAV file there and inserts its audio row, genre and genre link through the
 * application's ContentResolver; playlist adds a playlist and its member rows; albumArt writes a
 * PNG and records its path on rows already stored. MediaProvider keeps every row in an in-memory
 * SQLite database and picks the table by matching the URI, so what these calls insert is what the
 * app's later queries see.
 */
package com.welrirel.smartcontrol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's own music for runs and tests: a media store (the "media" provider, backed by SQLite,
 * answering the audio, genre and playlist queries the app makes) holding songs that are small real
 * WAV files written to a folder of this machine, as the phone would hold them.
 */
public class PhoneMusic {

    /**
     * Bytes written unchanged as each album's cover file by albumArt.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Holds the WAV and PNG files; the store's _data and art columns hold absolute paths into it.
     */
    public final File folder;

    private PhoneMusic() throws IOException {
        folder = Files.createTempDirectory("phone-music").toFile();
        // deleteOnExit deletes in the reverse order of registration, so the files registered later
        // by song and albumArt go first and the folder is empty when its own deletion runs.
        folder.deleteOnExit();
        // Registers a new provider instance, whose onCreate opens a new empty database, so each
        // PhoneMusic starts with an empty store and ids counting from 1.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** An empty media store. */
    public static PhoneMusic empty() throws IOException {
        return new PhoneMusic();
    }

    /** The songs the runs use: two albums, two artists, two genres and a playlist. */
    public static PhoneMusic songs() throws IOException {
        // On the fresh store the three songs get ids 1, 2 and 3; Jazz is stored once and reused
        // for the second song; Anna Keys gets artist_id 1 and The Amps 2; Weather gets album_id 1
        // and Volume One 2.
        PhoneMusic music = new PhoneMusic();
        long rain = music.song("Rain Song.wav", "Anna Keys", "Weather", "Jazz", 24);
        long sun = music.song("Sun Song.wav", "Anna Keys", "Weather", "Jazz", 20);
        long road = music.song("Road Song.wav", "The Amps", "Volume One", "Rock", 30);
        music.playlist("Favourites", sun, road);
        // Called after the songs because it only updates rows already stored: both Weather songs
        // get the art path and Road Song keeps none.
        music.albumArt("Weather");
        return music;
    }

    /** Writes a WAV file of the given length (8 kHz, 8-bit mono tone) and adds it to the store. */
    public long song(String fileName, String artist, String album, String genre, int seconds) throws IOException {
        File file = new File(folder, fileName);
        file.deleteOnExit();
        int rate = 8000;
        // 8-bit mono at 8000 Hz is 8000 bytes a second after a 44-byte header; 24 seconds gives
        // 192000 data bytes in a 192044-byte buffer.
        ByteBuffer b = ByteBuffer.allocate(44 + rate * seconds).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8 (36 + data, e.g. 192036); the fmt chunk gives
        // PCM format 1, one channel, the rate as both sample and byte rate, block align 1 and 8
        // bits.
        b.put("RIFF".getBytes()).putInt(36 + rate * seconds).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(rate * seconds);
        // A 440 Hz sine of amplitude 60 around 128, the midpoint of unsigned 8-bit samples, so
        // every byte lies between 68 and 188.
        for (int i = 0; i < rate * seconds; i++) b.put((byte) (128 + 60 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
        v.put(MediaStore.Audio.Media.TITLE, fileName.replace(".wav", ""));
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        v.put(MediaStore.Audio.Media.SIZE, file.length());
        v.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
        v.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        // The provider answers with the table URI plus the new row id, which the last path segment
        // gives back.
        long id = Long.parseLong(resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
        if (genre != null) {
            v = new ContentValues();
            v.put(MediaStore.Audio.Genres.NAME, genre);
            // For a name already stored the provider returns the existing genre id, so songs of
            // one genre share one genre row.
            long genreId = Long.parseLong(resolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
            v = new ContentValues();
            v.put(MediaStore.Audio.Genres.Members.AUDIO_ID, id);
            resolver().insert(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), v);
        }
        return id;
    }

    /** A playlist holding the given songs. */
    public void playlist(String name, long... songs) {
        // Songs are linked by id with no check that they exist; a repeated id gets a second member
        // row, and no ids leave the playlist empty.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        long listId = Long.parseLong(resolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
        for (long song : songs) {
            v = new ContentValues();
            v.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song);
            resolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", listId), v);
        }
    }

    /** Cover art for the songs of an album (a PNG picture the store hands out as the songs' album art). */
    public void albumArt(String album) throws IOException {
        // The file is written even when no song has that album; the update then changes zero rows.
        File file = new File(folder, album + ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), PNG);
        ContentValues v = new ContentValues();
        v.put("art", file.getAbsolutePath());
        // "art" is the provider's own column, read back by MediaProvider.openFile for the albumart
        // URI.
        resolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "album=?", new String[]{album});
    }

    private static android.content.ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The phone's media store as far as the app asks it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Codes UriMatcher returns for the six URI shapes; anything else gives NO_MATCH and the
         * methods return null or 0.
         */
        private static final int AUDIO = 1, ART = 2, GENRES = 3, GENRE_MEMBERS = 4, PLAYLISTS = 5, PLAYLIST_MEMBERS = 6;
        private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // "#" matches one numeric segment, so in ".../media/5/albumart" or
            // ".../genres/7/members" the id is path segment 3, after external, audio and the table
            // name.
            matcher.addURI(MediaStore.AUTHORITY, "external/audio/media", AUDIO);
            matcher.addURI(MediaStore.AUTHORITY, "external/audio/media/#/albumart", ART);
            matcher.addURI(MediaStore.AUTHORITY, "external/audio/genres", GENRES);
            matcher.addURI(MediaStore.AUTHORITY, "external/audio/genres/#/members", GENRE_MEMBERS);
            matcher.addURI(MediaStore.AUTHORITY, "external/audio/playlists", PLAYLISTS);
            matcher.addURI(MediaStore.AUTHORITY, "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
            // A null path gives an in-memory database that lives only as long as this provider.
            db = SQLiteDatabase.create(null);
            // artist_id and album_id are filled in by insert; art holds a cover file path for
            // openFile.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT, artist TEXT,"
                    + " artist_id INTEGER, album TEXT, album_id INTEGER, mime_type TEXT, _size INTEGER, duration INTEGER, _data TEXT, art TEXT)");
            db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
            db.execSQL("CREATE TABLE genre_map (genre_id INTEGER, audio_id INTEGER)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
            db.execSQL("CREATE TABLE playlist_map (playlist_id INTEGER, audio_id INTEGER)");
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // ART is matched but has no case here, so querying an albumart URI returns null like
            // an unknown URI.
            switch (matcher.match(uri)) {
                case AUDIO:
                    return db.query("audio", projection, selection, args, null, null, order);
                case GENRES:
                    return db.query("genres", projection, selection, args, null, null, order);
                case PLAYLISTS:
                    return db.query("playlists", projection, selection, args, null, null, order);
                case GENRE_MEMBERS:
                    return members("genre_map", "genre_id", uri, projection, selection, args, order);
                case PLAYLIST_MEMBERS:
                    return members("playlist_map", "playlist_id", uri, projection, selection, args, order);
                default:
                    return null;
            }
        }

        private Cursor members(String map, String key, Uri uri, String[] projection, String selection, String[] args, String order) {
            // The list id is inlined from segment 3, so args bind only to the caller's selection;
            // e.g. playlists/1/members with "artist=?" becomes "_id IN (SELECT audio_id FROM
            // playlist_map WHERE playlist_id=1) AND (artist=?)".
            String in = "_id IN (SELECT audio_id FROM " + map + " WHERE " + key + "=" + Long.parseLong(uri.getPathSegments().get(3)) + ")";
            // The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
            // membership filter.
            return db.query("audio", projection, selection == null ? in : in + " AND (" + selection + ")", args, null, null, order);
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            switch (matcher.match(uri)) {
                case AUDIO:
                    // the store numbers artists and albums by name, as the phone's does
                    values.put("artist_id", idOf("artist", values.getAsString("artist"), "artist_id"));
                    values.put("album_id", idOf("album", values.getAsString("album"), "album_id"));
                    return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, values)));
                case GENRES:
                    // Looks the name up first and returns the existing id, so a repeated genre
                    // neither adds a row nor hits the UNIQUE constraint.
                    try (Cursor c = db.query("genres", new String[]{"_id"}, "name=?", new String[]{values.getAsString("name")}, null, null, null)) {
                        if (c.moveToFirst()) return Uri.withAppendedPath(uri, c.getString(0));
                    }
                    return Uri.withAppendedPath(uri, String.valueOf(db.insert("genres", null, values)));
                case PLAYLISTS:
                    return Uri.withAppendedPath(uri, String.valueOf(db.insert("playlists", null, values)));
                case GENRE_MEMBERS:
                case PLAYLIST_MEMBERS:
                    // One branch serves both link URIs; the match is repeated to choose the key
                    // column and the table.
                    boolean genre = matcher.match(uri) == GENRE_MEMBERS;
                    ContentValues row = new ContentValues();
                    row.put(genre ? "genre_id" : "playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                    row.put("audio_id", values.getAsLong("audio_id"));
                    return Uri.withAppendedPath(uri, String.valueOf(db.insert(genre ? "genre_map" : "playlist_map", null, row)));
                default:
                    return null;
            }
        }

        /**
         * Reuses the id of any stored row with the same name; otherwise numbers the name one past
         * the count of distinct names. Trace for songs(): Anna Keys finds no row and counts 0,
         * giving 1; Sun Song finds artist_id 1; The Amps counts 1 distinct artist, giving 2.
         */
        private long idOf(String column, String name, String idColumn) {
            try (Cursor c = db.query("audio", new String[]{idColumn}, column + "=?", new String[]{String.valueOf(name)}, null, null, null)) {
                if (c.moveToFirst()) return c.getLong(0);
            }
            // The new song is not inserted yet, so its own name is not in this count.
            try (Cursor c = db.rawQuery("SELECT COUNT(DISTINCT " + column + ") FROM audio", null)) {
                c.moveToFirst();
                return c.getLong(0) + 1;
            }
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Only the audio table is updated; any other URI changes nothing and reports 0.
            return matcher.match(uri) == AUDIO ? db.update("audio", values, selection, args) : 0;
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // Deletes audio rows only; genre and playlist links to them stay.
            return matcher.match(uri) == AUDIO ? db.delete("audio", selection, args) : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** A song's album art, where its album has one. */
        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (matcher.match(uri) == ART) {
                try (Cursor c = db.query("audio", new String[]{"art"}, "_id=?", new String[]{uri.getPathSegments().get(3)}, null, null, null)) {
                    if (c.moveToFirst() && c.getString(0) != null) {
                        return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                }
            }
            throw new FileNotFoundException(uri.toString());
        }
    }
}
