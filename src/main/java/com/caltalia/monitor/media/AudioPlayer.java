/*
 * Plays mono 16-bit PCM at 8000 Hz through a streaming AudioTrack. Input posts each buffer to a
 * handler on a dedicated background thread, which writes it to the track in blocking mode, so
 * callers are never held up by playback. Init must run before Input, or the data is ignored, and
 * PlayOrPause(true) must be set, or queued buffers are discarded when handled. Deinit and the
 * handler share the instance lock, so release and write never overlap.
 */
package com.caltalia.monitor.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class AudioPlayer {


    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    // 采样率
    private static final int AUDIO_SAMPLE_RATE = 8000;
    // 设置音频的声道，单声道
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    // 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioTrack m_audiotrack = null;
    private int m_buffersize;

    private boolean m_is_play = false;

    private static AudioPlayer m_instance = null;
    private MyHandler m_handler;

    /**
     * One handler thread is created with the singleton and is never quit, so all writes run on it
     * in order.
     */
    private AudioPlayer(){
        HandlerThread handlerThread= new HandlerThread("handler_Thread");
        handlerThread.start();

        //Handler 运行在handlerThread这个子线程
        m_handler = new MyHandler(handlerThread.getLooper());

    }

    public static AudioPlayer GetInstance(){
        if(m_instance == null){
            m_instance = new AudioPlayer();
        }
        return m_instance;
    }

    public void Init(){
        m_buffersize= AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL, AUDIO_ENCODING);

        m_audiotrack = new AudioTrack(STREAM_TYPE,
                AUDIO_SAMPLE_RATE,AUDIO_CHANNEL, AUDIO_ENCODING,
                m_buffersize,AudioTrack.MODE_STREAM);
    }
    public void PlayOrPause(boolean play){
        m_is_play = play;
    }
    private int m_input_count = 0;
    /**
     * The array itself is put in the message, so the caller should not overwrite it until the
     * handler has written it.
     */
    public void Input(byte[] buffer, int buffer_len){
        if(m_audiotrack == null)
            return;
        // Logs on the 1st, 101st, 201st call and so on, because the counter is tested before it is
        // incremented.
        if(m_input_count++ %100 == 0) {
            Log.i("java", "m_audiotrack.play call");
        }
        Message message = m_handler.obtainMessage();
        message.what = 1;
        message.obj = buffer;
        message.arg1 = buffer_len;
        m_handler.sendMessage(message);
    }
    public synchronized void Deinit(){
        try{
            if (m_audiotrack != null) {
                // stop is only valid on an initialized track, but release runs either way.
                if (m_audiotrack.getState() == AudioTrack.STATE_INITIALIZED) {// 初始化成功
                    m_audiotrack.stop();
                }
                m_audiotrack.release();//释放资源
                m_audiotrack = null;
            }
        }
        catch (Exception e){
        }
    }

    class MyHandler extends Handler {
        public MyHandler() {
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                // Deinit releases the track under the same lock; data still queued after it is
                // dropped.
                synchronized (AudioPlayer.this) {
                    if(!m_is_play || m_audiotrack == null)
                        return;
                    byte[] buffer = (byte[])message.obj;
                    int buffer_len = message.arg1;
                    // Calling play before every write starts the track with the first buffer
                    // handled after playback is enabled.
                    m_audiotrack.play();
                    m_audiotrack.write(buffer, 0, buffer_len, AudioTrack.WRITE_BLOCKING);
                }
            }
        }
    }
}
