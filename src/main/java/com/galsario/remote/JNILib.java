/*
 * Static bridge to the native client code. The static block loads the native libraries before any
 * native method can be called. The class then exposes native entry points for server discovery,
 * connection, video and audio streaming, input events and session data. Beans are passed in for
 * the native side to read or fill. Load failures are only logged, so a missing library shows up
 * later as an UnsatisfiedLinkError at the first native call. getCPUInfo separately scans
 * /proc/cpuinfo for NEON support.
 */
package com.galsario.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

import com.galsario.remote.bean.AudioFormatBean;
import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.BenchmarkTimeBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionDataBean;
import com.galsario.remote.bean.XFStatusBean;
import com.galsario.remote.utils.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class JNILib {
	private static final String TAG							= "IRISMain";

	static {
		// All loads share one try, so the first library that fails stops every load after it,
		// including iris-jni.
		try {
			System.loadLibrary("avutil");
			System.loadLibrary("avcodec");
			System.loadLibrary("swscale");
			// These four libraries are loaded only when Common.isEnableInternetDiscovery() returns
			// true; otherwise they are never loaded in this process.
			if(Common.isEnableInternetDiscovery()) {
				System.loadLibrary("opencrypto");
				System.loadLibrary("openssl");
				System.loadLibrary("ortp");
				System.loadLibrary("jingle");
			}
			// Loaded last, after every other library this block loads is already in the process.
			System.loadLibrary("iris-jni");
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "Couldn't load lib: " + e.toString());
		}
	}
	
	/* 	Declare the functions provided by the native code */
	public native static void nativeClientInit();
	public native static void nativeOnPan(float x, float y);
	public native static void nativeOnZoom(float zoom, float x, float y);
	public native static void nativeSetContext(Context context);
	public native static void nativeStopProbeServer();
	public native static void nativeProbeServer(long timeout, int flag);
	public native static void nativeInitJingleProbe();
	public native static void nativeInitTrackingParam(String[] param);
	public native static int  nativeConnectToServer(ServerBean bean, byte[] data, boolean reuse);
	public native static boolean nativeWakeOnLAN(String macaddr, byte[] packet, int ntype);
	public native static void nativeVideoClose();
	public native static int nativePollVideoRenderGL2();
	public native static void nativeEventLoop(int width, int height, int nCodeType);
	public native static void nativeSessionStart();
	public native static void nativeSessionStop(final boolean fullClose);
	public native static void nativeClientClose(final boolean fullClose);
	public native static boolean nativeGetServerItem(ServerBean bean);
	public native static void nativeGetServerInfo(ServerInfoBean bean);
	public native static ServerBean[] nativeHandshakeServer(ServerBean[] bean, int ftype);
	public native static void nativeHandshakeXfServer(ServerBean[] bean, int ftype);
	public native static void nativeGetBenchmark(BenchmarkBean bean, int type);
	public native static int nativeGetBenchmarkTimeLen();
	public native static void nativeGetBenchmarkCalcTime(BenchmarkTimeBean bean, int ftype);
	public native static void nativeWindowSizeChanged(int vw, int vh, int xPos,int yPos);
	public native static int nativeSessionStatusWait();
	public native static boolean nativeVideoDrawGL2(int frame);
	public native static void nativeVideoStart();
	public native static void nativeVideoStop();
	public native static void nativeVideoInit();
	public native static void nativeVideoSetSurfaceSize(int w, int h);
	public native static void nativeVideoSetSurface(Surface surface);
	public native static void nativeSetRealVideoSize(int realNormalW, int realNormalH, int realPinchW, int realPinchH);
	public native static boolean nativeAudioCheck();
	public native static void nativeAudioInit(AudioFormatBean bean);
	public native static void nativeAudioClose();
	public native static void nativeAudioStart();
	public native static void nativeAudioStop();
	public native static void nativeSendMouseEvent(int x, int y, int button, int action);
	public native static void nativeSendMouseEventX(int mask, long x, long y);
	public native static void nativeSendKeyboardEvent(int code, int action);
	public native static void nativeSetOption(int key, int value);
	public native static void nativeSetOptionValue(int key, String value);
	public native static int nativeVideoGetShortArray(short array[], long len);
	public native static int  nativeVideoGetBitmap(Bitmap bitmap);
	public native static boolean nativeAudioGetShortArray(short array[], long len);
	public native static void nativeSendControlEvent(int x, int y, int action);
	public native static boolean nativeSessionDataRead(SessionDataBean bean);
	public native static boolean nativeSessionDataSend(SessionDataBean bean);
	public native static int nativeGetDataChannel(byte[] data, long len);
	public native static void nativeJingleLogin(String serverData, String JID);
	public native static void nativeJingleLogout();
	public native static XFStatusBean nativeGetJingleStatus();
	
    /**
     * Starts cat on /proc/cpuinfo and returns true when the last "Features" line that mentions
     * neon or vfp contains neon. For example, "Features : swp half thumb vfp edsp neon" has the
     * key "Features" and a value containing "neon", so the result is true. A later Features line
     * with vfp but no neon resets it to false. A line with neither leaves it unchanged. On any
     * exception it returns whatever had been found so far, which is false if nothing matched.
     */
    private static boolean getCPUInfo() {
    	boolean isNeonCpu = false;
    	BufferedReader br		= null;
        try {
        	
        	String command[] = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder builder = new ProcessBuilder(command);
            Process process = builder.start();
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(ir);
            while (true) {
                String line = br.readLine();
                if (line == null)
                	break;

                // Lines with no colon are skipped. The key is trimmed because cpuinfo pads keys
                // with whitespace before the colon.
                int nPosition = line.indexOf(":");
                if (nPosition != -1) {
                	if (line.substring(0, nPosition).trim().equals("Features")) {
                		String subString = line.substring(nPosition + 1, line.length());
                		if (subString.indexOf("neon") != -1) {
                			isNeonCpu = true;
                			continue;
                        } else if (subString.indexOf("vfp") != -1) {
                        	isNeonCpu = false;
                        }
                	}
                }
            }
        }
        catch (Exception e) {
        	Log.e(TAG, "JNILib::getCPUInfo " + e.toString());
        }
        return isNeonCpu;
    }
}
