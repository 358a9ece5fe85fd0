/*
 * Drives the ApplicationFacade and MediaDownloaderPlugin actions that the page calls through the
 * Cordova bridge, and checks the answers the page gets back. answer turns the first plugin result
 * into a plain string by parsing it as a one-element JSON array, so a quoted string loses its
 * quotes. The media tests build lists on the test server with list and item, send each list URL to
 * updateMedia, and then wait for DataManager to show the downloaded files.
 */
package com.evdeto.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.evdeto.AppTestBase;
import com.evdeto.general.db.DataManager;
import com.evdeto.general.db.MediaFile;
import com.evdeto.general.utils.Util;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppActionsTest extends AppTestBase
{
    private static final String PKPASS = "application/vnd.apple.pkpass";

    /** What the page gets: the first result, as the bridge ignores later ones. */
    private String answer(String service, String action, String args) throws Exception
    {
        // The brackets let JSONArray parse any bare JSON value; for example a message of "OK"
        // comes back as OK, and -1 comes back as -1.
        return new JSONArray("[" + exec(service, action, args).results.get(0).getMessage() + "]").get(0).toString();
    }

    private String addToPassbook(String id) throws Exception
    {
        return answer("ApplicationFacade", "addToPassbook", "[{\"notificationId\":\"" + id + "\"}]");
    }

    @Test
    public void addToPassbook() throws Exception
    {
        startApp();
        File pass = FileManager.getFileForPath(FileManager.pathToPassbookFile("5"));
        // Id 6 gets -1 and starts no activity. Id 5, whose pass path was fetched above, also gets
        // -1 while no app can view the pkpass type, but it opens a market link.
        assertEquals("-1", addToPassbook("6"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("-1", addToPassbook("5"));
        assertEquals(Uri.parse("market://details?id=com.attidomobile.passwallet"), shadowOf(activity).getNextStartedActivity().getData());
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.viewer";
        // Registers a viewer for exactly the view intent the action is expected to send, the pass
        // file URI with the pkpass type; with it in place the answer turns to OK.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pass), PKPASS), viewer);
        assertEquals("OK", addToPassbook("5"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(pass), view.getData());
        assertEquals(PKPASS, view.getType());
    }

    @Test
    public void pushAndDeviceActions() throws Exception
    {
        startApp();
        exec("ApplicationFacade", "registerForPush", "[{}]");
        // Asks the messaging API for the token directly, with the same sender id resource, so the
        // expected page call can be built before waiting for it.
        String token = GoogleCloudMessaging.getInstance(activity).register(activity.getString(Util.getResourcesId("gcm_sender_identifier", "string")));
        await(() -> jsCalls("setDeviceToken").contains("javascript:setDeviceToken(\"" + token + "\")"));
        assertTrue(jsCalls("setDeviceId").contains("javascript:setDeviceId(\"" + Util.getDeviceId() + "\")"));
        assertEquals("true", answer("ApplicationFacade", "checkPushState", "[{}]"));
        // The expected class is built from the OS release with its dots turned into dashes; for
        // example, release 8.1.0 gives x-android-8-1-0.
        assertEquals("x-android-" + Build.VERSION.RELEASE.replace('.', '-'), answer("ApplicationFacade", "getDensityClass", "[{}]"));
    }

    private String media(String action, String args) throws Exception
    {
        return answer("MediaDownloaderPlugin", action, args);
    }

    private String list(String name, String video, String audio) throws Exception
    {
        // Registers a list on the test server under the given name and returns its URL. The keys
        // are unquoted, which org.json accepts.
        return server.addMediaList(name, new JSONObject("{data:{video:[" + video + "],audio:[" + audio + "]}}"));
    }

    private String item(int id, String file, boolean first)
    {
        // Each item's link is a served file whose content is its own name, so reading a saved file
        // back shows which item it came from.
        return String.format("{id:%d,link:'%s',is_first_play:%b}", id, server.addFile(file, file.getBytes()), first);
    }

    @Test
    public void mediaFollowsTheListAndAnswersPaths() throws Exception
    {
        startApp();
        // An empty list URL is refused with -1. Before any list is stored there is no first video,
        // and the answer is undefined.
        assertEquals("-1", media("updateMedia", "['']"));
        assertEquals("undefined", media("getFirstMediaPath", "['video']"));
        DataManager data = DataManager.Instance();
        assertEquals("OK", media("updateMedia", "['" + list("1", item(1, "v1", true) + "," + item(2, "v2", false), item(3, "a1", true)) + "']"));
        // Downloads run in the background. The wait covers items 3 and 1, the ones marked first
        // play.
        await(() -> data.getMediaFile("3") != null && !data.getMediaFile("3").pathLocal.isEmpty() && !data.getMediaFile("1").pathLocal.isEmpty());
        String v1 = FileManager.pathToFileWithName("v1");
        assertEquals("v1", new String(Files.readAllBytes(new File(v1).toPath())));
        assertEquals(v1, media("getFirstMediaPath", "['video']"));
        // While the device is online, an item without a local copy is answered with its remote
        // link. With no active network, the same request falls back to the first video's local
        // path, and an unknown id gets an empty string.
        assertEquals(data.getMediaFile("2").pathRemote, media("getMediaPathById", "['x','2']"));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(v1, media("getMediaPathById", "['x','2']"));
        assertEquals("", media("getMediaPathById", "['x','9']"));

        // The audio file is served only after its first download failed.
        String second = list("2", item(1, "v1b", true), "{id:4,link:'" + server.baseUrl() + "/files/late',is_first_play:true}");
        // The second list keeps id 1 with a new file, drops items 2 and 3, and adds audio item 4,
        // whose link is not served yet. The first update must try item 4 and fail, which leaves
        // its pathLocal null.
        media("updateMedia", "['" + second + "']");
        await(() -> !data.getMediaFile("1").pathLocal.isEmpty() && !server.requestsTo("/files/late").isEmpty());
        assertNull(data.getMediaFile("4").pathLocal);
        server.addFile("late", "a4".getBytes());
        // Sending the same list again retries item 4, now that its file is served.
        media("updateMedia", "['" + second + "']");
        await(() -> data.getMediaFile("4").pathLocal != null);
        assertEquals("a4", new String(Files.readAllBytes(new File(data.getMediaFile("4").pathLocal).toPath())));
        assertEquals(FileManager.pathToFileWithName("v1b"), data.getMediaFile("1").pathLocal);
        // Once the second list is processed, the replaced and dropped items have lost both their
        // rows and their local files.
        assertFalse(new File(v1).exists());
        assertNull(data.getMediaFile("2"));
        assertNull(data.getMediaFile("3"));
        assertFalse(new File(FileManager.pathToFileWithName("a1")).exists());
    }

    @Test
    public void mediaFileRefillKeepsIdAndLocalCopyOfSameLink() throws Exception
    {
        startApp();
        MediaFile file = new MediaFile(new JSONObject("{id:1,link:'http://h/a',is_first_play:true,type:'audio'}"));
        file.pathLocal = FileManager.getFileForPath(FileManager.pathToFileWithName("a")).getPath();
        file.fillFromJson(new JSONObject("{id:2,link:'http://h/a',is_first_play:false,type:'audio'}"));
        // On a refill with the same link, the first id and the local copy stay, while the
        // first-play flag follows the new JSON.
        assertEquals(Integer.valueOf(1), file.itemId);
        assertTrue(new File(file.pathLocal).exists());
        assertFalse(file.isFirstPlay);
    }
}
