package com.ralbelor.util.rxandroidaudio;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;

/**
 * The app's one audio recorder, on android.media.MediaRecorder: prepare a file, then start, pause,
 * resume and stop. The time recorded (pauses left out) is kept in whole seconds. Failures of the
 * recorder are reported to the OnErrorListener with MediaRecorder's error code.
 */
public final class AudioRecorder {

    public interface OnErrorListener {
        void onError(int error);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARED = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_PAUSED = 3;

    private static final AudioRecorder INSTANCE = new AudioRecorder();

    private MediaRecorder recorder;
    private int state = STATE_IDLE;
    private OnErrorListener onErrorListener;
    /**
     * Milliseconds recorded before the current run, and the start of the current run.
     */
    private long recordedMillis;
    private long runStartedAt;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    public synchronized void setOnErrorListener(OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    /**
     * Sets up a new recording into file, dropping any earlier one. Sample rate and bit rate are
     * in Hz and bits per second.
     *
     * @return false if the recorder could not be set up
     */
    public synchronized boolean prepareRecord(int audioSource, int outputFormat, int audioEncoder,
                                              int sampleRate, int bitRate, File file) {
        release();
        recordedMillis = 0;
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(audioSource);
            mediaRecorder.setOutputFormat(outputFormat);
            mediaRecorder.setAudioEncoder(audioEncoder);
            mediaRecorder.setAudioSamplingRate(sampleRate);
            mediaRecorder.setAudioEncodingBitRate(bitRate);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                synchronized (AudioRecorder.this) {
                    if (mr != recorder) {
                        return;
                    }
                    release();
                }
                notifyError(what);
            });
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            return false;
        }
        recorder = mediaRecorder;
        state = STATE_PREPARED;
        return true;
    }

    public void startRecord() {
        synchronized (this) {
            if (state == STATE_PREPARED) {
                try {
                    recorder.start();
                    runStartedAt = SystemClock.elapsedRealtime();
                    state = STATE_RECORDING;
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            release();
        }
        notifyError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
    }

    public synchronized void pauseRecord() {
        if (state == STATE_RECORDING) {
            recorder.pause();
            recordedMillis += SystemClock.elapsedRealtime() - runStartedAt;
            state = STATE_PAUSED;
        }
    }

    public synchronized void resumeRecord() {
        if (state == STATE_PAUSED) {
            recorder.resume();
            runStartedAt = SystemClock.elapsedRealtime();
            state = STATE_RECORDING;
        }
    }

    /**
     * Ends the recording and closes its file.
     *
     * @return the seconds recorded; 0 when nothing was being recorded
     */
    public int stopRecord() {
        int seconds;
        synchronized (this) {
            if (state != STATE_RECORDING && state != STATE_PAUSED) {
                release();
                return 0;
            }
            seconds = progress();
            try {
                recorder.stop();
                release();
                return seconds;
            } catch (RuntimeException e) {
                // MediaRecorder throws here when the recording holds no valid data.
                e.printStackTrace();
                release();
            }
        }
        notifyError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
        return 0;
    }

    /**
     * @return the seconds recorded so far, pauses left out
     */
    public synchronized int progress() {
        long millis = recordedMillis;
        if (state == STATE_RECORDING) {
            millis += SystemClock.elapsedRealtime() - runStartedAt;
        } else if (state != STATE_PAUSED) {
            return 0;
        }
        return (int) (millis / 1000);
    }

    /**
     * The loudest sample since the last call (0 to 32767); 0 while not recording.
     */
    synchronized int getMaxAmplitude() {
        if (state != STATE_RECORDING) {
            return 0;
        }
        return recorder.getMaxAmplitude();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        state = STATE_IDLE;
    }

    private void notifyError(int error) {
        OnErrorListener listener;
        synchronized (this) {
            listener = onErrorListener;
        }
        if (listener != null) {
            listener.onError(error);
        }
    }
}
