/*
 * Shows live video from one HiCamera and turns its SDK callbacks into calls on a HiXinSDKListen.
 * The constructor registers this object for session, play-state and YUV callbacks, and RealStop
 * unregisters it. Each SDK callback is posted as a Message to the handler, so the work runs on the
 * handler's thread: a login result starts the live show, and a disconnect or stream error stops
 * it. Play state 0 records the video size, and that size is sent with every YUV frame.
 * SwitchStream disconnects and reconnects the camera, and the next login restarts play at the new
 * quality.
 */
package com.caltalia.monitor.nativesdk.hixinsdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hichip.base.HiSharePreUtils;
import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.callback.ICameraPlayStateCallback;
import com.hichip.callback.ICameraYUVCallback;
import com.hichip.content.HiChipDefines;
import com.hichip.control.HiCamera;
import com.hichip.control.HiGLMonitor;
import com.caltalia.monitor.Task;

public class HiXinRealPlay implements ICameraIOSessionCallback,
					 ICameraYUVCallback,
					 ICameraPlayStateCallback {

	/**
	 * Set to null by RealStop. The RealPlay thread, the delayed reconnect, the disconnect and
	 * stream-error cases and callbackYUVData all treat null as stopped.
	 */
	public HiCamera m_camera = null;
	HiXinSDKListen m_listen = null;
	HiGLMonitor m_monitor = null;
	/**
	 * Written only when callbackState reports state 0, so frames that come before the first live
	 * start are passed on with size 0.
	 */
	int m_video_width = 0;
	int m_video_height = 0;
	/**
	 * Lets RealStop know whether stopListening is still needed. The disconnect and stream-error
	 * cases clear it without calling stopListening.
	 */
	boolean m_is_listening = false;
	/**
	 * Once true it stays true and preferences are no longer read. While false, they are read again
	 * on every YuntaiMoveStep.
	 */
	boolean m_is_liteos = false;

	/**
	 * Command id used when the camera is marked lite OS; other cameras get 33025.
	 */
	public static final int HI_P2P_PTZ_CONTROL = 0x1002B;
	/**
	 * Passed, cast to short, as the last two PTZ arguments for every step. It is static and
	 * mutable, so a change affects all instances.
	 */
	public static int PTZ_STEP = 30;
	int m_quality;

	/**
	 * The handler field is set up before this body runs, so it already exists when the SDK can
	 * first call back.
	 */
	HiXinRealPlay(HiCamera camera, HiGLMonitor monitor, HiXinSDKListen listen, int p_quality)
	{
		m_camera = camera;
		m_monitor = monitor;
		m_listen = listen;

		//注册IOCTRL监听
		camera.registerIOSessionListener(this);
		camera.registerPlayStateListener(this);
		//注册原始数据回调监听
		camera.registerYUVDataListener(this);

		m_quality = p_quality;
	}

	/**
	 * Also called from the handler when a login succeeds. It returns at once, before the live show
	 * has started.
	 */
	public void RealPlay()
	{
		//开始直播
		if (m_camera != null) {
			// startLiveShow runs off the calling thread. m_camera is checked again, under RealStop's
			// lock, because RealStop may null it before the thread runs.
			new Thread() {
				@Override
				public void run() {
					synchronized (HiXinRealPlay.this) {
						if (m_camera != null) {
							Log.i("java", "hixin startLiveShow");
							m_camera.startLiveShow(m_quality, m_monitor);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Holds the same lock as the RealPlay thread, so startLiveShow never runs on a camera that is
	 * partly torn down. Expects m_camera to still be set.
	 */
	public synchronized void RealStop()
	{
		Log.i("java", "hixin RealStop stopLiveShow");
		//结束直播
		if (m_is_listening)
		{
			m_camera.stopListening();
			m_is_listening = false;
		}
		m_camera.stopLiveShow();
		//注销IOCTRL监听
		m_camera.unregisterIOSessionListener(this);
		m_camera.unregisterPlayStateListener(this);
		//注销原始数据回调监听
		m_camera.unregisterYUVDataListener(this);

		m_camera = null;
	}

	/**
	 * The quality is stored first because the connect, 500 ms later, leads to a login, and that
	 * login's RealPlay reads m_quality.
	 */
	public void SwitchStream(int p_quality)
	{
		m_quality = p_quality;
		m_camera.stopLiveShow();
		//connect->disconnect
		m_camera.stopListening();
		m_camera.disconnect(1);
		// m_camera is read when this runs, 500 ms later, not when it is posted; after a RealStop
		// in between it is null and the camera stays disconnected.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//disconnect->connect
				if (m_camera != null)
					m_camera.connect();
			}
		}, 500);
	}

	/**
	 * Steps 1, 2, 3 and 4 send PTZ codes 3, 4, 1 and 2; any other value sends 20. For example,
	 * step 2 on a lite OS camera sends HI_P2P_PTZ_CONTROL with code 4.
	 */
	public void YuntaiMoveStep(int step)
	{
		if(!m_is_liteos) {
			// The flag comes from the "cache" preferences, under the camera UID followed by
			// "lite_os", using the Task singleton's video view context.
			m_is_liteos = (HiSharePreUtils.getBoolean("cache", Task.getInstance().m_videoview.m_context, m_camera.getUid()+"lite_os"));
		}
		if(m_is_liteos){
			if (step == 1) {
				m_camera.sendIOCtrl(HI_P2P_PTZ_CONTROL, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 3, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			}
			else if (step == 2) {
				m_camera.sendIOCtrl(HI_P2P_PTZ_CONTROL, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 4, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			}
			else if (step == 3) {
				m_camera.sendIOCtrl(HI_P2P_PTZ_CONTROL, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 1, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			}
			else if (step == 4) {
				m_camera.sendIOCtrl(HI_P2P_PTZ_CONTROL, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 2, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			} else {
				m_camera.sendIOCtrl(HI_P2P_PTZ_CONTROL, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 20, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			}
		}else{
			if (step == 1) {
				m_camera.sendIOCtrl(33025, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 3, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			}
			else if (step == 2) {
				m_camera.sendIOCtrl(33025, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 4, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			}
			else if (step == 3) {
				m_camera.sendIOCtrl(33025, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 1, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			}
			else if (step == 4) {
				m_camera.sendIOCtrl(33025, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 2, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			} else {
				m_camera.sendIOCtrl(33025, HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(
						0, 20, 1, (short) PTZ_STEP, (short) PTZ_STEP));
			}
		}
    }

	//开启监听
	public void ListenStart()
	{
		m_camera.startListening();
		// Lets RealStop stop listening if the caller never calls ListenStop.
		m_is_listening = true;
	}
	//关闭监听
	public void ListenStop()
	{
		m_camera.stopListening();
		m_is_listening = false;
	}


	/* ************************* 消息处理 ****************************
	   ***************************************************************
	   ***************************************************************
	   ***************************************************************/
	private Handler handler = new Handler() {
		// new Handler() binds to the Looper of the thread that builds this object, so that thread
		// needs a Looper. Only the what values 2 and 4 are acted on.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//接受会话状态回调
			case 2:
			{
				HiCamera camera = (HiCamera) msg.obj;
				camera.getUid();

				//处理返回错误：消息接受异常处理
				switch (msg.arg1) {
					//CAMERA_CONNECTION_STATE_UIDERROR
	                case -8:
	                {
	                	Log.i("java", "realplay handleMessage CAMERA_CONNECTION_STATE_UIDERROR");
	                	break;
		            }
					//设备未连接。
	                case 0:
	                {
	                	Log.i("java", "realplay handleMessage CAMERA_CONNECTION_STATE_DISCONNECTED");
	                    //停止播放
	                	if (m_camera != null) {
	                		m_camera.stopLiveShow();
		                	// Only the flag is reset here, so a later RealStop skips
		                	// stopListening.
		                	if (m_is_listening)
							{
								m_is_listening = false;
							}
	                	}
	                    break;
	                }
					//验证密码错误。
	                case 3:
	                {
	                	Log.i("java", "realplay handleMessage CAMERA_CONNECTION_STATE_WRONG_PASSWORD");
	                	break;
	                }
					//验证通过。
	                case 4:
	                {
						Log.i("java", "realplay handleMessage CAMERA_CONNECTION_STATE_LOGIN");
						// Starts the live show at the current m_quality, which is how play resumes
						// after SwitchStream reconnects.
						RealPlay();
	                    break;
	                }
	                //流通道错误
	                case 5:
	                {
	                	Log.i("java", "realplay handleMessage CAMERA_CHANNEL_STREAM_ERROR");
	                	//停止播放
	                	if (m_camera != null) {
	                		m_camera.stopLiveShow();
		                	if (m_is_listening)
							{
								m_is_listening = false;
							}
	                	}
	                	break;
	                }
				}
				break;
		    }
		  //播放状态回调
		  case 4:
		  {
			  Bundle data = msg.getData();
			  int state = data.getInt("arg0");
			  // Only live start (state 0) reaches the listener; other states are dropped here.
			  if (state == 0) {
				  //直播开始
				  m_listen.callbackPlayerStart();
			  }
			  break;
		  }
		}
		}
	};

	@Override
	public void receiveSessionState(HiCamera paramHiCamera, int resultCode) {
		Message msg = handler.obtainMessage();
	    msg.what = 2;
	    msg.obj = paramHiCamera;
	    msg.arg1 = resultCode;
	    handler.sendMessage(msg);
	}

	@Override
	public void receiveIOCtrlData(HiCamera paramHiCamera, int sessionChannel, byte[] imgdata, int fbFlags) {
		Bundle bundle = new Bundle();
	    bundle.putByteArray("data", imgdata);
	    Message msg = handler.obtainMessage();
	    msg.what = 3;
	    msg.obj = paramHiCamera;
	    msg.arg1 = sessionChannel;
	    msg.arg2 = fbFlags;
	    msg.setData(bundle);
	    handler.sendMessage(msg);
	}

	@Override
	public void callbackState(HiCamera p_camera, int p_state, int p_width, int p_height) {
		//0 表示直播开始
		if (p_state == 0) {
			// Stored straight away on the calling thread, not through the handler, so frames that
			// follow can carry the new size.
			m_video_width = p_width;
			m_video_height = p_height;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("arg0", p_state);
		bundle.putInt("arg1", p_width);
		bundle.putInt("arg2", p_height);
	    Message msg = handler.obtainMessage();
	    msg.what = 4;
	    msg.obj = p_camera;
	    msg.setData(bundle);
	    handler.sendMessage(msg);
	}

	@Override
	public void callbackPlayUTC(HiCamera p_camera, int p_play_utc)
	{
	}

	@Override
	public void callbackYUVData(HiCamera p_camera, byte[] p_yuv, int extra){
		// Drops frames from any other camera. After RealStop, m_camera is null, so every frame is
		// dropped.
		if (p_camera != m_camera)
			return;

		m_listen.callbackYUVData(p_yuv, m_video_width, m_video_height);
	}
}
