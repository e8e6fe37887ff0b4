package app.audio;

import java.nio.ByteBuffer;

/**
 * The header of an AAC-LC track in MP4 (M4A), rebuilt from what the recorder keeps aside: sample
 * rate, channel count, bitrate and the size of every AAC frame (1024 samples each). Mp4Muxer writes
 * its moov box after a resumed recording's audio; Mp4Repairer puts the whole header in front of a
 * damaged recording's audio.
 */
public class RecoveryHeader {
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
			16000, 12000, 11025, 8000, 7350};

	private final int sampleRate;
	private final int channels;
	private final int[] frameSizes;
	private final int bitrate;

	public RecoveryHeader(int sampleRate, int channels, int[] frameSizes, int bitrate) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.frameSizes = frameSizes;
		this.bitrate = bitrate;
	}

	/** The audio bytes: the sum of the frame sizes. */
	public long getTotalSize() {
		long total = 0;
		for (int size : frameSizes) total += size;
		return total;
	}

	/** The bytes of a damaged recording's audio that belong to the recorded frames. */
	public int getSkipBytes() {
		return (int) getTotalSize();
	}

	/** ftyp, moov and the mdat header, so the frames follow right after these bytes. */
	public byte[] getHeaderBytes() {
		Box ftyp = new Box("ftyp");
		ftyp.setData(new byte[]{'m', 'p', '4', '2', 0, 0, 0, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'});
		int headerSize = ftyp.getSize() + toBytes(0).length + 8;
		return ByteBuffer.allocate(headerSize).put(ftyp.toBytes()).put(toBytes(headerSize))
				.putInt((int) getTotalSize() + 8).put(new byte[]{'m', 'd', 'a', 't'}).array();
	}

	/** The moov box, with all frames in one chunk starting at firstSampleOffset in the file. */
	public byte[] toBytes(int firstSampleOffset) {
		int frames = frameSizes.length;
		int duration = frames * 1024;
		int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

		ByteBuffer mvhd = ByteBuffer.allocate(96).putInt(0).putInt(0).putInt(sampleRate).putInt(duration)
				.putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
		for (int m : matrix) mvhd.putInt(m);
		mvhd.put(new byte[24]).putInt(2);

		ByteBuffer tkhd = ByteBuffer.allocate(80).putInt(0).putInt(0).putInt(1).putInt(0).putInt(duration)
				.put(new byte[12]).putShort((short) 0x100).putShort((short) 0);
		for (int m : matrix) tkhd.putInt(m);

		ByteBuffer mdhd = ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(sampleRate).putInt(duration)
				.putShort((short) 0x55C4);

		ByteBuffer hdlr = ByteBuffer.allocate(33).putInt(0).put(new byte[]{'s', 'o', 'u', 'n'}).put(new byte[12])
				.put("SoundHandler".getBytes());

		byte[] url = new Box("url ", (byte) 0, 1).toBytes();
		ByteBuffer dref = ByteBuffer.allocate(4 + url.length).putInt(1).put(url);

		int rateIndex = 4;
		for (int i = 0; i < SAMPLE_RATES.length; i++) if (SAMPLE_RATES[i] == sampleRate) rateIndex = i;
		int audioConfig = (2 << 11) | (rateIndex << 7) | (channels << 3);
		ByteBuffer esds = ByteBuffer.allocate(27)
				.put(new byte[]{3, 25, 0, 0, 0})
				.put(new byte[]{4, 17, 0x40, 0x15, 0, 0, 0}).putInt(bitrate).putInt(bitrate)
				.put(new byte[]{5, 2, (byte) (audioConfig >> 8), (byte) audioConfig})
				.put(new byte[]{6, 1, 2});
		byte[] esdsBox = box("esds", esds).toBytes();
		Box mp4a = new Box("mp4a");
		mp4a.setData(ByteBuffer.allocate(28 + esdsBox.length).put(new byte[6]).putShort((short) 1).put(new byte[8])
				.putShort((short) channels).putShort((short) 16).putInt(0).putInt(sampleRate << 16).put(esdsBox).array());
		byte[] mp4aBytes = mp4a.toBytes();

		ByteBuffer stsz = ByteBuffer.allocate(8 + 4 * frames).putInt(0).putInt(frames);
		for (int size : frameSizes) stsz.putInt(size);

		Box stbl = new Box("stbl");
		stbl.addChild(box("stsd", ByteBuffer.allocate(4 + mp4aBytes.length).putInt(1).put(mp4aBytes)));
		stbl.addChild(box("stts", ByteBuffer.allocate(12).putInt(1).putInt(frames).putInt(1024)));
		stbl.addChild(box("stsc", ByteBuffer.allocate(16).putInt(1).putInt(1).putInt(frames).putInt(1)));
		stbl.addChild(box("stsz", stsz));
		stbl.addChild(box("stco", ByteBuffer.allocate(8).putInt(1).putInt(firstSampleOffset)));

		Box dinf = new Box("dinf");
		dinf.addChild(box("dref", dref));
		Box minf = new Box("minf");
		minf.addChild(box("smhd", ByteBuffer.allocate(4)));
		minf.addChild(dinf);
		minf.addChild(stbl);
		Box mdia = new Box("mdia");
		mdia.addChild(box("mdhd", mdhd));
		mdia.addChild(box("hdlr", hdlr));
		mdia.addChild(minf);
		Box trak = new Box("trak");
		Box tkhdBox = new Box("tkhd", (byte) 0, 7);
		tkhdBox.setData(tkhd.array());
		trak.addChild(tkhdBox);
		trak.addChild(mdia);
		Box moov = new Box("moov");
		moov.addChild(box("mvhd", mvhd));
		moov.addChild(trak);
		return moov.toBytes();
	}

	/** A version-0 full box holding the buffer's bytes. */
	private static Box box(String type, ByteBuffer data) {
		Box box = new Box(type, (byte) 0, 0);
		box.setData(data.array());
		return box;
	}
}
