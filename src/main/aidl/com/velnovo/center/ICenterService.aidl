package com.velnovo.center;

interface ICenterService {
	String getAccessToken();
	String getUserByJson();
	String getSimpleUser();
	String viewPage(String action);
	String visitHTTPServer(String url, in Map parameter, int method);
	String logout();
}
