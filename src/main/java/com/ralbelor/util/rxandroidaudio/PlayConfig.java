/*
 * Holds one audio source, a file or a raw resource with its Context, and turns it into a ready
 * MediaPlayer for RxAudioPlayer.play. The static file and res methods each start a Builder with
 * one source set, and build copies it into an immutable PlayConfig. createPlayer uses the file
 * when one was given and the raw resource otherwise.
 */
package com.ralbelor.util.rxandroidaudio;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * What RxAudioPlayer plays: an audio file, or a raw resource of the app.
 */
public final class PlayConfig {

    private final File file;
    private final Context context;
    private final int rawRes;

    private PlayConfig(Builder builder) {
        this.file = builder.file;
        this.context = builder.context;
        this.rawRes = builder.rawRes;
    }

    public static Builder file(File file) {
        Builder builder = new Builder();
        builder.file = file;
        return builder;
    }

    public static Builder res(Context context, int rawRes) {
        Builder builder = new Builder();
        builder.context = context;
        builder.rawRes = rawRes;
        return builder;
    }

    /**
     * A player made ready to start.
     */
    MediaPlayer createPlayer() throws IOException {
        if (file != null) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(file.getAbsolutePath());
                player.prepare();
            } catch (IOException | RuntimeException e) {
                // Releases the half-set-up player before rethrowing, so a bad path or unreadable
                // file does not leak its native player.
                player.release();
                throw e;
            }
            return player;
        }
        // MediaPlayer.create returns an already prepared player, or null when the resource cannot
        // be opened; null becomes an IOException so callers see one failure type.
        MediaPlayer player = MediaPlayer.create(context, rawRes);
        if (player == null) {
            throw new IOException("Cannot play raw resource " + rawRes);
        }
        return player;
    }

    public static final class Builder {
        private File file;
        private Context context;
        private int rawRes;

        private Builder() {
        }

        public PlayConfig build() {
            return new PlayConfig(this);
        }
    }
}
