/*
 * Robolectric end-to-end tests of the gallery: each test seeds a local HTTP server with folders
 * and files built in memory (one-colour JPEGs carrying an EXIF date and optional GPS, noise PNGs,
 * random bytes used as videos and songs), logs in, then drives the real activities, fragments and
 * services through clicks, menus, key events and broadcasts. It checks both the screens and what
 * the server holds afterwards. Robolectric only records the activities and services that get
 * started, so the helpers take each recorded intent and build the next component from it. State
 * that outlives a test in the JVM, such as the ORMLite helper and the media router callbacks, is
 * emptied before use.
 */
package com.ixlalor.mobile.android.sharebox.gallery;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaRouter;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;
import com.ixlalor.mobile.android.sharebox.AppTestBase;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.DiaporamaActivity;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.VideoStreamActivity;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemForOneMonthDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.SearchItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.file.FilePropertiesActivity;
import com.ixlalor.mobile.android.sharebox.activity.gallery.fragment.GalleryFragment;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.SettingsActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.gallery.SettingsGalleryActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.ShareMailFileActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.cast.GoogleCastManager;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncService;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.db.DatabaseHelper;
import com.ixlalor.mobile.android.sharebox.service.android.NotificationId;
import com.ixlalor.mobile.android.sharebox.service.android.PlayerAudioService;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.service.receiver.PlayerBroadcastReceiver;
import com.ixlalor.mobile.android.sharebox.ui.dialog.ShareLinkDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.layout.AdvFlowLayout;
import com.ixlalor.mobile.android.sharebox.ui.token.TokenEditText;
import com.ixlalor.mobile.android.sharebox.ui.video.VideoView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts from a fresh login, so the gallery, selection and slideshow helpers below
 * depend on main having been set by openGallery or login first.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestBase {

    /**
     * Must be the authority the gallery sync adapter is registered under. The preload test uses it
     * both to read the recorded sync request and to start the adapter, so the two must match.
     */
    private static final String SYNC_AUTHORITY = "com.ixlalor.picsbox.gallery.stub.provider";

    /**
     * Activity from the latest login. gallery(), started() and selectionMenu() read it, so they
     * only work after a login in the same test.
     */
    private MainActivity main;

    /**
     * ORMLite's OpenHelperManager keeps its helper in a static field, so the database of an earlier test in this
     * JVM is still there: empty it as a logout does.
     */
    @Before
    public void clearDatabaseOfEarlierTests() {
        // Clearing goes through the shared helper, so it also empties tables filled by a test that
        // ran earlier in the same JVM.
        OpenHelperManager.getHelper(app(), DatabaseHelper.class).clearDatabase();
        // Pairs the getHelper above with a release, so this setup does not leave an extra
        // reference counted against the helper.
        OpenHelperManager.releaseHelper();
    }

    // ---- browse (4.1) ----

    @Test
    public void browseAlbumsTimelineAndMonth() throws Exception {
        // Holidays has only 2 pictures and would be hidden by the default small-album filter.
        showSmallAlbums();
        int holidays = server.addFolder(account, account.rootId, "Holidays");
        int work = server.addFolder(account, account.rootId, "Work");
        server.addFile(account, holidays, "beach.jpg", jpeg(0xff0000, "2020:07:14 10:00:00", null));
        server.addFile(account, holidays, "sea.jpg", jpeg(0x0000ff, "2020:07:15 10:00:00", null));
        // Thirteen pictures, all in March 2019: i % 9 cycles the day through 1..9. Thirteen is one
        // more than the 12 cells a month row shows, which produces the "+1" cell checked below.
        for (int i = 0; i < 13; i++) {
            server.addFile(account, work, "w" + i + ".jpg", jpeg(0x00ff00, "2019:03:0" + (1 + i % 9) + " 10:00:00", null));
        }
        GridView grid = openGallery();
        // Albums come in name order: Holidays, then Work.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Holidays", album(grid, 0).name);
        assertEquals(2, (int) album(grid, 0).imageCount);
        assertEquals("Work", album(grid, 1).name);

        // an album shows its pictures
        grid.performItemClick(null, 0, 0);
        // A count of 2 alone would also match the album list, so the check also requires the first
        // entry to be an Item.
        waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getAdapter().getItem(0) instanceof Item);
        assertEquals("Holidays", ((TextView) gallery().getView().findViewById(R.id.textViewCurrentDir)).getText().toString());
        main.onBackPressed();
        // Back at the album level, the same count of 2 is told apart by the Album type.
        waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getAdapter().getItem(0) instanceof Album);

        // sort by photo date: the timeline, one row per month, newest first
        shadowOf(main).clickMenuItem(R.id.menu_sort_photo_date);
        // Both rows exist: July 2020 comes before March 2019, newest first.
        waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getAdapter().getItem(0) instanceof AlbumItemsByMonth);
        assertEquals("DATE", app().getApplicationPreference().albumSortType());
        AlbumItemsByMonth july = (AlbumItemsByMonth) grid.getAdapter().getItem(0);
        AlbumItemsByMonth march = (AlbumItemsByMonth) grid.getAdapter().getItem(1);
        assertEquals("202007", july.date);
        assertEquals(2, july.items.size());
        // Thirteen pictures with 12 shown leaves hasMore set and one hidden item.
        assertTrue(march.hasMore);
        assertEquals(1, march.hiddenItemsCount);
        // the month rows lay their cells out in an AdvFlowLayout: 12 pictures and the "+1" cell
        layout(grid);
        AdvFlowLayout marchRow = grid.getChildAt(1).findViewById(R.id.flowLayoutItems);
        assertEquals(13, marchRow.getChildCount());
        assertEquals("+1", ((TextView) marchRow.getChildAt(12).findViewById(R.id.textViewCount)).getText().toString());
        // The fifth cell sits lower than the first, which proves the flow layout wrapped onto a
        // second line and gave the row a height.
        assertTrue(marchRow.getHeight() > 0 && marchRow.getChildAt(4).getTop() > marchRow.getChildAt(0).getTop());

        // a picture of the timeline opens the slideshow on that month
        AdvFlowLayout julyRow = grid.getChildAt(0).findViewById(R.id.flowLayoutItems);
        // Clicking the second July cell opens beach.jpg, so the cells within a month run newest
        // first (sea.jpg is dated the 15th, beach.jpg the 14th).
        julyRow.getChildAt(1).performClick();
        Intent intent = started();
        assertTrue(source(intent) instanceof ItemForOneMonthDiaporamaSource);
        // The one-month source holds exactly the 2 July pictures.
        assertEquals("beach.jpg", diaporama(intent, 2).getSupportActionBar().getTitle().toString());

        // the "+1" cell drills down into the whole month
        marchRow.getChildAt(12).performClick();
        // Drilling down replaces the timeline with all 13 pictures of the month as Items, with
        // "March 2019" as the header.
        waitFor(() -> grid.getAdapter().getCount() == 13 && grid.getAdapter().getItem(0) instanceof Item);
        assertEquals("March 2019", ((TextView) gallery().getView().findViewById(R.id.textViewCurrentDir)).getText().toString());
        layout(grid);
        grid.getChildAt(0).performClick();
        intent = started();
        // After drilling down, the slideshow gets a static list of the 13 loaded items instead of
        // a month source.
        assertTrue(source(intent) instanceof StaticItemDiaporamaSource);
        diaporama(intent, 13);
    }

    /** Native graphics: the markers show the thumbnails through ImageView.setImageURI, which needs a real decoder. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapShowsGeotaggedPhotos() throws Exception {
        showSmallAlbums();
        int trip = server.addFolder(account, account.rootId, "Trip");
        // Both Paris photos carry identical coordinates, so they end up in one cluster. home.jpg
        // has no GPS and gets no marker.
        server.addFile(account, trip, "paris1.jpg", jpeg(0xff0000, "2021:05:01 10:00:00", new double[] {48.8584, 2.2945}));
        server.addFile(account, trip, "paris2.jpg", jpeg(0x00ff00, "2021:05:02 10:00:00", new double[] {48.8584, 2.2945}));
        server.addFile(account, trip, "rio.jpg", jpeg(0x0000ff, "2021:05:03 10:00:00", new double[] {-22.9519, -43.2105}));
        server.addFile(account, trip, "home.jpg", jpeg(0xffffff, "2021:05:04 10:00:00", null));
        // Sort › on a map: the GEO album sort, kept in the preferences
        GridView grid = openGallery();
        shadowOf(main).clickMenuItem(R.id.menu_sort_geo);
        assertEquals("GEO", app().getApplicationPreference().albumSortType());
        View view = gallery().getView();
        // Child 1 of the ViewSwitcher is the map page; child 0, checked at the end, is the grid.
        assertEquals(1, ((ViewSwitcher) view.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) view.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // two markers: the Paris cluster and Rio; the photo without GPS is left out
        waitFor(() -> map[0] != null && map[0].markers.size() == 2);
        // Marker order is not assumed. Rio is the marker with a negative latitude, and 1 - rio is
        // the index of the other marker.
        int rio = map[0].markers.get(0).getPosition().latitude < 0 ? 0 : 1;
        assertEquals(-22.9519, map[0].markers.get(rio).getPosition().latitude, 1e-4);
        assertEquals(-43.2105, map[0].markers.get(rio).getPosition().longitude, 1e-4);
        assertEquals(48.8584, map[0].markers.get(1 - rio).getPosition().latitude, 1e-4);
        // The map moved its camera exactly once to frame the markers.
        assertEquals(1, map[0].cameraUpdates.size());

        // a tap on the cluster shows its two photos, a tap on Rio that one
        tapMarker(map[0], 1 - rio);
        // The Paris cluster opens a slideshow of its two photos, starting on one of them.
        Intent intent = started();
        assertTrue(source(intent).selectedItem().name.startsWith("paris"));
        diaporama(intent, 2);
        tapMarker(map[0], rio);
        intent = started();
        // A single-photo marker yields a static source holding that one item.
        assertTrue(source(intent) instanceof StaticItemDiaporamaSource);
        assertEquals("rio.jpg", diaporama(intent, 1).getSupportActionBar().getTitle().toString());

        // Sort › by album name: back to the albums
        shadowOf(main).clickMenuItem(R.id.menu_sort_album_name);
        assertEquals(0, ((ViewSwitcher) view.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        // Only Trip exists, and it stays visible because showSmallAlbums disabled the small-album
        // filter.
        waitFor(() -> grid.getAdapter().getCount() == 1 && "Trip".equals(album(grid, 0).name));
    }

    /**
     * Runs with the default hide-small-albums setting on: there is no showSmallAlbums call, and
     * the first assertion checks the preference.
     */
    @Test
    public void filtersHideSmallAlbumsSmallPicturesAndGifs() throws Exception {
        int big = server.addFolder(account, account.rootId, "Big");
        int small = server.addFolder(account, account.rootId, "Small");
        // Five 256x256 PNGs of random pixels. Random pixels barely compress, so each stays large
        // (256*256*3 = 196,608 raw bytes). These are the only pictures that survive the size
        // filter later.
        for (int i = 0; i < 5; i++) server.addFile(account, big, "noise" + i + ".png", image("png", 256, i));
        server.addFile(account, big, "b.jpg", jpeg(0x102030, "2020:01:01 10:00:00", null));
        server.addFile(account, big, "anim.gif", image("gif", 8, 9));
        // Small has one picture and no video, so the default filter hides it.
        server.addFile(account, small, "s.jpg", jpeg(0x0, "2020:02:01 10:00:00", null));
        int clips = server.addFolder(account, account.rootId, "Clips");
        server.addFile(account, clips, "c1.jpg", jpeg(0x0, "2020:03:01 10:00:00", null));
        server.addFile(account, clips, "c2.jpg", jpeg(0x0, "2020:03:02 10:00:00", null));
        // The video keeps Clips listed even though it has fewer than 5 pictures.
        server.addFile(account, clips, "clip.mp4", noise(5000));
        // fewer than 5 pictures and no video: hidden by default
        assertTrue(app().getApplicationPreference().hideSmallAlbums());
        GridView grid = openGallery();
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Big", album(grid, 0).name);
        assertEquals("Clips", album(grid, 1).name);
        grid.performItemClick(null, 0, 0);
        // Unfiltered, Big lists all 7 files: the 5 PNGs, b.jpg and anim.gif.
        waitFor(() -> grid.getAdapter().getCount() == 7 && grid.getAdapter().getItem(0) instanceof Item);
        main.onBackPressed();
        waitFor(() -> grid.getAdapter().getItem(0) instanceof Album);

        // pictures under 100 KiB and GIF/BMP: hidden
        shadowOf(main).clickMenuItem(R.id.menu_filter_bytypepics);
        shadowOf(main).clickMenuItem(R.id.menu_filter_smallpics);
        assertTrue(app().getApplicationPreference().hideByTypePics() && app().getApplicationPreference().hideSmallPics());
        // With both filters on, Big counts 5: the tiny b.jpg falls under the size limit and
        // anim.gif is a GIF.
        waitFor(() -> grid.getAdapter().getCount() == 2 && album(grid, 0).imageCount == 5);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> grid.getAdapter().getCount() == 5 && grid.getAdapter().getItem(0) instanceof Item);
        // Only the noise PNGs remain inside the album.
        for (int i = 0; i < 5; i++) assertTrue(((Item) grid.getAdapter().getItem(i)).name.startsWith("noise"));
    }

    // ---- selection actions (4.2) ----

    @Test
    public void albumSelectionActions() throws Exception {
        showSmallAlbums();
        int holidays = server.addFolder(account, account.rootId, "Holidays");
        byte[] beach = jpeg(0xff0000, "2020:07:14 10:00:00", null);
        server.addFile(account, holidays, "beach.jpg", beach);
        server.addFile(account, holidays, "sea.jpg", jpeg(0x0000ff, "2020:07:15 10:00:00", null));
        // The download writes to public storage, which needs this permission.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView grid = openGallery();
        // Must come after openGallery. It answers only the service connections already registered,
        // and the gallery binds to the transfer service while opening.
        bindTransferService();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        layout(grid);

        // a long press selects the album; delete is only offered inside an album
        longPress(grid, 0);
        assertTrue(((Checkable) grid.getChildAt(0)).isChecked());
        assertFalse(selectionMenu().findItem(R.id.menu_delete).isVisible());

        // download: the album's pictures go to Pictures/<app>/Holidays
        selectionClick(R.id.menu_download);
        File file = new File(app().getPathService().getPublicPicturesDir(), "Holidays/beach.jpg");
        // Waits until the file on disk reaches the source length, then compares byte for byte, so
        // a partly written file cannot pass.
        waitFor(() -> file.length() == beach.length);
        assertArrayEquals(beach, Files.readAllBytes(file.toPath()));

        // properties of the album
        longPress(grid, 0);
        selectionClick(R.id.menu_properties);
        // nextStarted consumes the recorded intent. Robolectric does not launch it, so the
        // activity is built from it on the next lines.
        Intent intent = nextStarted(main);
        assertEquals(FilePropertiesActivity.PropertiesType.ALBUM, intent.getSerializableExtra("EXTRA_PROPERTIES_TYPE"));
        FilePropertiesActivity properties = Robolectric.buildActivity(FilePropertiesActivity.class, intent).setup().get();
        ViewGroup categories = properties.findViewById(R.id.linearLayoutCategories);
        waitFor(() -> categories.getChildCount() > 0);
        assertTrue(texts(categories).contains("Holidays"));

        // share the album by mail
        longPress(grid, 0);
        selectionClick(R.id.menu_share);
        intent = nextStarted(main);
        assertEquals("ALBUM", intent.getStringExtra("EXTRA_SHARE_CREATION_TYPE"));
        ShareMailFileActivity mail = Robolectric.buildActivity(ShareMailFileActivity.class, intent).setup().get();
        // no recipient yet: the message
        shadowOf(mail).clickMenuItem(R.id.menuSend);
        waitFor(() -> texts(mail.findViewById(android.R.id.content)).contains(mail.getString(R.string.SHARE_BY_MAIL_NO_RECIPIENT)));
        ((TokenEditText) mail.findViewById(R.id.editTextToken)).getEditText().setText("bob@example.com");
        shadowOf(mail).clickMenuItem(R.id.menuSend);
        // After a valid send the activity finishes. The server's share list then records the
        // recipient and the MAIL type.
        waitFor(mail::isFinishing);
        String shares = api("share");
        assertTrue(shares, shares.contains("bob@example.com") && shares.contains("\"MAIL\""));

        // share the album by link: the link opens without login
        longPress(grid, 0);
        selectionClick(R.id.menu_sharelink);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("share_link") != null);
        ShareLinkDialogFragment link = (ShareLinkDialogFragment) main.getSupportFragmentManager().findFragmentByTag("share_link");
        // mLink is only set once the server has answered, so the dialog being present is not
        // enough.
        waitFor(() -> link.mLink != null);
        // The request carries no Authorization header, so a 200 proves the link opens without
        // login.
        HttpURLConnection page = (HttpURLConnection) new URL(link.mLink).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(api("share").contains("DIRECT_LINK_ALBUM"));
    }

    @Test
    public void albumItemSelectionActions() throws Exception {
        showSmallAlbums();
        int holidays = server.addFolder(account, account.rootId, "Holidays");
        byte[] beach = jpeg(0xff0000, "2020:07:14 10:00:00", null);
        int beachId = server.addFile(account, holidays, "beach.jpg", beach);
        int seaId = server.addFile(account, holidays, "sea.jpg", jpeg(0x0000ff, "2020:07:15 10:00:00", null));
        GridView grid = openGallery();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getAdapter().getItem(0) instanceof Item);
        layout(grid);

        // open with, no application for pictures: the message
        grid.getChildAt(0).performLongClick();
        assertTrue(selectionMenu().findItem(R.id.menu_delete).isVisible());
        selectionClick(R.id.menu_openwith);
        // No activity handles the picture yet, so the app shows its no-default-application
        // message.
        waitFor(() -> texts(main.findViewById(android.R.id.content)).contains(app().getString(R.string.NO_DEFAULT_APPLICATION)));

        // with a picture viewer: the picture is fetched into the cache and handed to it
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer).exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Layout runs again before reading a cell, so getChildAt returns the cells currently
        // shown.
        layout(grid);
        grid.getChildAt(0).performLongClick();
        selectionClick(R.id.menu_openwith);
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // Reading the handed-over URI through the content resolver must give the exact bytes of
        // beach.jpg, the first cell.
        try (InputStream in = app().getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(beach, in.readAllBytes());
        }

        // delete, after the confirmation
        layout(grid);
        // The second cell is sea.jpg, the one deleted.
        grid.getChildAt(1).performLongClick();
        selectionClick(R.id.menu_delete);
        // buttonAction2 is the confirm button of the delete dialog; without it nothing is deleted.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAction2).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("beach.jpg", ((Item) grid.getAdapter().getItem(0)).name);
        // The server still lists beach.jpg in the album and no longer lists sea.jpg.
        assertTrue(api("item/album/" + holidays).contains("\"id\":" + beachId));
        assertFalse(api("item/album/" + holidays).contains("\"id\":" + seaId));
    }

    // ---- slideshow (4.3) ----

    @Test
    public void slideshowOfAnAlbum() throws Exception {
        showSmallAlbums();
        int holidays = server.addFolder(account, account.rootId, "Holidays");
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            // Each file gets its own colour, from its first letter times 1000.
            server.addFile(account, holidays, name, jpeg(name.charAt(0) * 1000, "2020:07:14 10:00:00", null));
        }
        GridView grid = openGallery();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> grid.getAdapter().getCount() == 3 && grid.getAdapter().getItem(0) instanceof Item);
        layout(grid);
        grid.getChildAt(0).performClick();
        Intent intent = started();
        assertTrue(source(intent) instanceof ItemDiaporamaSource);
        DiaporamaActivity d = diaporama(intent, 3);
        ViewPager pager = d.findViewById(R.id.viewPagerDiapo);
        assertEquals("a.jpg", d.getSupportActionBar().getTitle().toString());

        // the slideshow hides the bars and moves on every 2 s
        ((ActionMenuView) d.findViewById(R.id.menuView)).getMenu().performIdentifierAction(R.id.menu_slideshow, 0);
        assertFalse(d.getSupportActionBar().isShowing());
        // Advances the clock in 2 s steps, at most 6 times (12 s), and stops as soon as the pager
        // leaves page 0.
        for (int i = 0; i < 6 && pager.getCurrentItem() == 0; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b.jpg", d.getSupportActionBar().getTitle().toString());
        // a touch stops it
        d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Ten seconds would cover several 2 s advances, so staying on page 1 proves the touch
        // stopped the slideshow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(d.getSupportActionBar().isShowing());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void slideshowOfSearchResults() throws Exception {
        int holidays = server.addFolder(account, account.rootId, "Holidays");
        server.addFile(account, holidays, "beach1.jpg", jpeg(0xff0000, "2020:07:14 10:00:00", null));
        server.addFile(account, holidays, "beach2.jpg", jpeg(0x00ff00, "2020:07:15 10:00:00", null));
        server.addFile(account, holidays, "mountain.jpg", jpeg(0x0000ff, "2020:07:16 10:00:00", null));
        // The text file also matches "beach"; it must appear in the results but not in the
        // slideshow.
        server.addFile(account, account.rootId, "beach.txt", "sand".getBytes(StandardCharsets.UTF_8));
        main = login();
        // the user waits for the folder to show before searching
        ListView list = main.findViewById(R.id.listViewItems);
        waitFor(() -> position(list, "Holidays") >= 0);
        // searchItem is only filled in once the options menu is built. This polls in 100 ms steps,
        // up to 20 times (2 s).
        for (int i = 0; i < 20 && field(main, "searchItem") == null; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuItem search = (MenuItem) field(main, "searchItem");
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("beach", true);
        waitFor(() -> position(list, "beach2.jpg") >= 0 && position(list, "beach.txt") >= 0);
        list.performItemClick(null, position(list, "beach2.jpg"), 0);
        Intent intent = started();
        assertTrue(source(intent) instanceof SearchItemDiaporamaSource);
        // the pictures among the results
        DiaporamaActivity d = diaporama(intent, 2);
        assertEquals("beach2.jpg", d.getSupportActionBar().getTitle().toString());
    }

    // ---- video (4.4) ----

    @Test
    public void playAVideo() throws Exception {
        showSmallAlbums();
        int holidays = server.addFolder(account, account.rootId, "Holidays");
        server.addFile(account, holidays, "beach.jpg", jpeg(0xff0000, "2020:07:14 10:00:00", null));
        byte[] clip = noise(5000);
        int clipId = server.addFile(account, holidays, "clip.mp4", clip);
        // Every data source the media player opens reports 60,000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoStreamActivity video = openVideo(holidays);
        VideoView view = video.findViewById(R.id.videoView);
        // Playback needs the video surface, which Robolectric never creates on its own.
        surfaceCreated(view);
        waitFor(view::isPlaying);
        assertEquals(60000, view.getDuration());
        // streamed from the server with the app's credentials
        String url = streamUrl(clipId, clip);
        // The player's data source is the stream URL built from the clip's id and hash.
        assertEquals(DataSource.toDataSource(url), shadowOf((MediaPlayer) field(view, "player")).getDataSource());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Adds the app's own request headers, so the server checks the same credentials the app
        // sends.
        app().getAdvHttpRequester().computeHeaders().forEach(c::setRequestProperty);
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(clip, in.readAllBytes());
        }
        assertEquals(View.GONE, video.findViewById(R.id.imageViewError).getVisibility());

        // a stream that cannot be read shows the error picture
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreadable"));
        VideoStreamActivity failed = Robolectric.buildActivity(VideoStreamActivity.class, video.getIntent()).setup().get();
        surfaceCreated(failed.findViewById(R.id.videoView));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.imageViewError).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.progressBar).getVisibility());
    }

    // ---- audio (4.5) ----

    @Test
    public void playAudioFiles() throws Exception {
        int song1 = server.addFile(account, account.rootId, "song1.mp3", noise(3000));
        int song2 = server.addFile(account, account.rootId, "song2.mp3", noise(4000));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        main = login();
        ListView list = main.findViewById(R.id.listViewItems);
        waitFor(() -> position(list, "song1.mp3") >= 0);
        list.performItemClick(null, position(list, "song1.mp3"), 0);
        // The list click does not play by itself; it starts the player service with a PLAY intent,
        // which is picked up here.
        Intent play = startedPlayerCommand();
        assertEquals("PlayerAudioService.PLAY", play.getAction());
        // Robolectric does not run started services, so the service is built from that intent and
        // the command delivered by hand.
        ServiceController<PlayerAudioService> controller = Robolectric.buildService(PlayerAudioService.class, play).create().startCommand(0, 1);
        PlayerAudioService service = controller.get();
        assertPlaying(service, song1, true);
        assertEquals(NotificationId.PLAYER_AUDIO_SERVICE, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's RemoteViews are inflated so their texts can be searched for the song
        // name.
        assertTrue(texts(shadowOf(nm).getNotification(NotificationId.PLAYER_AUDIO_SERVICE).contentView.apply(app(), null)).contains("song1.mp3"));

        // media buttons go through PlayerBroadcastReceiver
        mediaKey(controller, KeyEvent.KEYCODE_MEDIA_NEXT, "PlayerAudioService.NEXT");
        assertPlaying(service, song2, true);
        mediaKey(controller, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "PlayerAudioService.PLAY_PAUSE");
        assertPlaying(service, song2, false);
        mediaKey(controller, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "PlayerAudioService.PLAY_PAUSE");
        assertPlaying(service, song2, true);
        mediaKey(controller, KeyEvent.KEYCODE_MEDIA_PREVIOUS, "PlayerAudioService.PREVIOUS");
        assertPlaying(service, song1, true);
        // headphones unplugged: pause
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        startNext(controller, "PlayerAudioService.PAUSE");
        assertPlaying(service, song1, false);
        // headset button: one press toggles after 300 ms, two quick presses skip
        mediaKey(controller, KeyEvent.KEYCODE_HEADSETHOOK, null);
        assertNull(startedPlayerCommand());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        startNext(controller, "PlayerAudioService.PLAY_PAUSE");
        assertPlaying(service, song1, true);
        // Two presses with no time between them become NEXT, so the song moves on.
        mediaKey(controller, KeyEvent.KEYCODE_HEADSETHOOK, null);
        mediaKey(controller, KeyEvent.KEYCODE_HEADSETHOOK, "PlayerAudioService.NEXT");
        assertPlaying(service, song2, true);

        // STOP must stop the service itself and remove its foreground notification.
        mediaKey(controller, KeyEvent.KEYCODE_MEDIA_STOP, "PlayerAudioService.STOP");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    // ---- cast (4.6) ----

    @Test
    public void castPhotoAndVideoToATv() throws Exception {
        showSmallAlbums();
        // the stand-in MediaRouter and cast device are process-wide: forget the apps of earlier tests in this JVM
        ((Map<?, ?>) field(MediaRouter.getInstance(app()), "callbacks")).clear();
        CastDevice.messages.clear();
        CastDevice.loadedMedia.clear();
        int holidays = server.addFolder(account, account.rootId, "Holidays");
        byte[] beach = jpeg(0xff0000, "2020:07:14 10:00:00", null);
        server.addFile(account, holidays, "beach.jpg", beach);
        byte[] clip = noise(5000);
        int clipId = server.addFile(account, holidays, "clip.mp4", clip);
        MediaRouter router = MediaRouter.getInstance(app());
        // The finally block selects the default route again, so a cast session left by a failing
        // assertion does not reach the next test.
        try {
            GridView grid = openGallery();
            waitFor(() -> grid.getAdapter().getCount() == 1);
            grid.performItemClick(null, 0, 0);
            waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getAdapter().getItem(0) instanceof Item);
            layout(grid);
            grid.getChildAt(0).performClick();
            DiaporamaActivity d = diaporama(started(), 2);

            // the cast button offers the TV
            View castButton = find(d.getWindow().getDecorView(), v -> "Google Cast".contentEquals(String.valueOf(v.getContentDescription())));
            castButton.performClick();
            // Picks the first route in the chooser dialog, the TV.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            waitFor(() -> message(GoogleCastManager.NAMESPACE_CAST_SLIDESHOW) != null);
            assertEquals(app().getString(R.string.GOOGLE_CAST_APP_ID), CastDevice.runningApplicationId);
            // the TV got the access url made by the server, and with it reads the photo
            Map<?, ?> auth = new Gson().fromJson(message(GoogleCastManager.NAMESPACE_CAST_AUTH), Map.class);
            Map<?, ?> photo = new Gson().fromJson(message(GoogleCastManager.NAMESPACE_CAST_SLIDESHOW), Map.class);
            assertEquals("beach.jpg", photo.get("name"));
            assertEquals("PHOTO", photo.get("mediaType"));
            String authUrl = (String) auth.get("authUrl");
            // "accessToken=" is 12 characters long, so the token is everything after it.
            String token = authUrl.substring(authUrl.indexOf("accessToken=") + 12);
            HttpURLConnection c = (HttpURLConnection) new URL(photo.get("thumbnailUrl") + "?accessToken=" + token).openConnection();
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                // The photo read with the token is 32 pixels wide, the width jpeg() produces.
                assertEquals(32, ImageIO.read(in).getWidth());
            }
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            // An active cast session shows exactly one notification.
            assertEquals(1, shadowOf(nm).getActiveNotifications().length);

            // a video plays on the TV, with remote controls
            pager(d).setCurrentItem(1);
            VideoStreamActivity video = playButton(d);
            waitFor(() -> !CastDevice.loadedMedia.isEmpty());
            assertEquals(streamUrl(clipId, clip), CastDevice.loadedMedia.get(0).getContentId());
            assertEquals(View.VISIBLE, video.findViewById(R.id.layoutRemotePlayback).getVisibility());
            video.findViewById(R.id.btnPlayPause).performClick();
            // The last message sent to the device carries PAUSE as its payload.
            assertEquals("PAUSE", CastDevice.messages.get(CastDevice.messages.size() - 1)[1]);

            // the notification's close button ends the session
            app().sendBroadcast(new Intent(app().getPackageName() + ".STOP_GOOGLECAST"));
            // Ending the session clears the running application and removes the notification.
            waitFor(() -> CastDevice.runningApplicationId == null);
            assertEquals(0, shadowOf(nm).getActiveNotifications().length);
        } finally {
            // Leaves the process-wide router on its default route, then idles so its callbacks run
            // before the next test.
            router.selectRoute(router.getDefaultRoute());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // ---- preload (4.7) ----

    @Test
    public void preloadGalleryThumbnails() throws Exception {
        showSmallAlbums();
        int holidays = server.addFolder(account, account.rootId, "Holidays");
        server.addFile(account, holidays, "beach.jpg", jpeg(0xff0000, "2020:07:14 10:00:00", null));
        server.addFile(account, holidays, "sea.jpg", jpeg(0x0000ff, "2020:07:15 10:00:00", null));
        main = login();
        // The sync is requested for and run with the system account created at login.
        android.accounts.Account user = ShareBoxAccountUtils.getAccount(app());
        // Settings › Gallery › Preload
        ((ListView) main.findViewById(R.id.listViewDrawer)).performItemClick(null, 5, 5);
        // Each screen is built from the intent the previous one recorded.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(main)).setup().get();
        settings.findViewById(R.id.buttonGallery).performClick();
        SettingsGalleryActivity gallerySettings = Robolectric.buildActivity(SettingsGalleryActivity.class, nextStarted(settings)).setup().get();
        gallerySettings.findViewById(R.id.btn_preload).performClick();
        // Must run before the sync below: the settings screen's listener would otherwise receive
        // the sync's finished event.
        dropAnonymousEventListeners();
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(user, SYNC_AUTHORITY);
        // The Preload button requested exactly one sync on the gallery authority.
        assertEquals(1, status.syncRequests);

        // the sync framework runs the adapter
        sync(user, status.syncExtras);
        List<Item> items = app().getModelDatabaseService().getAlbumItems(holidays);
        assertEquals(2, items.size());
        for (Item item : items) {
            // For each item, the thumbnail, medium thumbnail and preview are each cached under the
            // item's id and must equal what the server returns for that address.
            for (String url : new String[] {item.thumbnail, item.mediumThumbnail, item.preview}) {
                File file = app().getPathService().getPrivateCacheItemTransformationFile(item.id, url);
                assertArrayEquals(url, apiBytes(url), Files.readAllBytes(file.toPath()));
            }
        }
        // the album cover (the same address as its picture's, so only stored once, under the album)
        String cover = app().getModelBeanService().getAlbums().get(0).mediumLargeThumbnail;
        assertArrayEquals(apiBytes(cover), Files.readAllBytes(app().getPathService().getPrivateCacheItemTransformationFile(holidays, cover).toPath()));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app().getString(R.string.PRELOAD_ALBUMS_SUCCESS),
                shadowOf(nm).getNotification(42).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the daily automatic sync: on Wi-Fi, once a day
        File thumbnail = app().getPathService().getPrivateCacheItemTransformationFile(items.get(0).id, items.get(0).thumbnail);
        assertTrue(thumbnail.delete());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is the condition for the automatic sync.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Directly after the preload, the automatic sync is less than a day old, so nothing is
        // fetched and the file stays missing.
        sync(user, new Bundle());
        assertFalse(thumbnail.exists());
        // Moves the last sync 86,400,000 ms (24 h) back, so the next automatic sync runs and
        // restores the thumbnail.
        app().getPreferencesService().setLastGallerySyncDate(System.currentTimeMillis() - 24 * 3600 * 1000L);
        sync(user, new Bundle());
        assertTrue(thumbnail.exists());
    }

    // ---- helpers ----

    /** The user's setting: albums of fewer than 5 pictures are shown (they are hidden by default). */
    private static void showSmallAlbums() {
        // The preference only affects albums shown afterwards, so call it before openGallery.
        app().getApplicationPreference().putHideSmallAlbums(false);
    }

    /** Logs in and opens the Gallery section from the drawer; returns its grid. */
    private GridView openGallery() {
        main = login();
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        // The drawer item at position 2 opens the gallery fragment. The wait covers the fragment
        // transaction and its view creation.
        drawer.performItemClick(null, 2, 2);
        waitFor(() -> gallery() != null && gallery().getView() != null);
        return gallery().getView().findViewById(R.id.gridViewGallery);
    }

    /**
     * Null while the content frame holds another fragment, or none yet.
     */
    private GalleryFragment gallery() {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
        return f instanceof GalleryFragment ? (GalleryFragment) f : null;
    }

    /** The menu of the selection's action mode. */
    private Menu selectionMenu() throws Exception {
        // The action mode is a private field of the fragment, read by reflection. It is only set
        // while a selection is active.
        return ((ActionMode) field(gallery(), "selectionActionMode")).getMenu();
    }

    /** A tap on a (visible) action of the selection's action mode. */
    private void selectionClick(int id) throws Exception {
        Menu menu = selectionMenu();
        // Fails fast on an action that is hidden for the current selection, instead of running it
        // anyway.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        // Idles the main looper so the action's posted work runs before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a field by name, whatever its visibility, searching the object's class and then each
     * superclass. The first declaration found wins, so a field in a subclass shadows a same-named
     * one above it.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // Once the class without a superclass has been searched, the NoSuchFieldException
                // is passed to the caller.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** The texts of all TextViews below the view. */
    static String texts(View v) {
        // Each TextView contributes its text followed by a newline. Other leaf views give an empty
        // string, and groups concatenate their children depth-first.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** GET on the stand-in server's REST API as the user. */
    private String api(String path) throws IOException {
        // Decodes the response as UTF-8; apiBytes does the request.
        return new String(apiBytes(path), StandardCharsets.UTF_8);
    }

    private byte[] apiBytes(String path) throws IOException {
        // Requests go to /api/ on the local server's port, with Basic authentication built from
        // the test user's email and password.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A long press on the grid's cell. */
    private static void longPress(GridView grid, int position) {
        // Calls the grid's long-click listener directly with the cell's view, so layout must have
        // run and the position must be on screen.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    private static Album album(GridView grid, int position) {
        // Throws ClassCastException if the grid is not showing albums at that position.
        return (Album) grid.getAdapter().getItem(position);
    }

    /** Measures and lays the grid out at a phone's size, as a frame does. */
    private static void layout(ViewGroup view) {
        // Runs pending main-looper work first, so adapter changes are in place before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps an existing size. A view never laid out gets 480 x 800.
        int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    /** The intent of the DiaporamaActivity the main screen started. */
    private Intent started() {
        Intent intent = nextStarted(main);
        // Fails unless the recorded intent targets the slideshow.
        assertEquals(DiaporamaActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static DiaporamaSource source(Intent intent) {
        // The source is a custom Parcelable. Setting the class loader lets the extras be
        // unmarshalled into the app's classes.
        intent.setExtrasClassLoader(DiaporamaSource.class.getClassLoader());
        return intent.getParcelableExtra(DiaporamaActivity.EXTRA_SOURCE);
    }

    /** Starts the slideshow and waits until its pager holds count items. */
    private static DiaporamaActivity diaporama(Intent intent, int count) {
        DiaporamaActivity d = Robolectric.buildActivity(DiaporamaActivity.class, intent).setup().get();
        ViewPager pager = pager(d);
        // The pager's adapter arrives asynchronously, so this waits for it and for exactly count
        // pages.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == count);
        return d;
    }

    private static ViewPager pager(DiaporamaActivity d) {
        return d.findViewById(R.id.viewPagerDiapo);
    }

    /** Gallery › album › the video › its play button. */
    private VideoStreamActivity openVideo(int album) {
        // Assumes the album is the only one shown and holds two items, the video second; the album
        // argument itself is not read.
        GridView grid = openGallery();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getAdapter().getItem(0) instanceof Item);
        layout(grid);
        grid.getChildAt(1).performClick();
        return playButton(diaporama(started(), 2));
    }

    /** A tap on the play button of the slideshow's video page. */
    private static VideoStreamActivity playButton(DiaporamaActivity d) {
        ViewPager pager = pager(d);
        // The pages are laid out so their play button views exist and can be searched.
        layout(pager);
        // Matches only a visible play button, which skips pages whose button is hidden.
        View button = find(pager, v -> v.getId() == R.id.buttonPlay && v.getVisibility() == View.VISIBLE);
        button.performClick();
        Intent intent = nextStarted(d);
        assertEquals(VideoStreamActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoStreamActivity.class, intent).setup().get();
    }

    /** The system creates the video's surface. */
    private static void surfaceCreated(VideoView view) {
        // Every callback registered on the fake holder gets surfaceCreated, then the looper is
        // idled so preparing and starting run.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's stream address of a video. */
    private static String streamUrl(int id, byte[] data) throws Exception {
        String sha1 = "";
        // Builds the lowercase hex SHA-1 of the bytes, two digits per byte, 40 characters in all.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) sha1 += String.format("%02x", x);
        // The URL is baseUrl + "stream/" + id + "/" + the first 8 hex digits of the hash + ".mp4",
        // and must match the address the app and the server use.
        return app().getConfiguration().baseUrl + "stream/" + id + "/" + sha1.substring(0, 8) + ".mp4";
    }

    private static int position(ListView list, String name) {
        // Returns -1 while the adapter is null or when no Item has that name. Entries that are not
        // Items are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Item && name.equals(((Item) o).name)) return i;
        }
        return -1;
    }

    private static void assertPlaying(PlayerAudioService service, int itemId, boolean playing) {
        // Waits for a media player in the wanted play state, then checks it streams that item's
        // URL.
        waitFor(() -> service.getMediaPlayer() != null && service.getMediaPlayer().isPlaying() == playing);
        assertEquals(DataSource.toDataSource(app().getAdvHttpRequester().buildCompleteURL("item/" + itemId)),
                shadowOf(service.getMediaPlayer()).getDataSource());
    }

    /** A media key press to the app's media button receiver; the service gets the action it starts. */
    private static void mediaKey(ServiceController<PlayerAudioService> controller, int keyCode, String action) {
        // An explicit ACTION_MEDIA_BUTTON broadcast to the receiver with a key-down event only.
        // The looper idle lets the receiver run.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app(), PlayerBroadcastReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app().sendOrderedBroadcast(key, null);
        shadowOf(Looper.getMainLooper()).idle();
        // With a null action nothing is delivered; the headset presses rely on this because their
        // command comes later or not at all.
        if (action != null) startNext(controller, action);
    }

    /** The next intent started for PlayerAudioService (others skipped), or null. */
    private static Intent startedPlayerCommand() {
        // Drains the queue of started services until it finds a player intent. Intents for other
        // services are consumed and lost, and null means the queue ran empty.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(PlayerAudioService.class.getName())) return i;
        }
        return null;
    }

    private static void startNext(ServiceController<PlayerAudioService> controller, String action) {
        Intent next = startedPlayerCommand();
        // Expects a player command to be queued, checks its action, then delivers it to the same
        // service instance.
        assertEquals(action, next.getAction());
        controller.withIntent(next).startCommand(0, 1);
    }

    /** The last message the cast device got on the namespace. */
    private static String message(String namespace) {
        String last = null;
        synchronized (CastDevice.messages) {
            // Each message is a {namespace, payload} pair. The scan runs under the list's monitor,
            // the last payload for the namespace wins, and null means none was sent.
            for (String[] m : CastDevice.messages) if (m[0].equals(namespace)) last = m[1];
        }
        return last;
    }

    static View find(View v, Predicate<View> test) {
        // Depth-first search from the view itself. Returns the first match in child order, or
        // null.
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * SettingsGalleryFragment registers an anonymous listener on the EventBus (and never unregisters it); on the JVM,
     * unlike ART, EventBus may not invoke a public method of a class that is not public, so the sync's finished event
     * would fail on it. Leaving the settings, it is taken off the bus.
     */
    private static void dropAnonymousEventListeners() throws Exception {
        EventBus bus = (EventBus) field(app().getEventBusService(), "eventBus");
        // Copies the subscribers before unregistering, since unregister changes the map being
        // iterated.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field(bus, "typesBySubscriber")).keySet())) {
            if (subscriber.getClass().isAnonymousClass()) bus.unregister(subscriber);
        }
    }

    /** The system connects the app's binding to its FileTransferService (Robolectric hands it no binder). */
    private static void bindTransferService() {
        Intent intent = new Intent(app(), FileTransferService.class);
        // Creates a real FileTransferService and takes the binder it returns from onBind.
        IBinder binder = Robolectric.buildService(FileTransferService.class, intent).create().get().onBind(intent);
        // Hands that binder to every connection the app has bound so far.
        for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections()) c.onServiceConnected(intent.getComponent(), binder);
    }

    /** The sync framework runs the gallery sync adapter, bound through its service, and waits for the end. */
    private static void sync(android.accounts.Account user, Bundle extras) throws Exception {
        GallerySyncService service = Robolectric.buildService(GallerySyncService.class).create().get();
        // The binder returned for the SyncAdapter action is turned into the ISyncAdapter
        // interface, as the framework does.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch done = new CountDownLatch(1);
        // The adapter is called as the system UID. The test's own UID is restored right after the
        // call, so later binder calls are not made as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                // The adapter reports the end here; sendHeartbeat above is ignored.
                done.countDown();
            }
        }, SYNC_AUTHORITY, user, extras);
        ShadowBinder.setCallingUid(Process.myUid());
        // startSync can return before the sync ends, so this waits on the latch.
        waitFor(() -> done.getCount() == 0);
    }

    /** A tap on the marker: the map hands it to its marker click listener. */
    private static void tapMarker(GoogleMap map, int index) throws Exception {
        // Reads the map's private marker click listener and calls it with the marker. It only
        // works after the app has set a listener.
        Field listener = GoogleMap.class.getDeclaredField("markerClickListener");
        listener.setAccessible(true);
        ((GoogleMap.OnMarkerClickListener) listener.get(map)).onMarkerClick(map.markers.get(index));
    }

    /** A small JPEG of one colour, with an EXIF date (yyyy:MM:dd HH:mm:ss) and GPS {lat, lng} when given. */
    static byte[] jpeg(int rgb, String date, double[] gps) throws IOException {
        // A 32 x 24 image of a single colour, encoded as JPEG with ImageIO.
        BufferedImage img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        byte[] j = out.toByteArray();
        byte[] tiff = tiff(date, gps);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        // The first two bytes are the JPEG start-of-image marker. The EXIF APP1 segment is
        // inserted right after them, ahead of every other segment.
        r.write(j, 0, 2);
        // The big-endian segment length covers itself (2 bytes), "Exif" with its two zero bytes (6
        // bytes) and the TIFF data, hence + 8.
        int len = tiff.length + 8;
        r.write(new byte[] {(byte) 0xff, (byte) 0xe1, (byte) (len >> 8), (byte) len, 'E', 'x', 'i', 'f', 0, 0});
        r.write(tiff);
        r.write(j, 2, j.length - 2);
        return r.toByteArray();
    }

    /** Big-endian TIFF: IFD0 with DateTime and, with gps, a GPS IFD. */
    private static byte[] tiff(String date, double[] gps) {
        ByteBuffer b = ByteBuffer.allocate(256);
        // Offsets within the TIFF data. Without GPS: data = 8+2+12+4 = 26. With GPS: n = 2, data =
        // 38, gpsIfd = 58 (after the 20-byte date) and rat = 58+2+48+4 = 112. The buffer of 256
        // easily holds the 160 bytes that result.
        int n = gps == null ? 1 : 2, data = 8 + 2 + 12 * n + 4, gpsIfd = data + 20, rat = gpsIfd + 2 + 12 * 4 + 4;
        // "MM" marks big-endian order, 42 is the TIFF magic number, and IFD0 starts at offset 8
        // with n entries.
        b.put(new byte[] {'M', 'M', 0, 42}).putInt(8).putShort((short) n);
        // DateTime (tag 0x132) is ASCII with a count of 20. The date must therefore be exactly 19
        // characters, as in "2020:07:14 10:00:00", or the later offsets are wrong.
        b.putShort((short) 0x132).putShort((short) 2).putInt(20).putInt(data);
        // A LONG entry pointing IFD0 to the GPS IFD.
        if (gps != null) b.putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(gpsIfd);
        // The zero ends the IFD chain, and the null-terminated date follows at offset data.
        b.putInt(0).put((date + "\0").getBytes(StandardCharsets.US_ASCII));
        if (gps != null) {
            b.putShort((short) 4);
            // The GPS IFD has 4 entries. The latitude reference is 2 ASCII bytes stored inline and
            // padded to 4: S for a negative latitude, N otherwise.
            b.putShort((short) 1).putShort((short) 2).putInt(2).put((byte) (gps[0] < 0 ? 'S' : 'N')).put(new byte[3]);
            b.putShort((short) 2).putShort((short) 5).putInt(3).putInt(rat);
            b.putShort((short) 3).putShort((short) 2).putInt(2).put((byte) (gps[1] < 0 ? 'W' : 'E')).put(new byte[3]);
            // Latitude and longitude are 3 RATIONALs each (24 bytes), stored at rat and rat + 24.
            b.putShort((short) 4).putShort((short) 5).putInt(3).putInt(rat + 24);
            b.putInt(0);
            // Degrees are written as abs(v) * 1e6 over 1,000,000, with minutes and seconds 0/1.
            // For example, -22.9519 becomes 22951900/1000000 with reference S.
            for (double v : gps) b.putInt((int) Math.round(Math.abs(v) * 1e6)).putInt(1000000).putInt(0).putInt(1).putInt(0).putInt(1);
        }
        // Only the bytes actually written are returned.
        return Arrays.copyOf(b.array(), b.position());
    }

    /** A size x size picture of noise in the given format (a PNG of 256 is above 100 KiB). */
    static byte[] noise(int size) {
        // Random bytes seeded by the size, so the same size always gives the same content.
        byte[] b = new byte[size];
        new java.util.Random(size).nextBytes(b);
        return b;
    }

    static byte[] image(String format, int size, long seed) throws IOException {
        // A size x size picture of random pixels seeded by seed, encoded by ImageIO in the format
        // given.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(seed);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) img.setRGB(x, y, random.nextInt());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
