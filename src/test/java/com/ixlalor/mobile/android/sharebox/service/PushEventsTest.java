/*
 * Checks how the app reacts to server pushes. It covers FCM token registration and messages
 * handled by FcmListenerService, websocket events during a share import, and media button presses
 * reaching the audio player service. Each test logs in through the test base and then drives
 * Android components directly. Results are read from posted notifications, the account's server
 * state, listeners on the events monitor, or private fields of the player service. The main looper
 * is advanced by hand wherever the app delays work.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FilePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.push.FcmListenerService;
import com.ixlalor.mobile.android.sharebox.service.android.PlayerAudioService;
import com.ixlalor.mobile.android.sharebox.service.receiver.PlayerBroadcastReceiver;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.AccountModificationEvent;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.ShareImportStateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (FcmListenerService), websocket events and the media buttons. */
@RunWith(RobolectricTestRunner.class)
public class PushEventsTest extends ServiceTestBase {

    /**
     * Builds a message payload from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void newTokenIsRegisteredOnTheServer() {
        login();
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        // Token handling runs in the background, so the test waits until preferences report the
        // token as pushed.
        fcm.onNewToken("token-1");
        waitFor(() -> app().getPreferencesService().isFCMTokenPushed());
        assertEquals("token-1", app().getPreferencesService().getFCMToken());
        // The server account must now list the token among its push ids.
        assertTrue(account.pushIds.containsValue("token-1"));
    }

    @Test
    public void messagesOfTypes123AreNotified() {
        login();
        // Messages are shown only when userId equals the logged-in user's id written as a string.
        String me = String.valueOf(account.userId);
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(data("userId", me, "type", "1", "itemId", "345", "success", "true", "toImport", "3", "imported", "3")));
        // Read without waiting, so the message must be fully handled before onMessageReceived
        // returns.
        Notification imported = notification(25031420);
        assertEquals(app().getString(R.string.SHARE_IMPORT_FINISHED_SUCCESS), imported.extras.getCharSequence(Notification.EXTRA_TEXT));
        // itemId arrives as the string 345 and must reach the intent as the int 345.
        assertEquals(345, shadowOf(imported.contentIntent).getSavedIntent().getIntExtra("EXTRA_PARENT_ID", 0));

        // The text must name both the modifier and the folder.
        fcm.onMessageReceived(new RemoteMessage(data("userId", me, "type", "2", "itemId", "346", "modifierName", "Bob", "folderName", "Trip", "nbElements", "4")));
        assertTrue(text(notification(25031421)).contains("Bob"));
        assertTrue(text(notification(25031421)).contains("Trip"));

        fcm.onMessageReceived(new RemoteMessage(data("userId", me, "type", "3", "shareId", "77", "sharedFolder", "Plans", "shareCreator", "Bob", "shareKey", "k1")));
        // The invitation notification's id is the String hash of the share id, so each share gets
        // its own notification.
        Notification invitation = notification("77".hashCode());
        assertEquals(app().getString(R.string.LINK_TO_MY_ACCOUNT), invitation.actions[0].title);
        Intent link = shadowOf(invitation.actions[0].actionIntent).getSavedIntent();
        assertEquals("77", link.getStringExtra("EXTRA_LINK_SHARE_ID"));
        assertEquals("k1", link.getStringExtra("EXTRA_LINK_SHARE_KEY"));
        // Only the action's intent asks for automatic linking; the body intent must not carry that
        // flag.
        assertTrue(link.getBooleanExtra("EXTRA_LINK_SHARE_AUTO_LINK", false));
        assertFalse(shadowOf(invitation.contentIntent).getSavedIntent().hasExtra("EXTRA_LINK_SHARE_AUTO_LINK"));

        // Not for this user, or a field missing: nothing is shown.
        notifications().cancelAll();
        fcm.onMessageReceived(new RemoteMessage(data("userId", "999", "type", "1", "itemId", "1", "success", "true", "toImport", "1", "imported", "1")));
        // Type 2 without modifierName is the missing-field case.
        fcm.onMessageReceived(new RemoteMessage(data("userId", me, "type", "2", "itemId", "346", "folderName", "Trip", "nbElements", "4")));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void websocketEventsOfAShareImport() throws Exception {
        // Server-side setup before login: a Holiday folder under root holding two files.
        int folder = server.addFolder(account, account.rootId, "Holiday");
        server.addFile(account, folder, "a.txt", "a".getBytes());
        server.addFile(account, folder, "b.txt", "b".getBytes());
        wifi(true); // on Wi-Fi Files refreshes by itself (else a "folder modified" snackbar offers it)
        MainActivity main = login();
        List<ShareImportStateEvent> progress = new ArrayList<>();
        // Both listeners are attached before the import starts, so no event is lost.
        app().getEventsMonitorService().addShareImportProgressListener(progress::add);
        List<AccountModificationEvent> changes = new ArrayList<>();
        app().getEventsMonitorService().addAccountModificationListener(changes::add);
        waitFor(() -> app().getWebSocketService().isConnected());
        ShareByLinkCreation creation = new ShareByLinkCreation();
        creation.itemIds = Collections.singletonList(folder);
        ItemLink link = app().getOperationService().executeOperationSynchronous(
                app().getOperationFactory().createShareByLinkOperation(creation, ShareByLinkOperation.ShareLinkType.ITEM));
        // The share key is the link's last path segment, e.g. a URL ending in /abc gives abc.
        String key = link.url.substring(link.url.lastIndexOf('/') + 1);
        // The result listener does nothing; progress is followed through the websocket listener
        // instead.
        app().getOperationService().importShare(key, new BaseOperationResultListener<Boolean>());

        // Waits until the latest progress event is marked finished, since earlier events can
        // report partial counts.
        waitFor(() -> !progress.isEmpty() && progress.get(progress.size() - 1).isFinished);
        ShareImportStateEvent last = progress.get(progress.size() - 1);
        assertEquals(2, last.totalFilesCount);
        assertEquals(2, last.doneFilesCount);
        assertEquals(0, app().getShareImportStateHolder().total()); // finished imports leave the Transfer Center count

        // ACCOUNT_MODIFICATION on the shown folder: Files refreshes after 2 s of quiet and shows the new folder.
        FilePhoneFragment files = fragment(main, FilePhoneFragment.class);
        ListView list = files.getView().findViewById(R.id.listViewItems);
        waitFor(() -> !changes.isEmpty());
        // The modification is reported on root, the folder Files is showing.
        assertEquals(account.rootId, changes.get(changes.size() - 1).id);
        // Three seconds of looper time covers the quiet period, so the delayed refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The second row must carry the name given to the new folder, with two files.
        assertEquals("Holiday (2)", ((Item) list.getAdapter().getItem(1)).name);
    }

    private <T> T get(PlayerAudioService player) throws Exception {
        // Reads the private dataSource field. The caller picks the type, as the media next check
        // does with a type witness.
        return field(player, "dataSource");
    }

    private static Intent mediaButton(int keyCode) {
        // Only a key-down event is sent.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Presses a media button and hands the resulting start to the running player. */
    private static void press(PlayerAudioService player, int keyCode) {
        PlayerBroadcastReceiver receiver = new PlayerBroadcastReceiver();
        receiver.onReceive(app(), mediaButton(keyCode));
        // For the headset hook, the main looper is advanced 400 ms before looking for the started
        // service, so any delayed handling of that key runs first.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The start must target PlayerAudioService. The test then delivers that intent to the
        // running player by hand.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(PlayerAudioService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 2, as a second start after the one that launched the player.
        player.onStartCommand(start, 0, 2);
        // Runs whatever the player posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaButtonsDriveThePlayer() throws Exception {
        // Every data source reports a 60000 ms duration and prepares with no delay, so the
        // three-byte files play in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server.addFile(account, account.rootId, "one.mp3", new byte[] {1, 2, 3});
        server.addFile(account, account.rootId, "two.mp3", new byte[] {4, 5, 6});
        MainActivity main = login();
        FilePhoneFragment files = fragment(main, FilePhoneFragment.class);
        ListView list = files.getView().findViewById(R.id.listViewItems);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Position 0 is one.mp3; the view argument is passed as null.
        list.getOnItemClickListener().onItemClick(list, null, 0, 0); // tap on one.mp3
        // The tap starts the player service, which the test runs and keeps so it can drive it
        // directly.
        PlayerAudioService player = runStartedService(PlayerAudioService.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The private mediaPlayer field is read to check the playing state after each press.
        MediaPlayer mp = field(player, "mediaPlayer");
        assertTrue(mp.isPlaying());

        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(mp.isPlaying());
        press(player, KeyEvent.KEYCODE_HEADSETHOOK); // one press: play/pause
        assertTrue(mp.isPlaying());
        // Next must move to two.mp3 and keep playing.
        press(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(mp.isPlaying());
        assertEquals("two.mp3", this.<com.ixlalor.mobile.android.sharebox.ui.audio.AudioDataSource>get(player).current().name);
        press(player, KeyEvent.KEYCODE_MEDIA_STOP);
        // Stop must make the service stop itself and remove notification 101.
        assertTrue(shadowOf(player).isStoppedBySelf());
        assertNull(notification(101));
    }
}
