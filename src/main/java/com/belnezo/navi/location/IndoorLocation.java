/*
 * Connects an indoor-positioning SDK to the web layer as a Cordova plugin. execute dispatches each
 * action. watchLocation stores the caller's callback in watchLocationCallback and starts the
 * LocatingManager, which then posts its events to mHandler. The handler turns each message into a
 * JSON reply on that stored callback, with keep-callback set so that one JavaScript callback
 * receives the whole stream. clearWatch, or a page reset, stops the manager and clears the
 * callback, and handler events are dropped after that.
 */
package com.belnezo.navi.location;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.belnezo.indoor.locating.sdk.LocatingManager;
import com.belnezo.indoor.locating.sdk.LocatingResult;
import com.belnezo.navi.Code;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndoorLocation extends CordovaPlugin {
	/**
	 * These message numbers are handled in mHandler beside the SDK's own numbers; if one of them
	 * equalled an SDK value, the earlier branch in handleMessage's if-else chain would take it.
	 */
	public static final int MSG_ACCLOCATING_FINISHED = 501;
	public static final int MSG_LOCATING_START = 24;
	Context mContext;
	public enum ReturnCode {
		NOLOCATION, OFFLINE, AUTO,
	}
	LocatingManager mManager;
	/**
	 * start sets this and stop clears it; every streamed reply goes here, and sendCallbackJSON
	 * does nothing while it is null.
	 */
	private CallbackContext watchLocationCallback;
	public void sendCallback(String msg, String code) {
		sendCallbackJSON(null, msg, code);
	}

	/**
	 * Builds {code, location, msg}, leaving out code when it is null and location when no result
	 * is given, so sendCallback yields just {code, msg}. Each reply keeps the callback open,
	 * including the ERROR reply sent if building the JSON fails.
	 */
	public void sendCallbackJSON(LocatingResult location, String msg,
			String code) {
		if(watchLocationCallback != null){
			JSONObject returnMsg = new JSONObject();
			JSONObject returnlocation = new JSONObject();
			try {
				if(code != null)
					returnMsg.put("code", code);
				if(location != null){
					returnlocation.put("x", location.x);
					returnlocation.put("y", location.y);
					returnlocation.put("z", location.z);
					returnlocation.put("r", location.r);
					returnlocation.put("a", location.a);
					returnMsg.put("location", returnlocation);
				}

				returnMsg.put("msg", msg);

				PluginResult result = new PluginResult(PluginResult.Status.OK,
						returnMsg);
				result.setKeepCallback(true);
				watchLocationCallback.sendPluginResult(result);
			} catch (JSONException e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.toString());
				result.setKeepCallback(true); 
				watchLocationCallback.sendPluginResult(result);
			}
		}

	}
	/**
	 * Replies once to the given callback, not to the watch callback; the callback is not kept
	 * open, so the caller gets exactly this reply.
	 */
	public void sendCallbackOK(CallbackContext callback,String msg) {
		if(callback != null){
			JSONObject returnMsg = new JSONObject();
			try {

				returnMsg.put("msg", msg);
				returnMsg.put("code", Code.sendOk);
				PluginResult result = new PluginResult(PluginResult.Status.OK,
						returnMsg);
				callback.sendPluginResult(result);
			} catch (JSONException e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.toString());

				callback.sendPluginResult(result);
			}
		}

	}
	/**
	 * Has the same shape as sendCallbackOK and is also sent with OK status, so failure shows only
	 * in the code field and never reaches the JavaScript error callback.
	 */
	public void sendCallbackFail(CallbackContext callback,String msg) {
		if(callback != null){
			JSONObject returnMsg = new JSONObject();
			try {

				returnMsg.put("msg", msg);
				returnMsg.put("code", Code.sendFail);
				PluginResult result = new PluginResult(PluginResult.Status.OK,
						returnMsg);
				callback.sendPluginResult(result);
			} catch (JSONException e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.toString());

				callback.sendPluginResult(result);
			}
		}

	}
	/**
	 * Receives the SDK's messages, with msg.what choosing the event.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String tip = "";
			String code = "";
			if(msg==null){
				tip = "no location";
				sendCallback(tip, Code.noLocation);
			}
			if (msg.what == -1) {
				tip = "location end";
				sendCallback(tip, Code.locationEnd);
			}
			else if (msg.what == LocatingManager.msgDataVersion) {
				// no callback for message 6
			}
			else if (msg.what == LocatingManager.msgDataByMac) {
				tip = "onDownloadMacList";
				sendCallback(tip, Code.downloadOK);
			}
			else if (msg.what == LocatingManager.msgLocatingResult) {
				tip = "RETURNED";
				onLocated(msg,tip,Code.returnOk);
			}
			else if (msg.what == LocatingManager.msgLocatingFailed) {
				tip = "\u6d93\u5b2d\u6d47\u93b8\u56e9\u6c57\u93c1\u7248\u5d41\u6fb6\u8fab\u89e6\u951b\ufffd\u7039\u6c2b\u7d85\u9359\ue21d\u5158\u6d93\u5d85\u566f\u7ead\ufffd\u7039\u6c2b\u7d85\u934b\u6ec4\ue11b";
				sendCallback(tip, Code.DOWNLOADE_FINGERPRINT_FAILED);
				// The manager is stopped after the failure is reported, but watchLocationCallback
				// stays set.
				mManager.stop();
			}
			else if (msg.what == LocatingManager.msgDownloadComplete) {
				// The Time value from the bundle is appended to the tip followed by "ms".
				long t = msg.getData().getLong("Time");
				tip = "\u93b5\ufffd\u6e41\u93b8\u56e9\u6c57\u95ae\u6212\u7b05\u675e\u85c9\u756c\u93b4\u612a\u7c21!!!\u951b\ufffd\u9470\u6941\u6902:" + t + "ms";
				sendCallback(tip, Code.MSG_DOWNLOADE_COMPLETE);
			}
			else if (msg.what == MSG_LOCATING_START) {
				// This starts the manager from a message, separately from start().
				mManager.start();
				tip = "\u5bee\ufffd\ue750\u7eee\u60e7\u5bb3\u5a34\u5b2d\u762f\u7039\u6c2b\u7d85";
				sendCallback(tip, Code.startTest);
			}
			else if (msg.what == MSG_ACCLOCATING_FINISHED) {
				tip = "\u7eee\u60e7\u5bb3\u5a34\u5b2d\u762f\u7039\u6c2b\u7d85\u7039\u5c7e\u579a";
				sendCallback(tip, Code.testComplete);
			}
		}
		// This field lives in the handler object, so it persists across messages; it is never
		// reset when a valid result arrives.
		int invalidResultCount = 0;
		
		// Reads the list and the result from the message bundle under keys that end with the
		// message number ("List" or "Data" followed by msg.what). A missing list ends handling
		// with no reply.
		void onLocated(Message msg, String tip, String code) {
			ArrayList<LocatingResult> resultList = msg.getData()
					.getParcelableArrayList("List" + msg.what);
			if (resultList == null) {
				return;
			}
			LocatingResult result = msg.getData().getParcelable(
					"Data" + msg.what);
			// A result with x 0, y 0 and z -99 gets a message-only reply with returnOk and no
			// location, instead of coordinates with SUCCESS.
			if(result.x==0&&result.y==0&&result.z==-99){
				sendCallback("\u93b4\u612c\u59db\u6769\u65bf\u6d16,\u6d63\u55d8\u6e6d\u947e\u5cf0\u7df1\u7039\u6c2b\u7d85\u6dc7\u2103\u4f05",Code.returnOk);
				invalidResultCount++;
				// The counter wraps back to 0 when it reaches 10, and nothing else is done.
				if(invalidResultCount>=10){
					
					invalidResultCount = 0;
				}
				return;
			}
			sendCallbackJSON(result, "\u7039\u6c2b\u7d85\u93b4\u612c\u59db", Code.SUCCESS);
		}

	};

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// mHandler is passed in here so that SDK events reach handleMessage.
		mManager = LocatingManager
				.getLocatingManager(cordova.getActivity(), mHandler);
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("watchLocation")) {
			// args[0] is the building id that start passes to setBuilding.
			this.start(args.getString(0),callbackContext);
			// start has already stored callbackContext, so this first streamed message goes to the
			// new watcher.
			sendCallback("\u5bee\ufffd\ue750\u7eee\u60e7\u5bb3\u5a34\u5b2d\u762f\u7039\u6c2b\u7d85", Code.startTest);
		} else if(action.equals("clearWatch")){
			// stop clears the watch callback first; the OK reply goes to clearWatch's own
			// callback.
			this.stop();
			sendCallbackOK(callbackContext, "location end sendOk");
		}
		else if(action.equals("getBdid")){
			sendCallbackOK(callbackContext, mManager.getBuilding());
		}else if(action.equals("setBdid")){
			mManager.setBuilding(args.getString(0));
			sendCallbackOK(callbackContext, mManager.getBuilding());
		}
		else if(action.equals("isLocating")){
			// Answers 1 or 0 instead of a JSON boolean.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, mManager.isLocating()? 1:0));
		}
		else {
			// Returning false tells Cordova that the action is not recognised.
			return false;
		}
		return true;
	}

	
	
	@Override
	public void onDestroy() {
		LocatingManager.destroy();
	}

	@Override
	public void onReset() {
		stop();
	}

	public int start(String bdid,CallbackContext callbackContext) {
		watchLocationCallback = callbackContext;
		// A running session is stopped before the manager is fetched again with the same handler
		// and given the new building and path.
		if (mManager.isLocating()) {
			mManager.stop();
		}
		mManager = LocatingManager.getLocatingManager(cordova.getActivity(),
				mHandler);
		mManager.setBuilding(bdid);
		mManager.setPath("/sdcard/");
		// The SDK's start status is returned, but execute ignores it.
		return mManager.start();

	}

	public void stop() {
		mManager.stop();
		watchLocationCallback = null;
	}

}
