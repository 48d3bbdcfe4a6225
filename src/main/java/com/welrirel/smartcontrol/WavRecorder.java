package com.welrirel.smartcontrol;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.RandomAccessFile;

/**
 * Records the intercom clip from the microphone into a WAV file: mono, 16-bit PCM at 22050 Hz, so
 * the 22050 zero bytes BroadcastActivity appends twice are one second of silence. prepare writes
 * the 44-byte header with empty sizes, a reader thread appends the frames, and finish fills in the
 * sizes.
 */
class WavRecorder {
    private static final int SAMPLE_RATE = 22050;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;
    private static final int HEADER_SIZE = 44;
    private AudioRecord audioRecord;
    private RandomAccessFile randomAccessFile;
    private String filePath;
    private Thread readerThread;
    private int bufferSize;
    private int payloadSize;
    private volatile boolean recording;

    private WavRecorder() {
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    /**
     * The flag asks for a compressed recording. Only false is used, and only uncompressed PCM is
     * written.
     */
    static WavRecorder getInstance(boolean compressed) {
        return new WavRecorder();
    }

    void setOutputPath(String path) {
        filePath = path;
    }

    /**
     * Opens the file, dropping an older clip, and writes the header. The RIFF and data sizes stay 0
     * until finish.
     */
    void prepare() {
        try {
            randomAccessFile = new RandomAccessFile(filePath, "rw");
            randomAccessFile.setLength(0);
            randomAccessFile.writeBytes("RIFF");
            randomAccessFile.writeInt(0);
            randomAccessFile.writeBytes("WAVE");
            randomAccessFile.writeBytes("fmt ");
            randomAccessFile.writeInt(Integer.reverseBytes(16));
            // Format 1 is PCM
            randomAccessFile.writeShort(Short.reverseBytes((short) 1));
            randomAccessFile.writeShort(Short.reverseBytes(CHANNELS));
            randomAccessFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            randomAccessFile.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8));
            randomAccessFile.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
            randomAccessFile.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
            randomAccessFile.writeBytes("data");
            randomAccessFile.writeInt(0);
            payloadSize = 0;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot prepare " + filePath, e);
        }
    }

    /**
     * Starts the microphone and a thread that appends each block AudioRecord.read returns until
     * stopRecording.
     */
    void startRecording() {
        audioRecord.startRecording();
        recording = true;
        readerThread = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            while (recording) {
                int len = audioRecord.read(buffer, 0, buffer.length);
                if (len > 0) {
                    try {
                        randomAccessFile.write(buffer, 0, len);
                        payloadSize += len;
                    } catch (Exception e) {
                        Log.e("WavRecorder", "Cannot write audio block", e);
                        recording = false;
                    }
                }
            }
        });
        readerThread.start();
    }

    /**
     * Ends the reader thread and stops the microphone. It waits for the thread, so finish sees the
     * last block.
     */
    void stopRecording() {
        recording = false;
        try {
            audioRecord.stop();
            readerThread.join();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the RIFF size (36 + data) at offset 4 and the data size at offset 40, little-endian,
     * then closes the file.
     */
    void finish() {
        try {
            randomAccessFile.seek(4);
            randomAccessFile.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + payloadSize));
            randomAccessFile.seek(HEADER_SIZE - 4);
            randomAccessFile.writeInt(Integer.reverseBytes(payloadSize));
            randomAccessFile.close();
        } catch (Exception e) {
        }
    }

    void release() {
        audioRecord.release();
    }
}
