/*
 * Boots MainActivity under Robolectric, takes the Cordova bridge out of the web view engine and
 * calls plugin actions the way the page's JavaScript would. start() must run first, because it
 * fetches the bridge secret that every jsExec and jsRetrieveJsMessages call needs. Replies come
 * back in Cordova's encoded message form: a letter S or F for success or failure, then digits and
 * the callback id. The tests therefore match on that prefix plus the id. A null from exec means
 * nothing was queued yet, and the answer is read later with jsRetrieveJsMessages.
 */
package com.family.hts;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.INTERNET;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.family.hts.bean.MessageBean;
import com.ralterix.UpgradeVersion;
import com.tx.im.Im;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The plugins as the page calls them, through the running MainActivity's Cordova bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private MainActivity activity;
    private PluginManager plugins;
    private CordovaBridge bridge;
    /**
     * The secret returned by gap_init; the bridge refuses calls that carry any other value.
     */
    private int secret;
    /**
     * Filled by onMessage, and only while this instance is registered on the default EventBus.
     */
    private final List<MessageBean> posted = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // setup() drives create, start and resume, so the web view and its plugin manager exist
        // before the lookups below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the Cordova web view being the first child of the content view.
        CordovaWebView web = ((SystemWebView) content.getChildAt(0)).getCordovaWebView();
        plugins = web.getPluginManager();
        // The engine keeps its bridge in a private field, reached by reflection; renaming that
        // field breaks every test here.
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(web.getEngine());
        // The gap_init prompt is the page's bridge start-up call, and its reply is the secret as
        // decimal text.
        secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0"));
    }

    /** Runs an action as the page does and returns what the page is sent back. */
    private String exec(String service, String action, String callbackId, String args) throws Exception {
        // Returns the encoded replies that are ready at once, or null when there are none.
        return bridge.jsExec(secret, service, action, callbackId, args);
    }

    /**
     * EventBus's default thread mode delivers on the posting thread, so a post made during exec is
     * recorded before exec returns.
     */
    @Subscribe
    public void onMessage(MessageBean message) {
        posted.add(message);
    }

    @Test
    public void appStartsWithPluginsRegistered() {
        assertNotNull(SwApplication.instance());
        assertTrue(plugins.getPlugin("Im") instanceof Im);
        assertTrue(plugins.getPlugin("UpgradeVersion") instanceof UpgradeVersion);
    }

    @Test
    public void upgradeVersionPostsMessageAndAnswersOk() throws Exception {
        // Registered only around the call and unregistered in finally. The default bus is
        // process-wide, so a failing assert must not leave this instance subscribed.
        EventBus.getDefault().register(this);
        try {
            assertTrue(exec("UpgradeVersion", "upgradeversion", "up", "[]").contains("S01 up "));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Exactly one message: the action must post once.
        assertEquals(1, posted.size());
        assertEquals("upgradeVersion", posted.get(0).type);

        // An unknown action is expected to answer its own callback with a failure.
        assertTrue(exec("UpgradeVersion", "other", "bad", "[]").contains("F07 bad "));
    }

    @Test
    public void chatOpensQqOrAnswersWhy() throws Exception {
        // Null here because the chat reply waits for the result of the started activity.
        assertNull(exec("Im", "chat", "chat", "[\"12345\",\"x\"]"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2222, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        // The first array element becomes the uin parameter.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345", started.intent.getDataString());
        // Even a cancelled result is expected to report success to the same callback.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(bridge.jsRetrieveJsMessages(secret, false).contains("S01 chat "));

        // With only one argument, the call is expected to fail at once.
        assertTrue(exec("Im", "chat", "one", "[\"12345\"]").contains("F08 one "));

        // From here on, startActivity throws ActivityNotFoundException when no activity resolves
        // the intent. The plugin is then expected to fail with the install hint as its message.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(exec("Im", "chat", "noqq", "[\"12345\",\"x\"]").contains("F09 noqq s请检查是否安装QQ"));
    }

    @Test
    public void loginIsAcceptedAndLogoutAnswersOk() throws Exception {
        // The test expects login to queue nothing right away and logout to answer at once.
        assertNull(exec("Im", "login", "in", "[]"));
        assertTrue(exec("Im", "logout", "out", "[]").contains("S01 out "));
        assertTrue(exec("Im", "other", "bad", "[]").contains("F07 bad "));
    }

    @Test
    public void permissionsNeedAllThreeAndAnswerTheLastCall() throws Exception {
        Im im = (Im) plugins.getPlugin("Im");
        shadowOf(activity.getApplication()).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        // Two grants are not enough; all three permissions are needed.
        assertFalse(im.hasPermisssion());
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_WIFI_STATE);
        assertTrue(im.hasPermisssion());

        // Each login is left waiting, and the permission answer that follows goes to the callback
        // of that login.
        assertNull(exec("Im", "login", "first", "[]"));
        assertTrue(answer(im, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED).contains("S01 first "));
        assertNull(exec("Im", "login", "second", "[]"));
        // One denial among the three results is enough for a failure on the second login's
        // callback.
        assertTrue(answer(im, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED).contains("F03 second "));
    }

    /** Requests Im's permissions through Android, answers with results and returns what the page is sent. */
    private String answer(Im im, int... results) throws Exception {
        // Robolectric records the request and starts the system permission intent for result; 7 is
        // passed through as the request code.
        im.requestPermissions(7);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Order matters, because results are matched to names by position.
        assertArrayEquals(new String[] { INTERNET, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE }, asked);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Android's Activity turns this result into onRequestPermissionsResult, which Cordova
        // hands to the plugin that asked.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return bridge.jsRetrieveJsMessages(secret, false);
    }
}
