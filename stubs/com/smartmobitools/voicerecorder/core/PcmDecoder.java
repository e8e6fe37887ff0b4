// Part of the stand-in for the maker's native audio core, in Java: decodes an audio file to
// 16-bit PCM, reading PCM16 WAV itself and anything else through MediaExtractor and MediaCodec.
package com.smartmobitools.voicerecorder.core;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PcmDecoder {
    interface Sink {
        /** Interleaved samples; false stops the decoding. */
        boolean onPcm(short[] pcm, int count, int sampleRate, int channels);
    }

    private PcmDecoder() {
    }

    /** Returns false when the sink stopped it. */
    static boolean decode(File file, Sink sink) throws IOException {
        Boolean wav = decodeWav(file, sink);
        return wav != null ? wav : decodeMedia(file, sink);
    }

    /** Null when the file is not a PCM16 WAV. */
    private static Boolean decodeWav(File file, Sink sink) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] id = new byte[4];
            in.readFully(id);
            in.readInt();
            byte[] wave = new byte[4];
            in.readFully(wave);
            if (!"RIFF".equals(new String(id, "US-ASCII")) || !"WAVE".equals(new String(wave, "US-ASCII"))) {
                return null;
            }
            int format = 0;
            int channels = 0;
            int sampleRate = 0;
            int bits = 0;
            long dataBytes;
            while (true) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    format = Short.reverseBytes(in.readShort()) & 0xFFFF;
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt());
                    in.skipBytes(6);
                    bits = Short.reverseBytes(in.readShort());
                    in.skipBytes((int) size - 16 + (int) (size & 1));
                } else if (chunk.equals("data")) {
                    // A file that was not closed cleanly has size 0: read it to the end.
                    dataBytes = size > 0 ? size : Long.MAX_VALUE;
                    break;
                } else {
                    in.skipBytes((int) size + (int) (size & 1));
                }
            }
            if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1 || sampleRate <= 0) {
                return null;
            }
            byte[] bytes = new byte[8192 * channels];
            short[] pcm = new short[bytes.length / 2];
            while (dataBytes > 0) {
                int want = (int) Math.min(bytes.length, dataBytes);
                int n = 0;
                while (n < want) {
                    int r = in.read(bytes, n, want - n);
                    if (r <= 0) {
                        break;
                    }
                    n += r;
                }
                dataBytes = n < want ? 0 : dataBytes - n;
                int frames = n / (2 * channels);
                if (frames == 0) {
                    break;
                }
                ByteBuffer.wrap(bytes, 0, n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm, 0, frames * channels);
                if (!sink.onPcm(pcm, frames * channels, sampleRate, channels)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return null;
        }
    }

    private static boolean decodeMedia(File file, Sink sink) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getAbsolutePath());
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + file);
            }
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            boolean floats = false;
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                        if (size < 0) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat out = codec.getOutputFormat();
                    sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    floats = out.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            && out.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT;
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    short[] pcm = new short[info.size / (floats ? 4 : 2)];
                    if (floats) {
                        for (int i = 0; i < pcm.length; i++) {
                            pcm[i] = (short) Math.max(-32768, Math.min(32767, Math.round(buffer.getFloat() * 32767f)));
                        }
                    } else {
                        buffer.asShortBuffer().get(pcm);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if (pcm.length > 0 && !sink.onPcm(pcm, pcm.length, sampleRate, channels)) {
                        return false;
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return true;
                    }
                }
            }
        } catch (IllegalStateException | IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IOException("Cannot decode " + file, e);
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }
}
