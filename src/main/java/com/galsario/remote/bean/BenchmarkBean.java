package com.galsario.remote.bean;

/**
 * One benchmark reading of the session, filled by the native side: CPU load (0..1), frames per
 * second, bytes per second, round trip and ping, each with min/avg/max, dual decoding, the
 * connection type (2 UPnP, 3 and up relayed channels) and the channel of each stream.
 */
public class BenchmarkBean {
	public float m_cpu;
	public int m_fps;
	public int m_fps_min;
	public int m_fps_avg;
	public int m_fps_max;
	public int m_bps;
	public int m_bps_min;
	public int m_bps_avg;
	public int m_bps_max;
	public int m_rtt;
	public int m_rtt_min;
	public int m_rtt_avg;
	public int m_rtt_max;
	public int m_ping;
	public int m_ping_min;
	public int m_ping_avg;
	public int m_ping_max;
	public boolean m_opt_dual_decode;
	public int m_conn_type;
	public int m_video_channel_info;
	public int m_audio_channel_info;
	public int m_command_channel_info;
	public int m_control_channel_info;
}
