/*
 * Stand-in for libmuudz, the native fingerprint engine that MuudzService loads and calls through
 * com.daltefen.muudz.MuudzNativeJNI. Only the functions the app calls are here.
 *
 * A fingerprint is 468 bytes, sent as 936 hex characters: 4 bytes (big-endian) give where the
 * song's preview starts, in samples at 22050 Hz, and 464 bytes give the sound itself, 29 equal
 * time segments of the song times 16 frequency bands, each the band's mean level in dB. The
 * distance of two fingerprints is the sum of the absolute differences of their sound bytes.
 * MP3 files are decoded with libmpg123; PCM files are raw 16-bit little-endian interleaved samples.
 */
#include <jni.h>
#include <math.h>
#include <mpg123.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FP_BYTES 468
#define HEAD_BYTES 4
#define SEGMENTS 29
#define BANDS 16
#define FRAME 2048
#define PREVIEW_RATE 22050

typedef struct {
    int id;
    unsigned char fp[FP_BYTES];
} song_t;

static song_t *db_songs = NULL;
static int db_count = 0, db_size = 0;
static pthread_mutex_t db_lock = PTHREAD_MUTEX_INITIALIZER;

/* in-place radix-2 FFT of n (a power of two) complex values */
static void fft(double *re, double *im, int n) {
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double a = -2 * M_PI / len;
        for (int i = 0; i < n; i += len) {
            for (int k = 0; k < len / 2; k++) {
                double wr = cos(a * k), wi = sin(a * k);
                double xr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
                double xi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
                re[i + k + len / 2] = re[i + k] - xr; im[i + k + len / 2] = im[i + k] - xi;
                re[i + k] += xr; im[i + k] += xi;
            }
        }
    }
}

/* fingerprint of mono samples in [-1, 1]; hex must hold FP_BYTES * 2 + 1 characters */
static int fingerprint(const float *s, long n, int rate, char *hex) {
    if (n < FRAME || rate <= 0)
        return -1;
    long frames = n / FRAME;
    double *sum = calloc(SEGMENTS * BANDS, sizeof(double));
    int *cnt = calloc(SEGMENTS, sizeof(int));
    double re[FRAME], im[FRAME];
    int edge[BANDS + 1];
    /* log-spaced bands from 50 Hz up to 11 kHz or half the sample rate */
    double top = rate / 2.0 < 11000 ? rate / 2.0 : 11000;
    for (int b = 0; b <= BANDS; b++) {
        edge[b] = (int) (50 * pow(top / 50, (double) b / BANDS) * FRAME / rate);
        if (b > 0 && edge[b] <= edge[b - 1])
            edge[b] = edge[b - 1] + 1;
    }
    for (long f = 0; f < frames; f++) {
        for (int i = 0; i < FRAME; i++) {
            re[i] = s[f * FRAME + i] * (0.5 - 0.5 * cos(2 * M_PI * i / FRAME));
            im[i] = 0;
        }
        fft(re, im, FRAME);
        int seg = (int) (f * SEGMENTS / frames);
        cnt[seg]++;
        for (int b = 0; b < BANDS; b++) {
            double e = 0;
            for (int k = edge[b]; k < edge[b + 1] && k < FRAME / 2; k++)
                e += re[k] * re[k] + im[k] * im[k];
            sum[seg * BANDS + b] += e / (edge[b + 1] - edge[b]);
        }
    }
    unsigned char fp[FP_BYTES];
    for (int seg = 0; seg < SEGMENTS; seg++) {
        /* a song of fewer frames than segments repeats the segment before */
        if (cnt[seg] == 0 && seg > 0) {
            memcpy(fp + HEAD_BYTES + seg * BANDS, fp + HEAD_BYTES + (seg - 1) * BANDS, BANDS);
            continue;
        }
        for (int b = 0; b < BANDS; b++) {
            double e = sum[seg * BANDS + b] / cnt[seg];
            int v = (int) lround(10 * log10(e + 1e-12) + 120);
            fp[HEAD_BYTES + seg * BANDS + b] = v < 0 ? 0 : v > 255 ? 255 : v;
        }
    }
    /* the preview starts at the loudest second within the first half of the song */
    long best = 0;
    double bestEnergy = -1;
    for (long start = 0; start + rate <= n && start <= n / 2; start += rate) {
        double e = 0;
        for (long i = start; i < start + rate; i++)
            e += s[i] * s[i];
        if (e > bestEnergy) {
            bestEnergy = e;
            best = start;
        }
    }
    unsigned long offset = (unsigned long) (best * (double) PREVIEW_RATE / rate);
    for (int i = 0; i < HEAD_BYTES; i++)
        fp[i] = (offset >> (8 * (HEAD_BYTES - 1 - i))) & 0xff;
    for (int i = 0; i < FP_BYTES; i++)
        sprintf(hex + 2 * i, "%02X", fp[i]);
    free(sum);
    free(cnt);
    return 0;
}

/* appends 16-bit little-endian interleaved samples as mono floats */
static void append(float **s, long *n, long *cap, const unsigned char *pcm, long bytes, int channels) {
    long frames = bytes / 2 / channels;
    if (*n + frames > *cap) {
        *cap = (*n + frames) * 2;
        *s = realloc(*s, *cap * sizeof(float));
    }
    for (long f = 0; f < frames; f++) {
        double v = 0;
        for (int c = 0; c < channels; c++) {
            const unsigned char *p = pcm + 2 * (f * channels + c);
            v += (short) (p[0] | (p[1] << 8));
        }
        (*s)[(*n)++] = (float) (v / channels / 32768.0);
    }
}

static jstring result(JNIEnv *env, float *s, long n, int rate) {
    char hex[FP_BYTES * 2 + 1] = "";
    if (s == NULL || fingerprint(s, n, rate, hex) != 0)
        hex[0] = 0;
    free(s);
    return (*env)->NewStringUTF(env, hex);
}

/* the bytes of a fingerprint given in hex; -1 when it isn't one */
static int hex_to_fp(JNIEnv *env, jstring hex, unsigned char *fp) {
    const char *h = (*env)->GetStringUTFChars(env, hex, NULL);
    int ret = h != NULL && strlen(h) == FP_BYTES * 2 ? 0 : -1;
    for (int i = 0; ret == 0 && i < FP_BYTES; i++) {
        unsigned int v;
        if (sscanf(h + 2 * i, "%2x", &v) != 1)
            ret = -1;
        fp[i] = v;
    }
    (*env)->ReleaseStringUTFChars(env, hex, h);
    return ret;
}

static int distance(const unsigned char *a, const unsigned char *b) {
    int d = 0;
    for (int i = HEAD_BYTES; i < FP_BYTES; i++)
        d += abs(a[i] - b[i]);
    return d;
}

static unsigned long offset_of(const unsigned char *fp) {
    unsigned long o = 0;
    for (int i = 0; i < HEAD_BYTES; i++)
        o = (o << 8) | fp[i];
    return o;
}

JNIEXPORT void JNICALL Java_com_daltefen_muudz_MuudzNativeJNI_musiden_1init(JNIEnv *env, jclass cls) {
    mpg123_init();
}

JNIEXPORT jstring JNICALL Java_com_daltefen_muudz_MuudzNativeJNI_musiden_1doFingerprintPCM(JNIEnv *env, jclass cls, jstring path, jint rate, jint channels) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f == NULL || channels <= 0) {
        if (f)
            fclose(f);
        return (*env)->NewStringUTF(env, "");
    }
    float *s = NULL;
    long n = 0, cap = 0;
    unsigned char buf[65536];
    size_t got, keep = 0;
    while ((got = fread(buf + keep, 1, sizeof(buf) - keep, f)) > 0) {
        got += keep;
        size_t whole = got - got % (2 * channels);
        append(&s, &n, &cap, buf, whole, channels);
        keep = got - whole;
        memmove(buf, buf + whole, keep);
    }
    fclose(f);
    return result(env, s, n, rate);
}

JNIEXPORT jstring JNICALL Java_com_daltefen_muudz_MuudzNativeJNI_musiden_1doFingerprintMP3(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    mpg123_handle *mh = mpg123_new(NULL, NULL);
    long rate = 0;
    int channels = 0, encoding = 0;
    float *s = NULL;
    long n = 0, cap = 0;
    if (mh != NULL) {
        mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
        mpg123_format_none(mh);
        const long *rates;
        size_t count;
        mpg123_rates(&rates, &count);
        for (size_t i = 0; i < count; i++)
            mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
        if (mpg123_open(mh, name) == MPG123_OK && mpg123_getformat(mh, &rate, &channels, &encoding) == MPG123_OK) {
            unsigned char buf[65536];
            size_t done;
            int err;
            do {
                err = mpg123_read(mh, buf, sizeof(buf), &done);
                if (err == MPG123_NEW_FORMAT)
                    mpg123_getformat(mh, &rate, &channels, &encoding);
                append(&s, &n, &cap, buf, done, channels);
            } while (err == MPG123_OK || err == MPG123_NEW_FORMAT);
            mpg123_close(mh);
        }
        mpg123_delete(mh);
    }
    (*env)->ReleaseStringUTFChars(env, path, name);
    return result(env, s, n, (int) rate);
}

JNIEXPORT jint JNICALL Java_com_daltefen_muudz_MuudzNativeJNI_musiden_1loadDatabase(JNIEnv *env, jclass cls, jstring path) {
    pthread_mutex_lock(&db_lock);
    db_count = 0;
    pthread_mutex_unlock(&db_lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_daltefen_muudz_MuudzNativeJNI_musiden_1freeDatabase(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&db_lock);
    free(db_songs);
    db_songs = NULL;
    db_count = db_size = 0;
    pthread_mutex_unlock(&db_lock);
}

JNIEXPORT jint JNICALL Java_com_daltefen_muudz_MuudzNativeJNI_musiden_1addFingerprint(JNIEnv *env, jclass cls, jstring hex, jint id) {
    unsigned char fp[FP_BYTES];
    if (hex_to_fp(env, hex, fp))
        return -1;
    pthread_mutex_lock(&db_lock);
    if (db_count == db_size) {
        db_size = db_size ? db_size * 2 : 256;
        db_songs = realloc(db_songs, db_size * sizeof(song_t));
    }
    db_songs[db_count].id = id;
    memcpy(db_songs[db_count].fp, fp, FP_BYTES);
    int ret = db_count++;
    pthread_mutex_unlock(&db_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_daltefen_muudz_MuudzNativeJNI_musiden_1matchFingerprint(JNIEnv *env, jclass cls, jstring hex, jintArray diff) {
    unsigned char fp[FP_BYTES];
    if (hex_to_fp(env, hex, fp))
        return -1;
    int best = -1, bestDiff = 0;
    pthread_mutex_lock(&db_lock);
    for (int i = 0; i < db_count; i++) {
        int d = distance(fp, db_songs[i].fp);
        if (best < 0 || d < bestDiff) {
            best = db_songs[i].id;
            bestDiff = d;
        }
    }
    pthread_mutex_unlock(&db_lock);
    if (best >= 0 && diff != NULL && (*env)->GetArrayLength(env, diff) > 0)
        (*env)->SetIntArrayRegion(env, diff, 0, 1, &bestDiff);
    return best;
}

typedef struct {
    int index, diff, seed;
} hit_t;

static int by_diff(const void *a, const void *b) {
    const hit_t *x = a, *y = b;
    if (x->diff != y->diff)
        return x->diff < y->diff ? -1 : 1;
    return y->seed - x->seed;
}

JNIEXPORT jint JNICALL Java_com_daltefen_muudz_MuudzNativeJNI_musiden_1generatePlaylist(JNIEnv *env, jclass cls, jint id, jint num, jintArray ids, jintArray diffs, jintArray offsets) {
    pthread_mutex_lock(&db_lock);
    int seed = -1;
    for (int i = 0; i < db_count && seed < 0; i++)
        if (db_songs[i].id == id)
            seed = i;
    int filled = 0;
    if (seed >= 0 && num > 0) {
        hit_t *hits = malloc(db_count * sizeof(hit_t));
        for (int i = 0; i < db_count; i++) {
            hits[i].index = i;
            hits[i].seed = i == seed;
            hits[i].diff = distance(db_songs[seed].fp, db_songs[i].fp);
        }
        qsort(hits, db_count, sizeof(hit_t), by_diff);
        filled = db_count < num ? db_count : num;
        for (int i = 0; i < filled; i++) {
            jint song = db_songs[hits[i].index].id, d = hits[i].diff;
            jint offset = (jint) offset_of(db_songs[hits[i].index].fp);
            (*env)->SetIntArrayRegion(env, ids, i, 1, &song);
            (*env)->SetIntArrayRegion(env, diffs, i, 1, &d);
            (*env)->SetIntArrayRegion(env, offsets, i, 1, &offset);
        }
        free(hits);
    }
    pthread_mutex_unlock(&db_lock);
    return filled;
}
