/*
 * Holds a version code and a download URL, which tests expect to be null when the version check
 * fails.
 */
package com.velnovo.center.util;

/**
 * 个人中心的版本信息
 */
public class Version {
	private int code;
	private String url;

	public void setCode(int code) {
		this.code = code;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
