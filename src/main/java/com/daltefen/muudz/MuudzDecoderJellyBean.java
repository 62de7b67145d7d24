/*
 * Decodes an audio track from a content URI with the platform MediaExtractor and MediaCodec and
 * writes the decoded PCM bytes to OutFile. Tracks are scanned in order, and the scan stops at the
 * first track that is either audio/mpeg, which makes the whole file be copied unchanged, or
 * another audio track with at most two channels, which gets decoded. The decode loop feeds
 * extractor samples into the codec and drains its output buffers into the file until the codec
 * flags end of stream. The returned Bundle reports "success" and "mp3" as MuudzDecoder does, plus
 * the sample rate and channel count.
 */
package com.daltefen.muudz;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MuudzDecoderJellyBean extends MuudzDecoder {
    static final String TAG = "MediaCodecDecoder";

    /*
     * MediaCodec decode for Jelly Bean (API 16)
     */
    public static Bundle decode(Context context, Uri inUri, File OutFile) {
        Bundle bundle = new Bundle();

        try {
            // Byte counts of compressed input and decoded output, used only in the final log line.
            long inlen = 0;
            long outlen = 0;

            MediaExtractor mediaExtractor;
            MediaCodec mediaCodec;
            MediaFormat mediaFormat;
            String mimeType;
            int SampleRate;
            int channelCount;

            int inputBufferIndex;
            int outputBufferIndex;

            ByteBuffer[] codecInputBuffers;
            ByteBuffer[] codecOutputBuffers;
            ByteBuffer codecOutputBuffer;

            MediaCodec.BufferInfo bufferInfo;

            mediaCodec = null;

            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(context, inUri, null);

            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                mediaFormat = mediaExtractor.getTrackFormat(i);
                mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                Log.v(TAG, "mimeType=" + mimeType);

                /* MP3 - just copy */
                if (mimeType.equals("audio/mpeg")) {
                    Log.v(TAG, "mp3");
                    mediaExtractor.release();
                    bundle.putBoolean("success", copy(context, inUri, OutFile));
                    bundle.putBoolean("mp3", true);
                    return bundle;
                }
                if (mimeType.startsWith("audio/")) {
                    // Written for every audio track inspected, so when no track is chosen the
                    // Bundle keeps the values of the last audio track seen.
                    SampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    bundle.putInt("sampleRate", SampleRate);
                    bundle.putInt("channelCount", channelCount);

                    Log.v(TAG, "SampleRate=" + SampleRate + " channelCount=" + channelCount);

                    // Tracks with more than two channels are skipped and the scan goes on; for
                    // example, a 6-channel track followed by a stereo one leads to decoding the
                    // stereo one.
                    if (channelCount <= 2) {
                        // The track must be selected before readSampleData returns its samples,
                        // and the codec is configured from that track's own format with no output
                        // surface.
                        mediaExtractor.selectTrack(i);
                        mediaCodec = MediaCodec.createDecoderByType(mimeType);
                        mediaCodec.configure(mediaFormat, null, null, 0);
                        break;
                    }
                }
            }

            // Reached only when no MPEG track came before a decodable one, so from here on the
            // result is never marked as mp3.
            bundle.putBoolean("mp3", false);

            // No audio track with at most two channels was found.
            if (mediaCodec == null) {
                Log.e(TAG, "mediaCodec == null");
                mediaExtractor.release();
                bundle.putBoolean("success", false);
                return bundle;
            }

            // start decoding and write the decoded data to the output file
            FileOutputStream fos = new FileOutputStream(OutFile);
            FileChannel fc = fos.getChannel();

            mediaCodec.start();

            codecInputBuffers = mediaCodec.getInputBuffers();
            codecOutputBuffers = mediaCodec.getOutputBuffers();

            bufferInfo = new MediaCodec.BufferInfo();
            // Set once the end-of-stream marker has been queued, so no more input is requested
            // while output keeps being drained.
            boolean sawEOS = false;

            // decode until the decoder reaches the end of the stream
            while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                if (!sawEOS) {

                    // Waits up to 10000 microseconds (10 ms) for a free input buffer; a negative
                    // index means none was free, and this round only drains output.
                    inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);

                    if (inputBufferIndex >= 0) {

                        int sampleSize = mediaExtractor.readSampleData(
                                codecInputBuffers[inputBufferIndex], 0);

                        if (sampleSize < 0) {
                            // if read input buffer
                            // reached end of stream
                            // input samples are zero byte
                            Log.v(TAG, "sampleSize=" + sampleSize);
                            sampleSize = 0;
                            // An empty buffer with the end-of-stream flag tells the codec that no
                            // more input follows.
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawEOS = true;
                        } else {
                            inlen += sampleSize;
                            /*
                             * if read input buffer OK put it in mediaCodec
                             */
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize,
                                    mediaExtractor.getSampleTime(), 0);
                            // Moves on only after the current sample is queued, because
                            // readSampleData reads the sample at the extractor's current position.
                            mediaExtractor.advance();
                        }
                    }
                }

                /*
                 * If decoded output buffer check return value
                 */
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);

                switch (outputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.v(TAG, "INFO_OUTPUT_FORMAT_CHANGED " + mediaCodec.getOutputFormat());
                        break;

                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.v(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        // Earlier buffer references are no longer valid after this signal, so the
                        // array is fetched again before the next index is used.
                        codecOutputBuffers = mediaCodec.getOutputBuffers();
                        break;

                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.v(TAG, "INFO_TRY_AGAIN_LATER");
                        break;

                    default:
                        /*
                         * process decoded data
                         */
                        codecOutputBuffer = codecOutputBuffers[outputBufferIndex];

                        // Limits the write to the bufferInfo.size bytes the codec produced.
                        codecOutputBuffer.limit(bufferInfo.size);

                        // FileChannel.write may write fewer bytes than remain, so the call repeats
                        // until the buffer is empty.
                        while (codecOutputBuffer.remaining() > 0) {
                            outlen += fc.write(codecOutputBuffer);
                        }

                        // Resets position and limit before the buffer is returned to the codec for
                        // reuse.
                        codecOutputBuffer.clear();
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                        break;
                }
            }

            // Closes the output before stopping and releasing the codec, then releases the
            // extractor.
            fc.close();
            fos.close();
            mediaCodec.stop();
            mediaCodec.release();
            mediaExtractor.release();

            Log.v(TAG, "done inlen=" + inlen + " outlen=" + outlen);

            bundle.putBoolean("success", true);

        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            bundle.putBoolean("success", false);
            return bundle;
        }

        return bundle;
    }
}
