/*
 * Developer panel with several tools. Two checkboxes write debug flags straight into the shared
 * Configuration object. Buttons clear the image loader's memory cache, ask the server to clear
 * camera upload fingerprints, and copy the app's .db files to external storage. A text view lists
 * identity, cache, build and configuration values. Services are fetched from the application in
 * onCreate and views are bound in onViewCreated; setup then needs both to wire the listeners and
 * build the text.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.developer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * SettingsDeveloperFragment
 */
public class SettingsDeveloperFragment extends MainActivityFragment {

    private Button mButtonClearMemCache;
    private CheckBox mCbxShowDeleteTrashMsg;
    private TextView mTextViewConfig;
    private CheckBox mCbxShowPaymentRequired;
    private Button mButtonExportDbs;
    private Button mButtonClearFingerprints;

    /**
     * Shared configuration instance. The checkbox listeners assign its debug fields directly, so
     * other code reading the same instance sees the change at once.
     */
    private Configuration mConfiguration;
    private AdvImageLoader mAdvImageLoader;
    private PreferencesService mPreferenceService;
    private OperationService mOperationService;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound here, before any view exists, so setup, which runs from onViewCreated, can read
        // them.
        bindServices();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_developer, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first, because setup dereferences every bound widget.
        bindViews();
        setup();
    }

    private void bindViews() {
        mButtonClearMemCache = (Button) findView(R.id.buttonClearMemCache);
        mTextViewConfig = (TextView) findView(R.id.textViewConfig);
        mCbxShowDeleteTrashMsg = (CheckBox) findView(R.id.cbxShowDeleteTrashMsg);
        mCbxShowPaymentRequired = (CheckBox) findView(R.id.cbxShowPaymentRequired);
        mButtonExportDbs = (Button) findView(R.id.buttonExportDbs);
        mButtonClearFingerprints = (Button) findView(R.id.buttonClearFingerprints);
    }

    private void bindServices() {
        final ShareBoxApplication app = getShareBoxApplication();
        mConfiguration = app.getConfiguration();
        mAdvImageLoader = app.getAdvImageLoader();
        mPreferenceService = app.getPreferencesService();
        mOperationService = app.getOperationService();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setup() {

        // Show payment required dialog
        mCbxShowPaymentRequired.setChecked(mConfiguration.mDebugShowPaymentRequired);
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // a write back into the configuration.
        mCbxShowPaymentRequired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mConfiguration.mDebugShowPaymentRequired = isChecked;
            }
        });

        // Show msg when deleting trash
        mCbxShowDeleteTrashMsg.setChecked(mConfiguration.mDebugShowTrashDeleteMsg);
        // Same order as above: set the initial state from the configuration first, then listen for
        // user changes.
        mCbxShowDeleteTrashMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mConfiguration.mDebugShowTrashDeleteMsg = isChecked;
            }
        });

        // Button to clear memory cache
        mButtonClearMemCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clears only the in-memory image cache; the loader is fetched from the
                // application again rather than taken from the field.
                getShareBoxApplication().getAdvImageLoader().clearMemoryCache();
            }
        });

        // Button to clear camera upload fingerprints on server
        mButtonClearFingerprints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                clearServerCameraUploadFingerprints();
            }
        });

        // Button to export all databases
        mButtonExportDbs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                copyDbsToExternalStorage();
            }
        });

        // Configuration
        final Config config = mPreferenceService.getConfig();
        // User id and root item id come from the stored Config in preferences, not from
        // Configuration.
        final long userId = config.userId;
        final int rootItemId = config.rootItemId;
        final ShareBoxApplication app = getShareBoxApplication();
        // Device id as reported by the application's HTTP requester.
        final String dId = app.getAdvHttpRequester().getDeviceID();
        // The cache's own toString output is shown, so what appears depends on that class.
        final String memoryCache = mAdvImageLoader.getMemoryCache().toString();
        final String GA_TRACKINGID = getString(R.string.ga_trackingId);
        final String IMPORT_SCHEME = getString(R.string.IMPORT_SCHEME);

        Resources resources = getResources();
        // Build resource flags, shown next to Configuration's isPartner and rightToAddOption so
        // the two sources can be compared on screen.
        final boolean isPartner = resources.getBoolean(R.bool.ISPARTNER);
        final boolean optionToAdd = resources.getBoolean(R.bool.RIGHT_TO_ADD_OPTION);

        final String appName = mConfiguration.appName;
        final String serverURL = mConfiguration.serverURL;
        final String serverPort = mConfiguration.serverPort;
        final String useSSL = mConfiguration.useSSL;
        final String contextURI = mConfiguration.contextURI;
        final String feedBackEmail = mConfiguration.feedBackEmail;
        final String forgottenPasswordURL = mConfiguration.forgottenPasswordURL;
        final String websiteURL = mConfiguration.websiteURL;
        final String cguURL = mConfiguration.cguURL;
        final String upgradeURL = mConfiguration.upgradeURL;
        final boolean isPartner2 = mConfiguration.isPartner;
        final boolean optionToAdd2 = mConfiguration.rightToAddOption;
        final String userAgent = mConfiguration.userAgent;
        final boolean useSSL2 = mConfiguration.ssl;
        final int port = mConfiguration.port;
        final String url = mConfiguration.url;
        final String baseUrl = mConfiguration.baseUrl;
        final String googleCastAppId = mConfiguration.googleCastAppId;

        // One text block built from the values above. Dashed lines separate four sections: user
        // and device ids, the memory cache, build strings and resource flags with fixed provider
        // and account identifiers, and the Configuration fields.
        mTextViewConfig.setText("userId: " + userId + "\nrootItemId: " + rootItemId + "\ndeviceId: " + dId
                + "\n"
                + "----------------------------------------------------------------" + "\nadvImageLoader.getMemoryCache:" + memoryCache
                + "\n"
                + "----------------------------------------------------------------" + "\nga_trackingId:" + GA_TRACKINGID + "\nIMPORT_SCHEME:"
                + IMPORT_SCHEME + "\nDOCUMENTS_PROVIDER_AUTHORITIES:" + "com.ixlalor.picsbox.documents"
                + "\nNOTES_PROVIDER_AUTHORITIES:" + "com.ixlalor.picsbox.notes.provider" + "\nACCOUNT_TYPE:" + "com.ixlalor.picsbox.acc"
                + "\nGALLERY_STUB_PROVIDER_AUTHORITIES:" + "com.ixlalor.picsbox.gallery.stub.provider" + "\nISPARTNER:" + isPartner
                + "\nRIGHT_TO_ADD_OPTION:" + optionToAdd + "\n"
                + "----------------------------------------------------------------" + "\nappName:" + appName + "\nserverURL:" + serverURL + "\nserverPort:" + serverPort
                + "\nuseSSL:" + useSSL + "\ncontextURI:" + contextURI + "\nfeedBackEmail:"
                + feedBackEmail + "\nforgottenPasswordURL:" + forgottenPasswordURL + "\nwebsiteURL:" + websiteURL
                + "\ncguURL:" + cguURL + "\nupgradeURL:" + upgradeURL + "\nisPartner:" + isPartner2
                + "\nrightToAddOption:" + optionToAdd2 + "\nuserAgent:" + userAgent + "\nssl:" + useSSL2
                + "\nport:" + port + "\nurl:" + url + "\nbaseUrl:" + baseUrl + "\nGoogleCast AppId:" + googleCastAppId + "\n");
    }

    /**
     **************************************************************************************************************
     *
     *         Background processing
     *
     **************************************************************************************************************
     */

    private void clearServerCameraUploadFingerprints() {
        // The waiting popup is shown before the asynchronous request and hidden from
        // operationTerminated.
        PopupUtils.waiting(getActivity());
        mOperationService.clearInstantUploadFingerprints(new BaseOperationResultListener<Void>() {

            @Override
            public void operationTerminated(final Operation op) {
                // Superclass callbacks run first in both overrides so the base listener's
                // behaviour is kept.
                super.operationTerminated(op);
                PopupUtils.hideWaiting(getActivity());
            }

            @Override
            public void operationFailed(final Operation op,
                                        final OperationException ex) {
                super.operationFailed(op, ex);
                // A failure is logged with its exception and reported to the user in a short
                // toast.
                ShareBoxLogger.e(SettingsDeveloperFragment.this, "Error while deleting item fingerprints", ex);
                Toast.makeText(getActivity(), "Fails to clear camera fingerprints on server", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void copyDbsToExternalStorage() {
        // Depends on the fragment being attached, because the context comes from getActivity.
        final Context ctx = getActivity();
        final File extDir = Environment.getExternalStorageDirectory();
        // The parent of the files directory is the app's data directory, where the "databases"
        // folder is searched for.
        final File dataDir = ctx.getFilesDir().getParentFile();
        // Search "databases" dir
        final File[] files = dataDir.listFiles();
        File dir = null;
        // Linear scan of the data directory's children, stopping at the first entry named
        // "databases".
        for (final File f : files) {
            if (f.getName().equals("databases")) {
                dir = f;
                break;
            }
        }
        // Without that folder nothing is copied and the user sees a toast.
        if (dir == null) {
            Toast.makeText(ctx, "Databases not found", Toast.LENGTH_SHORT).show();
            return;
        }
        // Copy *.db files
        int i = 0;
        final File[] dbFiles = dir.listFiles();
        for (final File dbFile : dbFiles) {
            // Only names ending in ".db" are copied; any other file in the folder is skipped.
            if (dbFile.getName().endsWith(".db")) {
                final File destFile = new File(extDir, dbFile.getName());
                // An existing file of the same name on external storage is removed first, so the
                // copy starts from a fresh file; the delete result is ignored.
                destFile.delete();
                try {
                    ShareBoxLogger.d(this, "Copy " + dbFile + " to " + destFile);
                    FileUtils.copy(dbFile, destFile);
                    // Counts only successful copies. For example, with three .db files where one
                    // copy throws, the toast reads "2 files copied".
                    i++;
                } catch (final IOException e) {
                    // A failed copy is printed and skipped, and the loop moves on to the next
                    // file.
                    e.printStackTrace();
                }
            }
        }
        Toast.makeText(ctx, i + " files copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks a random directory id from the flattened item tree under the root item.
     */
    private int randomFolderId() {
        final Random rand = new Random();
        final List<Item> items = databaseService.getItemsFlattened(databaseService.getRootItem());
        Item i = null;
        // Draws with replacement, repeating until the picked item is a directory.
        while (i == null || !i.isDir) {
            i = items.get(rand.nextInt(items.size()));
        }
        return i.id;
    }
}
