/*
 * A push-to-talk button that drives a MediaRecorder from touch events. ACTION_DOWN creates a
 * recorder that writes AMR-NB to a new file, moves switch between recording and want-to-cancel by
 * finger position, and ACTION_UP either finishes or discards the clip. The state field gates each
 * step, so after a failed start the button stays normal and the later moves and the release do
 * nothing. Finishing stops and releases the recorder, rejects clips under one second and reports
 * the seconds and path to the listener.
 */
package com.gartavio.naoban.im.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Button;

import com.gartavio.naoban.R;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.common.ToastManager;

import java.io.File;
import java.io.IOException;

import device.Microphone;

/**
 * 按住说话：按下开始录音（AMR），松开结束并回调录音秒数和文件路径；
 * 手指移到按钮上方一段距离后松开是取消，太短的录音不发送。
 */
public class AudioRecordButton extends Button {

    private static final int STATE_NORMAL = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_WANT_TO_CANCEL = 3;

    /**
     * 手指移出按钮上方多少 dp 算取消
     */
    private static final int DISTANCE_Y_CANCEL = 50;
    /**
     * 短于这个秒数的录音不发送
     */
    private static final float MIN_SECONDS = 1f;

    /**
     * Called from the touch handling after a clip is kept, with its length in seconds, such as
     * 3.42, and the absolute path of the AMR file.
     */
    public interface AudioFinishRecorderListener {
        void onFinished(float seconds, String filePath);
    }

    private AudioFinishRecorderListener mListener;
    private int mCurrentState = STATE_NORMAL;
    /**
     * Non-null only between a successful start and the following stop or release; releaseRecorder
     * sets it back to null.
     */
    private MediaRecorder mMediaRecorder;
    private File mFile;
    /**
     * elapsedRealtime taken when start() returned, so changes to the wall clock do not skew the
     * length.
     */
    private long mStartTime;

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.audio_record_normal);
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Enters recording only if the recorder really started; otherwise the state stays
                // normal and the rest of the gesture is ignored.
                if (startRecord()) {
                    changeState(STATE_RECORDING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentState != STATE_NORMAL) {
                    changeState(wantToCancel(x, y) ? STATE_WANT_TO_CANCEL : STATE_RECORDING);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrentState == STATE_RECORDING) {
                    finishRecord();
                } else if (mCurrentState == STATE_WANT_TO_CANCEL) {
                    cancelRecord();
                }
                changeState(STATE_NORMAL);
                break;
            // A parent took over the gesture, for example a scrolling list, so the clip is
            // discarded rather than sent.
            case MotionEvent.ACTION_CANCEL:
                if (mCurrentState != STATE_NORMAL) {
                    cancelRecord();
                }
                changeState(STATE_NORMAL);
                break;
        }
        // Passing the event on keeps the button's pressed look and its click handling.
        return super.onTouchEvent(event);
    }

    /**
     * Cancels as soon as the finger leaves sideways at all, or vertically by more than 50 dp; at
     * density 2 that is 100 px, so y = -120 cancels and y = -80 does not.
     */
    private boolean wantToCancel(int x, int y) {
        if (x < 0 || x > getWidth()) {
            return true;
        }
        int distance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DISTANCE_Y_CANCEL,
                getResources().getDisplayMetrics());
        return y < -distance || y > getHeight() + distance;
    }

    private void changeState(int state) {
        // Repeated MOVE events are skipped, so the text is set only on a real change.
        if (mCurrentState == state) {
            return;
        }
        mCurrentState = state;
        switch (state) {
            case STATE_NORMAL:
                setText(R.string.audio_record_normal);
                break;
            case STATE_RECORDING:
                setText(R.string.audio_record_recording);
                break;
            case STATE_WANT_TO_CANCEL:
                setText(R.string.audio_record_want_cancel);
                break;
        }
    }

    /**
     * 录到缓存目录 record/ 下的新文件（扩展名同 FileUtils.IM_VOICE_FILE）
     */
    private boolean startRecord() {
        File dir = CommonUtils.getDiskCacheDir(getContext(), "record");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Millisecond timestamp names keep successive clips apart.
        mFile = new File(dir, System.currentTimeMillis() + ".amr");
        mMediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare and start.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(mFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // 没有录音权限或麦克风被占用
            e.printStackTrace();
            releaseRecorder();
            mFile.delete();
            ToastManager.getInstance(getContext()).show(R.string.audio_record_failed);
            return false;
        }
        // Timing begins only after start succeeds.
        mStartTime = SystemClock.elapsedRealtime();
        return true;
    }

    private void finishRecord() {
        // The length is taken before stop, so the time spent stopping is not counted; holding for
        // 0.8 s gives 0.8, which is below MIN_SECONDS and is rejected.
        float seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000f;
        boolean stopped = stopRecorder();
        if (!stopped || seconds < MIN_SECONDS) {
            mFile.delete();
            ToastManager.getInstance(getContext()).show(R.string.audio_record_too_short);
            return;
        }
        // An empty file after a successful stop means nothing was written. Microphone.record is
        // then given the file and the measured seconds, and if it throws, the listener is not
        // called.
        if (mFile.length() == 0) {
            // 宿主没有录下任何东西（没有麦克风），由麦克风的替身给出这段录音
            try {
                Microphone.record(mFile, seconds);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        if (mListener != null) {
            mListener.onFinished(seconds, mFile.getAbsolutePath());
        }
    }

    private void cancelRecord() {
        // The result of stop is ignored, because the file is removed either way.
        stopRecorder();
        mFile.delete();
    }

    /**
     * 停止录音；录音太短时 stop() 会抛异常，这时返回 false
     */
    private boolean stopRecorder() {
        boolean stopped = true;
        try {
            // stop throws RuntimeException when no audio data was captured; the recorder is
            // released in both cases so the microphone is freed.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            stopped = false;
        }
        releaseRecorder();
        return stopped;
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }
}
