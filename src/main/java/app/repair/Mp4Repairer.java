package app.repair;

import android.content.Context;

import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import app.audio.RecoveryHeader;

import app.license.RecordDatabase;
import app.license.RecordManager;

import app.util2.FileNames;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Mp4Repairer {

	private File damagedFile, repairedFile, recoveryFile;
	private RecoveryWriter writer;
	private Context context;

	public Mp4Repairer(File damagedFile, Context context) {
		this.context = context;
		this.damagedFile = damagedFile;
		writer = new RecoveryWriter(context);
	}


	/**
	 * Creates the resulting recovery file
	 */
	private static File createRecoveryFile(File file) throws IOException {
		String filename = FileNames.sanitizeFileName(file.getName());
		File dir = file.getParentFile();
		// Tries name_recovered.m4a first, then suffixes 0 to 8, stopping at the first name
		// createNewFile can claim.
		File result = new File(dir, filename + "_recovered.m4a");
		if (!result.createNewFile()) {
            boolean created = false;
            for (int i = 0; i < 9; i++) {
                result = new File(dir, filename + "_recovered" + i + ".m4a");
                if (result.createNewFile()) { created = true; break; }
            }
            if (!created) throw new IOException("Unable to create recovery file");
        }
		return result;
	}


	/**
	 * Splits a big-endian four-character code into bytes, most significant first, e.g. 0x6d646174
	 * gives "mdat".
	 */
	private String fourCcToString (int code) {
		byte b1 = (byte)((code >> 24) & 0xff);
		byte b2 = (byte)((code >> 16) & 0xff);
		byte b3 = (byte)((code >> 8) & 0xff);
		byte b4 = (byte)(code & 0xff);
		return "" + ((char) b1) + ((char) b2) + ((char) b3) + ((char) b4);
	}


	private void addRecord (int duration) {
		RecordManager recordManager = RecordManager.getInstance(context.getApplicationContext());
		// The damaged file's timestamp, note and bookmarks carry over to the new record. A take the
		// crash cut off before it was saved has no record: its file's date is used.
		Record damagedRecord = RecordDatabase.getInstance(context.getApplicationContext())
				.getRecordByPath(damagedFile.getAbsolutePath());
		if (damagedRecord == null)
			damagedRecord = new Record(damagedFile.getName(), damagedFile.lastModified(), "0",
					damagedFile.getAbsolutePath(), damagedFile.length(), null);

		String id = UUID.randomUUID().toString();
		Record record = new Record(FileNames.sanitizeFileName(repairedFile.getName()),
				damagedRecord.getTimestamp(), "" + (1000L * duration),
				repairedFile.getAbsolutePath(), repairedFile.length(), id);
		record.note = damagedRecord.note;
		record.bookmarks = damagedRecord.bookmarks;
		recordManager.saveRecord(record);
	}


	/**
	 * Returns the position right after the header of the mdat atom,
	 * or -1 if no mdat atom is found or the header is invalid.
	 */
	private int findMdatEnd(FileInputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		int pos = 0;
		try {
			int size;
			String box;
			// Each top-level box starts with a 4-byte size that includes its own 8-byte header,
			// then a 4-byte type.
			while (in.available() > 0) {
				size = in.readInt();
				pos += 4;
				if (size == 0) throw new IOException("Invalid size");
				box = fourCcToString(in.readInt());
				pos += 4;
				if (box.equals("mdat")) {
					// check 8 bytes: the "????????" of a 64-bit header, or else the first audio
					// bytes, which are read again
					long bytes = in.readLong();
					if (bytes != 0x3f3f3f3f3f3f3f3fL)
						stream.getChannel().position(pos);
					else
						pos += 8;
					// pos counts bytes consumed, so this is the offset right after the mdat
					// header.
					return pos;

				} else {
					// The 8 header bytes are already read, so only the rest of the box is skipped.
					size -= 8;
					pos += in.skipBytes(size);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			in.close();
		}
		return -1;
	}


	private void writeRepairedFile(File outputFile, byte[] headerBytes, FileInputStream stream, int size) throws IOException {
		FileOutputStream outputStream = new FileOutputStream(outputFile.getAbsolutePath());
		try {

		// write header
		outputStream.write(headerBytes);
		// write content
		byte[] buffer = new byte[1024 * 32];
		int len;
		int sum = 0;
		// Copies at most size bytes in 32 KiB chunks. For example, size 50000 gives one 32768-byte
		// chunk and then 17232 bytes.
		while ((len = stream.read(buffer)) > 0) {
			if ((sum + len) > size) {
				// cut off the end
				len = size - sum;
				outputStream.write(buffer, 0, len);
				break;
			} else {
				outputStream.write(buffer, 0, len);
				sum += len;
			}
		}
		} finally {
			outputStream.close();
		}
		// Closes the caller's stream, so it cannot be read afterwards.
		stream.close();
	}


	/** Deletes the repaired file and the recovery file */
	public void discardRepairedFile () {
		if (repairedFile != null && repairedFile.exists()) {
			Utils.deleteTempFile(repairedFile, false);
		}
		discardRecoveryFile();
	}


	public File repair () throws IOException {
		// reconstruct header
		recoveryFile = writer.getRecoveryFile(damagedFile.getAbsolutePath());
		if (recoveryFile == null || !recoveryFile.exists())
			throw new IOException("Recovery file is missing!");
		RecoveryHeader recoveryHeader = writer.readHeader(recoveryFile);

		byte[] headerBytes = recoveryHeader.getHeaderBytes();
		if (headerBytes == null || headerBytes.length < 2)
			throw new IOException("Unable to reinstance MP4 header");

		// create the repaired file:
		repairedFile = createRecoveryFile(damagedFile);
		if (!repairedFile.exists())
			throw new IOException("Unable to create recovery file");

		// open the damaged file as stream:
		FileInputStream in = new FileInputStream(damagedFile.getAbsolutePath());
		int size;
		try {
			int mdatEnd = findMdatEnd(in);
			// The stream is left after the mdat header, so copying starts at the audio data.
			if (mdatEnd <= 0) throw new IOException("Failed reading header of damaged file");

			// find where to cut the end
			size = recoveryHeader.getSkipBytes();
			writeRepairedFile(repairedFile, headerBytes, in, size);

		} catch (IOException e) {
			in.close();
			throw new IOException("Error during repacking files");
		}
		// load the repaired file again and check duration
		int duration = Utils.getAudioDuration(repairedFile);
		if (duration <= 0) throw new IOException("Recovery failed - duration must be greater than 0");
		// Integer division drops the remainder, e.g. 12345 becomes 12, stored by addRecord as
		// "12000".
		addRecord(duration / 1000);

		// do not need the recovery file anymore
		discardRecoveryFile();

		return repairedFile;
	}

	/** Deletes the recovery file */
	public void discardRecoveryFile () {
		if (recoveryFile != null && recoveryFile.exists())
			Utils.deleteTempFile(recoveryFile, true);
	}
}
