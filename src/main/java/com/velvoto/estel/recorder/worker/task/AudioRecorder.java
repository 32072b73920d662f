/*
 * Reads mono 16-bit PCM at 44100 Hz from the microphone on whatever thread runs it, and delivers
 * each block to an AudioRecordCallback through a Handler. run loops until stop() sets the flag,
 * posting message 100 with samples or 101 with an error text; handleMessage turns these into
 * onAudioData or onAudioError. The handler is built together with the object, so callbacks run on
 * the Looper of the constructing thread.
 */
package com.velvoto.estel.recorder.worker.task;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.MessageCallback;
import com.velvoto.estel.recorder.AudioRecorder.AudioRecordCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AudioRecorder implements Runnable, MessageCallback {
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final MessageHandler handler = new MessageHandler(this);
    /**
     * Size in bytes; the AudioRecord gets twice this, while each read asks for this many shorts.
     */
    private final int minBufferSize = AudioRecord.getMinBufferSize(44100, channelConfig, audioFormat);
    private AudioRecordCallback audioCallback;

    @Override
    public final void run() {
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, channelConfig, audioFormat, minBufferSize * 2);
            // On failure stop() is set first, so the read loop never starts, one error is posted
            // and finally releases the record.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // 如果没有权限读取音频数据的话，这里的State就不会是STATE_INITIALIZED了
                stop();
                handler.sendMessage(Message.obtain(handler, 101, App.getContext().getString(R.string.microphone_unknown_error)));
            } else {
                audioRecord.startRecording();
            }

            while (!stopped.get()) {
                // A fresh array per read, because each one is handed to the handler's thread and a
                // shared array could be overwritten before it is consumed.
                short[] audio = new short[minBufferSize];
                int audioRead = audioRecord.read(audio, 0, minBufferSize);
                if (audioRead > 0) {
                    // 100 carries a short[] of audio. 101 carries an error string, which is passed
                    // to onAudioError.
                    handler.sendMessage(Message.obtain(handler, 100, audio));
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed AudioRecord constructor, ends recording and posts
            // the same error text once.
            e.printStackTrace();
            stop();
            handler.sendMessage(Message.obtain(handler, 101, App.getContext().getString(R.string.microphone_unknown_error)));
        } finally {
            releaseRecord(audioRecord);
        }
    }

    public final void stop() {
        stopped.set(true);
    }

    private static void releaseRecord(AudioRecord audioRecord) {
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    public final void setAudioRecordCallback(AudioRecordCallback callback) {
        audioCallback = callback;
    }

    public static final class MessageHandler extends Handler {
        final MessageCallback listener;

        public MessageHandler(MessageCallback callback) {
            listener = callback;
        }

        @Override
        public final void handleMessage(Message msg) {
            listener.handleMessage(msg);
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        // msg.obj is a short[] for 100 and a String for 101; with no callback set, both are
        // dropped.
        switch (msg.what) {
            case 100:
                if (audioCallback != null) {
                    audioCallback.onAudioData((short[]) msg.obj);
                }
                break;
            case 101:
                if (audioCallback != null) {
                    audioCallback.onAudioError((String) msg.obj);
                }
                break;
            default:
                break;
        }
    }
}
