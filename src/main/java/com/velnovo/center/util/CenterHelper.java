/*
 * Lets another app call the center service without blocking its own thread. Each public call runs
 * checkVersion on the calling thread, which needs a Looper, and answers the 301 result at once if
 * that fails. Otherwise a worker thread runs checkBind, which binds if needed and waits until
 * onServiceConnected sets center or onDestory wakes it, then makes the remote call. The worker
 * hands the service's answer, or a 302 or 303 JSON result, to the callback. status, center, isRun
 * and isShow are shared by callers, workers and the connection callbacks.
 */
package com.velnovo.center.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.velnovo.center.ICenterService;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service helper tools for third party programs
 */
public class CenterHelper implements DialogInterface.OnDismissListener {

    /**
     * Bind states: idle before any bind, pending while a bind is in flight, and finished once
     * connected or once bindService has refused.
     */
    private int STATUS_IDLE = 0;
    private int STATUS_PENDDING = 1;
    private int STATUS_FINISH = 2;

    private int status = STATUS_IDLE;
    private ICenterService center;
    /**
     * This zero-length array serves only as the monitor that workers wait on and that the
     * connection callback and onDestory notify.
     */
    private byte[] bindMonitor = new byte[0];
    
    private ReentrantLock lock = new ReentrantLock();

    /**
     * isRun turns false in onDestory and makes each worker answer 302. isShow is set when
     * detectCenter returns false and stays set until onDismiss clears it.
     */
    private boolean isRun = false;
    private boolean isShow = false;
    
    public CenterHelper() {
	super();
	isRun = true;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

	@Override
	public void onServiceDisconnected(ComponentName name) {
	    // Clearing center makes the next checkBind bind again, since status is no longer pending.
	    center = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	    // center is set before the lock is taken, so a worker that enters the synchronized block
	    // afterwards sees it non-null and does not wait.
	    center = ICenterService.Stub.asInterface(service);
	    synchronized (bindMonitor) {
		status = STATUS_FINISH;
		bindMonitor.notifyAll();
	    }
	}
    };

    private void bind(Activity activity) {

	// status is set before bindService so that a later checkBind waits on this bind instead of
	// starting another.
	status = STATUS_PENDDING;
	Intent intent = new Intent(ActionConfig.SERVICE_ACTION);
	intent.setPackage(ActionConfig.CENTER_PACKAGE);

	if (!activity.getApplicationContext().bindService(intent, serviceConnection,
		Context.BIND_AUTO_CREATE)) {
	    // Nothing will connect, so no caller waits; the call answers the remote error.
	    status = STATUS_FINISH;
	}
    }

    /**
     * check center version
     * 
     * @param activity
     * @return
     */
    private boolean checkVersion(Activity activity) {
    if(Looper.myLooper() == null){
        throw new IllegalStateException("must invoke this method on UI thread!");
    }
	lock.lock();
	try{
	    if(isShow){
	        return false;
	    }
	
	    VersionHelper helper = new VersionHelper(activity);
	    // detectCenter receives this helper, whose onDismiss clears isShow; until then, later
	    // calls fail fast at the isShow test.
	    isShow = !helper.detectCenter(this);
	}catch(Exception e){
	    e.printStackTrace();
	}finally{
	    lock.unlock();
	}

	// If detectCenter throws, isShow stays false, so the call still passes.
	return !isShow;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
	isShow = false;
    }


    /**
     * wait for setup service if neccesser
     */
    private void checkBind(Activity activity) {


	if (!isRun) {
	    return;
	}

	// Binds on first use, or again after a disconnect or a refused bind, but never while a bind is
	// pending.
	if (status == STATUS_IDLE
		|| (center == null && status != STATUS_PENDDING)) {

	    bind(activity);
	}

	if (status == STATUS_PENDDING || status == STATUS_IDLE) {
	    try {
		synchronized (bindMonitor) {
		    // Skips waiting when center was set before this point; otherwise one notifyAll from
		    // onServiceConnected or onDestory wakes the worker.
		    if (center == null) {
			bindMonitor.wait();
		    }
		}
	    } catch (InterruptedException e) {
		// On interrupt the worker goes on with whatever center holds.
		e.printStackTrace();
	    }
	}
    }

    /**
     * Fixed JSON results: 301 when the version check fails, 302 after onDestory, and 303 when the
     * remote call throws.
     */
    private String buildNotInstallResult() {
	return "{\"resultCode\":301,\"message\":\"center not install.\"}";
    }

    private String buildNotRun() {
	return "{\"resultCode\":302,\"message\":\"center is destoryed\"}";
    }

    private String buildRemoteError() {
	return "{\"resultCode\":303,\"message\":\"remote service call failed\"}";
    }

    /**
     * get user access token
     * 
     * @param activity
     * @param callBack
     */
    public void getAccessToken(final Activity activity,
	    final IRemoteCallBack callBack) {

	// A callback is required here, unlike in viewPage and logout, which accept null.
	if (callBack == null) {
	    throw new IllegalArgumentException("call back can not null");
	}

	if (!checkVersion(activity)) {
	    callBack.result(buildNotInstallResult());
	    return;
	}

	// The blocking bind wait and the remote call run off the calling thread, and the callback runs
	// on this new thread.
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		String result = null;
		try {
		    checkBind(activity);
		    if (!isRun) {
			result = buildNotRun();
		    } else {
			// If onServiceDisconnected cleared center after the bind finished, this call has no
			// service to reach and answers the remote error.
			result = center.getAccessToken();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    // Any exception from checkBind or from the remote call becomes the 303 result.
		    result = buildRemoteError();
		}
		callBack.result(result);
	    }
	}).start();
    }

    /**
     * get user's information
     * 
     * @param activity
     * @param callBack
     */
    public void getUserInfo(final Activity activity,
	    final IRemoteCallBack callBack) {
	if (callBack == null) {
	    throw new IllegalArgumentException("call back can not null");
	}
	if (!checkVersion(activity)) {
	    callBack.result(buildNotInstallResult());
	    return;
	}

	new Thread(new Runnable() {

	    @Override
	    public void run() {
		String result = null;
		try {
		    checkBind(activity);
		    if (!isRun) {
			result = buildNotRun();
		    } else {
			result = center.getUserByJson();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    result = buildRemoteError();
		}
		callBack.result(result);
	    }
	}).start();
    }

    /**
     * get simple user info
     * 
     * @param activity
     * @param callBack
     */
    public void getSimpleUser(final Activity activity,
	    final IRemoteCallBack callBack) {

	if (callBack == null) {
	    throw new IllegalArgumentException("call back can not null");
	}
	if (!checkVersion(activity)) {
	    callBack.result(buildNotInstallResult());
	    return;
	}

	new Thread(new Runnable() {

	    @Override
	    public void run() {
		String result = null;
		try {
		    checkBind(activity);
		    if (!isRun) {
			result = buildNotRun();
		    } else {
			result = center.getSimpleUser();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    result = buildRemoteError();
		}
		callBack.result(result);
	    }
	}).start();
    }

    /**
     * view a page of the center
     * 
     * @param action
     * @param activity
     * @param callBack
     */
    public void viewPage(final String action, final Activity activity,
	    final IRemoteCallBack callBack) {

	// A null callback is allowed here, so the page can open with no result delivered.
	if (!checkVersion(activity)) {
	    if (callBack != null) {
		callBack.result(buildNotInstallResult());
	    }
	    return;
	}
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		String result = null;
		try {
		    checkBind(activity);
		    if (!isRun) {
			result = buildNotRun();
		    } else {
			// action is passed as given, for example one of ActionConfig's page names.
			result = center.viewPage(action);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    result = buildRemoteError();
		}
		if (callBack != null) {
		    callBack.result(result);
		}
	    }
	}).start();

    }

    /**
     * open http request
     * 
     * @param activity
     * @param url
     * @param parameter
     * @param method
     * @param callBack
     */
    public void visitHTTPServer(final Activity activity, final String url,
	    final Map<String, String> parameter, final int method,
	    final IRemoteCallBack callBack) {

	if (callBack == null) {
	    throw new IllegalArgumentException("call back can not null");
	}
	if (!checkVersion(activity)) {
	    callBack.result(buildNotInstallResult());
	    return;
	}

	new Thread(new Runnable() {

	    @Override
	    public void run() {
		String result = null;
		try {
		    checkBind(activity);
		    if (!isRun) {
			result = buildNotRun();
		    } else {
			// url, parameter and method go to the service unchanged; this class does not read
			// them.
			result = center.visitHTTPServer(url, parameter, method);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    result = buildRemoteError();
		}
		callBack.result(result);
	    }
	}).start();

    }

    /**
     * loginout
     * 
     * @param activity
     * @param callBack
     */
    public void logout(final Activity activity, final IRemoteCallBack callBack) {
	if (!checkVersion(activity)) {
	    if (callBack != null) {
		callBack.result(buildNotInstallResult());
	    }
	    return;
	}
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		String result = null;
		try {
		    checkBind(activity);
		    if (!isRun) {
			result = buildNotRun();
		    } else {
			result = center.logout();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    result = buildRemoteError();
		}
		if (callBack != null) {
		    callBack.result(result);
		}
	    }
	}).start();

    }

    public void onDestory(Activity activity) {
	// isRun is cleared before the notify so that woken workers see false.
	isRun = false;
	// Wakes every waiting worker so each can see isRun is false and return the 302 result.
	synchronized (bindMonitor) {
	    bindMonitor.notifyAll();
	}
	// Unbinds a finished or pending bind; an idle helper never bound.
	if (status != STATUS_IDLE) {
	    activity.getApplicationContext().unbindService(serviceConnection);
	}
    }
}
