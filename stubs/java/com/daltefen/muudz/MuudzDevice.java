package com.daltefen.muudz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device's part, which Robolectric doesn't play: the MediaStore provider over a
 * music folder, the audio tracks of the songs that each listing of it finds for MediaExtractor
 * (audio/mpeg for MP3, raw PCM for WAV, with a pass-through MediaCodec decoder), each file's real
 * duration for MediaPlayer (the app's private "cache" copy included), and the delivery of
 * startService and bindService to one MuudzService, with the main looper run while the app's
 * threads work.
 */
public class MuudzDevice {
	public final Application app = RuntimeEnvironment.getApplication();
	public MuudzService service;
	private int mStartId;
	/** The songs' data sources, content and file URIs, that have audio. */
	private final Map<DataSource, File> mFiles = new ConcurrentHashMap<DataSource, File>();

	public MuudzDevice(File music) {
		MediaStoreProvider.sMusicDir = music;
		MediaStoreProvider.sListed = this::addTracks;
		ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			File cache = new File(app.getFilesDir(), "cache");
			File f = ds.equals(DataSource.toDataSource(app, Uri.fromFile(cache))) ? cache : mFiles.get(ds);
			return f == null ? null : new ShadowMediaPlayer.MediaInfo(duration(f), 0);
		});
	}

	/** Hands the audio of each song of a new listing that isn't known yet to MediaExtractor and MediaPlayer. */
	private void addTracks(MediaStoreProvider listing) {
		for (MediaStoreProvider.Song s : listing.getSongs())
			if (!mFiles.containsValue(s.file))
				addTrack(s.file, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, s.id), Uri.fromFile(s.file));
	}

	/** Saved settings, as a device keeps them between launches: "key=value,..."; disclaimer and scanning are booleans. */
	public void presetPrefs(String prefs) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String kv : prefs.split(",")) {
			String[] p = kv.split("=", 2);
			if (p.length < 2)
				continue;
			if (p[0].trim().equals("disclaimer") || p[0].trim().equals("scanning"))
				ed.putBoolean(p[0].trim(), Boolean.parseBoolean(p[1]));
			else
				ed.putString(p[0].trim(), p[1]);
		}
		ed.commit();
	}

	/** Creates the service, as the system does on the first startService or bindService. */
	public MuudzService startService() {
		if (service == null) {
			service = Robolectric.buildService(MuudzService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MuudzService.class), service.onBind(null));
		}
		return service;
	}

	/** Delivers each recorded startService intent to the service's onStartCommand. */
	public void deliver() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MuudzService.class.getName()))
				startService().onStartCommand(intent, 0, ++mStartId);
	}

	/** Runs the main looper for ms of device time, letting the app's threads work meanwhile. */
	public void run(long ms) {
		for (long t = 0; t < ms; t += 100) {
			deliver();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		deliver();
	}

	/** Runs until the condition holds, at most maxMs of device time; returns whether it holds. */
	public boolean runUntil(BooleanSupplier condition, long maxMs) {
		for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 100)
			run(100);
		return condition.getAsBoolean();
	}

	private void addTrack(File f, Uri... uris) {
		try {
			byte[] data = Files.readAllBytes(f.toPath());
			MediaFormat format;
			if (f.getName().toLowerCase().endsWith(".wav")) {
				Wav w = new Wav(data);
				format = MediaFormat.createAudioFormat("audio/raw", w.rate, w.channels);
				data = java.util.Arrays.copyOfRange(data, w.dataStart, w.dataStart + w.dataSize);
			} else
				format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
			for (Uri uri : uris) {
				DataSource source = DataSource.toDataSource(app, uri);
				ShadowMediaExtractor.addTrack(source, format, data);
				mFiles.put(source, f);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The length in ms, from a WAV's header or from an MP3's frame headers. */
	static int duration(File f) {
		try {
			byte[] b = Files.readAllBytes(f.toPath());
			if (b.length > 12 && new String(b, 0, 4).equals("RIFF")) {
				Wav w = new Wav(b);
				return (int) (w.dataSize * 1000L / (w.rate * w.channels * 2L));
			}
			int p = 0;
			if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
				p = 10 + (((b[6] & 0x7f) << 21) | ((b[7] & 0x7f) << 14) | ((b[8] & 0x7f) << 7) | (b[9] & 0x7f));
			int[] rates1 = {44100, 48000, 32000}, kbps1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
			int[] kbps2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
			double ms = 0;
			while (p + 4 <= b.length) {
				if ((b[p] & 0xff) != 0xff || (b[p + 1] & 0xe0) != 0xe0) {
					p++;
					continue;
				}
				int version = (b[p + 1] >> 3) & 3; // 3 MPEG1, 2 MPEG2, 0 MPEG2.5
				int bitrate = (b[p + 2] >> 4) & 15, rateIndex = (b[p + 2] >> 2) & 3, padding = (b[p + 2] >> 1) & 1;
				if (version == 1 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
					p++;
					continue;
				}
				int rate = rates1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
				int kbps = version == 3 ? kbps1[bitrate] : kbps2[bitrate];
				int samples = version == 3 ? 1152 : 576;
				ms += samples * 1000.0 / rate;
				p += samples / 8 * kbps * 1000 / rate + padding;
			}
			return (int) ms;
		} catch (IOException e) {
			return 0;
		}
	}

	/** The fmt and data chunks of a RIFF WAVE file. */
	static class Wav {
		int rate, channels, dataStart, dataSize;

		Wav(byte[] b) {
			ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			for (int p = 12; p + 8 <= b.length; ) {
				String id = new String(b, p, 4);
				int size = bb.getInt(p + 4);
				if (id.equals("fmt ")) {
					channels = bb.getShort(p + 10);
					rate = bb.getInt(p + 12);
				} else if (id.equals("data")) {
					dataStart = p + 8;
					dataSize = Math.min(size, b.length - dataStart);
					return;
				}
				p += 8 + size + (size & 1);
			}
		}
	}
}
