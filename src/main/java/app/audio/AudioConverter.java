/*
 * Converts the first audio track of a file into another encoding on a background thread, dropping
 * decoded buffers that a CutList does not keep. The constructor opens the file with
 * MediaExtractor, selects the first track whose MIME type starts with "audio", reads its format
 * values and configures a MediaCodec decoder for it. configure2 must come next: it attaches an
 * AudioEncoder and opens a hidden temp file for its output. start2 then runs transcode on a
 * ConvertThread, which feeds extractor samples to the decoder and passes kept PCM to the encoder.
 * At the end the thread renames the temp file, or deletes it, and reports to the ConvertListener.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.pridedex.voicerecorder.utils.Utils;
import com.smartmobitools.voicerecorder.core.NativeCore;

import app.codec.AudioEncoder;
import app.codec.FlacEncoder;
import app.codec.Mp3AudioEncoder;
import app.codec.WavWriter;

import app.util2.FileNames;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioConverter {

    /**
     * Both callbacks run on the worker thread. onProgress gets the decoded position and the track
     * duration in whole seconds. onFinished gets the rename result with the file name that was
     * tried, or false and null after a failure.
     */
    public interface ConvertListener {
        void onProgress(int curr, int total);
        void onFinished(boolean success, File file);
    }

    /**
     * Set by configure2; zero skips the NativeCore processing calls in transcode.
     */
    private double gain = 0;
    CutList cutList;
    File inputFile;
    /**
     * Released by the constructor when setup fails, otherwise by ConvertThread when the run ends.
     */
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec decoder;
    AudioEncoder encoder;
    private File tempFile;
    private File outputFile;
    ConvertListener listener;
    int durationSec;
    public int codecType;
    public int channels;
    public int bitrate;
    public int sampleRate;
    /**
     * Non-null once start2 has run; transcode reads this thread's interrupt flag, so transcode
     * needs it set.
     */
    ConvertThread worker = null;
    /** Set when a write fails, so that the interrupted run reports a failure, unlike a cancel. */
    private boolean writeFailed = false;

    /**
     * Throws IllegalStateException when no audio track exists, and rethrows decoder creation or
     * configuration errors.
     */
    public AudioConverter(String path, CutList cutList) throws IOException {
        this.cutList = cutList;
        inputFile = new File(path);

        extractor.setDataSource(path);
        int nTracks = extractor.getTrackCount();
        String codecName;
        MediaFormat format = null;
        for (int i = 0; i < nTracks; ++i)
        {
            format = extractor.getTrackFormat(i);
            codecName = format.getString(MediaFormat.KEY_MIME);
            if (codecName == null || !codecName.startsWith("audio"))
                continue;

            extractor.selectTrack(i);
            this.codecType = mimeToCodec(codecName);
            this.channels = format.getInteger(format.KEY_CHANNEL_COUNT);
            this.sampleRate = format.getInteger(format.KEY_SAMPLE_RATE);
            // The duration is read in microseconds and truncated to whole seconds, e.g. 90,500,000
            // gives 90.
            this.durationSec = (int)(format.getLong(format.KEY_DURATION) / 1000000);
            // The bitrate is -1 when the format has none; configure2 passes this value on to
            // WavWriter and FlacEncoder.
            if (format.containsKey(MediaFormat.KEY_BIT_RATE))
                this.bitrate = format.getInteger(format.KEY_BIT_RATE);
            else
                this.bitrate = -1;
            try {
                this.decoder = MediaCodec.createDecoderByType(codecName);
                this.decoder.configure(format, null, null, 0);
            } catch (IOException | RuntimeException e) {
                if (this.decoder != null)
                    this.decoder.release();
                extractor.release();
                throw e;
            }
            // Only the first audio track is configured; later tracks are ignored.
            break;
        }
        // Reached when no track has an audio MIME type, including a file with zero tracks.
        if (this.decoder == null)
        {
            extractor.release();
            throw new IllegalStateException("No audio track found");
        }
    }

    private void deleteTemp() {
        Utils.markTempFileForDeletion(this.tempFile, true);
    }

    private File createTempFile(){

        try {
            // The temp file is a hidden file with a fixed name in the input's folder; a leftover
            // file of that name is removed first so that createNewFile can succeed.
            String tempPath = String.format("%s/.%s", this.inputFile.getParentFile().getAbsolutePath(), "cut_recording_tempVR");
            tempFile = new File(tempPath);
            if (tempFile.exists()) {
                Utils.deleteTempFile(tempFile, true);
            }

            if(tempFile.createNewFile()){
                return tempFile;
            }

            // Returns null when createNewFile reports the file already exists; configure2 turns
            // null into an IllegalStateException.
            tempFile = null;
            return tempFile;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Input and output are polled in the same pass with 10 ms timeouts, so one pass may queue a
     * sample, drain a frame, do both or do neither. The loop ends on the decoder's end-of-stream
     * flag or on an interrupt, and encoder.finish runs in both cases.
     */
    private void transcode() throws IOException
    {
        boolean isEOS = false;
        boolean inputDone = false;
        long totalWritten = 0;
        int index;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        this.decoder.start();

        // 音频效果处理相关变量
        short[] sampleShorts = new short[2];  // 用于音频处理的short数组
        
        while (!isEOS && !this.worker.isInterrupted())
        {
            //从输入队列索取一个输入缓冲区
            index = inputDone ? -1 : this.decoder.dequeueInputBuffer(10000);
            if(index >= 0)
            {
                ByteBuffer buffer = this.decoder.getInputBuffer(index);

                int rawSize = this.extractor.readSampleData(buffer,0);
                // readSampleData returns a negative size at the end of the track; an empty buffer
                // with the EOS flag tells the decoder that no more input will come.
                if (rawSize < 0)
                {
                    this.decoder.queueInputBuffer(index,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    // 把输入缓冲区压入队列，等待解码器解码
                    this.decoder.queueInputBuffer(index,0,rawSize, this.extractor.getSampleTime(),0);
                    // 提取器前进到下一帧
                    this.extractor.advance();
                }
            }

            // 从输出队列索取一个解码帧
            index = decoder.dequeueOutputBuffer(info, 10000);
            if (index >= 0) {
                ByteBuffer pcmBuffer = decoder.getOutputBuffer(index);
                // EOS is noted before the cut check, so the loop still ends when the last buffer
                // falls in a removed range.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    isEOS = true;
                }
                if (this.listener != null) {
                    // Progress is the buffer's presentation time in whole seconds, e.g. 12,340,000
                    // µs reports 12 of durationSec.
                    int sec = (int)(info.presentationTimeUs / 1000000);
                    this.listener.onProgress(sec, (int)this.durationSec);
                }
                // The timestamp goes to the CutList in milliseconds. A dropped buffer must still
                // be returned to the decoder before continue.
                if (!this.cutList.isKept((int)(info.presentationTimeUs / 1000))) {
                    this.decoder.releaseOutputBuffer(index, false);
                    continue;
                }
                // Only kept buffers count, in the byte size the decoder reports; this total goes
                // to encoder.finish.
                totalWritten += info.size;

                try {
                    if (this.encoder.isStreaming()) {
                        // 直接处理short缓冲区
                        int sampleCount = pcmBuffer.remaining() / 2; // 样本数量（16位=2字节）
                        short[] samples = new short[sampleCount];
                        
                        // 将ByteBuffer内容转换为short数组
                        pcmBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, sampleCount);
                        
                        // 音频处理
                        if (this.gain != 0) {
                            NativeCore.processAudioShort(samples, sampleShorts);
                        }
                        
                        // 写入音频数据
                        this.encoder.writePcmShorts(samples, info.size / 2);
                    } else {
                        // 按字节处理
                        byte[] bytes = new byte[pcmBuffer.remaining()];
                        pcmBuffer.get(bytes, 0, bytes.length);
                        
                        // 音频处理
                        if (this.gain != 0) {
                            NativeCore.processAudio(bytes, sampleShorts);
                        }

                        // When the encoder reports a positive maximum input size, larger buffers
                        // are split into chunks of at most that size, e.g. 10000 bytes with a 4096
                        // limit go out as 4096, 4096 and 1808.
                        int bufSize = this.encoder.getMaxInputSize();
                        if (bufSize > 0 && bytes.length > bufSize) {
                            // 分块写入
                            int off = 0;
                            while (off < bytes.length) {
                                byte[] buf = new byte[Math.min(bufSize, bytes.length - off)];
                                System.arraycopy(bytes, off, buf, 0, buf.length);
                                off += buf.length;
                                this.encoder.write(buf, buf.length);
                            }
                        } else {
                            // 一次性写入
                            this.encoder.write(bytes, info.size);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A write failure interrupts the worker, and ConvertThread then deletes the
                    // temp file and reports the failure.
                    this.writeFailed = true;
                    this.interrupt();
                }

                // The buffer goes back to the decoder whether the write succeeded or failed.
                this.decoder.releaseOutputBuffer(index, false);
            }
        }
        // Runs after both a normal end and an interrupt, so the encoder is closed before
        // ConvertThread renames or deletes the temp file.
        this.encoder.finish(totalWritten);
    }

    /**
     * The output name is <base>-<n><ext> in the input's folder. Returns false when the last tried
     * name exists or renameTo fails, and the temp file then stays where it is.
     */
    private boolean renameResult() {
        String baseName = FileNames.getBaseName(this.inputFile.getName());
        String ext = this.encoder.getFileExtension();
        String srcPath = this.inputFile.getParent();
        this.outputFile = null;

        // Tries the suffixes -2 through -19 and takes the first free name. If all of them exist,
        // the result is not renamed over -19.
        int i = 2;
        while(i < 20)
        {
            this.outputFile = new File(String.format("%s/%s-%d%s", srcPath, baseName, Integer.valueOf(i), ext));
            if (this.outputFile.exists()) {
                i++;
            } else {
                break;
            }
        }

        return !this.outputFile.exists() && this.tempFile.renameTo(this.outputFile);
    }

    /**
     * transcode checks the flag only at the top of each pass, so the current pass finishes first.
     * Does nothing before start2.
     */
    public void interrupt()
    {
        if (this.worker != null)
        {
            this.worker.interrupt();
        }
    }

    /**
     * The MP3 MIME variants give 0, WAV and raw give 2, FLAC gives 3, and every other type gives
     * 1.
     */
    int mimeToCodec(String mime)
    {
        int codec;
        switch (mime)
        {
            case "audio/mpeg":
            case "audio/mpeg3":
            case "audio/mp3":
            case "audio/x-mpeg-3":
                codec = 0;
                break;
            case "audio/wav":
            case "audio/raw":
                codec = 2;
                break;
            case "audio/flac":
                codec = 3;
                break;
            default:
                codec = 1;
                break;
        }
        return codec;
    }

    /**
     * 配置编码器
     *
     * @param encoder  编码器
     * @param quality  编码质量
     * @param gain     增益
     */
    public void configure2(AudioEncoder encoder, int quality, int gain) throws IOException {
        // Must run after the constructor and before start2, since it reads sampleRate, channels
        // and bitrate and opens the temp file that transcode writes into.
        encoder.setAsync(false);
        this.encoder = encoder;
        this.gain = gain;

        // 根据编码器类型配置不同的参数
        if (encoder instanceof WavWriter) {
            // WAV and FLAC get the source bitrate as read by the constructor, which is -1 when
            // unknown.
            this.encoder.configure(null, this.sampleRate, this.bitrate, (short)this.channels);
        } else if (encoder instanceof Mp3AudioEncoder) {
            // For MP3, quality is multiplied by the channel count, e.g. quality 64 in stereo gives
            // 128.
            this.encoder.configure(null, this.sampleRate, quality * this.channels, (short)this.channels);
        } else if (encoder instanceof FlacEncoder) {
            this.encoder.configure(null, this.sampleRate, this.bitrate, (short)this.channels);
        } else {
            // Any other encoder gets quality times channels times 1024, e.g. quality 64 in stereo
            // gives 131072.
            this.encoder.configure(null, this.sampleRate, quality * this.channels * 1024, (short)this.channels);
        }

        // 配置NDK音频处理
        NativeCore.configure(this.gain, 2);

        // 创建临时文件
        File tempFile = createTempFile();
        // A null temp file aborts configuration before the encoder opens any output.
        if (tempFile == null) {
            throw new IllegalStateException("Unable to create temp file");
        }

        // 开始输出到临时文件
        this.encoder.startOutput(tempFile.getAbsolutePath());
    }

    /**
     * Set the listener before start2: ConvertThread calls onFinished without a null check, while
     * onProgress is skipped when the listener is null.
     */
    public void setListener(ConvertListener listener)
    {
        this.listener = listener;
    }

    /**
     * The worker field is never cleared, so each converter runs at most once; later calls only
     * log.
     */
    public void start2()
    {
        if (this.worker != null)
        {
            Log.d("AudioConverter", "Already running");
            return;
        }

        this.worker = new ConvertThread();
        this.worker.start();
    }

    public class ConvertThread extends Thread
    {
        @Override
        public void run()
        {
            // A completed run renames the temp file and reports; an IOException deletes the temp
            // file and reports failure. The finally block releases the decoder and extractor on
            // every path.
            try
            {
                transcode();
                // An interrupted run deletes the temp file and calls onFinished only after a
                // failed write.
                if (!worker.isInterrupted())
                {
                    boolean result = renameResult();
                    // Runs on this worker thread, not the thread that called start2.
                    listener.onFinished(result, outputFile);
                }
                else
                {
                    deleteTemp();
                    extractor.release();
                    if (writeFailed) listener.onFinished(false, null);
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                deleteTemp();
                listener.onFinished(false, null);
            }
            finally
            {
                decoder.release();
                extractor.release();
            }
        }
    }
}
