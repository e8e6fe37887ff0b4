/*
 * Builds a new MP4 file from an existing one plus newly encoded samples. prepare writes an ftyp
 * box and an mdat header whose 64-bit size is left zero, then copies the existing file's mdat
 * payload and sample sizes through Mp4Parser. writeSampleData appends each new sample to that same
 * mdat and records its size. finish builds the moov from the combined size list with
 * RecoveryHeader, appends it, fills in the mdat size and closes the file. start requires prepare,
 * addTrack must come before start, and writeSampleData and finish require start.
 */
package mp4;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.audio.RecoveryHeader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Mp4Muxer {
    private long lastPresentationTimeUs = -1;
    private boolean started = false;
    private boolean prepared = false;

    // track
    private int audioTrackId = -1;
    /**
     * inputPath is the existing file whose mdat payload and sample sizes are copied first;
     * outputPath is the file being written.
     */
    final String outputPath, inputPath;
    int sampleRate;
    int bitrate;
    int channelCount;
    /**
     * Holds the sizes of every sample in the new mdat, in file order: the copied ones first, then
     * those from writeSampleData, stored as Integer in a raw list.
     */
    private ArrayList sampleSizes = new ArrayList();

    /**
     * Opened read-write in the constructor, creating the file if it is missing; only finish closes
     * it.
     */
    private final RandomAccessFile outputFile;

    public Mp4Muxer(String outputPath, String inputPath, int sampleRate, int bitrate, int channelCount)
            throws FileNotFoundException {
        this.outputPath = outputPath;
        this.inputPath = inputPath;
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
        this.channelCount = channelCount;

        outputFile = new RandomAccessFile(outputPath, "rw");
    }

    private void writeFtypAndMdatHeader() throws IOException {

        // Truncates earlier content so the file holds only what this muxer writes.
        outputFile.setLength(0L);
        // ftyp box
        // size: 8 + 16 = 24 bytes
        String ftyp = "ftyp";
        byte[] ftypBytes = ftyp.getBytes(StandardCharsets.UTF_8);
        int ftypSize = 8 + 12;
        ftypSize += ftypBytes.length;

        outputFile.writeByte((byte) ((ftypSize >> 24) & 0xFF));
        outputFile.writeByte((byte) ((ftypSize >> 16) & 0xFF));
        outputFile.writeByte((byte) ((ftypSize >> 8) & 0xFF));
        outputFile.writeByte((byte) (ftypSize & 0xFF));
        outputFile.write(ftypBytes);
        // ftyp 标识
        byte[] buf = new byte[]{'m', 'p', '4', '2', 0, 0, 0, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};
        outputFile.write(buf);

        // A 32-bit size of 1 means a 64-bit size follows the type. writeMoov fills that in at
        // offset 32: 24 ftyp bytes plus 8 for this size and type.
        byte[] mdatType = "mdat".getBytes(StandardCharsets.UTF_8);

        // box size
        outputFile.writeByte((byte) 0);
        outputFile.writeByte((byte) 0);
        outputFile.writeByte((byte) 0);
        outputFile.writeByte((byte) 1);
        outputFile.write(mdatType);

        // 64 位 size, 占位，等待 moov box 写好再写入
        outputFile.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
    }

    /**
     * Mp4Parser.getSampleSizes runs first because it also sets the mdat offset and size used
     * below. setLength(0) truncates the output before copyMdatData reads the input, so inputPath
     * must name a different file from outputPath.
     */
    private void writeContainer() {
        // write ftyp and mdat header
        Mp4Parser mp4Parser = new Mp4Parser(inputPath);
        int[] sampleSizes = mp4Parser.getSampleSizes();
        for (int i = 0; i < sampleSizes.length; i++) {
            this.sampleSizes.add(sampleSizes[i]);
        }

        try {
            writeFtypAndMdatHeader();
            copyMdatData(mp4Parser.getMdatOffset(), mp4Parser.getMdatSize());
        } catch (IOException e) {
            e.printStackTrace();
            throw new EncodingException("Failed to write IO Exception" + e.getMessage());
        }
    }

    private void writeMoov() throws IOException {
        int[] sampleSizes = new int[this.sampleSizes.size()];
        for (int i = 0; i < this.sampleSizes.size(); i++) {
            int r = (int) this.sampleSizes.get(i);
            sampleSizes[i] = r;
        }

        // 40 is the offset where the copied payload begins: 24 bytes of ftyp plus the 16-byte mdat
        // header.
        RecoveryHeader mp4Moov = new RecoveryHeader(sampleRate, channelCount, sampleSizes, bitrate);
        byte[] array = mp4Moov.toBytes(40);
        // The moov lands after the last sample, because the file position is still at the end of
        // the mdat data.
        outputFile.write(array);
        // write data size
        long mdatContentSize = mp4Moov.getTotalSize() + 16;
        // The added 16 counts the mdat header itself, since a box size includes its header; if
        // getTotalSize returns 5000, then 5016 is stored. Offset 32 is the reserved 64-bit field,
        // written big-endian.
        outputFile.seek(32);
        // size: 8 bytes
        outputFile.writeByte((byte) ((mdatContentSize >> 56) & 0xFF));
        outputFile.writeByte((byte) ((mdatContentSize >> 48) & 0xFF));
        outputFile.writeByte((byte) ((mdatContentSize >> 40) & 0xFF));
        outputFile.writeByte((byte) ((mdatContentSize >> 32) & 0xFF));

        outputFile.writeByte((byte) ((mdatContentSize >> 24) & 0xFF));
        outputFile.writeByte((byte) ((mdatContentSize >> 16) & 0xFF));
        outputFile.writeByte((byte) ((mdatContentSize >> 8) & 0xFF));
        outputFile.writeByte((byte) (mdatContentSize & 0xFF));
    }

    /**
     * Copies size bytes starting at mdatOffset in 1 KiB reads, stopping early at the end of the
     * input.
     */
    private void copyMdatData(long mdatOffset, long size) throws IOException {
        int bytesRead;
        int count = 1024;
        byte[] buf = new byte[count];

        FileInputStream mdatReader = new FileInputStream(inputPath);
        try {
        mdatReader.getChannel().position(mdatOffset);

        for (int i = 0; i < size; ) {
            if ((bytesRead = mdatReader.read(buf)) <= 0) {
                break;
            }
            i += bytesRead;
            if (i <= size) {
                outputFile.write(buf, 0, bytesRead);
            } else {
                // Trims the last read to the bytes still owed. With size 2500, two reads reach
                // 2048 and the third brings i to 3072, so 572 bytes are cut and 452 written.
                bytesRead = (int) (bytesRead - (i - size));
                outputFile.write(buf, 0, bytesRead);
            }

        }
        } finally {
        mdatReader.close();
        }
    }

    /**
     * Accepts exactly one track, only before start, and its id is always 0.
     */
    public int addTrack(MediaFormat mediaFormat) {
        if (started) throw new IllegalStateException("Container already started");

        // check whether new track is audio
        if (audioTrackId >= 0) {
            throw new IllegalStateException("Track already added");
        }

        int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int bitrate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);

        // New samples share one mdat and one sample table with the copied ones, so a codec format
        // whose rate, channel count or bitrate differs from the constructor values is rejected.
        if (this.sampleRate != sampleRate || this.channelCount != channelCount || this.bitrate != bitrate) {
            throw new EncodingException("Invalid audio format, missmatch!");
        }

        audioTrackId = 0;

        return 0;
    }

    /**
     * Returns a snapshot; after prepare it already holds the copied sizes.
     */
    public int[] getSampleSizes() {
        int[] sizes = new int[sampleSizes.size()];
        for (int i = 0; i < sampleSizes.size(); i++) {
            sizes[i] = (int) sampleSizes.get(i);
        }

        return sizes;
    }

    /**
     * Only the first call writes anything; it throws EncodingException when the input cannot be
     * parsed or copied.
     */
    public void prepare() {
        if (prepared) {
            return;
        }
        prepared = true;
        writeContainer();
    }

    /**
     * Finishes only while started; after finish it does nothing.
     */
    public void stop() {
        if (started) this.finish();
    }

    public void start() {
        if (started) throw new IllegalStateException("Container already started");

        if (!prepared) throw new IllegalStateException("Resumed Muxer not prepared");
        started = true;
    }

    /**
     * started is cleared before writing, so a second finish throws. The file is closed in the
     * finally block even when writing the moov fails.
     */
    public void finish() {
        if (!started) throw new IllegalStateException("Container not started");
        started = false;
        try {
            writeMoov();
        } catch (IOException e) {
            e.printStackTrace();
            throw new EncodingException("Failed to write IO Exception" + e.getMessage());
        } finally {
            try {
                outputFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeSampleData(int trackId, ByteBuffer buf, MediaCodec.BufferInfo bufferInfo) {
        if (!started) throw new EncodingException("Container not started");

        if (audioTrackId < 0) throw new EncodingException("No track has been added");

        if (audioTrackId != trackId) {
            throw new EncodingException("Invalid track: " + trackId);
        }
        // write
        try {
            // Writes buf from its position to its limit at the end of the mdat. The recorded
            // bufferInfo.size matches those bytes when the caller sets the limit as drainEncoder
            // does.
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            outputFile.write(data);
            sampleSizes.add(bufferInfo.size);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncodingException("Failed to write IO Exception" + e.getMessage());
        }

        // remember the end-of-stream timestamp
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            this.lastPresentationTimeUs = bufferInfo.presentationTimeUs;
        }
    }

}
