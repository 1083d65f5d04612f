/*
 * Plays PCM audio pulled from native code on a background thread. run() first calls init(), which
 * asks the native layer for the format and builds a streaming 16-bit AudioTrack. It then copies
 * short buffers into the track until halted or the native read returns false, then stops and
 * releases the track. close() sets the halt flag and waits for the thread to end.
 */
package com.galsario.remote.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.AudioFormatBean;
import com.galsario.remote.utils.Common;

public class AudioRunner extends Thread 
{
	private final static boolean DEBUG = false;
	private final static String TAG = "IRISAudio";

	private AudioTrack m_track = null;
	/**
	 * Volatile so the loop in run() sees the flag that close() sets from another thread.
	 */
	private volatile boolean bHalt;
	private static long mFrameSize;
	private static int mChannels;
	
	public AudioRunner()
	{
		bHalt = false;
	}

	public void close() 
	{
		try {
			bHalt = true;
			this.join();	
		} catch (Exception e) {
			Log.e(TAG, "JAudioRunner::close " + e.toString());
		}
	}
	
 	public void init()
	{
		AudioFormatBean tAudioFormat = new AudioFormatBean();
		JNILib.nativeAudioInit(tAudioFormat);
		
		mFrameSize = tAudioFormat.getFrameSize(); 
		mChannels = tAudioFormat.getChannels(); 
		int samp_rate = tAudioFormat.getSampleRate();
		int channelConfiguration;
		if(tAudioFormat.getChannels() == 2)
		{
			channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
		}
		else
		{
			channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
		}

		try {
			int tBufSize = AudioTrack.getMinBufferSize(samp_rate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);

			// These release key codes keep the minimum buffer size
			switch(Common.getReleaseKeyCode())
			{
				case 2:
				case 3:
				case 9:
					break;
				default:
					// Other codes get four times the minimum, e.g. a 4096-byte minimum becomes
					// 16384.
					tBufSize *= 4;
					break;
			}

			m_track = new AudioTrack(AudioManager.STREAM_MUSIC,
					samp_rate,
					channelConfiguration,
					AudioFormat.ENCODING_PCM_16BIT,
					tBufSize,
					AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			Log.e(TAG, "JAudioRunner::init " + e.toString());
		}
	}
	
	@Override
	public void run()
	{
		init();
		try {
			m_track.play();
			
			// One read buffer holds frame size times channels shorts, e.g. 1024 × 2 = 2048.
			long lMaxSize = mFrameSize * mChannels;

			short[] data = new short[(int) (lMaxSize)];

			while (!bHalt && JNILib.nativeAudioGetShortArray(data, lMaxSize))
			{
				if (m_track != null) {
					m_track.write(data, 0, data.length);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "JAudioRunner::run " + e.toString());
		}finally {
			try {
				m_track.stop();
				m_track.release();
			} catch (Exception e) {
				Log.e(TAG, "JAudioRunner::run " + e.toString());
			}
			
		}
	}
}
