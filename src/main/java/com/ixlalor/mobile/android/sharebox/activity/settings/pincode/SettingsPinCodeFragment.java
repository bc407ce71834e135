/*
 * Lets the user turn the pin code lock on or off and change the code, each by launching
 * EnterPinCodeActivity for a result. The activate button switches between creating a code and
 * checking the current one before removing it. The change button is enabled only while a code is
 * stored. onActivityResult writes the outcome to PreferencesService, logs tracking events for
 * switching on and off, and then refreshes the buttons from the stored state.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.pincode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.EnterPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsButtonView;
import com.ixlalor.mobile.android.sharebox.utils.AndroidUtils;

public class SettingsPinCodeFragment extends MainActivityFragment {

	/**
	 * The three request codes tell onActivityResult which flow a returned result belongs to.
	 */
	private static final int REQUEST_CODE_DESACTIVATE_PINCODE = 5;
	private static final int REQUEST_CODE_ACTIVATE_PINCODE = 6;
    private static final int REQUEST_CODE_CHANGE_PINCODE = 7;

	private SettingsButtonView mBtnViewActivateCode;
	private SettingsButtonView mBtnViewChangeCode;

	private PreferencesService preferencesService;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched in onCreate so it is ready before onViewCreated calls updateView.
		preferencesService = getShareBoxApplication().getPreferencesService();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings_pincode, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Views are bound before listeners are set and before updateView reads the stored pin
        // state.
        bindViews();
        bindListeners();
        updateView();
    }

    private void bindViews() {
        mBtnViewActivateCode = findView(R.id.btn_activate_pincode);
        mBtnViewChangeCode = findView(R.id.btn_change_pincode);
    }

    private void bindListeners() {
        mBtnViewChangeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewChangePinCode();
            }
        });

        mBtnViewActivateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewActivatePinCode();
            }
        });
    }

    /**
     * Both buttons depend only on preferencesService.hasPinCode(), so this runs again after every
     * returned result to match the stored state.
     */
    private void updateView() {
		if (preferencesService.hasPinCode()) {
			mBtnViewActivateCode.setButtonText(R.string.DESACTIVATE_PINCODE);
		}else {
            mBtnViewActivateCode.setButtonText(R.string.ACTIVATE_PINCODE);
        }
		mBtnViewChangeCode.setEnabled(preferencesService.hasPinCode());
	}

	private void textViewActivatePinCode() {
		// A stored code selects the removal flow, where the user must match the current code
		// (CHECK). Otherwise the CREATE flow asks for a new code, which comes back in
		// EXTRA_PINCODE.
		if (preferencesService.hasPinCode()) {
			// desactivate
			Intent intent = new Intent(getActivity(), EnterPinCodeActivity.class);
			intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_CODE_TO_MATCH", preferencesService.getPinCode());
			intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_TYPE", EnterPinCodeActivity.InteractionType.CHECK.name());
			startActivityForResult(intent, REQUEST_CODE_DESACTIVATE_PINCODE);
		} else {
			// activate
			Intent intent = new Intent(getActivity(), EnterPinCodeActivity.class);
			intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_TYPE", EnterPinCodeActivity.InteractionType.CREATE.name());
			startActivityForResult(intent, REQUEST_CODE_ACTIVATE_PINCODE);
		}
	}

    void textViewChangePinCode() {
        Intent intent = new Intent(getActivity(), EnterPinCodeActivity.class);
        // Passes the current code to match along with the CHANGE type; the new code comes back in
        // EXTRA_PINCODE.
        intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_CODE_TO_MATCH", preferencesService.getPinCode());
        intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_TYPE", EnterPinCodeActivity.InteractionType.CHANGE.name());
        startActivityForResult(intent, REQUEST_CODE_CHANGE_PINCODE);
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only RESULT_OK for a known request changes preferences; a cancelled entry leaves the
		// stored code as it was.
		if ((requestCode == REQUEST_CODE_ACTIVATE_PINCODE) && (resultCode == Activity.RESULT_OK)) {
			final String gpincode = intent.getStringExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_PINCODE");
			preferencesService.setPinCode(gpincode);
            getShareBoxApplication().getTrackingService().trackEvent("SettingsAction", "SettingsSetupPasscode", "ON");
		} else if ((requestCode == REQUEST_CODE_DESACTIVATE_PINCODE) && (resultCode == Activity.RESULT_OK)) {
			// Removal reads nothing from the returned intent; RESULT_OK for this request is
			// enough.
			preferencesService.removePinCode();
            getShareBoxApplication().getTrackingService().trackEvent("SettingsAction", "SettingsSetupPasscode", "OFF");
        } else if ((requestCode == REQUEST_CODE_CHANGE_PINCODE) && (resultCode == Activity.RESULT_OK)) {
            final String gpincode = intent.getStringExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_PINCODE");
            // A change is stored the same way as an activation, but no tracking event is logged.
            preferencesService.setPinCode(gpincode);
        }

        // notify the documents provider
        AndroidUtils.notifyDocumentsProvider(getActivity());

        // Runs for every result, including cancelled ones, after the documents provider has been
        // notified.
        updateView();
	}

}
