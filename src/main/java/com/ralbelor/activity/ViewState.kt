package com.ralbelor.activity

/**
 * States of the audio recording screen.
 */
enum class ViewState {
    idle, recording, playing, recordingPaused, playingPaused
}
