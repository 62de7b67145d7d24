/*
 * Gives the fingerprint routines static Java entry points, and each call is forwarded unchanged to
 * the matching native method in MuudzNativeJNI, with no checks or state kept here. The calls cover
 * fingerprinting an MP3 file or PCM data of a given sample rate and channel count, loading, saving
 * and freeing a fingerprint database, adding, matching and diffing fingerprints, and generating a
 * playlist from an id. The native library must be loaded before any call, or Java throws
 * UnsatisfiedLinkError.
 */
package com.daltefen.muudz;

public class MuudzNative {
  public static void musiden_init() {
    MuudzNativeJNI.musiden_init();
  }

  public static String musiden_doFingerprintMP3(String name) {
    return MuudzNativeJNI.musiden_doFingerprintMP3(name);
  }

  public static String musiden_doFingerprintPCM(String name, int samplerate, int channelcount) {
    return MuudzNativeJNI.musiden_doFingerprintPCM(name, samplerate, channelcount);
  }

  public static int musiden_getFatVolumeId(String path) {
    return MuudzNativeJNI.musiden_getFatVolumeId(path);
  }

  public static int musiden_loadDatabase(String datafile) {
    return MuudzNativeJNI.musiden_loadDatabase(datafile);
  }

  public static void musiden_freeDatabase() {
    MuudzNativeJNI.musiden_freeDatabase();
  }

  public static int musiden_saveDatabase(String datafile) {
    return MuudzNativeJNI.musiden_saveDatabase(datafile);
  }

  public static int musiden_addFingerprint(String fingerprint, int id) {
    return MuudzNativeJNI.musiden_addFingerprint(fingerprint, id);
  }

  /**
   * The three int arrays are passed through as-is for the native side to fill, so the caller
   * allocates them.
   */
  public static int musiden_generatePlaylist(int id, int num, int[] ids, int[] diffs, int[] offsets) {
    return MuudzNativeJNI.musiden_generatePlaylist(id, num, ids, diffs, offsets);
  }

  public static int musiden_matchFingerprint(String fingerprint, int[] diff) {
    return MuudzNativeJNI.musiden_matchFingerprint(fingerprint, diff);
  }

  public static int musiden_diff(String fingerprintl, String fingerprintr) {
    return MuudzNativeJNI.musiden_diff(fingerprintl, fingerprintr);
  }
}
