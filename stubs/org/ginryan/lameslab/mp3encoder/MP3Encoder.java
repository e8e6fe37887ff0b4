// Stand-in for the native MP3 encoder, in Java: hands the encoding on to jump3r's LAME port,
// with the LAME-style static calls and return codes the app uses.
package org.ginryan.lameslab.mp3encoder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class MP3Encoder {
    private static LameEncoder encoder;
    private static int channels;

    /**
     * Starts a constant-bitrate stream. bitrate is in kbps; LAME takes the nearest bitrate that
     * the output rate allows. quality is LAME's 0 (best) to 9 (fastest).
     */
    public static synchronized void init(int inSampleRate, int channelCount, int outSampleRate, int bitrate, int quality) {
        close();
        Map<String, Object> properties = new HashMap<>();
        properties.put(LameEncoder.P_BITRATE, bitrate);
        properties.put(LameEncoder.P_QUALITY, quality);
        AudioFormat source = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, inSampleRate, 16,
                channelCount, 2 * channelCount, inSampleRate, false);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outSampleRate, AudioSystem.NOT_SPECIFIED,
                channelCount, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, properties);
        encoder = new LameEncoder(source, target);
        channels = channelCount;
    }

    /**
     * Encodes samples frames (right is ignored for mono) and returns the MP3 bytes written to
     * mp3buf: -1 if mp3buf is too small, -3 before init.
     */
    public static synchronized int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        if (encoder == null) return -3;
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            pcm[p++] = (byte) left[i];
            pcm[p++] = (byte) (left[i] >> 8);
            if (channels == 2) {
                pcm[p++] = (byte) right[i];
                pcm[p++] = (byte) (right[i] >> 8);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** Writes the last frames to mp3buf and returns their size. */
    public static synchronized int flush(byte[] mp3buf) {
        if (encoder == null) return -3;
        try {
            return encoder.encodeFinish(mp3buf);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
