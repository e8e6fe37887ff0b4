package app.repair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavHeaderFixer {

	private RandomAccessFile randomAccessFile;
	private File wavFile;

	public WavHeaderFixer(File wavFile) {
		this.wavFile = wavFile;
	}

	/** A WAV that the recorder began and never closed: its RIFF size is still 0. */
	public static boolean isUnclosed(File wavFile) {
		try (RandomAccessFile file = new RandomAccessFile(wavFile, "r")) {
			return file.length() > 44 && file.readInt() == 0x52494646 && file.readInt() == 0;
		} catch (IOException e) {
			return false;
		}
	}

	public File fixHeader() throws IOException {
		randomAccessFile = new RandomAccessFile(wavFile.getAbsolutePath(), "rw");
		try {
			int fileLength = (int) wavFile.length();
			// Assumes a 44-byte header.
			int audioLen = fileLength - 44;
			randomAccessFile.seek(4); // to the RIFF size header
			// RandomAccessFile writes big-endian, so bytes are reversed for little-endian WAV. A
			// 1044-byte file gives 1036.
			randomAccessFile.writeInt(Integer.reverseBytes(36 + audioLen));
			randomAccessFile.seek(40); // to the data size header
			randomAccessFile.writeInt(Integer.reverseBytes(audioLen));
		} finally {
			randomAccessFile.close();
		}
		return wavFile;
	}
}
