/*
 * Keeps a recovery file in the app cache directory: three big-endian ints (header size, skip
 * bytes, span) and then any number of big-endian int samples. writeHeader must come first, since
 * it creates the file and opens the stream that writeInt and writeSamples append to. If it fails,
 * currentFile stays null and later writes do nothing. readHeader parses the same layout back.
 */
package app.repair;

import android.content.Context;
import android.util.Log;

import com.pridedex.voicerecorder.utils.Utils;

import app.audio.RecoveryHeader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecoveryWriter {

	private FileOutputStream outputStream;
	private File currentFile, cacheDir;
	private Context context;


	public RecoveryWriter(Context context) {
		this.context = context;
		cacheDir = context.getCacheDir();
	}

	/**
	 * Only the last path component is kept, so "/x/a.m4a" maps to the cache directory plus
	 * "/a.m4a.recovery", and equal names in different directories share one file.
	 */
	public File getRecoveryFile(String damagedFileName) {
		File file = new File(damagedFileName);
		damagedFileName = file.getName();
		return new File(cacheDir.getAbsolutePath() + "/" + damagedFileName + ".recovery");
	}


	public RecoveryHeader readHeader(File file) throws IOException {
		FileInputStream stream = new FileInputStream(file.getAbsolutePath());
		DataInputStream inputStream = new DataInputStream(stream);
		int headerSize = inputStream.readInt();
		int skipSize = inputStream.readInt();
		int span = inputStream.readInt();
		// After the first 12 bytes, the remaining bytes divided by four give the sample count, so
		// a 52-byte file yields 10 samples; 1 to 3 trailing bytes are ignored.
		int[] samples = new int[inputStream.available() / 4];
		int index = 0;
		while (inputStream.available() >= 4) {
			samples[index] = inputStream.readInt();
			index++;
		}
		inputStream.close();
		stream.close();
		// The constructor takes span before samples and skipSize last, which differs from the
		// order in the file.
		return new RecoveryHeader(headerSize, span, samples, skipSize);
	}

	public void writeHeader(String originalName, int headerSize, int skipBytes, int span) {
		currentFile = getRecoveryFile(originalName);
		try {
			// An older file of the same name is removed first, so createNewFile can succeed and
			// old samples are not mixed in.
			if (currentFile.exists())
				Utils.deleteTempFile(currentFile, true);
			if (!currentFile.createNewFile()) {
				currentFile = null;
				return;
			}
			outputStream = new FileOutputStream(currentFile);
			// Bytes go most significant first, which matches DataInputStream.readInt in
			// readHeader.
			byte[] headerIntBytes = {
					((byte) ((headerSize >> 24) & 0xff)),
					((byte) ((headerSize >> 16) & 0xff)),
					((byte) ((headerSize >> 8) & 0xff)),
					((byte) (headerSize & 0xff)),

					((byte) ((skipBytes >> 24) & 0xff)),
					((byte) ((skipBytes >> 16) & 0xff)),
					((byte) ((skipBytes >> 8) & 0xff)),
					((byte) (skipBytes & 0xff)),

					((byte) ((span >> 24) & 0xff)),
					((byte) ((span >> 16) & 0xff)),
					((byte) ((span >> 8) & 0xff)),
					((byte) (span & 0xff)),
			};
			outputStream.write(headerIntBytes);

		} catch (Exception e) {
			currentFile = null;
			Log.d(getClass().getName(), "Unable to prepare recovery file");
			e.printStackTrace();
		}
	}

	public void close() {
		if (outputStream != null)
            try {
                outputStream.close();
            } catch (Exception e){
			    // ignored
            }
		// Closing also deletes the recovery file.
		if (currentFile != null)
			Utils.deleteTempFile(currentFile, true);
	}

	public void writeInt(int value) {
		if (currentFile != null && outputStream != null) {
			byte[] intBytes = {
					((byte) ((value >> 24) & 0xff)),
					((byte) ((value >> 16) & 0xff)),
					((byte) ((value >> 8) & 0xff)),
					((byte) (value & 0xff))
			};
			// A failed write is only logged, so the file can end up with fewer samples than were
			// passed.
			try {outputStream.write(intBytes);}
			catch (Exception e) {
				Log.d(getClass().getName(), "Failed writing to recovery file");
			}
		}
	}


	public void writeSamples(int[] samples) {
		if (currentFile != null && outputStream != null) {
			byte[] intBytes;
			intBytes = new byte[samples.length * 4];
			for (int i = 0; i < samples.length; i++) {
				int value = samples[i];
				intBytes[i*4] = ((byte) ((value >> 24) & 0xff));
				intBytes[(i*4) + 1] = ((byte) ((value >> 16) & 0xff));
				intBytes[(i*4) + 2] = ((byte) ((value >> 8) & 0xff));
				intBytes[(i*4) + 3] = ((byte) (value & 0xff));
			}
			try {outputStream.write(intBytes);}
			catch (Exception e) {
				Log.d(getClass().getName(), "Failed writing to recovery file");
			}
		}

	}


}
