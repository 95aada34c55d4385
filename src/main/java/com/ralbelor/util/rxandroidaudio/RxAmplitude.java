package com.ralbelor.util.rxandroidaudio;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;

/**
 * The recorder's loudness, sampled five times a second.
 */
public final class RxAmplitude {

    private static final long INTERVAL_MILLIS = 200;

    private RxAmplitude() {
    }

    /**
     * Emits the loudest sample (0 to 32767) of each interval; 0 while the recorder is not
     * recording.
     */
    public static Observable<Integer> from(AudioRecorder audioRecorder) {
        return Observable.interval(INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                .map(tick -> audioRecorder.getMaxAmplitude());
    }
}
