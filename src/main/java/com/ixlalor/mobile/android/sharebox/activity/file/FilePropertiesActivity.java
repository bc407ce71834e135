/*
 * Shows the properties of one item or album as a scrolling list of collapsible categories. The
 * item id, the item and whether it is an item or an album come from intent extras, with the item
 * loaded from the model database when it is not passed. After recreation they come from saved
 * state, which also brings back the fetched categories and the collapsed ones. onCreate either
 * renders saved categories at once or asks the operation service to fetch them, showing a progress
 * bar until the request ends and an error text on failure. Each property is formatted by its type
 * and labelled through a string resource looked up by name, with lookups cached in a static map.
 */
package com.ixlalor.mobile.android.sharebox.activity.file;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemPropertiesCategory;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemProperty;
import com.ixlalor.mobile.android.sharebox.model.json.ISO8601Utils;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.ui.ExpandableView;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;
import com.ixlalor.mobile.android.sharebox.utils.LocationUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FilePropertiesActivity extends BaseSherlockActivity {

    /**
     * Serializable so it can travel as an intent extra read with getSerializable; in saved state
     * it is stored by its name instead.
     */
    public static enum PropertiesType implements Serializable {
        ITEM, ALBUM;
    }

    /**
     * Intent extra keys read by injectExtras; EXTRA_ITEM_ID is also put on the result intent when
     * the item is reported deleted.
     */
    public static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";
    public static final String EXTRA_ITEM = "EXTRA_ITEM";
    public static final String EXTRA_PROPERTIES_TYPE = "EXTRA_PROPERTIES_TYPE";

    /**
     * Keys for the saved-state bundle, written in onSaveInstanceState and read back in
     * restoreSavedInstanceState.
     */
    private static final String BUNDLE_ITEM = "BUNDLE_ITEM";
    private static final String BUNDLE_ITEM_PROPERTIES_CATEGORIES = "BUNDLE_ITEM_PROPERTIES_CATEGORIES";
    private static final String BUNDLE_ITEM_ID = "BUNDLE_ITEM_ID";
    private static final String BUNDLE_PROPERTIES_TYPE = "BUNDLE_PROPERTIES_TYPE";
    private static final String BUNDLE_OPENED_ITEM_PROPERTIES_CATEGORIES = "BUNDLE_OPENED_ITEM_PROPERTIES_CATEGORIES";

    /**
     * Prefixes joined with an upper-cased property name or a raw category name to form the string
     * resource name passed to getString(Context, String); for example, property "size" becomes
     * PROPERTIES_PROPERTY_SIZE.
     */
    private static final String PROPERTIES_PROPERTY_PREFIX = "PROPERTIES_PROPERTY_";
    private static final String PROPERTIES_CATEGORY_PREFIX = "PROPERTIES_CATEGORY_";

    private int mItemId;
    private Item mItem;
    private PropertiesType mPropertiesType;
    /**
     * Categories last fetched or restored; when null or empty, getAndFillItemProperties fetches
     * them again instead of rendering.
     */
    private ItemPropertiesCategory[] mItemPropertiesCategories;

    /**
     * Static, so the name-to-id cache is shared by every instance and outlives the activity; only
     * names that resolved to a nonzero id are stored.
     */
    private static HashMap<String, Integer> mStringIdCache = new HashMap<String, Integer>();
    private OperationService mOperationService;
    /**
     * Handle of the latest fetch, kept so a new fetch or onDestroy can cancel it.
     */
    private Operation mGetItemPropertiesOperation;

    private LinearLayout mLinearLayoutCategories;
    private ScrollView mScrollView;
    private TextView mTextViewError;
    private ProgressBar mProgressBar;

    private static final int TABLET_WINDOW_WIDTH = 600;
    private static final int TABLET_WINDOW_HEIGHT = 450;
    private static final int REQUEST_CODE_VERSIONS = 15;
    /**
     * Result code returned to the caller, together with EXTRA_ITEM_ID, when the versions screen
     * reports the item deleted.
     */
    public static final int RESULT_ITEM_DELETED = 4;

    /**
     * Categories the user has collapsed. They are matched with contains and remove, so matching
     * depends on ItemPropertiesCategory equality. The list is saved and restored so the collapsed
     * state survives recreation.
     */
    private ArrayList<ItemPropertiesCategory> mClosedItemPropertiesCategories;
    /**
     * Locale-dependent number format used for NUMBER properties.
     */
    private NumberFormat mNumberFormat;

    private ModelDatabaseService databaseService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClosedItemPropertiesCategories = new ArrayList<ItemPropertiesCategory>();
        mNumberFormat = NumberFormat.getNumberInstance();
        databaseService = getShareBoxApplication().getModelDatabaseService();
        // Services and extras are read before the saved state is restored, so after recreation the
        // saved values replace those taken from the extras.
        bindServices();
        injectExtras();
        restoreSavedInstanceState(savedInstanceState);

        // On non-phone devices the window is resized to show as a popup.
        if (!UIUtils.isPhoneDevice(this)) {
            UIUtils.resizePopupWindow(getWindow(), getApplicationContext());
        }

        setContentView(R.layout.activity_file_properties);

        // Views can only be bound after setContentView, since findView searches the layout just
        // set.
        bindViews();

        bindListeners();

        initializeActionBar();
        // With restored, non-empty categories this renders without a request; otherwise it starts
        // a fetch.
        getAndFillItemProperties(mItemId, mPropertiesType, mItemPropertiesCategories);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getShareBoxApplication().notifyActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getShareBoxApplication().notifyActivityPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        outBundle.putInt(BUNDLE_ITEM_ID, mItemId);
        outBundle.putParcelable(BUNDLE_ITEM, mItem);
        // The type is stored by name and turned back into the enum with valueOf on restore.
        outBundle.putString(BUNDLE_PROPERTIES_TYPE, mPropertiesType.name());
        outBundle.putParcelableArray(BUNDLE_ITEM_PROPERTIES_CATEGORIES, mItemPropertiesCategories);
        outBundle.putParcelableArrayList(BUNDLE_OPENED_ITEM_PROPERTIES_CATEGORIES,
                mClosedItemPropertiesCategories);
    }

    /**
     * Does nothing on a first launch; after recreation it replaces the fields set by injectExtras.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        mItemId = savedInstanceState.getInt(BUNDLE_ITEM_ID);
        mItem = savedInstanceState.getParcelable(BUNDLE_ITEM);
        mPropertiesType = PropertiesType.valueOf(savedInstanceState
                .getString(BUNDLE_PROPERTIES_TYPE));
        final Parcelable[] parcelables = savedInstanceState
                .getParcelableArray(BUNDLE_ITEM_PROPERTIES_CATEGORIES);
        // getParcelableArray returns Parcelable[], which cannot be cast to
        // ItemPropertiesCategory[]; Arrays.copyOf with the target array class builds an array of
        // the right runtime type.
        mItemPropertiesCategories = parcelables == null ? null : Arrays.copyOf(parcelables,
                parcelables.length, ItemPropertiesCategory[].class);

        if (mClosedItemPropertiesCategories == null) {
            mClosedItemPropertiesCategories = new ArrayList<ItemPropertiesCategory>();
        }

        mClosedItemPropertiesCategories = savedInstanceState
                .getParcelableArrayList(BUNDLE_OPENED_ITEM_PROPERTIES_CATEGORIES);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mOperationService.cancelOperation(mGetItemPropertiesOperation);
    }

    /**
     * Without extras the fields keep their defaults: id 0 and a null item and type. A passed
     * EXTRA_ITEM takes precedence; otherwise the item is read from the model database by id.
     */
    private void injectExtras() {
        final Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }

        mItemId = bundle.getInt(EXTRA_ITEM_ID);

        if (!bundle.containsKey(EXTRA_ITEM)) {
            mItem = databaseService.getItemById(mItemId);
        } else {
            mItem = bundle.getParcelable(EXTRA_ITEM);
        }
        mPropertiesType = (PropertiesType) bundle.getSerializable(EXTRA_PROPERTIES_TYPE);
    }

    private void bindViews() {
        // The scroll view id comes from the com.ixlalor.picsbox R class, while the other ids come
        // from this package's R.
        mScrollView = (ScrollView) findView(com.ixlalor.picsbox.R.id.scrollView);
        mProgressBar = (ProgressBar) findView(R.id.progressBar);
        mLinearLayoutCategories = (LinearLayout) findView(R.id.linearLayoutCategories);
        mTextViewError = (TextView) findView(R.id.textViewError);
    }

    private void bindServices() {
        mOperationService = getShareBoxApplication().getOperationService();
    }

    /**
     * The base class gets the first chance to handle the item; the action bar home button closes
     * the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onMenuHome();
            return true;
        }
        return false;
    }

    /**
     * For REQUEST_CODE_VERSIONS, result code 2 reports the item as deleted to this activity's
     * caller and closes it; any other result code refreshes the properties.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_VERSIONS) {
            if (resultCode == 2) {
                final Intent result = new Intent();
                result.putExtra(EXTRA_ITEM_ID, mItemId);
                setResult(RESULT_ITEM_DELETED, result);
                finish();

            } else {
                // mItemPropertiesCategories is passed, so when it is non-empty no request is made
                // and the cached categories are rendered again.
                getAndFillItemProperties(mItemId, mPropertiesType, mItemPropertiesCategories);
            }
        }
    }

    /**
     * Non-empty categories are rendered directly and the progress bar is hidden. Otherwise the
     * progress bar is shown and a fetch starts; its result is stored in mItemPropertiesCategories
     * before rendering, so a later save or refresh can reuse it.
     */
    protected void getAndFillItemProperties(final int itemId, final PropertiesType type,
            final ItemPropertiesCategory[] itemPropertiesCategories) {
        if (itemPropertiesCategories == null || itemPropertiesCategories.length <= 0) {
            mProgressBar.setVisibility(View.VISIBLE);
            getProperties(itemId, type, new BaseOperationResultListener<ItemPropertiesCategory[]>() {

                @Override
                public void operationFinished(Operation operation,
                        ItemPropertiesCategory[] propertiesCategories) {
                    mItemPropertiesCategories = propertiesCategories;
                    fillItemProperties(mItemPropertiesCategories);
                }

                @Override
                public void operationFailed(Operation operation, OperationException exception) {
                    super.operationFailed(operation, exception);
                    // The error text is the only failure feedback; the progress bar is left for
                    // operationTerminated.
                    mTextViewError.setVisibility(View.VISIBLE);

                }

                @Override
                public void operationTerminated(Operation operation) {
                    super.operationTerminated(operation);
                    // The progress bar is hidden here rather than in the finished or failed
                    // callbacks.
                    mProgressBar.setVisibility(View.GONE);
                }

            });

        } else {
            mProgressBar.setVisibility(View.GONE);
            fillItemProperties(itemPropertiesCategories);
        }
    }

    /**
     * The parameter shadows the field of the same name. For each category with at least one
     * property, an ExpandableView titled from the category's resource string is inflated and
     * filled with one row per property, then appended to the container. Categories without
     * properties are skipped. A null or empty array only shows the error text.
     */
    private void fillItemProperties(ItemPropertiesCategory[] mItemPropertiesCategories) {
        if (mItemPropertiesCategories != null && mItemPropertiesCategories.length > 0) {
            final LayoutInflater inflater = getLayoutInflater();
            for (final ItemPropertiesCategory itemPropertiesCategory : mItemPropertiesCategories) {
                if (itemPropertiesCategory.properties == null
                        || itemPropertiesCategory.properties.isEmpty()) {
                    continue;
                }
                ShareBoxLogger.d(this, "category => " + itemPropertiesCategory);
                final ExpandableView categoryView = (ExpandableView) inflater.inflate(
                        R.layout.view_properties_category, mLinearLayoutCategories, false);
                categoryView.setHandleTitle(getString(this, PROPERTIES_CATEGORY_PREFIX
                        + itemPropertiesCategory.name));
                // Toggling keeps mClosedItemPropertiesCategories in step with the view and scrolls
                // an expanded category so its top is visible.
                categoryView.setOnToggleListener(new ExpandableView.OnToggleListener() {

                    @Override
                    public void onToggle(boolean expanded) {
                        if (expanded) {
                            mScrollView.smoothScrollTo(0, categoryView.getTop());
                            mClosedItemPropertiesCategories.remove(itemPropertiesCategory);
                        } else {
                            mClosedItemPropertiesCategories.add(itemPropertiesCategory);
                        }
                    }
                });
                // For categories recorded as collapsed, setExpanded(false) is called followed by
                // toggleNoAnimation, so the saved state is applied without animation.
                if (mClosedItemPropertiesCategories.contains(itemPropertiesCategory)) {
                    categoryView.setExpanded(false);
                    categoryView.toggleNoAnimation();
                }

                final LinearLayout linearLayoutContent = (LinearLayout) categoryView
                        .findViewById(R.id.linearLayoutContent);
                for (final ItemProperty itemProperty : itemPropertiesCategory.properties) {
                    try {
                        // Type names match ignoring case. For BOOLEAN, Boolean.valueOf is true
                        // only for "true" in any case, so a value of "1" shows NO. DATE is parsed
                        // as ISO 8601 and formatted. GPSCOORDINATES gets the map row. SIZE is
                        // parsed as a long and formatted as a length. NUMBER uses the locale
                        // format, so "1234.5" shows as "1,234.5" in an English locale.
                        if ("BOOLEAN".equalsIgnoreCase(itemProperty.type)) {
                            addClassicPropertyView(linearLayoutContent,
                                    getString(this, getPropertyResourceName(itemProperty)),
                                    Boolean.valueOf(itemProperty.value) ? getString(R.string.YES)
                                            : getString(R.string.NO));
                        } else if ("DATE".equalsIgnoreCase(itemProperty.type)) {
                            addClassicPropertyView(
                                    linearLayoutContent,
                                    getString(this, getPropertyResourceName(itemProperty)),
                                    FormatUtils.formatDate(this,
                                            ISO8601Utils.parse(itemProperty.value)));
                        } else if ("GPSCOORDINATES".equalsIgnoreCase(itemProperty.type)) {
                            addCoordsPropertyView(linearLayoutContent,
                                    getString(this, getPropertyResourceName(itemProperty)),
                                    itemProperty.value);
                        } else if ("SIZE".equalsIgnoreCase(itemProperty.type)) {
                            addClassicPropertyView(
                                    linearLayoutContent,
                                    getString(this, getPropertyResourceName(itemProperty)),
                                    FormatUtils.formatLength(this,
                                            Long.valueOf(itemProperty.value)));
                        } else if ("NUMBER".equalsIgnoreCase(itemProperty.type)) {
                            addClassicPropertyView(
                                    linearLayoutContent,
                                    getString(this, getPropertyResourceName(itemProperty)),
                                    mNumberFormat.format(Double.valueOf(itemProperty.value)));
                        } else {
                            // Any other type shows its raw value, except the property named
                            // "type", whose value is replaced by the readable MIME type of mItem.
                            if ("type".equals(itemProperty.name)) {
                                itemProperty.value = ItemUtils.getMimeTypeReadable(this, mItem);
                            }
                            addClassicPropertyView(
                                    linearLayoutContent,
                                    getString(this, getPropertyResourceName(itemProperty)),
                                    itemProperty.value);
                        }
                    } catch (Exception e) {
                        // When parsing or formatting fails, for example Long.valueOf on "12.5"
                        // throwing NumberFormatException, the raw value is shown instead, so one
                        // bad property does not stop the others.
                        ShareBoxLogger.w(this, "error while loading properties", e);
                        addClassicPropertyView(linearLayoutContent,
                                getString(this, getPropertyResourceName(itemProperty)),
                                itemProperty.value);
                    }
                }
                mLinearLayoutCategories.addView(categoryView);
            }

        } else {
            mTextViewError.setVisibility(View.VISIBLE);
        }
    }

    private String getPropertyResourceName(ItemProperty itemProperty) {
        // Upper-cases with the default locale; the property name must be non-null.
        return PROPERTIES_PROPERTY_PREFIX + itemProperty.name.toUpperCase();
    }

    /**
     * Resolves a string by resource name inside the com.ixlalor.picsbox package. Returns the name
     * itself when getIdentifier gives 0.
     */
    public static String getString(Context context, String resourceName) {
        final Resources res = context.getResources();
        // Names that did not resolve are not cached, so every later call for them repeats
        // getIdentifier.
        Integer id = mStringIdCache.get(resourceName);
        if (id == null) {
            id = res
                    .getIdentifier(resourceName, "string", "com.ixlalor.picsbox");
            if (id == 0) {
                return resourceName;
            } else {
                mStringIdCache.put(resourceName, id);
            }
        }

        return res.getString(id);
    }

    /**
     * Shows the city that LocationUtils derives from the coordinate value, next to a button with a
     * map icon tinted in the cloud color, which opens the location in a chooser.
     */
    private void addCoordsPropertyView(ViewGroup parent, String propertyName,
            final String propertyValue) {
        View view = getLayoutInflater().inflate(R.layout.view_file_properties_item_coords, parent,
                false);
        TextView textViewPropertyName = (TextView) view.findViewById(R.id.textViewPropertyName);
        TextView textViewPropertyValue = (TextView) view.findViewById(R.id.textViewPropertyValue);
        Button buttonGmap = (Button) view.findViewById(R.id.buttonProperty);
        // mutate gives the wrapped drawable its own state, so the tint does not change other users
        // of the same icon resource.
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(
                R.drawable.ic_gmap_location)).mutate();
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.cloud));
        buttonGmap.setBackground(drawable);
        textViewPropertyName.setText(propertyName);

        final String city = LocationUtils.getCity(this, propertyValue);
        textViewPropertyValue.setText(city);

        buttonGmap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The value must hold "lat,lon"; for example, "48.85,2.35" gives
                // geo:48.85,2.35?q=48.85,2.35, and the chooser is titled with the city.
                final String[] coord = propertyValue.split(",");

                String uri = "geo:" + coord[0] + "," + coord[1] + "?q=" + coord[0] + "," + coord[1];
                startActivity(Intent.createChooser(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri)), city));
            }

            private String escapeName(Item item) {
                return item.name.replace("(", " ").replace(")", " ");
            }
        });
        parent.addView(view);
    }

    /**
     * Null or empty values add no row at all, so blank properties are hidden.
     */
    private void addClassicPropertyView(ViewGroup parent, String propertyName, String propertyValue) {
        if (propertyValue == null || "".equals(propertyValue)) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.view_file_properties_item, parent, false);
        TextView textViewPropertyName = (TextView) view.findViewById(R.id.textViewPropertyName);
        TextView textViewPropertyValue = (TextView) view.findViewById(R.id.textViewPropertyValue);
        textViewPropertyName.setText(propertyName);
        textViewPropertyValue.setText("" + propertyValue);
        parent.addView(view);
    }

    /**
     * Convenience overloads: an Item is fetched by its id as ITEM, and an Album by its itemId as
     * ALBUM.
     */
    protected void getProperties(Item item,
            final BaseOperationResultListener<ItemPropertiesCategory[]> operationResultListener) {
        getProperties(item.id, PropertiesType.ITEM, operationResultListener);
    }

    protected void getProperties(Album album,
            final BaseOperationResultListener<ItemPropertiesCategory[]> operationResultListener) {
        getProperties(album.itemId, PropertiesType.ALBUM, operationResultListener);
    }

    private void getProperties(int itemId, PropertiesType propertiesType,
            final BaseOperationResultListener<ItemPropertiesCategory[]> operationResultListener) {

        // Cancelling first leaves at most one fetch pending from this activity and keeps
        // mGetItemPropertiesOperation pointing at the latest one.
        mOperationService.cancelOperation(mGetItemPropertiesOperation);

        mGetItemPropertiesOperation = mOperationService.getProperties(itemId, propertiesType,
                new BaseOperationResultListener<ItemPropertiesCategory[]>() {

                    // The wrapper runs each base callback and then forwards it to the caller's
                    // listener; a detailed failure is passed on as plain operationFailed, without
                    // the error code.
                    @Override
                    public void operationFailedDetailed(Operation operation,
                            OperationException exception, ErrorCodeUtils.ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, exception, errorCode);
                        operationResultListener.operationFailed(operation, exception);
                    }

                    @Override
                    public void operationFinished(Operation operation,
                            ItemPropertiesCategory[] propertiesCategories) {
                        super.operationFinished(operation, propertiesCategories);
                        operationResultListener.operationFinished(operation, propertiesCategories);
                    }

                    @Override
                    public void operationTerminated(Operation operation) {
                        super.operationTerminated(operation);
                        operationResultListener.operationTerminated(operation);
                    }
                });
    }

    /**
     * Closes without setting a result.
     */
    void onMenuHome() {
        finish();
    }

    private void initializeActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.FILE_PROPERTIES);
    }

    private void bindListeners() {
    }

}
