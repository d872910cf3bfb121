package com.almefen.changer.Helpers;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as 16-bit mono PCM into a WAV file. Samples are written on a thread of
 * their own while recording; stop fills in the RIFF and data sizes that the header left at zero.
 */
public class ExtAudioRecorder {

    /** Tried highest first; the first one that the device's AudioRecord accepts is kept. */
    private static final int[] sampleRates = {44100, 22050, 16000, 11025, 8000};

    private AudioRecord audioRecorder;
    private int sampleRate;
    private int bufferSize;
    private String filePath;
    private RandomAccessFile randomAccessWriter;
    /**
     * Bytes of samples written after the 44-byte header. Only the recording thread adds to it, and
     * stop reads it after join.
     */
    private int payloadSize;
    private Thread recordingThread;
    /**
     * Volatile because stop clears it on a different thread from the one looping on it.
     */
    private volatile boolean recording;

    /**
     * The rate that is found is stored under "sampleRate" in the package's preferences, where
     * EffectsActivity and SaveActivity read it. The recording is always uncompressed WAV.
     */
    public static ExtAudioRecorder getInstanse(Activity activity, boolean recordingCompressed) {
        ExtAudioRecorder result = new ExtAudioRecorder();
        for (int rate : sampleRates) {
            int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A negative value is an error code for an unsupported rate or format, so the next
            // rate is tried.
            if (minSize <= 0) {
                continue;
            }
            // A tenth of a second of samples, or the device's minimum when that is larger.
            int size = Math.max(minSize, rate / 10 * 2);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            // A rate the hardware refuses leaves the recorder uninitialized. It is released, and
            // the next rate is tried.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                result.audioRecorder = audioRecord;
                result.sampleRate = rate;
                result.bufferSize = size;
                break;
            }
            audioRecord.release();
        }
        // When no rate works, 0 is stored here, and start returns at once because audioRecorder
        // stays null.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit().putInt("sampleRate", result.sampleRate).apply();
        return result;
    }

    public void setOutputFile(String path) {
        filePath = path;
    }

    /**
     * Opens the output file and writes a 44-byte WAV header whose sizes stop fills in.
     */
    public void prepare() {
        try {
            randomAccessWriter = new RandomAccessFile(filePath, "rw");
            randomAccessWriter.setLength(0);
            randomAccessWriter.writeBytes("RIFF");
            // The RIFF size at offset 4, left at zero until stop.
            randomAccessWriter.writeInt(0);
            randomAccessWriter.writeBytes("WAVE");
            randomAccessWriter.writeBytes("fmt ");
            // WAV fields are little-endian while RandomAccessFile writes big-endian, hence each
            // reversal. The fields are the 16-byte fmt chunk size, format 1 (PCM) and 1 channel.
            randomAccessWriter.writeInt(Integer.reverseBytes(16));
            randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
            randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
            randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate));
            // Byte rate for 2-byte mono samples, e.g. 44100 Hz gives 88200 bytes a second. The
            // block align of 2 follows.
            randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate * 2));
            randomAccessWriter.writeShort(Short.reverseBytes((short) 2));
            randomAccessWriter.writeShort(Short.reverseBytes((short) 16));
            randomAccessWriter.writeBytes("data");
            // The data size at offset 40, which stop overwrites.
            randomAccessWriter.writeInt(0);
            payloadSize = 0;
        } catch (IOException e) {
            e.printStackTrace();
            // A null writer makes start return without recording.
            randomAccessWriter = null;
        }
    }

    public void start() {
        if (audioRecorder == null || randomAccessWriter == null) {
            return;
        }
        recording = true;
        audioRecorder.startRecording();
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // AudioRecord hands over little-endian samples, the byte order WAV keeps.
                byte[] buffer = new byte[bufferSize];
                while (recording) {
                    // Blocks until samples arrive. A zero or negative count writes nothing.
                    int read = audioRecorder.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        try {
                            randomAccessWriter.write(buffer, 0, read);
                            payloadSize += read;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed write ends the loop. stop still joins and patches the
                            // header.
                            recording = false;
                        }
                    }
                }
            }
        }, "ExtAudioRecorder");
        recordingThread.start();
    }

    /**
     * Safe to call more than once: only the first call after start ends the recording.
     */
    public synchronized void stop() {
        if (recordingThread == null) {
            return;
        }
        recording = false;
        try {
            // Joining before the seeks keeps the thread from writing after them and makes its last
            // payloadSize visible here.
            recordingThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordingThread = null;
        audioRecorder.stop();
        try {
            randomAccessWriter.seek(4);
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
            // samples, e.g. 88236 for one second at 44100 Hz.
            randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
            randomAccessWriter.seek(40);
            randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
            randomAccessWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        randomAccessWriter = null;
    }

    /**
     * Frees the microphone. A second call does nothing.
     */
    public void release() {
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
    }
}
