package com.galsario.remote.bean;

/**
 * The session's audio format (16-bit PCM): frame size, channels and sample rate. The native side
 * fills it.
 */
public class AudioFormatBean {
	private int frameSize = 0;
	private int channels = 0;
	private int sampleRate = 0;

	public int getFrameSize() {
		return frameSize;
	}
	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}
	public int getChannels() {
		return channels;
	}
	public void setChannels(int channels) {
		this.channels = channels;
	}
	public int getSampleRate() {
		return sampleRate;
	}
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
}
