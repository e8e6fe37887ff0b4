/*
 * Writes a FLAC file behind a MediaMuxer-like interface. addTrack writes the marker and STREAMINFO
 * taken from the codec's csd-0 buffer, followed by a comment block; writeSample appends encoded
 * frames; stop patches in the total sample count. appendOriginal copies an existing file in first,
 * so a resumed recording continues it; in that case writeHeader only patches two header fields and
 * writes no new header. The expected order is appendOriginal if resuming, then addTrack, start,
 * writeSample for each frame, and stop.
 */
package app.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pridedex.voicerecorder.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class ContainerMuxer {
    final String path;
    private final RandomAccessFile file;
    private boolean started = false;
    private int sampleRate;
    private int channelCount;
    /**
     * The two 16-bit fields at offsets 8 and 10 of the original file; both stay -1 if it could not
     * be read.
     */
    private int originHeaderA=-1;
    private int originHeaderB=-1;
    private long originDataBytes=0;
    private int originDurationMs = 0;
    private int trackIndex = -1;
    /**
     * Stays -1 until the end-of-stream frame arrives; stop patches the header only once it is set.
     */
    private long durationUs = -1;

    public ContainerMuxer(String filePath) throws FileNotFoundException {
        this.path = filePath;
        file = new RandomAccessFile(filePath, "rw");
    }
    private static int readShortBE(byte[] buff, int offset) {
        return (buff[offset] & 0xFF) << 8 | buff[offset + 1] & 0xFF;
    }
    /**
     * Reads the 16-bit big-endian values at offsets 8 and 10. Any IOException leaves both fields
     * at -1.
     */
    private void readOriginHeader(String originPath){
        try (FileInputStream inputStream = new FileInputStream(originPath)) {
            inputStream.getChannel().position(8);
            byte[] dst = new byte[2];
            inputStream.read(dst);
            originHeaderA = readShortBE(dst,0);
            inputStream.read(dst);
            originHeaderB = readShortBE(dst,0);
        } catch (IOException ignored) {
        }
    }

    /**
     * Rewrites the 36-bit total at byte 21 and keeps the high nibble of that byte. The file
     * pointer is left at byte 26.
     */
    private  void finalizeHeader() throws IOException {

        file.seek(21);
        byte flagsBits = file.readByte();

        // Example: 44100 Hz for 2,500,000 µs → 110250 samples. While durationUs is -1, integer
        // division makes this 0 for any rate under 1,000,000.
        long totalPcmSamples =  sampleRate * durationUs / 1_000_000L;
        // STREAMINFO: the low 4 bits of byte 21 and bytes 22-25 hold the 36-bit total sample
        // count; the high 4 bits of byte 21 belong to the bits per sample.
        byte[] sample = {
                (byte) ((flagsBits & 0xF0) | ((totalPcmSamples >> 32) & 0x0F)),
                (byte) (totalPcmSamples >> 24), (byte) (totalPcmSamples >> 16),
                (byte) (totalPcmSamples >> 8), (byte) totalPcmSamples
        };
        file.seek(21);
        file.write(sample);
    }

    /**
     * The 42 bytes used are the 4-byte marker, the 4-byte block header and the 34-byte STREAMINFO.
     */
    private void writeHeader(ByteBuffer buffer) {
        try {
            byte[] dst = new byte[buffer.remaining()];
            buffer.get(dst);

            int sampleRate = readShortBE(dst,8);
            int nChannels = readShortBE(dst,10);

            if(originDataBytes!=0){
                if(originHeaderA>=0 && originHeaderB>=0){


                    // The field at 8 takes the smaller of the old and new values, and the field at
                    // 10 takes the larger.
                    int originSampleRate = Math.min(originHeaderA,sampleRate);
                    int originChannels = Math.max(originHeaderB,nChannels);



                    // The minimum and maximum block sizes of STREAMINFO, 16 bits each.
                    file.seek(8);
                    byte[] sample = {
                            (byte) (originSampleRate >> 8), (byte) originSampleRate,
                            (byte) (originChannels >> 8), (byte) originChannels
                    };
                    file.write(sample);
                    // Returns to the end of the file so that frames follow the copied original
                    // data.
                    file.seek(file.length());
                }
            }else{
                // The comment block follows, so STREAMINFO is not the last metadata block.
                dst[4] &= 0x7F;
                file.write(dst,0,42);
                writeMetadata();

            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to write header");
        }

    }

    /**
     * Appends a VORBIS_COMMENT block holding one comment. It must come straight after the 42
     * header bytes.
     */
    private void writeMetadata() throws IOException {
        final String vendor = "com.example.soundapp 11.6.2";
        final String contact = "CONTACT=https://play.google.com/store/apps/details?id=com.example.soundapp";

        byte[] vendorBytes = vendor.getBytes("UTF-8");
        int vendorLength = vendorBytes.length;

        byte[] comment = contact.getBytes("UTF-8");
        int commentLength = comment.length;

        // Block length: 4-byte vendor length + vendor + 4-byte count + 4-byte comment length +
        // comment.
        int metadataSize = vendorLength + 4 + 8 + commentLength;


        // The last metadata block, type 4 (VORBIS_COMMENT), then its 24-bit big-endian size.
        byte[] metaHead = {
                (byte) 0x84
        };
        file.write(metaHead);
        byte[] metaBlockSize = {
                (byte) (metadataSize >> 16), (byte) (metadataSize >> 8), (byte) metadataSize
        };
        file.write(metaBlockSize);

        // The comment block's lengths and count are 32-bit little-endian.
        byte[] venLength = {
                (byte) vendorLength, (byte) (vendorLength >> 8), (byte) (vendorLength >> 16), (byte) (vendorLength >> 24)
        };
        file.write(venLength);
        file.write(vendorBytes);
        byte[] commentsCount = {
                1, 0, 0, 0
        };
        file.write(commentsCount);
        byte[] commentLen = {
                (byte) commentLength, (byte) (commentLength >> 8), (byte) (commentLength >> 16), (byte) (commentLength >> 24)
        };
        file.write(commentLen);
        file.write(comment);
    }

    /**
     * One track only, and only before start. The header is written at this point, so
     * appendOriginal must already have run for a resume.
     */
    public int addTrack(MediaFormat format) {
        if (started)
            throw new IllegalStateException("Container already started");
        if (trackIndex >= 0)
            throw new IllegalStateException("Track already added");
        writeHeader(format.getByteBuffer("csd-0"));
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        trackIndex=0;
        return trackIndex;
    }

    /**
     * Copies the whole original file in 2048-byte chunks and records its duration, which is later
     * added to the new part's duration.
     */
    public void appendOriginal(String originFilePath){
        readOriginHeader(originFilePath);
        byte[] buffer = new byte[2048];
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(originFilePath))) {
            originDurationMs = Utils.getAudioDuration(new File(originFilePath));
            int bytesRead;

            while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                file.write(buffer, 0, bytesRead);
                originDataBytes+=bytesRead;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to write origin raw audio data");
        }
    }
    public void stopIfStarted(){
        if (started) {
            stop();
        }
    }
    public void start() {
        if (started)
            throw new IllegalStateException("Container already started");
        started = true;
    }

    /**
     * The header is patched only if an end-of-stream frame was seen. The file is closed in every
     * case, and IO errors are only logged.
     */
    public void stop() {
        if (!started)
            throw new IllegalStateException("Container not started");
        started = false;
        if(durationUs>=0){
            try {
                finalizeHeader();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the buffer's remaining bytes and then rewrites the sample count. finalizeHeader
     * moves the file pointer, so the seek back to the end keeps later frames in order.
     */
    public void writeSample(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!started)
            throw new IllegalStateException("Container not started");
        if (trackIndex < 0)
            throw new IllegalStateException("No track has been added");
        if (trackIndex != track)
            throw new IllegalStateException("Invalid track: " + track);
        try {
            byte[] dst = new byte[buffer.remaining()];
            buffer.get(dst);
            file.write(dst);
            finalizeHeader();
            file.seek(file.length());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to write IO Exception"+e.getMessage());
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // The last frame's timestamp is taken as the new part's length. A resumed file adds
            // the original's duration; for example, 3,000,000 µs plus 5000 ms gives 8,000,000 µs.
            durationUs = info.presentationTimeUs;
            if(originDataBytes!=0){
                durationUs+=originDurationMs*1000L;
            }
        }
    }
}
