/*
 * Captures mono 16-bit PCM at 8000 Hz from an AudioRecord on a singleton background thread and
 * hands each filled buffer to an AudioCaptureInterface callback. Start builds and starts the
 * recorder, then starts the thread only the first time; Stop clears the recording flag and
 * callback and releases the recorder. The thread never exits: while not recording it polls every
 * 200 ms, so a later Start resumes delivery on the same thread. Start and Stop are meant to
 * alternate.
 */
package com.caltalia.monitor.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioCapture extends Thread {

    // 采样率
    private static final int AUDIO_SAMPLE_RATE = 8000;
    // 设置音频的录制的声道，单声道
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    // 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord m_audiorecord = null;
    private int m_buffer_size;

    /**
     * Gates the capture loop and rejects a second Start while true.
     */
    private boolean m_is_recoding = false;
    /**
     * Thread.start may be called only once per thread, so this flag keeps later Start calls from
     * starting it again.
     */
    private boolean m_is_running = false;

    private Thread m_thread = null;
    private AudioCaptureInterface m_callback = null;

    private static AudioCapture m_instance = null;

    private AudioCapture(){

    }

    public static AudioCapture GetInstance(){
        if(m_instance == null){
            m_instance = new AudioCapture();
        }
        return m_instance;
    }

    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;

    /**
     * Returns 0 on success, -1 if already recording or if recording failed to start, and -2 if the
     * new recorder is not in the stopped state.
     */
    public int Start(AudioCaptureInterface callback){
        if(m_is_recoding){
            return -1;
        }
        Log.i("java", "audio capture Start begin");
        // 获取缓冲区字节大小。
        m_buffer_size = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL, AUDIO_ENCODING);

        m_audiorecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL, AUDIO_ENCODING, m_buffer_size);
        // 判断AudioRecord未初始化，停止录音的时候释放了，状态就为STATE_UNINITIALIZED
        try {
            if (m_audiorecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                return -2;
            }
            m_audiorecord.startRecording();
            //判断是否真正启动录音
            if (m_audiorecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                m_audiorecord.stop();
                m_audiorecord.release();
                m_audiorecord = null;
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_audiorecord.release();
            m_audiorecord = null;
            return -1;
        }

        // The callback and flag are set only after recording has started, so the loop never reads
        // from a recorder that is not recording.
        m_callback = callback;
        m_is_recoding = true;

        if (!m_is_running){
            super.start();
            m_is_running = true;
        }
        Log.i("java", "audio capture Start end");
        return 0;
    }

    public void run() {
        Log.i("java", "audio capture thd run begin");
        super.run();
        // The timestamp base is fixed when the thread first runs, so the tm given to PcmCall
        // counts milliseconds from that moment, not from the latest Start.
        long pts  = System.currentTimeMillis();
        // Allocated once, so every callback receives the same array, overwritten by the next read;
        // a callback that keeps data must copy it.
        byte[] buffer = new byte[m_buffer_size];
        while (true) {
            if(!m_is_recoding || m_audiorecord == null){
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // 从bufferSize中读取字节，返回读取的字节数
            int bufferReadResult;
            // Stop releases the record under the same lock, so a record read here is never null
            // or released.
            synchronized (this) {
                bufferReadResult = m_audiorecord == null ? 0 : m_audiorecord.read(buffer, 0, m_buffer_size);
            }

            // A zero or negative result (an error code) is skipped with a short 10 ms pause.
            if(bufferReadResult <= 0){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if(m_callback != null)
                m_callback.PcmCall(buffer, bufferReadResult, (int)(System.currentTimeMillis() - pts));
        }

    }
    public boolean IsRunning(){
        // Reports the recording flag, not whether the thread is alive.
        return m_is_recoding;
    }

    public synchronized void Stop() {
        Log.i("java", "audio capture Stop begin");
        m_is_recoding = false;
        m_callback = null;
        try{
            if (m_audiorecord != null) {
                m_audiorecord.stop();
                m_audiorecord.release();//释放资源
                m_audiorecord = null;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        Log.i("java", "audio capture Stop end");
    }

}
