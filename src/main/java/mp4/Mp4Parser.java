/*
 * Reads an MP4 file's top-level boxes to find the moov box and the mdat payload, then walks moov
 * down to the stsz table to return per-sample sizes. getSampleSizes must be called first: it runs
 * parseBoxes, which sets the values that getMdatOffset and getMdatSize return. Mp4Box holds a
 * box's bytes including its header, and findBox scans direct children for a type, returning a copy
 * so lookups nest. Bad sizes end a scan, and a missing box or empty table throws
 * EncodingException.
 */
package mp4;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Mp4Parser {

    final String path;
    private Mp4Box moovBox;
    private long mdatOffset;
    private long mdatSize;
    public int trackIndex = -1;
    public int sampleIndex = -1;

    /**
     * Reads the size signed, so a child size of 2^31 or more comes out negative and fails the size
     * check in scanChildren.
     */
    static int readBoxSize(byte[] size, int offset) {
        return readInt32(size, offset);
    }

    private int[] readSampleSizes(Mp4Box stsz) {
        // 20 bytes is the smallest stsz box: an 8-byte header, 4 bytes of version and flags, 4 of
        // sample size and 4 of sample count.
        if (stsz.data.length < 20) {
            throw new EncodingException("Invalid stsz box");
        }
        ByteBuffer wrap = ByteBuffer.wrap(stsz.data);
        wrap.order(ByteOrder.BIG_ENDIAN);
        // skip box size, type, version and flags
        ((Buffer) wrap).position(12);
        //sampleSize
        int sampleSize = wrap.getInt();
        int[] sizes;
        if (sampleSize == 0) {
            // 0, then there is a table of sample sizes for each sample
            int sampleCount = wrap.getInt();
            // Caps the count at the four-byte entries left in the box, so a corrupt count cannot
            // read past the data or allocate a huge array.
            if (sampleCount < 0 || sampleCount > wrap.remaining() / 4) {
                throw new EncodingException("Invalid sample count: " + sampleCount);
            }
            sizes = new int[sampleCount];

            for (int i = 0; i < sampleCount; i++) {
                sizes[i] = wrap.getInt();
            }

        } else {
            // every sample has this size
            int sampleCount = wrap.getInt();
            sizes = new int[sampleCount];
            Arrays.fill(sizes, sampleSize);
        }

        return sizes;
    }

    private static int readUInt32(byte[] size, int offset) {
        return ((size[offset] & 0xFF) << 24) |
                ((size[offset + 1] & 0xFF) << 16) |
                ((size[offset + 2] & 0xFF) << 8) |
                (size[offset + 3] & 0xFF);
    }

    /**
     * Big-endian 64-bit read, used for the size field that follows a 32-bit size of 1.
     */
    private static long readInt64(byte[] size, int offset) {
        return ((size[offset] & 0xFFL) << 56) |
                ((size[offset + 1] & 0xFFL) << 48) |
                ((size[offset + 2] & 0xFFL) << 40) |
                ((size[offset + 3] & 0xFFL) << 32) |
                ((size[offset + 4] & 0xFFL) << 24) |
                ((size[offset + 5] & 0xFFL) << 16) |
                ((size[offset + 6] & 0xFFL) << 8) |
                (size[offset + 7] & 0xFFL);
    }

    public Mp4Parser(String path) {
        this.path = path;
    }

    /**
     * Visits top-level boxes only, jumping from each box's start by its size. An IOException is
     * printed and ends the walk; getSampleSizes then throws if moov was not read.
     */
    private void parseBoxes() {
        File file = new File(path);

        long fileLength = file.length();

        try (FileInputStream frame = new FileInputStream(file)) {
            while (frame.getChannel().position() < fileLength) {
                long startPosition = frame.getChannel().position();
                long contentPosition = startPosition + 8;
                long boxSize = 0;

                // The 32-bit size is masked to a long so values up to 2^32−1 stay positive.
                byte[] four = new byte[4];
                frame.read(four);
                // get size
                boxSize = readUInt32(four, 0) & 0xFFFFFFFFL;
                //get type
                byte[] four1 = new byte[4];
                frame.read(four1);

                String type = new String(four1, StandardCharsets.UTF_8);
                //处理超出4byte的情况
                int lengthSize = 8;
                // With a 64-bit size the header grows to 16 bytes, and the content starts 8 bytes
                // later.
                if (boxSize == 1) {
                    // 8 字节的length, 读取8个字节，readUInt64
                    byte[] eight = new byte[8];
                    contentPosition += lengthSize;
                    frame.read(eight);
                    boxSize = readInt64(eight, 0);
                    lengthSize += 8;
                } else if (boxSize == 0) {
                    // should be the last box, till end of file
                    boxSize = fileLength - startPosition;
                }

                // A size smaller than its own header stops the walk; this also keeps it from
                // seeking back to the same box forever.
                if (boxSize < lengthSize) {
                    break;
                }

                long boxContentSize = boxSize - lengthSize;
                if (type.equals("moov")) {
                    // moov is loaded whole, header included, only if it ends within the file and
                    // fits an int-sized array. Otherwise the walk stops, and later boxes go
                    // unseen.
                    if (boxSize > fileLength - startPosition || boxSize > Integer.MAX_VALUE) {
                        break;
                    }
                    frame.getChannel().position(startPosition);
                    byte[] data = new byte[(int) boxSize];
                    frame.read(data);
                    moovBox = new Mp4Box(type, data);
                } else if (type.equals("mdat")) {
                    // Records the payload only, without the header; with several mdat boxes the
                    // last one wins.
                    mdatSize = boxContentSize;
                    mdatOffset = contentPosition;
                }
                frame.getChannel().position(startPosition + boxSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the same result as readUInt32, because the sign bits of the first byte are shifted
     * out.
     */
    private static int readInt32(byte[] size, int offset) {
        int result = (int) size[offset] << 24
                | (size[offset + 1] & 0xFF) << 16
                | (size[offset + 2] & 0xFF) << 8
                | (size[offset + 3] & 0xFF);
        return result;
    }

    public long getMdatSize() {
        return mdatSize;
    }

    public long getMdatOffset() {
        return mdatOffset;
    }

    /**
     * Each call reparses the file. At every level the first child of the wanted type is taken, so
     * only the first trak is used.
     */
    public int[] getSampleSizes() {
        parseBoxes();
        if (moovBox == null) {
            throw new EncodingException("failed to find moov");
        }
        Mp4Box trakBox = Mp4Box.findBox(moovBox, "trak");
        if (trakBox == null) {
            throw new EncodingException("failed to find trak");
        }
        Mp4Box mdiaBox = Mp4Box.findBox(trakBox, "mdia");
        if (mdiaBox == null) {
            throw new EncodingException("failed to find mdia");
        }
        Mp4Box minfBox = Mp4Box.findBox(mdiaBox, "minf");
        if (minfBox == null) {
            throw new EncodingException("failed to find minf");
        }
        Mp4Box stblBox = Mp4Box.findBox(minfBox, "stbl");
        if (stblBox == null) {
            throw new EncodingException("failed to find stbl");
        }
        Mp4Box stszBox = Mp4Box.findBox(stblBox, "stsz");
        if (stszBox == null) {
            throw new EncodingException("failed to find stsz");
        }
        int[] samples = readSampleSizes(stszBox);

        if (samples.length == 0) {
            throw new EncodingException("Frames length array empty");
        }
        return samples;
    }

    static class Mp4Box {
        String type;
        byte[] data;

        Mp4Box(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        static Mp4Box findBox(Mp4Box parent, String type) {
            return parent.scanChildren(type);
        }

        /**
         * Starts at 8 to skip this box's own 32-bit header, and stops once fewer than 8 bytes
         * remain for a child header. For example, a child of size 108 at offset 8 moves the scan
         * to 116. A size under 8 or past the end returns null instead of scanning on.
         */
        private Mp4Box scanChildren(String type) {

            int offset = 8, dataEnd = data.length - 8;
            while (offset < dataEnd) {

                int size = Mp4Parser.readBoxSize(data, offset);
                if (size < 8 || size > data.length - offset) {
                    return null;
                }
                String type1 = new String(data, offset + 4, 4);

                if (type1.equals(type)) {
                    // The copy keeps the child's header, so findBox on it skips that header the
                    // same way.
                    byte[] result = Arrays.copyOfRange(data, offset, offset + size);
                    return new Mp4Box(type, result);
                }

                offset += size;
            }
            // 未找到type
            return null;

        }
    }
}
