/*
 * Holds one release entry: its package id, its version code, whether the update is forced, the
 * message shown to the user and the download URL. The update tests expect getReleaseObject to fill
 * msg from a release's notes and url from its apkFileURL.
 */
package com.velnovo.center.util;

/**
 * 升级包信息
 */
public class ReleaseObject {
	private String pid;
	private int versioncode;
	private boolean forceupdate;
	private String msg;
	private String url;

	public void setPid(String pid) {
		this.pid = pid;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public boolean isForceupdate() {
		return forceupdate;
	}

	public void setForceupdate(boolean forceupdate) {
		this.forceupdate = forceupdate;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
