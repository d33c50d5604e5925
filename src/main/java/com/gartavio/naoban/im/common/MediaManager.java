/*
 * Plays one voice clip at a time through a single static MediaPlayer that is created on first use
 * and reset for each later clip, so starting a new clip stops the previous one. playSound sets the
 * listeners and data source, prepares asynchronously and starts in onPrepared, so a network source
 * begins while it is still streaming. Setup errors that are caught still reach the completion
 * listener. pause acts only while a clip is playing.
 */
package com.gartavio.naoban.im.common;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * 语音播放：同一时间只放一段，网络地址边下边放
 */
public class MediaManager {

    /**
     * Shared by every call, and null until the first playSound.
     */
    private static MediaPlayer mMediaPlayer;

    /**
     * 播放 url；结束（或出错）时在主线程回调 onCompletionListener
     */
    public static void playSound(String url, final MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            // reset returns the player to the idle state that setDataSource needs; calling
            // setDataSource a second time without it would throw IllegalStateException.
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            // 放不了也算结束，让调用者停掉播放动画（调用者在 playSound 之后才开始动画，所以晚一步回调）
            final MediaPlayer mediaPlayer = mMediaPlayer;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onCompletionListener.onCompletion(mediaPlayer);
                }
            });
        }
    }

    /**
     * 暂停正在放的语音
     */
    public static void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }
}
