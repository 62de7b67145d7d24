/*
 * Declares the native entry points, whose bodies come from a native library bound by JNI naming to
 * this package and class. Until that library is loaded, each call throws UnsatisfiedLinkError.
 * MuudzNative wraps these methods under named parameters.
 */
package com.daltefen.muudz;

public class MuudzNativeJNI {
  public final static native void musiden_init();
  public final static native String musiden_doFingerprintMP3(String jarg1);
  public final static native String musiden_doFingerprintPCM(String jarg1, int jarg2, int jarg3);
  public final static native int musiden_getFatVolumeId(String jarg1);
  public final static native int musiden_loadDatabase(String jarg1);
  public final static native void musiden_freeDatabase();
  public final static native int musiden_saveDatabase(String jarg1);
  public final static native int musiden_addFingerprint(String jarg1, int jarg2);
  public final static native int musiden_generatePlaylist(int jarg1, int jarg2, int[] jarg3, int[] jarg4, int[] jarg5);
  public final static native int musiden_matchFingerprint(String jarg1, int[] jarg2);
  public final static native int musiden_diff(String jarg1, String jarg2);
}
