/*
 * Cordova plugin that opens an external chat screen and relays permission results back to
 * JavaScript. execute saves each call's CallbackContext in callback, so a newer call replaces the
 * one that a pending activity or permission result will answer. For "chat" it starts a view intent
 * built from the first argument with request code 2222, and onActivityResult answers success when
 * that code returns. "logout" succeeds at once, and unknown actions return false.
 */
package com.tx.im;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Im extends CordovaPlugin {
    String TAG = "ImPlugin";
    CallbackContext callback;
    String[] permissions = { android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE };


    @Override
    public boolean execute ( String action, JSONArray args, CallbackContext callbackContext ) throws JSONException {
        callback = callbackContext;
        if( action.equals("login")){
           return true;
        }else if( action.equals("chat")){
            // getString throws JSONException when an index is missing, so both arguments must be
            // present; the exception propagates out of execute.
            String nick = args.getString(0);
            args.getString(1);
            try {
                String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + nick;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Request code 2222 is what onActivityResult matches on to answer this call.
                cordova.startActivityForResult(this, i, 2222);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "请检查是否安装QQ";
                LOG.e(TAG, msg);
                callbackContext.error(msg);
                PluginResult error = new PluginResult(PluginResult.Status.ERROR);
                callbackContext.sendPluginResult(error);
            }
            return true;
        } else if( action.equals("logout")){
            callback.success();

            return true;
        }
        return false;
    }


    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent intent ) {
        // The chat screen was shown and closed: answer the call that opened it.
        if (requestCode == 2222 && callback != null) {
            callback.success();
        }
    }


    @Override
    public boolean hasPermisssion() {
        // True only when every listed permission is already held.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }


    @Override
    public void onRequestPermissionResult ( int requestCode, String[] permissions,
                                            int[] grantResults ) {
        PluginResult result;
        if (callback != null) {
            // A single denial fails the whole request with ILLEGAL_ACCESS_EXCEPTION; an empty
            // result array counts as granted and reports OK.
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    LOG.d(TAG, "Permission Denied!");
                    result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                    callback.sendPluginResult(result);
                    return;
                }
            }
            result = new PluginResult(PluginResult.Status.OK);
            callback.sendPluginResult(result);
        }
    }

}
