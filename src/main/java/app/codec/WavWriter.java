/*
 * Writes a 16-bit PCM WAV file. startOutput lays down a 44-byte header with both size fields zero
 * and, when the inherited outputPath is set, copies the sample bytes of that file. write appends
 * raw PCM, and finish patches the sizes and closes the file. channels and sampleRate come from the
 * AudioEncoder base, and once finish has run, write ignores further data.
 */
package app.codec;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavWriter extends AudioEncoder {
  boolean finished = false;
  private long dataBytes = 0L;
  private RandomAccessFile file;

  private void copyRawData(String sourcePath) {
    byte[] buffer = new byte[2048];
    int bytesRead = 0;
    try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(sourcePath))) {
      // The first 44 bytes of the source are skipped as its header, and only the bytes after them
      // are counted in dataBytes.
      inputStream.skip(44);
      bytesRead = inputStream.read(buffer);
      while (bytesRead != -1) {
        file.write(buffer, 0, bytesRead);
        dataBytes += bytesRead;
        bytesRead = inputStream.read(buffer);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException("Failed to write origin raw audio data");
    }
  }

  @Override
  public void startOutput(String outputPath) throws IOException {
    this.file = new RandomAccessFile(outputPath, "rw");
    this.file.setLength(0);

    // ----- Master Chunk "RIFF" -----
    this.file.writeBytes("RIFF");
    // The RIFF size placeholder at offset 4 is filled by finish; RandomAccessFile writes
    // big-endian, hence reverseBytes for the little-endian WAV fields.
    this.file.writeInt(0);
    this.file.writeBytes("WAVE");

    // ----- Sub Chunk 1 ("fmt") -----
    this.file.writeBytes("fmt ");
    this.file.writeInt(Integer.reverseBytes(16));
    this.file.writeShort(Short.reverseBytes((short) 1));

    int bitsPerSample = 16;
    this.file.writeShort(Short.reverseBytes((short) channels));
    this.file.writeInt(Integer.reverseBytes(sampleRate));

    // Example: 44100 Hz stereo gives 16 * 44100 * 2 / 8 = 176400 bytes per second and a block
    // align of 4.
    int byteRate = 16 * sampleRate * channels / 8;
    this.file.writeInt(Integer.reverseBytes(byteRate));

    int blockAlign = channels * bitsPerSample / 8;
    this.file.writeShort(Short.reverseBytes((short) blockAlign));
    this.file.writeShort(Short.reverseBytes((short) bitsPerSample));
    this.file.writeBytes("data");
    // The data size placeholder sits at offset 40, and the header ends at byte 44.
    this.file.writeInt(0);

    if (this.outputPath != null) {
      this.copyRawData(this.outputPath);
    } else {
      this.dataBytes = 0;
    }
  }

  @Override
  public String getFileExtension() {
    return ".wav";
  }

  @Override
  public synchronized void write(byte[] audioBytes, int length) throws IOException {
    if (finished || (length <= 0)) {
      return;
    }

    // dataBytes is not increased here; finish adds pcmSamplesCount to it for the size fields.
    this.file.write(audioBytes, 0, length);
  }

  @Override
  public void writePcmShorts(short[] samples, int length) {
    /* Not needed */
  }

  @Override
  public void flush() {
    /* Not needed */
  }

  @Override
  public boolean isStreaming() {
    return false;
  }

  @Override
  public synchronized void finish(long pcmSamplesCount) throws IOException {
    this.finished = true;
    // Example: 1000 copied bytes and pcmSamplesCount 88200 give a data size of 89200 and a RIFF
    // size of 89236.
    int totalSize = (int) (dataBytes + pcmSamplesCount);

    // Correct the size fields in the headers
    try {
      this.file.seek(4);
      this.file.writeInt(Integer.reverseBytes(36 + totalSize));

      this.file.seek(40);
      this.file.writeInt(Integer.reverseBytes(totalSize));
    } finally {
      // The file is closed even when patching the header fails.
      this.file.close();
    }
  }

  @Override
  public void reset() {
    /* Not needed */
  }
}
