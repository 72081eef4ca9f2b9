/*
 * Produces a wav file from an encoded sound stream in one pass. convert reads the whole stream
 * into memory and checks its header, then either copies the bytes or hands them to decode. decode
 * writes the bytes to a temporary file for MediaExtractor and feeds the first track through a
 * MediaCodec decoder. It collects the PCM output in memory and writes a 44-byte RIFF header in
 * front of it. The codec, the extractor and the temporary file are all released in finally blocks.
 */
package audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.io.ByteStreamsKt;

/**
 * Writes a sound resource as a 16-bit PCM wav file. Input that already is a wav file is copied as
 * it is; any other format is decoded with MediaExtractor and MediaCodec.
 */
public class WavConverter {

    /**
     * Converts input into the wav file outPath and closes input. The last two arguments are not
     * used (the only caller passes null).
     */
    public void convert(InputStream input, String outPath, Object unused1, Object unused2) throws IOException {
        byte[] data;
        try {
            // The whole stream is held in memory; input is closed in the finally block even when
            // reading throws.
            data = ByteStreamsKt.readBytes(input);
        } finally {
            input.close();
        }
        try (OutputStream out = new FileOutputStream(outPath)) {
            // A RIFF wav has "RIFF" at offset 0 and "WAVE" at offset 8. Data shorter than 12 bytes
            // always goes to the decoder.
            if (data.length >= 12 && new String(data, 0, 4, "US-ASCII").equals("RIFF")
                    && new String(data, 8, 4, "US-ASCII").equals("WAVE")) {
                // A wav input is written byte for byte, whatever its sample format.
                out.write(data);
            } else {
                decode(data, out);
            }
        }
    }

    private static void decode(byte[] data, OutputStream out) throws IOException {
        // MediaExtractor reads from a file, so the encoded bytes go to a temporary file first.
        File tmp = File.createTempFile("wavconvert", null);
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            try (OutputStream t = new FileOutputStream(tmp)) {
                t.write(data);
            }
            extractor.setDataSource(tmp.getPath());
            // Only the first track of the file is read and decoded.
            MediaFormat format = extractor.getTrackFormat(0);
            extractor.selectTrack(0);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            // These values come from the container. They are replaced if the decoder reports
            // INFO_OUTPUT_FORMAT_CHANGED, because the header must describe the decoded PCM.
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    // The timeout is in microseconds, so each wait lasts at most 10 ms.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged END_OF_STREAM is then queued so the decoder can flush.
                        inputDone = size < 0;
                        codec.queueInputBuffer(in, 0, Math.max(size, 0), inputDone ? 0 : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!inputDone) extractor.advance();
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIndex >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                    // Exactly info.size bytes are copied, starting at info.offset of the output
                    // buffer.
                    byte[] chunk = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    pcm.write(chunk);
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop ends only when the decoder returns a buffer carrying the
                    // end-of-stream flag.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            // 44-byte RIFF header for 16-bit little-endian PCM
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // Worked example for 44100 Hz stereo: byte rate 44100*2*2 = 176400, block align 4, and
            // the RIFF size is 36 plus the PCM byte count.
            header.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes("US-ASCII"))
                    .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                    .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                    .put("data".getBytes("US-ASCII")).putInt(pcm.size());
            out.write(header.array());
            pcm.writeTo(out);
        } finally {
            // Runs on success and failure alike, so the decoder, the extractor and the temporary
            // file never outlive the call.
            if (codec != null) codec.release();
            extractor.release();
            tmp.delete();
        }
    }
}
