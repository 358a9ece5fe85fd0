/*
 * Follows push messages from their arrival to the inbox the page shows. message builds a
 * server-side message whose thumbnail and pass file are served by the test server, so each message
 * should yield two Metadata rows; metadata and filesLocal read those rows to tell when the
 * downloads are done. Each test saves the acid first, because the test server stores messages per
 * acid and the delivered, clicked and deleting reports carry it. inbox asks loadMessages to call
 * back into the page and parses that call's argument.
 */
package com.evdeto.general.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.activeandroid.query.Select;
import com.evdeto.AppTestBase;
import com.evdeto.MainActivity;
import com.evdeto.general.FileManager;
import com.evdeto.general.db.DataManager;
import com.evdeto.general.db.Message;
import com.evdeto.general.db.Metadata;

import java.io.File;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushJobsTest extends AppTestBase
{
    /**
     * A1 matches the key that messages are added under and the acid in the report URLs checked
     * below.
     */
    private static final String ACID = "[{id:'A1'}]";

    private JSONObject message(String id) throws Exception
    {
        // The served files are named from the id; for example, id 1 serves thumb1.png and pass1.
        return new JSONObject().put("msg_id", id).put("body", "Hi " + id).put("type", 2).put("badge", 1)
                .put("content", "plain").put("rich", "rich " + id)
                .put("thumbnails", server.addFile("thumb" + id + ".png", new byte[]{1}))
                .put("metadata", new JSONObject().put("passkit", new JSONObject().put("id", "p" + id)
                        .put("url", server.addFile("pass" + id, new byte[]{2}))));
    }

    private List<Metadata> metadata()
    {
        return new Select().from(Metadata.class).execute();
    }

    private boolean filesLocal()
    {
        // Also returns true when there are no rows, so callers pair it with a count check.
        for (Metadata item : metadata())
        {
            if (item.pathLocal == null)
            {
                return false;
            }
        }
        return true;
    }

    /** The first message the page's loadMessages callback gets. */
    private JSONObject inbox() throws Exception
    {
        exec("ApplicationFacade", "loadMessages", "[{callback:'show'}]");
        List<String> calls = jsCalls("show");
        // Takes the latest show call, since each inbox call adds one. The call reads
        // javascript:show( followed by a JSON array and a closing parenthesis, and the substring
        // keeps only the array.
        String call = calls.get(calls.size() - 1);
        return new JSONArray(call.substring("javascript:show(".length(), call.length() - 1)).getJSONObject(0);
    }

    @Test
    public void pushIsNotifiedStoredWithItsFilesDeliveredAndBadged() throws Exception
    {
        startApp();
        exec("ApplicationFacade", "saveAcid", ACID);
        server.addMessage("A1", message("1"));
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier service starts, so the next started service is the one this broadcast
        // causes.
        shadowOf(app).clearStartedServices();
        // Every extra is a string, including flags and numbers such as should_save 1 and badge 1.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obnotra")
                .putExtra("android_subject", "News").putExtra("body", "Hi 1").putExtra("msg_id", "1")
                .putExtra("should_save", "1").putExtra("is_rich", "1").putExtra("type", "2").putExtra("badge", "1"));
        settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds the service from the
        // captured intent and runs handleIntent itself.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        // The wait needs both metadata rows with local paths, plus the delivered report for this
        // acid and message.
        await(() -> metadata().size() == 2 && filesLocal() && !server.requestsTo("/Delivered?acid=A1&msg_id=1").isEmpty());

        Notification notification = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle());
        assertEquals("Hi 1", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The stored content is the server's rich text, not the push's plain content field.
        assertEquals("rich 1", DataManager.Instance().getMessage("1").content);
        assertTrue(new File(FileManager.pathToPassbookFile("1")).exists());
        assertTrue(new File(FileManager.pathToFileWithName("thumb1.png")).exists());
        // There must be exactly one thumbnail row for the message, and it must point at the
        // downloaded file.
        List<Metadata> thumbnails = DataManager.Instance().getMetadataForMessage("1", Metadata.MetadataItemType.Thumbnail);
        assertEquals(FileManager.pathToFileWithName("thumb1.png"), thumbnails.get(0).pathLocal);
        assertEquals(1, thumbnails.size());
        assertTrue(jsCalls("updateBadge").contains("javascript:updateBadge(1)"));
    }

    @Test
    public void syncPullsMissedMessagesAndRemovesDeletedOnesWithTheirMetadata() throws Exception
    {
        startApp();
        server.addMessage("A1", message("1"));
        server.addMessage("A1", message("2"));
        exec("ApplicationFacade", "saveAcid", ACID);
        // Saving the acid alone pulls both server messages, two metadata rows each, without any
        // push.
        await(() -> DataManager.Instance().getMessagesCount() == 2 && metadata().size() == 4);

        server.removeMessage("A1", "2");
        // Message 2 is taken off the server and listed as deleted, so the next sync must drop it
        // locally and confirm the deletion.
        server.addDeleted("A1", "2");
        exec("ApplicationFacade", "checkMissedNotifications", "[{}]");
        await(() -> !server.requestsTo("/confirmDeleting").isEmpty());
        // The confirmation carries the id as deletedId[] in URL-encoded form, which gives
        // deletedId%5B%5D=2.
        assertTrue(server.requestsTo("/confirmDeleting").get(0).endsWith("deletedId%5B%5D=2"));
        assertNull(DataManager.Instance().getMessage("2"));
        assertNotNull(DataManager.Instance().getMessage("1"));
        // Only message 1's two metadata rows remain, so the deleted message's rows went with it.
        assertEquals(2, metadata().size());
    }

    @Test
    public void inboxActions() throws Exception
    {
        startApp();
        server.addMessage("A1", message("1"));
        exec("ApplicationFacade", "saveAcid", ACID);
        await(() -> metadata().size() == 2 && filesLocal());

        JSONObject shown = inbox();
        assertEquals("1", shown.get("id"));
        assertEquals("2", shown.get("type"));
        // A message received today is dated Today, and flags such as read and failed come back as
        // strings.
        assertEquals("Today", shown.get("date"));
        assertEquals("false", shown.get("read"));
        assertEquals("Hi 1", shown.get("subject"));
        assertEquals("rich 1", shown.get("content"));
        assertEquals("file://" + FileManager.pathToFileWithName("thumb1.png"), shown.get("thumbnail"));
        assertEquals("false", shown.get("failed"));

        // A missing local image shows the placeholder, a remote one too when offline; images are left as they are.
        String thumb = FileManager.pathToFileWithName("thumb1.png");
        String gone = FileManager.pathToFileWithName("gone.png");
        Message stored = DataManager.Instance().getMessage("1");
        // Three images: a remote one, a local path with no file behind it, and the existing
        // thumbnail after a line break.
        stored.content = "<img src=\"http://h/a.png\" style=\"w\"><img src=\"" + gone + "\" style=\"w\">\n<img src=\"" + thumb + "\" style=\"w\">";
        stored.save();
        // Only the missing local image becomes the placeholder. The remote image, shown while
        // online, and the existing file stay as written.
        String fixed = stored.content.replace(gone, "skin/image/no-image.png");
        shown = inbox();
        assertEquals(fixed, shown.get("content"));
        assertEquals("true", shown.get("failed"));
        // Showing the inbox neither rewrote the thumbnail file nor created the missing one.
        assertEquals(1, new File(thumb).length());
        assertFalse(new File(gone).exists());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the remote image becomes the placeholder too.
        assertEquals(fixed.replace("http://h/a.png", "skin/image/no-image.png"), inbox().get("content"));

        exec("ApplicationFacade", "loadNewMessagesCount", "[{callback:'count'}]");
        assertTrue(jsCalls("count").contains("javascript:count(1)"));
        exec("ApplicationFacade", "markRead", "[{id:'1'}]");
        assertEquals(0, DataManager.Instance().getUnreadMessagesCount());
        List<String> badges = jsCalls("updateBadge");
        // Marking the message read sends a badge of zero as the latest badge call.
        assertEquals("javascript:updateBadge(0)", badges.get(badges.size() - 1));
        exec("ApplicationFacade", "update", "[{id:'1',actionData:'go'}]");
        assertEquals("go", DataManager.Instance().getMessage("1").actionLabel);

        // An unknown id fails in the background, so its result is awaited. An empty id fails with
        // the same message, and execute still returns true.
        Results missing = exec("ApplicationFacade", "reload", "[{id:'9'}]");
        await(() -> missing.last() != null);
        assertEquals("\"Notification reload error\"", missing.last());
        Results empty = new Results();
        assertTrue(appView.pluginManager.getPlugin("ApplicationFacade").execute("reload", new JSONArray("[{id:''}]"), empty));
        assertEquals("\"Notification reload error\"", empty.last());
        // A richDisplay measure is expected to report a click for this acid and message.
        exec("ApplicationFacade", "measure", "[{action:'richDisplay',mid:'1'}]");
        await(() -> !server.requestsTo("/Clicked?acid=A1&msg_id=1").isEmpty());
    }

    @Test
    public void failedRichDownloadIsFlaggedUntilReloadUpdatesTheSameRowWithoutSecondMetadata() throws Exception
    {
        startApp();
        exec("ApplicationFacade", "saveAcid", ACID);
        JSONObject push = new JSONObject("{msg_id:'1',should_save:true,is_rich:true,body:'Hi 1',type:2}");
        // The push is processed with rich set while the server has no message for it, so the row
        // is stored without rich content and shown as failed.
        NotificationManager.Instance().processNotification(push, false);
        await(() -> DataManager.Instance().getMessage("1") != null);
        assertEquals("true", inbox().get("failed"));

        server.addMessage("A1", message("1"));
        Results reload = exec("ApplicationFacade", "reload", "[{id:'1'}]");
        // Waits until the reload has answered and both metadata rows exist.
        await(() -> reload.last() != null && metadata().size() == 2);
        assertEquals(PluginResult.Status.OK.ordinal(), reload.results.get(0).getStatus());
        NotificationManager.Instance().processNotification(push, false);
        // The wait counts three rich requests in all. The message count stays at one and the
        // metadata count at two, so the same row was updated.
        await(() -> server.requestsTo("GetRichMsgByAcId").size() == 3);
        assertEquals(1, DataManager.Instance().getMessagesCount());
        assertEquals(2, metadata().size());
        assertEquals("false", inbox().get("failed"));
    }
}
