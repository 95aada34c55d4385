package com.ralbelor.util.rxandroidaudio;

import android.media.MediaPlayer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * The app's one audio player, on android.media.MediaPlayer. play emits true once playback has
 * started and completes when it ends, by reaching the end or by stopPlay; a player error ends it
 * with an error. Starting a new playback stops the one before.
 */
public final class RxAudioPlayer {

    private static final RxAudioPlayer INSTANCE = new RxAudioPlayer();

    private MediaPlayer player;
    private ObservableEmitter<Boolean> emitter;

    private RxAudioPlayer() {
    }

    public static RxAudioPlayer getInstance() {
        return INSTANCE;
    }

    public Observable<Boolean> play(PlayConfig config) {
        return Observable.create(newEmitter -> {
            stopPlay();
            MediaPlayer mediaPlayer = config.createPlayer();
            mediaPlayer.setOnCompletionListener(mp -> finish(mp, null));
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                finish(mp, new IllegalStateException("Audio playback failed: " + what + ", " + extra));
                return true;
            });
            synchronized (this) {
                player = mediaPlayer;
                emitter = newEmitter;
            }
            mediaPlayer.start();
            newEmitter.onNext(true);
        });
    }

    /**
     * Stops and releases the current playback, which then completes.
     */
    public void stopPlay() {
        MediaPlayer current;
        synchronized (this) {
            current = player;
        }
        if (current != null) {
            finish(current, null);
        }
    }

    public synchronized void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public synchronized void resume() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    /**
     * @return the position of the current playback in whole seconds; 0 when nothing plays
     */
    public synchronized int progress() {
        if (player == null) {
            return 0;
        }
        return player.getCurrentPosition() / 1000;
    }

    private void finish(MediaPlayer mediaPlayer, Throwable error) {
        ObservableEmitter<Boolean> finishedEmitter;
        synchronized (this) {
            if (mediaPlayer != player) {
                return;
            }
            finishedEmitter = emitter;
            player = null;
            emitter = null;
            if (error == null) {
                // After an error the player is in its error state, where stop is not allowed.
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        if (error != null) {
            finishedEmitter.tryOnError(error);
        } else {
            finishedEmitter.onComplete();
        }
    }
}
