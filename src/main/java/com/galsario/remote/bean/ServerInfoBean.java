package com.galsario.remote.bean;

/**
 * What the connected server reports: desktop width and height, OS type (3 is a Mac) and streamer
 * version. The native side fills it.
 */
public class ServerInfoBean {
	private int width = 0;
	private int height = 0;
	private int type = 0;
	private int version = 0;

	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
