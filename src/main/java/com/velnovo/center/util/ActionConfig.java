/*
 * Holds the constants the helper classes share: the bound service's action and package, the page
 * action names, internal request codes, and the release-check address, which setHost can replace
 * at runtime.
 */
package com.velnovo.center.util;

public class ActionConfig {

	/**
	 * 服务名称
	 **/
	public static final String SERVICE_ACTION = "com.velnovo.ICenterService";
	/**
	 * 包名称
	 **/
	protected static final String CENTER_PACKAGE = "com.velnovo.center";
	/**
	 * 检测升级地址地址
	 **/
	private static String HOST = "http://api.sample-center.example";
	/**
	 * 检测升级地址，setHost 时随之更新
	 */
	protected static String VERSION_URL = HOST + "/app/release";
	/**
	 * 用户相关页面
	 * **/
	public static final String USERINFORMATION_ACTION = "user_activity";
	/**
	 * 用户卡包页面
	 * **/
	public static final String USERCARD_ACTION = "usercard_activity";
	/**
	 * 设置承载包 相关页面
	 * **/
	public static final String USERPACKAGES_ACTION = "userpackages_activity";

	/**
	 * 内部使用
	 * **/
	protected final static int BASE_ID = 0;
	/**
	 * The request codes run from 1 to 4 above BASE_ID.
	 */
	protected final static int RQF_INSTALL_CHECK = BASE_ID + 1;
	protected final static int RQF_DOWNLOAD_FAILED = BASE_ID + 2;
	protected final static int RQF_INSTALL_WITHOUT_DOWNLOAD = BASE_ID + 3;
	protected final static int RQF_NET_VERSION_FAILED = BASE_ID + 4;

	/**
	 * Replaces HOST and the version check address built from it.
	 */
	public static void setHost(String host){
		HOST = host;
		// VERSION_URL is built only once, when the class loads, so it must be rebuilt here;
		// setHost(h) makes it h + "/app/release".
		VERSION_URL = HOST + "/app/release";
	}

}
