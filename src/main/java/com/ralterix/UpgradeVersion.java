package com.ralterix;

import android.content.Context;

import com.family.hts.SwApplication;
import com.family.hts.bean.MessageBean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class UpgradeVersion extends CordovaPlugin {
	/**
	 * Read at construction, so SwApplication.instance() must already exist when the plugin is
	 * created.
	 */
	private Context mContext = SwApplication.instance().getApplicationContext();
	private CallbackContext callbackContext;

	/**
	 * Executes the request.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArry of arguments for the plugin.
	 * @param callbackContext
	 *            The callback id used when calling back into JavaScript.
	 * @return True if the action was valid, or false if not.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		LOG.i("UpgradeVersion", "execute参数：action=" + action + ", args=" + args);

		// 升级版本
		if (action.equals("upgradeversion")) {
			MessageBean message = new MessageBean("upgradeVersion", null, null, null);
			// Success is reported as soon as post returns, without waiting for any upgrade.
			EventBus.getDefault().post(message);
			callbackContext.success();
			return true;
		}
		// Any other action returns false, so Cordova reports it as invalid.
		return false;
	}

}
