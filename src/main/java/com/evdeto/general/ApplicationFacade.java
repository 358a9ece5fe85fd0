/*
 * Bridges the page's JavaScript to native code. execute maps an Actions name to a handler that
 * reads the first argument object and works on the message database, shared preferences, the
 * notification manager, push registration, location updates or passbook files. Most handlers
 * return a boolean, which execute turns into a plain success or error callback. reloadMessage,
 * checkLocationState and checkPushState reply through the callback themselves. Message lists and
 * counts go back by calling a named JavaScript function through evaluateJs, which
 * NotificationManager also uses once initialize installs it.
 */
package com.evdeto.general;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.evdeto.general.db.DataManager;
import com.evdeto.general.db.Message;
import com.evdeto.general.db.Metadata;
import com.evdeto.general.gcm.GCMManagerHelper;
import com.evdeto.general.gcm.NotificationManager;
import com.evdeto.general.location.UpdateLocationService;
import com.evdeto.general.preferences.SharedPreferencesHelper;
import com.evdeto.general.utils.Util;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationFacade extends CordovaPlugin
{

    /**
     * Accepts dotted JavaScript identifiers such as "app.onMessages" or "$cb". Rejects names with
     * parentheses, spaces or quotes, such as "alert(1)", so only a function reference is placed
     * before the argument list.
     */
    private static final Pattern FUNCTION_NAME_PATTERN =
            Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * Action names as sent from JavaScript; each one must match a branch in execute.
     */
    public static class Actions
    {
        public static final String MESSAGE_UPDATE = "update";
        public static final String MESSAGE_RELOAD = "reload";
        public static final String MESSAGE_LOAD_MESSAGES_CONTENT = "loadMessages";
        public static final String MESSAGE_LOAD_MESSAGES_COUNT = "loadNewMessagesCount";
        public static final String ANALYTICS_TRACK = "measure";
        public static final String MESSAGE_MARK_READ = "markRead";
        public static final String ACID_SAVE = "saveAcid";
        public static final String NOTIFICATION_CHECK_MISSED = "checkMissedNotifications";
        public static final String REGISTER_PUSH = "registerForPush";
        public static final String REGISTER_LOCATION = "registerForLocation";
        public static final String PASSBOOK_ADD = "addToPassbook";
        public static final String SAVE_FEATURES_LIST = "saveFeaturesList";
        public static final String OPEN_SETTINGS = "openSettings";
        public static final String CHECK_LOCATION_STATE = "checkLocationState";
        public static final String CHECK_PUSH_STATE = "checkPushState";
        public static final String GET_DENSITY_CLASS = "getDensityClass";
    }


    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        // Notification manager configuration
        NotificationManager.Instance().webViewCallback = new NotificationManager.OnWebViewCallback()
        {
            @Override
            public void executeOnWebView(String invocation, String parameters)
            {
                evaluateJs(invocation, parameters);
            }
        };
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, false if not.
     * @throws org.json.JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Stays false for an unknown action, so the caller gets error(-1) and execute returns
        // false.
        boolean result = false;
        // Handlers that answer through callbackContext themselves clear this flag, so no second
        // generic reply is sent.
        boolean shouldNotify = true;

        if (Actions.MESSAGE_UPDATE.equals(action))
        {
            // Handlers with arguments read only args[0]. getJSONObject throws JSONException if it
            // is missing or not an object, and the exception propagates out of execute.
            result = updateMessage(args.getJSONObject(0));
        }
        else if (Actions.MESSAGE_RELOAD.equals(action))
        {
            reloadMessage(args.getJSONObject(0), callbackContext);
            result = true;
            shouldNotify = false;
        }
        else if (Actions.MESSAGE_LOAD_MESSAGES_CONTENT.equals(action))
        {
            result = getMessagesContent(args.getJSONObject(0));
        }
        else if (Actions.MESSAGE_LOAD_MESSAGES_COUNT.equals(action))
        {
            result = getMessagesCount(args.getJSONObject(0));
        }
        else if (Actions.MESSAGE_MARK_READ.equals(action))
        {
            result = markMessageAsRead(args.getJSONObject(0));
        }
        else if (Actions.ACID_SAVE.equals(action))
        {
            result = saveAcid(args.getJSONObject(0));
        }
        else if (Actions.NOTIFICATION_CHECK_MISSED.equals(action))
        {
            result = checkMissedNotifications(args.getJSONObject(0));
        }
        else if (Actions.REGISTER_PUSH.equals(action))
        {
            result = registerForPush(args.getJSONObject(0));
        }
        else if (Actions.REGISTER_LOCATION.equals(action))
        {
            result = registerForLocationUpdates(args.getJSONObject(0));
        }
        else if (Actions.PASSBOOK_ADD.equals(action))
        {
            result = addToPassbook(args.getJSONObject(0));
        }
        else if (Actions.ANALYTICS_TRACK.equals(action))
        {
            result = trackAnalytics(args.getJSONObject(0));
        }
        else if (Actions.SAVE_FEATURES_LIST.equals(action))
        {
            result = saveFeaturesList(args.getJSONObject(0));
        }
        else if (Actions.OPEN_SETTINGS.equals(action))
        {
            result = openSettings();
        }
        else if (Actions.CHECK_LOCATION_STATE.equals(action))
        {
            result = checkLocationState(callbackContext);
            shouldNotify = false;
        }
        else if (Actions.CHECK_PUSH_STATE.equals(action))
        {
            result = checkPushState(callbackContext);
            shouldNotify = false;
        }
        else if (Actions.GET_DENSITY_CLASS.equals(action))
        {
            result = getDensityClass(callbackContext);
        }

        if (shouldNotify)
        {
            if (result)
            {
                callbackContext.success();
            }
            else
            {
                callbackContext.error(-1);
            }
        }
        return result;
    }

    private boolean getDensityClass(CallbackContext callbackContext)
    {
        // For release "8.1.0" this gives "x-android-8-1-0", with the dots turned into dashes.
        String androidVersion = String.format("x-android-%s", android.os.Build.VERSION.RELEASE.replaceAll("\\.","-"));
        callbackContext.success(androidVersion);
        return true;
    }

    private boolean checkPushState(CallbackContext callbackContext) {
        // Replies with the string "true" regardless of device state.
        callbackContext.success("true");
        return true;
    }

    private boolean checkLocationState(CallbackContext callbackContext) {
        // Sends 1 when Util.checkLocationSetting reports location enabled, otherwise 0.
        callbackContext.success(Util.checkLocationSetting(cordova.getActivity())?1:0);
        return true;
    }


    private boolean openSettings() {
        Intent callGPSSettingIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        cordova.getActivity().startActivity(callGPSSettingIntent);
        return true;
    }

    private boolean saveFeaturesList(JSONObject options) throws JSONException
    {
        // optJSONObject yields null when "features" is absent or not an object, and that null is
        // passed on unchanged.
        JSONObject features = options.optJSONObject("features");
        SharedPreferencesHelper.saveFeaturesList(cordova.getActivity(), features);
        return true;
    }

    private boolean updateMessage(JSONObject options) throws JSONException
    {
        // An id with no stored message changes nothing and is still reported as success.
        String id = options.getString("id");
        Message message = DataManager.Instance().getMessage(id);
        if (message != null)
        {
            message.actionLabel = options.getString("actionData");
            message.save();
        }
        return true;
    }

    private void reloadMessage(JSONObject options, final CallbackContext callbackContext) throws JSONException
    {
        final String id = options.getString("id");
        // getString already throws on a missing key; this check rejects an empty id.
        if (TextUtils.isEmpty(id))
        {
            callbackContext.error("Notification reload error");
            return;
        }
        // Success or error reaches JavaScript later, when NotificationManager reports the outcome.
        NotificationManager.Instance().updateNotification(id, new NotificationManager.IExecutionResult() {
            @Override
            public void Call(boolean success) {
                if (success)
                {
                    callbackContext.success();
                }
                else
                {
                    callbackContext.error("Notification reload error");
                }
            }
        });
    }

    private boolean getMessagesCount(JSONObject options) throws JSONException
    {
        String callback = options.getString("callback");
        // An empty callback name skips the reply but still reports success.
        if (!TextUtils.isEmpty(callback))
        {
            evaluateJs(callback, String.valueOf(DataManager.Instance().getUnreadMessagesCount()));
        }
        return true;
    }

    private boolean getMessagesContent(JSONObject options) throws JSONException
    {
        // Each message becomes a JSON object string. List.toString joins them as "[{...}, {...}]",
        // a JavaScript array literal passed as the single argument.
        List<Message> messages = DataManager.Instance().getAllMessages();

        String format = "MMM d";

        List<String> messagesJSON = new ArrayList<>(messages.size());

        for (Message message : messages)
        {
            Map<String, String> messageMap = convertMessageToMap(message, format);

            messagesJSON.add(new JSONObject(messageMap).toString());
        }
        String callback = options.getString("callback");

        evaluateJs(callback, messagesJSON.toString());

        return true;
    }

    private boolean markMessageAsRead(JSONObject options) throws JSONException
    {
        String id = options.getString("id");
        DataManager.Instance().markMessageAsRead(id);

        // The badge is set from the count read after marking, so it includes this change.
        NotificationManager.Instance().updateBadge(DataManager.Instance().getUnreadMessagesCount());
        return true;
    }

    private boolean saveAcid(JSONObject options) throws JSONException
    {
        String acid = options.getString("id");
        SharedPreferencesHelper.setSavedAcid(cordova.getActivity(), acid);
        // The id is stored persistently and on the live manager before the refresh, so the refresh
        // that follows runs with it.
        NotificationManager.Instance().acid = acid;
        NotificationManager.Instance().updateNotificationsFromServer();
        return true;
    }

    private boolean checkMissedNotifications(JSONObject options)
    {
        NotificationManager.Instance().updateNotificationsFromServer();
        return true;
    }

    private boolean registerForPush(JSONObject options)
    {
        GCMManagerHelper.initiateRegistrationProcess(cordova.getActivity(), new GCMManagerHelper.IGCMRegistrationCallback()
        {
            @Override
            public void onRegistered(String registrationId)
            {
                evaluateJs("setDeviceId", String.format("\"%s\"", Util.getDeviceId()));
                // Here the id is passed as is, so a null id arrives as the quoted string "null".
                evaluateJs("setDeviceToken", String.format("\"%s\"", registrationId));
            }
        });
        return true;
    }

    private boolean registerForLocationUpdates(JSONObject options)
    {
        UpdateLocationService.StartUpdating(cordova.getActivity());
        return true;
    }

    private boolean addToPassbook(JSONObject options) throws JSONException
    {
        // For notificationId "42" this looks for "<root>/passbook-42.pkpass". If that file is
        // absent the action fails with error(-1).
        String fullPath = FileManager.pathToPassbookFile(options.getString("notificationId"));
        File pkfile = new File(fullPath);
        boolean result = false;
        if (pkfile.exists())
        {
            result = PassbookHelper.launchPassWallet(cordova.getActivity(), Uri.fromFile(pkfile), true);
        }
        return result;
    }

    private boolean trackAnalytics(JSONObject options) throws JSONException
    {
        String action = options.getString("action");
        String messageId = options.getString("mid");
        // Only "richDisplay" is tracked; other actions succeed with no effect.
        if ("richDisplay".equals(action))
        {
            NotificationManager.Instance().trackMessageOpened(messageId);
        }
        return true;
    }

    private void evaluateJs(final String function, final String parameters)
    {
        // Names that fail the pattern are dropped silently, so only a bare function reference is
        // ever placed in the URL.
        if (function == null || !FUNCTION_NAME_PATTERN.matcher(function).matches())
        {
            return;
        }
        // loadUrl must run on the UI thread, and Cordova may call execute on another thread.
        cordova.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Produces a URL such as "javascript:app.onCount(3)". Each "%" becomes
                        // "%25" so the load does not read it as a URL escape.
                        String invocationString = String.format("javascript:%s(%s)", function,
                                parameters == null ? null : parameters.replace("%", "%25"));
                        webView.loadUrl(invocationString);
                    }
                }
        );

    }

    private Map<String, String> convertMessageToMap(Message message, String dateFormat)
    {
        Map<String, String>  result = new HashMap<>();

        Date currentDate = new Date();

        // Now minus one day; only its date part matters below.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        // Comparing yyyy-MM-dd strings ignores time of day. A message from 23:50 yesterday shows
        // "Yesterday" even at 00:10 today.
        DateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String createdDay = dayFormatter.format(message.dateCreated);

        // Older messages use the given pattern, such as "Mar 5" for "MMM d" in the default locale.
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        String dateString = formatter.format(message.dateCreated);

        if (createdDay.equals(dayFormatter.format(currentDate)))
        {
            dateString = "Today";
        }
        else if (createdDay.equals(dayFormatter.format(yesterday.getTime())))
        {
            // Creation date lies on the calendar day before today
            dateString = "Yesterday";
        }

        result.put("id", String.valueOf(message.itemId));


        result.put("type", String.valueOf(message.inbox));
        result.put("date", dateString);
        result.put("read", String.valueOf(message.isRead));
        result.put("subject", message.subject);
        result.put("actionData", message.actionLabel);

        String escapedContent = checkAndFixContent(message.content);

        result.put("content", escapedContent);

        Metadata thumbnail = null;
        List<Metadata> metadataList = message.metadataList();
        // The first Thumbnail entry wins; later ones are ignored.
        for (Metadata item : metadataList)
        {
            Metadata.MetadataItemType itemType = Metadata.MetadataItemType.fromString(item.itemType);
            if (itemType == Metadata.MetadataItemType.Thumbnail)
            {
                thumbnail = item;
                break;
            }
        }

        if (thumbnail != null)
        {
            result.put("thumbnail", TextUtils.isEmpty(thumbnail.pathLocal) ? thumbnail.pathRemote : String.format("file://%s", thumbnail.pathLocal));
        }
        // A message counts as failed when it is not downloaded, or when checkAndFixContent changed
        // its content (at least one image replaced). Null content also counts, because "" does not
        // equal null.
        boolean isFailed = false; // Failed flag is default;
        if (!message.isDownloaded)
        {
            isFailed = true;
        }

        if (!isFailed)
        {
            isFailed = !escapedContent.equals(message.content);
        }

        result.put("failed", String.valueOf(isFailed));

        return result;
    }

    private String checkAndFixContent(String content)
    {
        String result = content == null ? "" : content;

        String noImageLink = "skin/image/no-image.png";
        // Captures the src value when the closing quote is followed by a space and "s". In <img
        // class="x" src="a/b.png" style="..."> it captures "a/b.png". Tags in any other shape are
        // left alone.
        Pattern imgSrcPattern = Pattern.compile("<img.+?src=\\\"(.+?)\\\" s");

        Matcher matcher = imgSrcPattern.matcher(result);
        // Online state is read once for the whole content.
        boolean shouldReplaceRemoteImages = !Util.isOnline(cordova.getActivity());

        // The matcher scans the original text while result is rewritten. replace swaps every
        // identical tag at once, so repeated copies of a tag are handled on its first match.
        while (matcher.find())
        {
            String urlLink = matcher.group(1);
            // Any link containing "http" counts as remote. It is swapped for the placeholder only
            // when offline and is never checked on disk.
            if (urlLink.contains("http"))
            {
                if (shouldReplaceRemoteImages)
                {
                    result = result.replace(matcher.group(), matcher.group().replace(urlLink, noImageLink));
                }
                continue;
            }

            // Every other link is treated as a local path and replaced when no file exists there.
            boolean fileExist = FileManager.isFileExist(urlLink);
            if (!fileExist)
            {
                result = result.replace(matcher.group(), matcher.group().replace(urlLink, noImageLink));
            }
        }

        return  result;
    }

}
