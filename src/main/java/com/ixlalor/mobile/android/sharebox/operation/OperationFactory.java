/*
 * Builds HTTP operations for the app's REST endpoints without running them. Each public method
 * picks a relative path, usually filling {placeholders} through RestURLResolver from ids, enum
 * names or URL-encoded text, then constructs one concrete operation with that URL and its payload.
 * Before returning, every method passes the new operation through initOperation, which injects the
 * four collaborators this factory holds from construction. Two private helpers turn boolean flags
 * into a comma-separated "f" query value. Search methods and the shared-folder link encode user
 * text as UTF-8 first.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.activity.file.FilePropertiesActivity.PropertiesType;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.http.RestURLResolver;
import com.ixlalor.mobile.android.sharebox.http.RestURLResolver.URLPart;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Account;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountSecurityType;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountUsage;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemFingerprint;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailNoteCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.operation.impl.AddShareRecipientOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.AuthenticationOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ConfigOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.CreateAccountOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.CreateAccountSecurityOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.CreateFolderOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.DeleteItemsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.DeleteItemsV2Operation;
import com.ixlalor.mobile.android.sharebox.operation.impl.DeleteShareOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.DeleteShareRecipientOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.DownloadItemFromProvider2Operation;
import com.ixlalor.mobile.android.sharebox.operation.impl.DownloadItemFromProviderOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.DownloadTransformationsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.EmptyBinOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GenerateLinkOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetAlbumItemsByMonthOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetAlbumItemsWithGeoOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetAlbumsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetAlbumsWithChildrenOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetCameraUploadItemFingerprintsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetContactOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetItemMetadataOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetItemPropertiesOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetItemSpecialGalleryUploadOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetItemsInfoOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetItemsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetParentsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetSearchHistoryOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetSharesOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ImportShareOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.LinkSharedFolderOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ModifyContactOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.MoveItemsOperationV2;
import com.ixlalor.mobile.android.sharebox.operation.impl.RegisterForPushNotificationsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.RenameItemOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ResendShareOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.SearchAlbumsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.SearchContactOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.SearchItemsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.SearchSharesOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.SelfBanOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.SendAccountUsageOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.SendInstantUploadFingerprintsOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.SendPassphraseOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation.ShareLinkType;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByMailOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareNoteByMailOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.UpdateShareActivationOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.UploadCameraFileOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.note.CreateNoteOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.note.DeleteNoteOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.note.GetNotesOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.note.UpdateNoteOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.DownloadItemPartOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.FileDescriptorUploadTransferOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.FileUploadTransferOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.UploadTransferOperation;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.PathService;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One factory instance hands the same four collaborator instances to every operation it creates,
 * so they are shared by every operation built here rather than created per request.
 */
public class OperationFactory {

	/**
	 * Held only so initOperation can pass them on; the factory itself uses jsonTransformer
	 * directly just in the Google Cast token parser and pathService only to pick cache files for
	 * transformation downloads.
	 */
	private final JsonTransformer jsonTransformer;
	private final AdvImageLoader advImageLoader;
	private final PathService pathService;
	private final AdvHttpRequester advHttpRequester;

	/**
	 * Stores the collaborators as given; no null checks are made here, so a null argument is
	 * passed unchanged into every operation's init call.
	 */
	public OperationFactory(JsonTransformer jsonTransformer, AdvImageLoader advImageLoader,
			PathService pathService, AdvHttpRequester advHttpRequester) {
		super();
		this.jsonTransformer = jsonTransformer;
		this.advImageLoader = advImageLoader;
		this.pathService = pathService;
		this.advHttpRequester = advHttpRequester;
	}

	/**
	 * Used for login into share box requests.
	 */
	public Operation createAuthenticationOperation(final String email, final String password, final String deviceType) {
		// The path is a fixed relative string passed without going through RestURLResolver, since
		// it has no placeholders; credentials and device type are handed to the operation as-is.
		final AuthenticationOperation authenticationOperation = new AuthenticationOperation(
				"authentication/validate", email, password, deviceType);
		initOperation(authenticationOperation);
		return authenticationOperation;
	}

	public Operation createConfigOperation() {
		// This operation, like a few others here, takes no URL from the factory, so its endpoint
		// is fixed inside the operation type.
		final ConfigOperation configOperation = new ConfigOperation();
		initOperation(configOperation);
		return configOperation;
	}

	public Operation createCreateFolderOperation(final long parentId, final String name) {
		// The long id becomes text by concatenation with "", so parentId 42 gives the path
		// item/42/folder; the folder name travels in the operation, not in the URL.
		final String url = RestURLResolver.resolve("item/{parentItemId}/folder", new URLPart("parentItemId", parentId
				+ ""));
		final CreateFolderOperation operation = new CreateFolderOperation(url, name);
		initOperation(operation);
		return operation;
	}

	public Operation createCreateAccountSecurityOperation(AccountSecurityType type, String pin) {
		CreateAccountSecurityOperation operation = new CreateAccountSecurityOperation(type, pin);
		initOperation(operation);
		return operation;
	}

	public Operation createSendPassphraseOperation(String passphrase) {
		SendPassphraseOperation operation = new SendPassphraseOperation(passphrase);
		initOperation(operation);
		return operation;
	}

	/**
	 * The same /share/{shareId} URL is built here and in the add-recipient, resend and delete
	 * methods, so what separates these four requests lies in the operation types and their
	 * arguments.
	 */
	public Operation createUpdateShareActivationOperation(int shareId, boolean activate) {
		String url = RestURLResolver.resolve("/share/{shareId}", new URLPart("shareId", shareId + ""));
		UpdateShareActivationOperation operation = new UpdateShareActivationOperation(url, activate);
		initOperation(operation);
		return operation;
	}

	public Operation createAddShareRecipientOperation(int shareId, ShareRecipient recipient) {
		final String url = RestURLResolver.resolve("/share/{shareId}", new URLPart("shareId", shareId + ""));
		final AddShareRecipientOperation operationV2 = new AddShareRecipientOperation(url, recipient);
		initOperation(operationV2);
		return operationV2;
	}

	public Operation createDeleteShareRecipientOperation(int shareId, ShareRecipient recipient) {
		// Both ids come from the arguments, so a null recipient throws NullPointerException here,
		// before any operation is built; shareId 5 and recipient.id 9 give /share/5/recipient/9.
		final String url = RestURLResolver.resolve("/share/{shareId}/recipient/{id}", new URLPart("shareId",
				Integer.toString(shareId)), new URLPart("id", Integer.toString(recipient.id)));
		final DeleteShareRecipientOperation operationV2 = new DeleteShareRecipientOperation(url);
		initOperation(operationV2);
		return operationV2;
	}

	public Operation createShareItemByMailOperation(ShareByMailCreation creation) {
		// The item and album variants below use the same ShareByMailOperation class and differ
		// only in the fixed path.
		ShareByMailOperation operation = new ShareByMailOperation("/share/mail", creation);
		initOperation(operation);
		return operation;
	}

	public Operation createShareAlbumByMailOperation(ShareByMailCreation creation) {
		ShareByMailOperation operation = new ShareByMailOperation("/share/album", creation);
		initOperation(operation);
		return operation;
	}

	public Operation createShareNoteByMailOperation(ShareByMailNoteCreation creation) {
		ShareNoteByMailOperation operation = new ShareNoteByMailOperation("/share/note", creation);
		initOperation(operation);
		return operation;
	}

	public Operation createRenameItemOperation(Item item, String newName) {
		// Dereferences item.id, so a null item fails here; the new name is carried by the
		// operation rather than placed in the URL.
		final String url = RestURLResolver.resolve("item/{itemId}", new URLPart("itemId", item.id + ""));
		final RenameItemOperation operation = new RenameItemOperation(url, newName);
		initOperation(operation);
		return operation;
	}

	public Operation createMoveItemsOperationV2(Collection<Item> items, long destinationId) {
		// The whole collection and the destination id go to one operation with a fixed path, so a
		// multi-item move is a single request built here.
		MoveItemsOperationV2 operationV2 = new MoveItemsOperationV2("/item/move", items, destinationId);
		initOperation(operationV2);
		return operationV2;
	}

	public Operation createResendShareMailOperation(final int shareID) {
		final String url = RestURLResolver.resolve("/share/{shareId}", new URLPart("shareId", shareID + ""));
		final ResendShareOperation operationV2 = new ResendShareOperation(url);
		initOperation(operationV2);
		return operationV2;
	}

	public Operation createDeleteShareOperation(final int shareID) {
		final String url = RestURLResolver.resolve("/share/{shareId}", new URLPart("shareId", shareID + ""));
		final DeleteShareOperation operationV2 = new DeleteShareOperation(url);
		initOperation(operationV2);
		return operationV2;
	}

	public Operation createSelfBanOperation(String email, String password, String message) {
		// No URL is supplied; email, password and message are passed as given.
		final SelfBanOperation selfBanOperation = new SelfBanOperation(email, password, message);
		initOperation(selfBanOperation);
		return selfBanOperation;

	}

	public Operation createCreateAccountOperation(Account account) {
		// The relative path "account" has no placeholders and so skips the resolver.
		CreateAccountOperation asyncOperation = new CreateAccountOperation("account", account);
		initOperation(asyncOperation);
		return asyncOperation;

	}

	public Operation createGetSharesV2Operation(boolean older, boolean disabled) {
		// With both flags false the helper returns the plain /share path and the template with
		// {filters} is never used.
		String url = resolveSharesUrlWithFilter("/share?f={filters}", "/share", older, disabled);
		GetSharesOperation operation = new GetSharesOperation(url);
		initOperation(operation);
		return operation;
	}

	/**
	 * Chooses between two URLs: defaultUrl when no flag is set, otherwise specifiedUrl with
	 * {filters} filled by a comma list. The list order is fixed (older, then disabled) whatever
	 * order the caller thinks in.
	 */
	private String resolveSharesUrlWithFilter(String specifiedUrl, String defaultUrl, boolean older, boolean disabled) {
		String url = defaultUrl;
		// Guarding the whole block means setLength below runs only when at least one word and
		// comma were appended, so the length is never reduced below zero.
		if (older || disabled) {
			final StringBuilder sb = new StringBuilder();
			if (older) {
				sb.append("older");
				sb.append(",");
			}
			if (disabled) {
				sb.append("disabled");
				sb.append(",");
			}
			// Drops the trailing comma left by the last appended word: older and disabled both
			// true give "older,disabled", which resolves to /share?f=older,disabled; older alone
			// gives "older".
			sb.setLength(sb.length() - 1);
			url = RestURLResolver.resolve(specifiedUrl, new URLPart("filters", sb.toString()));
		}
		return url;
	}

	public Operation createGetAlbumsOperation(boolean album, boolean small, boolean bitmap) {
		// Filters are album, small and bitmap; with all three false the request goes to plain
		// item/album.
		String url = resolveUrlWithGalleryFilters("item/album?f={filters}", "item/album", album, small, bitmap);
		final GetAlbumsOperation getAlbumsOperation = new GetAlbumsOperation(url);
		initOperation(getAlbumsOperation);
		return getAlbumsOperation;
	}

	public Operation createGetAlbumItemsByMonthOperation(boolean album, boolean small, boolean bitmap) {
		String url = resolveUrlWithGalleryFilters("/item/gallerybydate?f={filters}", "/item/gallerybydate", album,
				small, bitmap);
		final GetAlbumItemsByMonthOperation getAlbumItemsByMonthOperation = new GetAlbumItemsByMonthOperation(url);
		initOperation(getAlbumItemsByMonthOperation);
		return getAlbumItemsByMonthOperation;
	}

	public Operation createGetAlbumsWithChildrenOperation(boolean album, boolean small, boolean bitmap) {
		// Resolves exactly the same URL as createGetAlbumsOperation for the same flags; only the
		// operation type receiving the response differs.
		String url = resolveUrlWithGalleryFilters("item/album?f={filters}", "item/album", album, small, bitmap);
		final GetAlbumsWithChildrenOperation getAlbumsWithChildrenOperation = new GetAlbumsWithChildrenOperation(url);
		initOperation(getAlbumsWithChildrenOperation);
		return getAlbumsWithChildrenOperation;
	}

	/**
	 * Same pattern as resolveSharesUrlWithFilter with three flags, always appended in the order
	 * album, small, bitmap. Callers such as createGetItemPropertiesOperation pass an already
	 * partly resolved specifiedUrl, so only {filters} needs to be left in it.
	 */
	private String resolveUrlWithGalleryFilters(String specifiedUrl, String defaultUrl, boolean album, boolean small,
			boolean bitmap) {
		String url = defaultUrl;
		// When all flags are false the resolver is not called and defaultUrl is returned
		// unchanged.
		if (album || small || bitmap) {
			URLPart urlPart;

			final StringBuilder sb = new StringBuilder();
			if (album) {
				sb.append("album");
				sb.append(",");
			}
			if (small) {
				sb.append("small");
				sb.append(",");
			}
			if (bitmap) {
				sb.append("bitmap");
				sb.append(",");
			}
			// Removes the final comma: album and bitmap true with small false build
			// "album,bitmap", so item/album?f={filters} becomes item/album?f=album,bitmap.
			sb.setLength(sb.length() - 1);
			urlPart = new URLPart("filters", sb.toString());

			url = RestURLResolver.resolve(specifiedUrl, urlPart);
		}
		return url;
	}

	public Operation createGetParentsOperation(long itemId) {
		final String url = RestURLResolver.resolve("item/{itemId}/parents", new URLPart("itemId", itemId + ""));
		final GetParentsOperation getParentsOperation = new GetParentsOperation(url);
		initOperation(getParentsOperation);
		return getParentsOperation;
	}

	public Operation createGetItemsOperation(long itemId) {
		// The placeholder name parentItemId is filled with the given itemId, so this asks for the
		// children of that item: itemId 10 gives item/10/item.
		final String url = RestURLResolver.resolve("item/{parentItemId}/item", new URLPart("parentItemId", itemId + ""));
		final GetItemsOperation getChildrenOperation = new GetItemsOperation(url);
		initOperation(getChildrenOperation);
		return getChildrenOperation;
	}

	public Operation createGetPathOperation(int itemId) {
		// Unlike most methods the template is held in a local first; the id is an int here rather
		// than a long, and the result is read by the same GetItemsOperation used for children
		// lists.
		String url = "/item/{id}/path";
		url = RestURLResolver.resolve(url, new RestURLResolver.URLPart("id", "" + itemId));
		GetItemsOperation getItemsOperation = new GetItemsOperation(url);
		initOperation(getItemsOperation);
		return getItemsOperation;
	}

	public Operation createGetAlbumItemsForOneMonthOperation(String idMounth) {
		// The month id is substituted as given, without URL encoding, so it must already be safe
		// for a path segment.
		final String url = RestURLResolver.resolve("item/gallerybydate/{month}", new URLPart("month", idMounth));
		final GetItemsOperation getItemsOperation = new GetItemsOperation(url);
		initOperation(getItemsOperation);
		return getItemsOperation;
	}

	public Operation createGetAlbumItemsOperation(long albumId) {
		final String url = RestURLResolver.resolve("item/album/{albumId}", new URLPart("albumId", albumId + ""));
		final GetItemsOperation getItemsOperation = new GetItemsOperation(url);
		initOperation(getItemsOperation);
		return getItemsOperation;
	}

	public Operation createGetOperation(String url) {
		// The URL is used exactly as passed; nothing is resolved or encoded, so the caller
		// supplies a full valid path.
		final GetHttpOperation getHttpOperation = new GetHttpOperation(url);
		initOperation(getHttpOperation);
		return getHttpOperation;
	}

	public Operation createGetAlbumItemsByGeoOperation() {
		final GetAlbumItemsWithGeoOperation getAlbumItemsWithGeoOperation = new GetAlbumItemsWithGeoOperation();
		initOperation(getAlbumItemsWithGeoOperation);
		return getAlbumItemsWithGeoOperation;
	}

	public Operation createGetItemsInfoOperation(Collection<Item> items) {
		// Resolving with no URLPart arguments just yields the "item" path; the items to describe
		// are passed to the operation instead of the URL.
		final String url = RestURLResolver.resolve("item");
		final GetItemsInfoOperation getItemsInfoOperation = new GetItemsInfoOperation(url, items);
		initOperation(getItemsInfoOperation);
		return getItemsInfoOperation;
	}

	public Operation createGetItemSpecialGalleryUpload() {
		// Uses a fixed path with no resolver call, as it has no placeholders.
		final GetItemSpecialGalleryUploadOperation getSpecialItemFolderOperation = new GetItemSpecialGalleryUploadOperation(
				"/item/special");
		initOperation(getSpecialItemFolderOperation);
		return getSpecialItemFolderOperation;
	}

	public Operation createGetFoldersOperation(long itemId) {
		// Builds the same item/{parentItemId}/folder URL as folder creation, but pairs it with
		// GetItemsOperation to read the folder list instead of creating one.
		final String url = RestURLResolver.resolve("item/{parentItemId}/folder",
				new URLPart("parentItemId", itemId + ""));
		final GetItemsOperation getFoldersOperation = new GetItemsOperation(url);
		initOperation(getFoldersOperation);
		return getFoldersOperation;
	}

	public ItemOperation createDeleteItemsOperation(Collection<Item> items) {
		// Unlike most methods, the template is passed with its {itemId} placeholder still
		// unresolved, together with the whole collection; the declared return type is
		// ItemOperation rather than Operation.
		DeleteItemsOperation deleteItemsOperation = new DeleteItemsOperation("item/{itemId}", items);
		initOperation(deleteItemsOperation);
		return deleteItemsOperation;
	}

	public Operation createDeleteItemsV2Operation(Collection<Item> items) {
		// Sends the whole collection with one fixed path, in contrast to the templated per-item
		// path used by createDeleteItemsOperation.
		DeleteItemsV2Operation deleteItemsOperation = new DeleteItemsV2Operation("item/delete", items);
		initOperation(deleteItemsOperation);
		return deleteItemsOperation;
	}

	public DownloadItemPartOperation createDownloadItemOperation(Item item, File destinationFile) {
		// Downloads to a local File; the URL is the item's own item/{itemId} path.
		final String url = RestURLResolver.resolve("item/{itemId}", new URLPart("itemId", item.id + ""));
		final DownloadItemPartOperation downloadItemOperation = new DownloadItemPartOperation(url, item, destinationFile);
		initOperation(downloadItemOperation);
		return downloadItemOperation;
	}

	public DownloadItemFromProviderOperation createDownloadItemFromProviderOperation(Item item, File destinationFile,
			CancellationSignal cancellationSignal) {
		// Same URL as the plain download, but the CancellationSignal is forwarded so the caller
		// can stop it.
		final String url = RestURLResolver.resolve("item/{itemId}", new URLPart("itemId", item.id + ""));
		final DownloadItemFromProviderOperation downloadItemOperation = new DownloadItemFromProviderOperation(url,
				item, destinationFile, cancellationSignal);
		initOperation(downloadItemOperation);
		return downloadItemOperation;
	}
	
	public DownloadItemFromProvider2Operation createDownloadItemFromProvider2Operation(Item item, OutputStream outputStream,
			CancellationSignal cancellationSignal) {
		// Writes to a caller-supplied OutputStream instead of a File; the factory does not close
		// or own that stream, it only passes it on.
		final String url = RestURLResolver.resolve("item/{itemId}", new URLPart("itemId", item.id + ""));
		final DownloadItemFromProvider2Operation downloadItemOperation = new DownloadItemFromProvider2Operation(url,
				item, outputStream, cancellationSignal);
		initOperation(downloadItemOperation);
		return downloadItemOperation;
	}

	public DownloadItemPartOperation createDownloadDocumentOperation(Item item, File destinationFile) {
		// The item's document field is used directly as the URL with no resolver call, so a null
		// or relative value is passed through as is.
		final DownloadItemPartOperation downloadItemOperation = new DownloadItemPartOperation(item.document, item,
				destinationFile);
		initOperation(downloadItemOperation);
		return downloadItemOperation;
	}

	public DownloadItemPartOperation createDownloadStreamOperation(Item item, File destinationFile) {
		// Same as the document download but takes its URL from item.stream.
		final DownloadItemPartOperation downloadItemOperation = new DownloadItemPartOperation(item.stream, item,
				destinationFile);
		initOperation(downloadItemOperation);
		return downloadItemOperation;
	}

	public Operation createGenerateLinkOperation(Item item) {
		// Uses the plain item/{itemId} URL; only the operation type distinguishes link generation
		// from a metadata read on the same path.
		final String url = RestURLResolver.resolve("item/{itemId}", new URLPart("itemId", item.id + ""));
		final GenerateLinkOperation generateLinkOperation = new GenerateLinkOperation(url);
		initOperation(generateLinkOperation);
		return generateLinkOperation;
	}

	public Operation createShareByLinkOperation(ShareByLinkCreation shareCreation, ShareLinkType type) {
		// The link type is passed alongside the creation data; the path is fixed.
		final ShareByLinkOperation shareByLinkOperation = new ShareByLinkOperation("/share/link", shareCreation, type);
		initOperation(shareByLinkOperation);
		return shareByLinkOperation;
	}

	public Operation createGetItemMetadataOperation(int itemId) {
		final String url = RestURLResolver.resolve("item/{itemId}", new URLPart("itemId", itemId + ""));
		final GetItemMetadataOperation getItemMetadataOperation = new GetItemMetadataOperation(url);
		initOperation(getItemMetadataOperation);
		return getItemMetadataOperation;
	}

	/**
	 * Picks the URL by propertiesType: ITEM uses item/{itemId}; ALBUM goes through the gallery
	 * filter helper. For any other value, including null, url stays null and the operation is
	 * constructed with that null URL.
	 */
	public Operation createGetItemPropertiesOperation(int id, PropertiesType propertiesType, boolean album,
			boolean small, boolean bitmap) {
		String url = null;
		if (propertiesType == PropertiesType.ITEM) {
			// Single item
			url = RestURLResolver.resolve("item/{itemId}", new URLPart("itemId", String.valueOf(id)));
		} else if (propertiesType == PropertiesType.ALBUM) {
			// Album
			String specifiedUrl = RestURLResolver.resolve("item/album/{albumId}", new URLPart("albumId", String
					.valueOf(id)));
			// The filter-free album URL is kept as the fallback for when all three flags are
			// false.
			String defaultUrl = specifiedUrl;
			// This resolve supplies only albumId, leaving {filters} for
			// resolveUrlWithGalleryFilters to fill: id 7 with only small set yields
			// item/album/7?f=small.
			specifiedUrl = RestURLResolver.resolve("item/album/{albumId}?f={filters}", new URLPart("albumId", String
					.valueOf(id)));
			url = resolveUrlWithGalleryFilters(specifiedUrl, defaultUrl, album, small, bitmap);
		}

		GetItemPropertiesOperation operation = new GetItemPropertiesOperation(url);
		initOperation(operation);
		return operation;
	}

	public Operation createDownloadTransformationsOperation(Item item) {

		// Maps each transformation URL of the item to the cache file it should be saved to.
		final Map<String, File> transformationsToDownload = new HashMap<String, File>();

		// Four entries are put, but because HashMap keys are unique, two equal URLs (including two
		// null fields) collapse into one entry, with the later cache file winning.
		transformationsToDownload
				.put(item.thumbnail, pathService
						.getPrivateCacheItemThumbnailFile(item));
		transformationsToDownload.put(item.mediumThumbnail, pathService
				.getPrivateCacheItemMediumThumbnailFile(item));
		transformationsToDownload.put(item.mediumLargeThumbnail, pathService
				.getPrivateCacheItemMediumLargeThumbnailFile(item));
		transformationsToDownload.put(item.preview, pathService
				.getPrivateCacheItemPreviewFile(item));

		// The "/images" path is the same for all three transformation factory methods; which files
		// to fetch is given by the map.
		final DownloadTransformationsOperation transformationOperation = new DownloadTransformationsOperation("/images",
				transformationsToDownload);
		initOperation(transformationOperation);
		return transformationOperation;
	}

	public Operation createDownloadTransformationOperation(Item item, String transformationURL) {

		final Map<String, File> transformationsToDownload = new HashMap<String, File>();

		// The cache file is derived from both the item and the transformation URL, so the map
		// holds exactly one entry.
		transformationsToDownload.put(transformationURL, pathService.getPrivateCacheItemTransformationFile(item,
				transformationURL));

		final DownloadTransformationsOperation transformationOperation = new DownloadTransformationsOperation("/images",
				transformationsToDownload);
		initOperation(transformationOperation);
		return transformationOperation;
	}

	public Operation createDownloadTransformationsOperation(Map<String, File> presignedURLToDestinationFileMap) {

		// The caller's map is passed as given, without copying here, so changes to it after this
		// call are not isolated from the operation.
		final DownloadTransformationsOperation transformationOperation = new DownloadTransformationsOperation("/images",
				presignedURLToDestinationFileMap);
		initOperation(transformationOperation);
		return transformationOperation;
	}

	/**
	 * Send a file
	 */
	public FileUploadTransferOperation createSendFileOperation(long parentId, Item item, File file, boolean chunked) {
		// The chunked flag is forwarded unchanged; the parent id fills the path, for example
		// parentId 3 gives item/3/file.
		String url = RestURLResolver.resolve("item/{parentItemId}/file", new URLPart("parentItemId", parentId + ""));
		FileUploadTransferOperation operation = new FileUploadTransferOperation(url, item, file, chunked);
		initOperation(operation);
		return operation;
	}

	public UploadTransferOperation createSendInputStreamOperation(long parentId, Item item,
			ParcelFileDescriptor descriptor) {
		// Same upload path as createSendFileOperation, but the content comes from a
		// ParcelFileDescriptor; the declared return type is the UploadTransferOperation supertype.
		final String url = RestURLResolver.resolve("item/{parentItemId}/file", new URLPart("parentItemId", parentId
				+ ""));
		final FileDescriptorUploadTransferOperation operation = new FileDescriptorUploadTransferOperation(url, item,
				descriptor);
		initOperation(operation);
		return operation;
	}

	public Operation createSearchItemsOperation(String searchQuery, SortType sortType, int limitNumber) {
		try {
			// Encoding stops spaces and reserved characters from breaking the query string: "a
			// b&c" becomes "a+b%26c". A null searchQuery makes URLEncoder.encode throw
			// NullPointerException, which is not caught here.
			searchQuery = URLEncoder.encode(searchQuery, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected;
			// if it ran, the raw unencoded query would be used.
			ShareBoxLogger.d(this, "error while encoding", e);
		}

		// The sort type is sent as its enum constant name lowercased, and the limit as a decimal
		// string.
		String url = RestURLResolver.resolve("/item/search?q={searchQuery}&s={sortType}&limit={limit}", new URLPart(
				"searchQuery", searchQuery), new URLPart("sortType", sortType.name().toLowerCase()), new URLPart(
				"limit", Integer.toString(limitNumber)));

		final SearchItemsOperation searchItems = new SearchItemsOperation(url);
		initOperation(searchItems);
		return searchItems;

	}

	public Operation createSearchSharesOperation(String searchQuery) {
		try {
			// Same encoding and fallback as the item search; a null query is not guarded here
			// either.
			searchQuery = URLEncoder.encode(searchQuery, "utf-8");
		} catch (UnsupportedEncodingException e) {
			ShareBoxLogger.d(this, "error while encoding", e);
		}

		String url = RestURLResolver.resolve("/share/search?q={searchQuery}",
				new URLPart("searchQuery", searchQuery));

		final SearchSharesOperation searchOperation = new SearchSharesOperation(url);
		initOperation(searchOperation);
		return searchOperation;
	}

	public Operation createSearchAlbumsOperation(String searchQuery, SortType sortType) {
		try {
			searchQuery = URLEncoder.encode(searchQuery, "utf-8");
		} catch (UnsupportedEncodingException e) {
			ShareBoxLogger.d(this, "error while encoding", e);
		}

		// Like the item search but without a limit parameter.
		String url = RestURLResolver.resolve("/item/album/search?q={searchQuery}&s={sortType}", new URLPart(
				"searchQuery", searchQuery), new URLPart("sortType", sortType.name().toLowerCase()));

		final SearchAlbumsOperation searchOperation = new SearchAlbumsOperation(url);
		initOperation(searchOperation);
		return searchOperation;
	}

	public Operation createSearchContactOperation(String term) {
		try {
			// Unlike the other searches, a null term is tolerated: encoding is skipped and null is
			// passed on to the URLPart unchanged.
			if (term != null) {
				term = URLEncoder.encode(term, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			ShareBoxLogger.d(this, "error while encoding", e);
		}
		final String url = RestURLResolver.resolve("/contact/search?q={searchQuery}", new URLPart("searchQuery", term));
		final SearchContactOperation searchContactOperation = new SearchContactOperation(url);
		initOperation(searchContactOperation);
		return searchContactOperation;
	}

	public Operation createGetContactOperation() {
		// The same "/contact" path serves both reading and modifying contacts; only the operation
		// type and payload differ.
		final GetContactOperation getContactOperation = new GetContactOperation("/contact");
		initOperation(getContactOperation);
		return getContactOperation;
	}

	public Operation createModifyContactOperation(final List<SBContact> contacts) {
		final ModifyContactOperation modifyContactOperation = new ModifyContactOperation("/contact", contacts);
		initOperation(modifyContactOperation);
		return modifyContactOperation;
	}

	public Operation createSendAccountUsageOperation(AccountUsage accountUsage) {
		// The usage is sent as its enum constant name lowercased, in the path rather than a
		// request body.
		final String url = RestURLResolver.resolve("/account/usage/{accountUsage}", new URLPart("accountUsage",
				"" + accountUsage.name().toLowerCase()));
		final SendAccountUsageOperation sendAccountUsageOperation = new SendAccountUsageOperation(url);
		initOperation(sendAccountUsageOperation);
		return sendAccountUsageOperation;

	}

	public Operation createGetItemSearchHistoryOperation() {
		// The three search-history methods share one operation type and differ only in the fixed
		// path.
		final GetSearchHistoryOperation searchHistoryOperation = new GetSearchHistoryOperation("/item/search/history");
		initOperation(searchHistoryOperation);
		return searchHistoryOperation;
	}

	public Operation createGetAlbumSearchHistoryOperation() {
		final GetSearchHistoryOperation searchHistoryOperation = new GetSearchHistoryOperation(
				"/item/album/search/history");
		initOperation(searchHistoryOperation);
		return searchHistoryOperation;
	}

	public Operation createGetShareSearchHistoryOperation() {
		final GetSearchHistoryOperation searchHistoryOperation = new GetSearchHistoryOperation("/share/search/history");
		initOperation(searchHistoryOperation);
		return searchHistoryOperation;
	}

	public Operation createGetNotesOperation() {
		// Listing and creating notes share the /data/notes path; the note object is carried by the
		// create operation.
		final GetNotesOperation getOperation =new GetNotesOperation("/data/notes");
		initOperation(getOperation);
		return getOperation;
	}

	public Operation createCreateNoteOperation(SBNote note) {
		final CreateNoteOperation operation =new CreateNoteOperation("/data/notes", note);
		initOperation(operation);
		return operation;
	}
	public Operation createUpdateNoteOperation(SBNote note){
		// The note's server id fills the path, so a note that has no server id yet gives no usable
		// update URL; the full note is also handed to the operation.
		final String url = RestURLResolver.resolve("/data/notes/{noteId}",new URLPart("noteId",note.mServerId));
		final UpdateNoteOperation operation = new UpdateNoteOperation(url, note);
		initOperation(operation);
		return operation;
	}
	
	public Operation createDeleteNoteOperation(SBNote note){
		// Uses the same path as the update, with no note body passed to the operation.
		final String url = RestURLResolver.resolve("/data/notes/{noteId}",new URLPart("noteId",note.mServerId));
		final DeleteNoteOperation operation = new DeleteNoteOperation(url);
		initOperation(operation);
		return operation;
	}

	public Operation createEmptyBinOperation() {
		// No URL is passed; the operation type fixes its own endpoint.
		final EmptyBinOperation operation = new EmptyBinOperation();
		initOperation(operation);
		return operation;
	}

	public Operation createImportShareOperation(String shareKey, String note) {
		// The share key is substituted without URL encoding, unlike the passcode in
		// createLinkSharedFolderOperation.
		String url = RestURLResolver.resolve("/share/import/{shareKey}", new URLPart("shareKey", shareKey));
		final ImportShareOperation importShareOperation = new ImportShareOperation(url, note);
		initOperation(importShareOperation);
		return importShareOperation;
	}

	public Operation createRegisterForPushNotificatiOperation(String registrationId) {
		// Only the registration id is passed; there is no URL from the factory.
		final RegisterForPushNotificationsOperation operation = new RegisterForPushNotificationsOperation(
				registrationId);
		initOperation(operation);
		return operation;
	}

	public Operation createLinkSharedFolderOperation(String idShare, String passcode) {
		// idShare is substituted without encoding. A passcode of "a b" produces the suffix
		// ?key=a+b.
		String url = RestURLResolver.resolve("/shareaccess/link/{shareId}", new URLPart("shareId", idShare));
		// A null passcode means no "key" parameter is added. Otherwise the passcode is encoded and
		// appended after resolution, and it is also passed to the operation as given.
		if (passcode != null) {
			String key = passcode;
			try {
				// If encoding failed, key keeps the raw passcode, so the unencoded value would be
				// appended.
				key = URLEncoder.encode(passcode, "utf-8");
			} catch (UnsupportedEncodingException e) {
				ShareBoxLogger.d(this, "error while encoding", e);
			}
			url = url + "?key=" + key;
		}

		// The operation receives the raw, unencoded passcode while the URL carries the encoded
		// one.
		final LinkSharedFolderOperation operation = new LinkSharedFolderOperation(url, idShare, passcode);
		initOperation(operation);
		return operation;
	}

	public Operation createGetCameraUploadItemFingerprintsOperation() {
		// Resolves {anydevice} to true here, whereas the send and clear fingerprint methods below
		// pass the template with the placeholder still in it.
		final String url = RestURLResolver.resolve("fingerprint/camera?anydevice={anydevice}", new URLPart("anydevice",
				"true"));
		final GetCameraUploadItemFingerprintsOperation getCameraUploadHashesOperation = new GetCameraUploadItemFingerprintsOperation(
				url);
		initOperation(getCameraUploadHashesOperation);
		return getCameraUploadHashesOperation;
	}

	public Operation createUploadCameraFileOperation(InstantUploadFile file, ProgressHandler progressHandler) {
		final UploadCameraFileOperation uploadCameraFileOperation = new UploadCameraFileOperation(
				"item/special/camera", file, progressHandler);
		initOperation(uploadCameraFileOperation);
		return uploadCameraFileOperation;
	}

	public Operation createSendInstantUploadFingerprintsOperation(List<ItemFingerprint> fingerprints) {
		// The path template is passed unresolved, with {anydevice} still literal, together with
		// the fingerprint list.
		final SendInstantUploadFingerprintsOperation operation = new SendInstantUploadFingerprintsOperation(
				"fingerprint/camera?anydevice={anydevice}", fingerprints);
		initOperation(operation);
		return operation;
	}

	public Operation createClearCameraFingerprintsOperation() {

		// An anonymous subclass is used instead of a named operation; like the send method, the
		// template keeps {anydevice} unresolved.
		final DeleteHttpOperation deleteHttpOperation = new DeleteHttpOperation(
				"fingerprint/camera?anydevice={anydevice}") {

			@Override
			protected Object onSuccessResponse(final HttpRequest httpRequest) {
				return null;
			}
		};
		initOperation(deleteHttpOperation);
		return deleteHttpOperation;
	}

	public Operation createGenerateGoogleCastAccessTokenOperationUrl() {
		// An anonymous JSON operation whose only custom step is pulling one field out of the
		// response.
		final GetJsonHttpOperation getJsonHttpOperation = new GetJsonHttpOperation("authentication/chromecast/token") {

			@SuppressWarnings("serial")
			@Override
			protected Object onSuccessResponse(String json) {
				// The response is parsed as a flat string-to-string map; the anonymous TypeToken
				// subclass keeps the generic HashMap<String, String> type visible to Gson at
				// runtime.
				try {
					Map<String, String> reponse = jsonTransformer.transform(json,
							new TypeToken<HashMap<String, String>>() {
							});
					// Returns only the "accessUrl" value; a response lacking that key yields null,
					// the same as a parse failure.
					return reponse.get("accessUrl");
				} catch (JsonTransformerException e) {
					// Parse errors are logged and swallowed, so callers see a null result rather
					// than an exception.
					ShareBoxLogger.e("GenerateGoogleCastAccessTokenOperation",
							"error while transforming json to item fingerprints", e);
				}
				return null;
			}
		};
		initOperation(getJsonHttpOperation);
		return getJsonHttpOperation;
	}

	/**
	 * The single place collaborators are injected; every factory method calls it before returning,
	 * and a new factory method that skips it would hand out an operation on which init was never
	 * called. It accepts AbstractHttpOperation, so each constructed type here must extend it.
	 */
	private void initOperation(AbstractHttpOperation operation) {
		operation.init(advHttpRequester, jsonTransformer, advImageLoader, pathService);
	}
}
