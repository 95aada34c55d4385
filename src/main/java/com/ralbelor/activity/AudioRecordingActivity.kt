/*
 * Lets the user record one audio clip from the microphone, play it back, discard it, and return
 * its path to the calling screen. Button clicks are routed by the current viewState to record,
 * pause, resume or playback methods, and each of those ends by calling setState, which swaps
 * button visibility and icons and stores the new state. Recorder work runs as RxJava chains on the
 * io scheduler, with results handed back to the main thread. Short jobs go into
 * compositeDisposable, while the long-lived recording stream is kept in mRecordDisposable.
 * mAudioFile is shared by every path: its presence enables Done, Play and Delete, and onDestroy
 * deletes it unless Done kept it.
 */
package com.ralbelor.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.ralbelor.R
import com.ralbelor.custom.fontawesome.FontTextView
import com.ralbelor.util.IOUtil
import com.ralbelor.util.rxandroidaudio.AudioRecorder
import com.ralbelor.util.rxandroidaudio.PlayConfig
import com.ralbelor.util.rxandroidaudio.RxAmplitude
import com.ralbelor.util.rxandroidaudio.RxAudioPlayer
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

class AudioRecordingActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra key under which Done returns the absolute path of the kept recording.
         */
        const val AUDIO_PATH = "audio_path"
    }

    private val TAG = "AudioRecordingActivity"

    /**
     * Holds the stop, pause, resume and playback jobs; it is disposed in onDestroy, and per RxJava
     * any job added after that is disposed at once.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Kept apart from compositeDisposable because stopRecording must end this prepare, cue and
     * amplitude stream on its own before it stops the recorder.
     */
    private var mRecordDisposable: Disposable? = null

    /**
     * The current take; null before any recording, after a recorder error and after a discard.
     */
    private var mAudioFile: File? = null

    /**
     * Becomes true as soon as startRecording creates the file, not when recording ends; setState
     * uses it to enable Done, Play and Delete.
     */
    private val isRecorded
        get() = mAudioFile != null
    private var mAudioRecorder: AudioRecorder? = null
    private var mRxAudioPlayer: RxAudioPlayer? = null

    /**
     * Set from stopRecord's return value; showProgress treats it as seconds, and playback counts
     * down from it.
     */
    private var duration = 0

    private var mTimerDisposable: Disposable? = null
    /**
     * Read by the click handlers to pick an action, and written only at the end of setState.
     */
    private var viewState = ViewState.idle

    /**
     * Set only by Done, so the returned file survives onDestroy.
     */
    private var keepFile = false

    override fun getActionBarLayout(): Int {
        return R.layout.actionbar_audio_recording
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_recording)

        // Cancel goes through back navigation; keepFile stays false, so onDestroy deletes any
        // take.
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { onBackPressed() }

        // Idle starts a new take after the permission check, recording pauses, and recordingPaused
        // resumes; in the playing states this button is hidden.
        findViewById<FontTextView>(R.id.btnRecord).setOnClickListener {
            when (viewState) {
                ViewState.idle -> checkPermission()
                ViewState.recording -> pauseRecording()
                else -> resumeRecording()
            }
        }

        findViewById<FontTextView>(R.id.btnStopRecord).setOnClickListener {
            stopRecording()
        }

        // Idle starts playback, playing pauses, and playingPaused resumes; during recording this
        // button is hidden.
        findViewById<FontTextView>(R.id.btnPlay).setOnClickListener {
            when (viewState) {
                ViewState.idle -> play()
                ViewState.playing -> pause()
                else -> resume()
            }
        }

        findViewById<FontTextView>(R.id.btnStopPlay).setOnClickListener {
            stop()
        }

        findViewById<FontTextView>(R.id.btnDelete).setOnClickListener { showConfirmDialog() }

        mAudioRecorder = AudioRecorder.getInstance()
        mRxAudioPlayer = RxAudioPlayer.getInstance()

        // Posted to the UI thread because it touches views and fields the main thread also uses.
        // Dropping mAudioFile makes isRecorded false, so setState disables Done, Play and Delete
        // and resets the time to 00:00.
        mAudioRecorder?.setOnErrorListener { errorCode ->
            runOnUiThread {
                Toast.makeText(this, "Error code: $errorCode", Toast.LENGTH_SHORT).show()
                mAudioFile = null
                setState(ViewState.idle)
            }
        }
        // Starts idle with no file, so Play, Done and Delete begin disabled and the time shows
        // 00:00.
        setState(ViewState.idle)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Playback and recording are stopped before their streams are disposed.
        mRxAudioPlayer?.stopPlay()
        mAudioRecorder?.stopRecord()
        // The recorder outlives this screen, so it must not keep its listener.
        mAudioRecorder?.setOnErrorListener(null)

        mRecordDisposable?.dispose()
        compositeDisposable.dispose()

        mTimerDisposable?.dispose()

        // Any take not handed back through Done is removed when the screen goes away; a failed
        // delete is only logged.
        if (!keepFile) {
            try {
                mAudioFile?.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun initActionBar() {
        super.initActionBar()
        // Without a take it finishes without setting a result; with one it sets keepFile first, so
        // onDestroy leaves the returned file in place.
        findViewById<TextView>(R.id.tvDone).setOnClickListener {
            mAudioFile?.apply {
                keepFile = true
                val resultIntent = Intent()
                resultIntent.putExtra(AUDIO_PATH, absolutePath)
                setResult(RESULT_OK, resultIntent)
            }
            finish()
        }
    }

    /**
     * RECORD_AUDIO must be granted before the recorder is prepared; on denial only a toast is
     * shown and the screen stays idle.
     */
    private fun checkPermission() {
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                startRecording()
            }

            override fun onPermissionDenied(deniedPermissions: List<String>) {
                Toast.makeText(applicationContext, "Permission not granted", Toast.LENGTH_SHORT).show()
            }
        }
        TedPermission.Builder()
                .setPermissionListener(permissionListener)
                .setPermissions(Manifest.permission.RECORD_AUDIO)
                .check()
    }

    /**
     * The whole chain is subscribed on the io scheduler, so deleting the old file and preparing
     * the recorder stay off the main thread; the state change and recorder start are moved to the
     * main thread first.
     */
    private fun startRecording() {
        // Prepare the recorder, play the ready cue, then start recording and follow the amplitude
        mRecordDisposable = Observable.fromCallable {
            // A new take replaces the previous one: the old file is deleted before the new name is
            // built from the current Date text.
            mAudioFile?.delete()
            mAudioFile = IOUtil.getFile(this,"audio_${Date()}.m4a")
            Log.d(TAG, "to prepare record")
            mAudioRecorder!!.prepareRecord(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, 192000, 192000, mAudioFile)
        }
                .flatMap {
                    Log.d(TAG, "prepareRecord success")
                    val res = R.raw.audio_record_ready
                    Log.d(TAG, "to play audio_record_ready: $res")
                    mRxAudioPlayer?.play(PlayConfig.res(applicationContext, res).build())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    Log.d(TAG, "audio_record_ready play finished")
                    // Recording starts only once the ready cue has finished playing, so the cue
                    // itself is never captured in the file. A failed start reports an error, whose
                    // listener sets the idle state again.
                    setState(ViewState.recording)
                    mAudioRecorder!!.startRecord()
                }
                .doOnNext { Log.d(TAG, "startRecord success") }
                .flatMap {
                    // Each emission from the cue playback is switched to the recorder's amplitude
                    // stream; its values only pace the time display below.
                    RxAmplitude.from(mAudioRecorder!!)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ amplitude ->
                    val progress = mAudioRecorder!!.progress()
                    Log.d(TAG, "amplitude: $amplitude, progress: $progress")
                    // The display shows the recorder's elapsed progress, not the amplitude; for
                    // example, progress 75 shows 01:15.
                    showProgress(progress)
                }, Throwable::printStackTrace)
    }

    private fun stopRecording() {
        // The recording stream is disposed first, so no amplitude tick updates the display after
        // the recorder is stopped.
        if (mRecordDisposable != null && !mRecordDisposable!!.isDisposed) {
            mRecordDisposable!!.dispose()
            mRecordDisposable = null
        }

        compositeDisposable.add(
                Observable.fromCallable {
                    // stopRecord runs on the io scheduler; its returned value becomes duration,
                    // the starting point for the playback countdown.
                    val progress = mAudioRecorder!!.stopRecord()
                    Log.d(TAG, "stopRecord: $progress")
                    progress
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ res ->
                            duration = res
                            showProgress(res)
                            // Going idle with mAudioFile set keeps the final length on screen and
                            // enables Play, Done and Delete.
                            setState(ViewState.idle)
                            Log.i(TAG, "audio file " + mAudioFile!!.name + " added")
                        }, Throwable::printStackTrace))
    }

    /**
     * Pausing needs API 24 (N). Below that the recorder call is skipped, but setState(recording)
     * disables this button there, so the UI cannot reach this branch.
     */
    private fun pauseRecording() {
        if (viewState == ViewState.recording) {
            compositeDisposable.add(
                    Observable.fromCallable {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mAudioRecorder!!.pauseRecord()
                        }
                        Log.d(TAG, "pauseRecord")
                    }.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                setState(ViewState.recordingPaused)
                            }, Throwable::printStackTrace)
            )
        } else setState(ViewState.idle)
    }

    /**
     * Mirrors pauseRecording; recordingPaused is only entered on API 24 and up, where resumeRecord
     * is called.
     */
    private fun resumeRecording() {
        if (viewState == ViewState.recordingPaused) {
            compositeDisposable.add(
                Observable.fromCallable {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mAudioRecorder!!.resumeRecord()
                    }
                    Log.d(TAG, "pauseRecord")
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        setState(ViewState.recording)
                    }, Throwable::printStackTrace)
            )
        } else setState(ViewState.idle)
    }

    private fun setState(newState: ViewState) {
        // Re-enabled on every change so that only the recording state can disable it, and only
        // below API 24.
        findViewById<FontTextView>(R.id.btnRecord).isEnabled = true
        when (newState) {
            ViewState.idle -> {
                findViewById<FontTextView>(R.id.btnRecord).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnPlay).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnStopRecord).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnStopPlay).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnRecord).setText(R.string.fa_microphone_solid)
                findViewById<FontTextView>(R.id.btnPlay).setText(R.string.fa_play_solid)
                // After a finished take, the recorded length stays on screen; the counter is reset
                // to 00:00 only when no file exists.
                if (mAudioFile == null)
                    showProgress(0)
            }
            ViewState.recording -> {
                findViewById<FontTextView>(R.id.btnRecord).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnStopRecord).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnPlay).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnStopPlay).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnRecord).setText(R.string.fa_pause_solid)
                findViewById<FontTextView>(R.id.btnRecord).isEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            }
            ViewState.playing -> {
                findViewById<FontTextView>(R.id.btnPlay).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnStopPlay).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnRecord).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnStopRecord).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnPlay).setText(R.string.fa_pause_solid)
            }
            ViewState.recordingPaused -> {
                findViewById<FontTextView>(R.id.btnRecord).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnStopRecord).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnPlay).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnStopPlay).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnRecord).setText(R.string.fa_microphone_solid)
            }
            ViewState.playingPaused -> {
                findViewById<FontTextView>(R.id.btnPlay).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnStopPlay).visibility = View.VISIBLE
                findViewById<FontTextView>(R.id.btnRecord).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnStopRecord).visibility = View.GONE
                findViewById<FontTextView>(R.id.btnPlay).setText(R.string.fa_play_solid)
            }
        }
        // Done and Delete need both a take and the idle state, so neither works mid-playback or
        // mid-recording; Play needs only a take.
        findViewById<TextView>(R.id.tvDone).isEnabled = isRecorded && newState == ViewState.idle
        findViewById<FontTextView>(R.id.btnPlay).isEnabled = isRecorded
        findViewById<FontTextView>(R.id.btnDelete).isEnabled = isRecorded && newState == ViewState.idle
        // Stored last, after the views, so the click handlers see the state the buttons now show.
        viewState = newState
    }

    /**
     * Each emission starts the countdown and shows the playing state. Completion ends the timer,
     * returns to idle and shows the full duration again, while an error only returns to idle.
     */
    private fun play() {
        compositeDisposable.add(mRxAudioPlayer!!.play(PlayConfig.file(mAudioFile).build())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    mTimerDisposable?.dispose()
                    mTimerDisposable = null

                    setState(ViewState.idle)
                    showProgress(duration)
                }
                .subscribe({
                    startTimer()
                    setState(ViewState.playing)
                }, { t ->
                    setState(ViewState.idle)
                    t.printStackTrace()
                }))
    }

    /**
     * The state flips at once, without waiting for the player to confirm the pause.
     */
    private fun pause() {
        mRxAudioPlayer?.pause()
        setState(ViewState.playingPaused)
    }

    private fun resume() {
        mRxAudioPlayer?.resume()
        setState(ViewState.playing)
    }

    /**
     * The timer is disposed before the player stops, so no pending tick replaces the full duration
     * shown afterwards.
     */
    private fun stop() {
        mTimerDisposable?.dispose()
        mTimerDisposable = null

        mRxAudioPlayer?.stopPlay()
        setState(ViewState.idle)
        showProgress(duration)
    }

    /**
     * Each tick shows duration minus the player's progress, falling back to the tick count when
     * there is no player; with duration 75 and progress 20 it shows 00:55.
     */
    private fun startTimer() {
        // Shows the remaining playback time
        mTimerDisposable = Observable.interval(1000, duration.toLong(), TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showProgress(duration - (mRxAudioPlayer?.progress() ?: it.toInt())) }, { it.printStackTrace() })
    }

    /**
     * Formats a count as minutes and seconds with no hour field: 75 gives 01:15, and 3600 gives
     * 60:00.
     */
    private fun showProgress(progress: Int) {
        findViewById<TextView>(R.id.tvTime).text = String.format("%02d:%02d", progress / 60, progress % 60)
    }

    /**
     * Confirming deletes the file and drops the reference, so setState resets the counter to 00:00
     * and disables Play, Done and Delete; declining changes nothing.
     */
    private fun showConfirmDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.file_annotation_discard_prompt)
                .setPositiveButton(R.string.yes) { _, _ ->
                    mAudioFile?.delete()
                    mAudioFile = null

                    setState(ViewState.idle)
                }
                .setNegativeButton(R.string.no, null)
                .show()
    }
}
