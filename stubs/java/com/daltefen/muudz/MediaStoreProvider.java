package com.daltefen.muudz;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Stand-in for Android's MediaStore provider (authority "media"), which a device has and
 * Robolectric lacks: it lists the MP3 and WAV files below one music folder as
 * content://media/external/audio/media, their albums with album_art (a cover image in the album's
 * folder) as .../audio/albums, opens a song's content URI and .../audio/albumart/ID, and keeps the
 * playlists and their members that the app inserts and deletes under .../audio/playlists.
 * Title, artist, album, track and year come from the file's ID3v2 tags, or else from its path
 * Artist/Album/NN - Title.ext; ids are taken from the path, so they stay the same between runs.
 */
public class MediaStoreProvider extends ContentProvider {
	/** The music folder that the next provider created lists. */
	public static File sMusicDir;
	/** Told of each provider once it has listed the music folder, as the device learns of new songs. */
	public static java.util.function.Consumer<MediaStoreProvider> sListed;
	private SQLiteDatabase mDb;
	private final List<Song> mSongs = new ArrayList<Song>();

	/** One music file with its tags. */
	public static class Song {
		public File file;
		public int id, albumId, artistId, track, year;
		public String title, artist, album;
	}

	public List<Song> getSongs() {
		return mSongs;
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER, "
				+ "artist_id INTEGER, track INTEGER, year INTEGER, date_modified INTEGER, artist_key TEXT, album_key TEXT, is_music INTEGER, _size INTEGER)");
		mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT)");
		mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		mDb.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		if (sMusicDir != null)
			scan(sMusicDir, sMusicDir);
		if (sListed != null)
			sListed.accept(this);
		return true;
	}

	private void scan(File root, File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		java.util.Arrays.sort(files);
		for (File f : files) {
			String name = f.getName().toLowerCase(Locale.ROOT);
			if (f.isDirectory())
				scan(root, f);
			else if (name.endsWith(".mp3") || name.endsWith(".wav"))
				add(root, f);
		}
	}

	private void add(File root, File f) {
		Song s = new Song();
		s.file = f;
		String rel = root.toURI().relativize(f.toURI()).getPath();
		s.id = id(rel);
		// path fallback: Artist/Album/NN - Title.ext
		File albumDir = f.getParentFile();
		String base = f.getName().replaceFirst("\\.[^.]*$", "");
		s.album = albumDir.equals(root) ? "<unknown>" : albumDir.getName();
		s.artist = albumDir.equals(root) || albumDir.getParentFile().equals(root) ? "<unknown>" : albumDir.getParentFile().getName();
		s.title = base.replaceFirst("^\\d+\\s*-\\s*", "");
		s.track = base.matches("^\\d+\\s*-.*") ? Integer.parseInt(base.replaceFirst("\\D.*", "")) : 0;
		try {
			readId3(f, s);
		} catch (IOException e) {
			// no tags: the path gives them
		}
		s.albumId = id("album:" + s.album);
		s.artistId = id("artist:" + s.artist);
		mSongs.add(s);
		ContentValues cv = new ContentValues();
		cv.put("_id", s.id);
		cv.put("_data", f.getPath());
		cv.put("title", s.title);
		cv.put("artist", s.artist);
		cv.put("album", s.album);
		cv.put("album_id", s.albumId);
		cv.put("artist_id", s.artistId);
		cv.put("track", s.track);
		cv.put("year", s.year);
		cv.put("date_modified", f.lastModified() / 1000);
		cv.put("artist_key", s.artist.toLowerCase(Locale.ROOT));
		cv.put("album_key", s.album.toLowerCase(Locale.ROOT));
		cv.put("is_music", 1);
		cv.put("_size", f.length());
		mDb.insert("audio", null, cv);
		cv.clear();
		cv.put("_id", s.albumId);
		cv.put("album", s.album);
		cv.put("artist", s.artist);
		File art = cover(albumDir);
		cv.put("album_art", art == null ? null : art.getPath());
		mDb.insertWithOnConflict("albums", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	private static int id(String key) {
		CRC32 crc = new CRC32();
		crc.update(key.getBytes(StandardCharsets.UTF_8));
		return (int) (crc.getValue() % 1000000000L) + 1;
	}

	private static File cover(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g)"))
					return f;
		return null;
	}

	/** Reads the text frames of an ID3v2.3 or v2.4 tag at the start of the file. */
	private static void readId3(File f, Song s) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] head = new byte[10];
			in.readFully(head);
			if (head[0] != 'I' || head[1] != 'D' || head[2] != '3')
				return;
			int version = head[3];
			byte[] tag = new byte[syncsafe(head, 6)];
			in.readFully(tag);
			for (int p = 0; p + 10 <= tag.length && tag[p] != 0; ) {
				String id = new String(tag, p, 4, StandardCharsets.ISO_8859_1);
				int size = version >= 4 ? syncsafe(tag, p + 4) : ((tag[p + 4] & 0xff) << 24) | ((tag[p + 5] & 0xff) << 16) | ((tag[p + 6] & 0xff) << 8) | (tag[p + 7] & 0xff);
				if (size <= 0 || p + 10 + size > tag.length)
					break;
				if (id.startsWith("T")) {
					String text = text(tag, p + 10, size);
					if (id.equals("TIT2")) s.title = text;
					else if (id.equals("TPE1")) s.artist = text;
					else if (id.equals("TALB")) s.album = text;
					else if (id.equals("TRCK")) s.track = number(text, s.track);
					else if (id.equals("TYER") || id.equals("TDRC")) s.year = number(text, s.year);
				}
				p += 10 + size;
			}
		}
	}

	private static int syncsafe(byte[] b, int o) {
		return ((b[o] & 0x7f) << 21) | ((b[o + 1] & 0x7f) << 14) | ((b[o + 2] & 0x7f) << 7) | (b[o + 3] & 0x7f);
	}

	private static String text(byte[] b, int o, int size) {
		int enc = b[o];
		String t = enc == 1 ? new String(b, o + 1, size - 1, StandardCharsets.UTF_16)
				: enc == 2 ? new String(b, o + 1, size - 1, StandardCharsets.UTF_16BE)
				: new String(b, o + 1, size - 1, enc == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		return t.replaceAll("\u0000.*", "").trim();
	}

	private static int number(String text, int fallback) {
		String digits = text.replaceFirst("^\\D*(\\d+).*$", "$1");
		return digits.matches("\\d+") ? Integer.parseInt(digits) : fallback;
	}

	/** audio/media, audio/albums, audio/playlists or the members of audio/playlists/N. */
	private String table(Uri uri) {
		List<String> p = uri.getPathSegments();
		String kind = p.size() > 2 ? p.get(2) : "";
		if (kind.equals("media")) return "audio";
		if (kind.equals("albums")) return "albums";
		if (kind.equals("playlists")) return p.size() > 3 ? "members" : "playlists";
		throw new IllegalArgumentException("unknown uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (table.equals("members")) {
			selection = "playlist_id=?" + (selection == null ? "" : " and (" + selection + ")");
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(ContentUris.parseId(uri)));
			if (selectionArgs != null)
				args.addAll(java.util.Arrays.asList(selectionArgs));
			selectionArgs = args.toArray(new String[0]);
			sortOrder = sortOrder == null ? "play_order" : sortOrder;
		}
		return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		ContentValues cv = new ContentValues(values);
		if (table.equals("members"))
			cv.put("playlist_id", ContentUris.parseId(uri));
		else if (!table.equals("playlists"))
			throw new UnsupportedOperationException("insert " + uri);
		long id = mDb.insert(table, null, cv);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!table(uri).equals("playlists"))
			throw new UnsupportedOperationException("delete " + uri);
		mDb.execSQL("DELETE FROM members WHERE playlist_id IN (SELECT _id FROM playlists" + (selection == null ? "" : " WHERE " + selection) + ")",
				selectionArgs == null ? new Object[0] : selectionArgs);
		return mDb.delete("playlists", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> p = uri.getPathSegments();
		String kind = p.size() > 3 ? p.get(2) : "";
		String[] id = {String.valueOf(ContentUris.parseId(uri))};
		Cursor c = kind.equals("media") ? mDb.query("audio", new String[] {"_data"}, "_id=?", id, null, null, null)
				: kind.equals("albumart") ? mDb.query("albums", new String[] {"album_art"}, "_id=? and album_art is not null", id, null, null, null)
				: null;
		String path = null;
		if (c != null) {
			if (c.moveToFirst())
				path = c.getString(0);
			c.close();
		}
		if (path == null)
			throw new FileNotFoundException("no file for " + uri);
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
