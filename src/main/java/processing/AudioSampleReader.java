package processing;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a PCM16 WAV file into float samples in [-1, 1], the channels mixed down to mono.
 */
public class AudioSampleReader {
    private final File file;

    public AudioSampleReader(File file) {
        this.file = file;
    }

    public float[] readSamples() throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!new String(id, "US-ASCII").equals("RIFF")) throw new IOException("Not a WAV file");
            in.skipBytes(8);
            int channels = 1;
            while (true) {
                in.readFully(id);
                int size = Integer.reverseBytes(in.readInt());
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    in.skipBytes(2);
                    channels = Short.reverseBytes(in.readShort());
                    in.skipBytes(size - 4);
                } else if (chunk.equals("data")) {
                    return readData(in, size, Math.max(1, channels));
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        }
    }

    private static float[] readData(DataInputStream in, int size, int channels) throws IOException {
        float[] samples = new float[size / 2 / channels];
        for (int i = 0; i < samples.length; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += Short.reverseBytes(in.readShort());
            }
            samples[i] = sum / channels / 32768f;
        }
        return samples;
    }
}
