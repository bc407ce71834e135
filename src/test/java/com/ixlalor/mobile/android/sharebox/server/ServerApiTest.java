/*
 * Exercises the app's server API end to end. After login, each test drives the same
 * OperationService and OperationFactory the app uses, and checks results and error codes against
 * the account set up by the test base. Most calls go through run, which executes an operation
 * synchronously and casts the result to whatever type the caller assigns it to. failCode turns an
 * expected failure into its error code. Uploads first write bytes to the cache directory. The
 * static jpeg helper is also reused by other tests to produce real JPEG bytes.
 */
package com.ixlalor.mobile.android.sharebox.server;

import android.graphics.BitmapFactory;

import com.ixlalor.mobile.android.sharebox.AppTestBase;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemFingerprint;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.SearchItemsResult;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.operation.OperationFactory;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FailOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.AccountModificationEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** One short check per area of the stand-in server's API, through the app's own operation classes. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest extends AppTestBase {

    /**
     * Both are fetched again after each login, so every test works with the services of the app
     * instance it logged into.
     */
    private OperationService ops;
    private OperationFactory factory;

    @Before
    public void logIn() {
        // Login comes first because the services are fetched after it, and every test assumes a
        // logged-in account whose rootId and email come from the test base.
        login();
        ops = app().getOperationService();
        factory = app().getOperationFactory();
    }

    @SuppressWarnings("unchecked")
    private <T> T run(Operation op) throws Exception {
        // The cast is unchecked, so a wrong expected type shows up as a ClassCastException where
        // the caller assigns the result, not inside this method.
        return (T) ops.executeOperationSynchronous(op);
    }

    private String failCode(Operation op) throws Exception {
        // Only a FailOperationException yields a code; any other exception propagates and fails
        // the test.
        try {
            run(op);
        } catch (FailOperationException e) {
            return e.getErrorCode();
        }
        // Reached only when the operation succeeded; fail throws, so the null return exists only
        // to satisfy the compiler.
        fail("no error");
        return null;
    }

    private Item root() {
        // Only the id is set, which is all the tests need when using root as an upload parent.
        Item root = new Item();
        root.id = account.rootId;
        return root;
    }

    public static byte[] jpeg(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Fills a gradient where red rises with x and blue with y, each scaled to 0..254. Shifts
        // bind tighter than the bitwise or, so red lands in bits 16 to 23. Example for 800 by 600:
        // pixel (400, 300) gets red 400*255/800 = 127 and blue 300*255/600 = 127.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) image.setRGB(x, y, x * 255 / w << 16 | y * 255 / h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO produces genuine JPEG bytes, so server thumbnails and bitmap decoding can work
        // on them.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private Item upload(Item parent, String name, byte[] data) throws Exception {
        // The local file is named after the item, so a second upload under the same name
        // overwrites the local copy before it is sent.
        File f = new File(app().getCacheDir(), name);
        Files.write(f.toPath(), data);
        // The app prepares the item from the parent and the file. The item returned by
        // sendFileSynchronous is what the tests then inspect.
        Item item = app().getModelBeanService().prepareItemForUpload(parent, f);
        return ops.sendFileSynchronous("t", parent.id, item, f, null);
    }

    @Test
    public void authenticationAndConfig() throws Exception {
        // The configuration must report the logged-in user's email and root folder.
        Config config = run(factory.createConfigOperation());
        assertEquals(EMAIL, config.userMail);
        assertEquals(account.rootId, config.rootItemId);
        try {
            // Any OperationException counts as the expected refusal.
            run(factory.createAuthenticationOperation(EMAIL, "wrong", app().getPreferencesService().getCryptoKey()));
            fail("wrong password accepted");
        } catch (OperationException e) {
            // refused
        }
    }

    @Test
    public void itemsTree() throws Exception {
        Item docs = ops.createFolderSynchronous(account.rootId, "Docs");
        // A second folder with the same name under the same parent must fail with this code.
        assertEquals("00402", failCode(factory.createCreateFolderOperation(account.rootId, "Docs")));
        Item a = upload(root(), "a.txt", "one".getBytes());
        // Uploading the same name again must not fail. Only the first item, a, is renamed and
        // moved below.
        upload(root(), "a.txt", "two".getBytes());
        Item renamed = run(factory.createRenameItemOperation(a, "b.txt"));
        assertEquals("b.txt", renamed.name);
        run(factory.createMoveItemsOperationV2(Collections.singletonList(renamed), docs.id));
        List<Item> inDocs = ops.getItemsSynchronous(docs.id);
        assertEquals("b.txt", inDocs.get(0).name);
        // Size 3 is the length of "one", the content of the first upload, which is the item that
        // was renamed and moved.
        assertEquals(3, inDocs.get(0).size);
        // Deletes every item listed in Docs and checks the folder is empty; the bin is emptied
        // afterwards.
        run(factory.createDeleteItemsV2Operation(inDocs));
        assertTrue(ops.getItemsSynchronous(docs.id).isEmpty());
        run(factory.createEmptyBinOperation());
    }

    @Test
    public void uploadRenditionsAndQuota() throws Exception {
        byte[] photo = jpeg(800, 600);
        Item item = upload(root(), "photo.jpg", photo);
        // A picture upload comes back with a thumbnail reference, which is used below as a
        // download key.
        assertNotNull(item.thumbnail);
        File copy = ops.downloadItemSynchronous(item, new File(app().getCacheDir(), "copy.jpg"));
        // The downloaded copy must match the uploaded bytes exactly.
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
        // Maps each rendition reference to the local file it should be written to.
        Map<String, File> renditions = new HashMap<>();
        File thumb = new File(app().getCacheDir(), "thumb"), preview = new File(app().getCacheDir(), "preview");
        renditions.put(item.thumbnail, thumb);
        renditions.put(item.preview, preview);
        assertTrue(ops.downloadTransformationsSynchronous(renditions, null));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the bounds, not the pixels. A width between 0 and 800 shows a decodable
        // image smaller than the 800-pixel original.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumb.getPath(), o);
        assertTrue(o.outWidth > 0 && o.outWidth < 800);
        assertTrue(preview.length() > 0);

        // photo.jpg is already stored, and the quota now allows only ten bytes more than one copy
        // of it. A second copy of the same bytes must therefore be refused with this code.
        account.maxSpace = photo.length + 10;
        try {
            upload(root(), "big.jpg", photo);
            fail("uploaded over quota");
        } catch (FailOperationException e) {
            assertEquals("00409", e.getErrorCode());
        }
    }

    @Test
    public void albumsTimelineAndSearch() throws Exception {
        Item trip = ops.createFolderSynchronous(account.rootId, "Trip");
        // Trip now holds a picture, so the unfiltered album call must list it.
        Item photo = upload(trip, "beach.jpg", jpeg(64, 48));
        List<Album> albums = run(factory.createGetAlbumsOperation(false, false, false));
        assertEquals("Trip", albums.get(0).name);
        assertTrue(ops.getAlbumsSynchronous().isEmpty()); // default filter: albums under 5 pictures hidden
        // Pictures grouped by month; the first item of the first group must be the picture just
        // uploaded.
        List<AlbumItemsByMonth> months = run(factory.createGetAlbumItemsByMonthOperation(false, false, false));
        assertEquals(photo.id, months.get(0).items.get(0).id);
        // Search by part of the name, sorted by name; the first hit must be the uploaded picture.
        SearchItemsResult found = run(factory.createSearchItemsOperation("beach", ItemActionFragment.SortType.NAME, 20));
        assertEquals("beach.jpg", found.items.get(0).name);
    }

    @Test
    public void sharesByLink() throws Exception {
        Item doc = upload(root(), "doc.txt", "shared".getBytes());
        ShareByLinkCreation creation = new ShareByLinkCreation();
        // The link covers this one item only.
        creation.itemIds = Collections.singletonList(doc.id);
        ItemLink link = run(factory.createShareByLinkOperation(creation, ShareByLinkOperation.ShareLinkType.ITEM));
        // Fetching the public link must succeed while the share is active.
        HttpURLConnection c = (HttpURLConnection) new URL(link.url).openConnection();
        assertEquals(200, c.getResponseCode());
        List<Share> shares = run(factory.createGetSharesV2Operation(true, true));
        Share share = shares.get(0);
        run(factory.createUpdateShareActivationOperation(share.id, false));
        // A fresh connection is opened because an HttpURLConnection keeps the response code it
        // already read. A deactivated share must answer 404.
        assertEquals(404, ((HttpURLConnection) new URL(link.url).openConnection()).getResponseCode());
        run(factory.createDeleteShareOperation(share.id));
        // Deleting the share leaves the share list empty.
        assertTrue(((List<?>) run(factory.createGetSharesV2Operation(true, true))).isEmpty());
    }

    @Test
    public void contactsNotesAndFingerprints() throws Exception {
        // Contacts are sent as a list and read back; only the first name is checked.
        run(factory.createModifyContactOperation(Arrays.asList(new SBContact("Ann", "Lee", "ann@example.com"))));
        List<SBContact> contacts = run(factory.createGetContactOperation());
        assertEquals("Ann", contacts.get(0).firstName);

        // The note returned by create is reused for the update and the delete, so both act on the
        // created note.
        SBNote note = ops.createNoteSynchronous(new SBNote(null, null, 0, "milk", new Date(), 0, 0));
        note.mContent = "milk, eggs";
        ops.updateNoteSynchronous(note);
        assertEquals("milk, eggs", ops.getNotesSynchronous().get(0).mContent);
        ops.deleteNoteSynchronous(note);
        assertTrue(ops.getNotesSynchronous().isEmpty());

        ItemFingerprint fp = new ItemFingerprint();
        fp.sha1 = "c2hhMQ==";
        // A single fingerprint is sent, read back unchanged, then cleared.
        ops.sendInstantUploadFingerprints(new ArrayList<>(Collections.singletonList(fp)));
        assertEquals("c2hhMQ==", ops.getCameraUploadItemFingerprintsSynchronous().get(0).sha1);
        run(factory.createClearCameraFingerprintsOperation());
        assertTrue(ops.getCameraUploadItemFingerprintsSynchronous().isEmpty());
    }

    @Test
    public void websocketAccountModification() throws Exception {
        List<AccountModificationEvent> events = new ArrayList<>();
        // The listener is attached before any change, so the event cannot be missed.
        app().getEventsMonitorService().addAccountModificationListener(events::add);
        waitFor(() -> app().getWebSocketService().isConnected());
        Thread.sleep(500);
        ops.createFolderSynchronous(account.rootId, "New");
        waitFor(() -> !events.isEmpty());
        // Creating a folder under root is reported as a modification of root itself, without
        // recursion.
        assertEquals(account.rootId, events.get(0).id);
        assertFalse(events.get(0).recurse);
    }
}
