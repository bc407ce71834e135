/*
 * Lets the user share selected items by email. It reads the item ids, the creation type and
 * whether the right-to-add option may show, taking them from the launching intent or from saved
 * state. It then sets up the secured, right-to-add and notification switches with their tinted
 * icons and animations. On send it builds a ShareByMailFileCreation from the form and the
 * recipient list, shows a waiting popup and starts the album or item share operation. The result
 * listener hides the popup, and on success returns the recipients lacking a name to the caller and
 * finishes.
 */
package com.ixlalor.mobile.android.sharebox.activity.share

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils
import com.ixlalor.mobile.android.sharebox.model.bean.Share
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation.ShareByMailCreationType
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener
import com.ixlalor.mobile.android.sharebox.operation.core.Operation
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException
import com.ixlalor.mobile.android.sharebox.ui.drawable.LDrawable
import com.ixlalor.mobile.android.sharebox.ui.utils.getColorCompat
import com.ixlalor.mobile.android.sharebox.ui.utils.getDrawableCompat
import com.ixlalor.mobile.android.sharebox.utils.AnimUtils
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils
import com.ixlalor.mobile.android.sharebox.utils.UIUtils
import org.jetbrains.anko.dip
import org.jetbrains.anko.inputMethodManager
import java.util.ArrayList

class ShareMailFileActivity : ShareMailActivity() {

    /**
     * Ids of the items to share, taken from the intent or saved state and sent as itemIds; null
     * when neither carries them.
     */
    private var selectedItemIds: ArrayList<Int>? = null
    /**
     * Chooses which share operation onShareSend starts; stays null when no type was given.
     */
    private var shareByMailCreationType: ShareByMailCreationType? = null
    /**
     * Combined with the configuration's rightToAddOption to decide whether the right-to-add switch
     * is shown at all.
     */
    private var showRightToAdd: Boolean = false

    override val layoutResId: Int
        get() = R.layout.activity_share_mail_file

    override val bodyResId: Int
        get() {
            return R.string.SHARE_MAIL_BODY
        }

    override val subjectResId: Int
        get() {
            return R.string.SHARE_MAIL_SUBJECT
        }

    /*
     * Activity Life cycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are read first so that saved state, read next, overrides them after recreation;
        // both must run before initializeSwitchRightToAdd reads showRightToAdd.
        injectExtras()
        restoreSavedInstanceState(savedInstanceState)
        // Runs before the secured switch gets its listener, so the password views start matching
        // the switch without any animation.
        initializeSharePassword()
        initializeSwitchSecured()
        initializeSwitchRightToAdd()
        initializeSwitchNotification()
    }

    /*
     * Intent Handlers
     */
    private fun injectExtras() {
        // Each field is only overwritten when its key is present, so absent extras keep the
        // defaults.
        val extras = intent.extras ?: return
        if (extras.containsKey(EXTRA_SELECTED_ITEM_IDS)) {
            selectedItemIds = extras.getIntegerArrayList(EXTRA_SELECTED_ITEM_IDS)
        }
        if (extras.containsKey(EXTRA_SHARE_CREATION_TYPE)) {
            val temp = extras.getString(EXTRA_SHARE_CREATION_TYPE)
            // valueOf throws if the string names no constant of ShareByMailCreationType.
            shareByMailCreationType = ShareByMailCreationType.valueOf(temp)
        }
        if (extras.containsKey(EXTRA_SHOW_RIGHTTOADD)) {
            showRightToAdd = extras.getBoolean(EXTRA_SHOW_RIGHTTOADD)
        }
    }

    override fun onSaveInstanceState(bundle: Bundle?) {
        super.onSaveInstanceState(bundle)

        if (bundle != null) {
            // Stored under the BUNDLE_ keys, which are separate from the EXTRA_ keys, and read
            // back by restoreSavedInstanceState.
            bundle.putIntegerArrayList(BUNDLE_SELECTED_ITEM_IDS, selectedItemIds)
        }
        if (bundle != null) {
            // The enum is stored by name, or null when unset, and rebuilt with valueOf on restore.
            bundle.putString(BUNDLE_SHARE_CREATION_TYPE, shareByMailCreationType?.name)
        }
        if (bundle != null) {
            bundle.putBoolean(BUNDLE_SHOW_RIGHTTOADD, showRightToAdd)
        }
    }

    private fun restoreSavedInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null)
            return
        // Unlike injectExtras, every field is overwritten here, so a missing key resets it to null
        // or false.
        selectedItemIds = savedInstanceState.getIntegerArrayList(BUNDLE_SELECTED_ITEM_IDS)
        val temp = savedInstanceState.getString(BUNDLE_SHARE_CREATION_TYPE)
        shareByMailCreationType = if (temp != null) ShareByMailCreationType.valueOf(temp) else null
        showRightToAdd = savedInstanceState.getBoolean(BUNDLE_SHOW_RIGHTTOADD)
    }

    private fun initializeSwitchSecured() {
        var iconSecured = getDrawableCompat(R.drawable.ic_share_secured_option_g)
        // mutate gives this icon its own state, so the tint does not change other users of the
        // same drawable.
        iconSecured = iconSecured.mutate()
        DrawableCompat.setTint(iconSecured, getColorCompat(R.color.share))
        (findViewById(R.id.switchSecured) as SwitchCompat).setCompoundDrawablesWithIntrinsicBounds(iconSecured,
                null, null, null)
        (findViewById(R.id.switchSecured) as SwitchCompat).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            // The scroll target is the view's bottom minus the scroll view's height. For example,
            // bottom 900 and height 600 scroll to 300, putting that bottom at the viewport's lower
            // edge. The fade-in listener then focuses the password field.
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                (findViewById(R.id.editTextSharePassword) as EditText).isEnabled = isChecked

                if (isChecked) {
                    (findViewById(R.id.scrollView) as ScrollView).smoothScrollTo(0,
                        (findViewById(R.id.textViewSharePasswordExp) as TextView).bottom - (findViewById(R.id.scrollView) as ScrollView).height)
                    AnimUtils.fadeIn(securedViewsOnFadeInListener, findViewById(R.id.editTextSharePassword) as EditText,
                        findViewById(R.id.textViewSharePasswordExp) as TextView)
                } else {
                    (findViewById(R.id.scrollView) as ScrollView).smoothScrollTo(0,
                        (findViewById(R.id.switchSecured) as SwitchCompat).bottom - (findViewById(R.id.scrollView) as ScrollView).height)
                    AnimUtils.fadeOut(findViewById(R.id.editTextSharePassword) as EditText,
                        findViewById(R.id.textViewSharePasswordExp) as TextView)
                }
            }
        })
    }

    private fun initializeSwitchRightToAdd() {
        var iconRightToAdd = getDrawableCompat(R.drawable.ic_contact_righttoadd_g)
        iconRightToAdd = iconRightToAdd.mutate()
        DrawableCompat.setTint(iconRightToAdd, getColorCompat(R.color.share))
        (findViewById(R.id.switchRightToAdd) as SwitchCompat)
                .setCompoundDrawablesWithIntrinsicBounds(iconRightToAdd, null, null, null)

        // The switch shows only when both the caller and the configuration allow it; otherwise it
        // is GONE and gets no listener.
        val rightToAddVisibility = showRightToAdd && configuration.rightToAddOption

        (findViewById(R.id.switchRightToAdd) as SwitchCompat).visibility = if (rightToAddVisibility) View.VISIBLE else View.GONE
        (findViewById(R.id.layoutNotification) as FrameLayout).alpha = 0f
        (findViewById(R.id.layoutSecured) as LinearLayout).translationY = -resources.getDimension(R.dimen.listPreferredItemHeight)

        if (rightToAddVisibility) {
            (findViewById(R.id.switchRightToAdd) as SwitchCompat).setOnCheckedChangeListener(object:  CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    // Checking slides the secured row back to its laid-out position and fades the
                    // notification row in. Unchecking slides it up by that row's measured height
                    // rather than the dimension used at start.
                    if (isChecked) {
                        (findViewById(R.id.layoutSecured) as LinearLayout).animate().translationY(0f).start()
                        AnimUtils.fadeIn(findViewById(R.id.layoutNotification) as FrameLayout)
                    } else {
                        (findViewById(R.id.layoutSecured) as LinearLayout).animate()
                                .translationY(-(findViewById(R.id.layoutNotification) as FrameLayout).height.toFloat())
                                .start()
                        AnimUtils.fadeOut(findViewById(R.id.layoutNotification) as FrameLayout)
                    }
                }
            })
        }
    }

    private fun initializeSwitchNotification() {
        // Once laid out, give the notification switch an icon sized like the right-to-add one
        (findViewById(R.id.switchNotification) as SwitchCompat).post(object : Runnable {
            override fun run() {
                // Reads the right-to-add icon even when that switch is GONE, since
                // initializeSwitchRightToAdd sets the drawable regardless of visibility.
                val drawable = (findViewById(R.id.switchRightToAdd) as SwitchCompat).compoundDrawables[0]
                val bounds = drawable.bounds
                val drawable1 = LDrawable(getColorCompat(R.color.share), dip(1f))
                drawable1.bounds = bounds
                (findViewById(R.id.switchNotification) as SwitchCompat).setCompoundDrawables(drawable1, null, null, null)
            }
        })
    }

    private fun initializeSharePassword() {
        // Sets the start state the secured switch's fades work from: enabled and opaque when
        // checked, disabled and fully transparent otherwise.
        if ((findViewById(R.id.switchSecured) as SwitchCompat).isChecked) {
            (findViewById(R.id.editTextSharePassword) as EditText).isEnabled = true
            (findViewById(R.id.editTextSharePassword) as EditText).alpha = 1f
            (findViewById(R.id.textViewSharePasswordExp) as TextView).alpha = 1f
        } else {
            (findViewById(R.id.editTextSharePassword) as EditText).isEnabled = false
            (findViewById(R.id.editTextSharePassword) as EditText).alpha = 0f
            (findViewById(R.id.textViewSharePasswordExp) as TextView).alpha = 0f
        }
    }

    override fun onShareSend() {
        val isSecured = (findViewById(R.id.switchSecured) as SwitchCompat).isChecked
        // A secured share needs a non-empty password; without one a snackbar shows and nothing is
        // tracked or sent.
        if (isSecured && (findViewById(R.id.editTextSharePassword) as EditText).text.length == 0) {
            Snackbar.make(findViewById(android.R.id.content), R.string.SHARE_BY_MAIL_NO_PASSWORD,
                    Snackbar.LENGTH_SHORT).show()
            return
        }
        trackingService.trackFilesShareMail()
        val creation = ShareByMailFileCreation()
        creation.isSecured = (findViewById(R.id.switchSecured) as SwitchCompat).isChecked
        creation.itemIds = selectedItemIds
        creation.msgBody = UIUtils.getText(findViewById(R.id.editTextBody) as EditText)
        creation.msgTitle = UIUtils.getText(findViewById(R.id.editTextSubject) as EditText)
        creation.shareRecipients = recipientAdapter.getList()
        // The password is only sent for secured shares, and null otherwise.
        creation.password = if (creation.isSecured) UIUtils.getText(findViewById(R.id.editTextSharePassword) as EditText) else null
        creation.isWritable = (findViewById(R.id.switchRightToAdd) as SwitchCompat).isChecked
        creation.notify = (findViewById(R.id.switchNotification) as SwitchCompat).isChecked
        // The waiting popup stays until operationTerminated hides it.
        PopupUtils.waiting(this, R.string.SENDING_SHARE_MAIL)
        /*
         * handle result in activity
         */
        val listener = object : BaseOperationResultListener<Share>() {
            override fun operationFinished(operation: Operation, result: Share) {
                super.operationFinished(operation, result)
                val resultIntent = Intent()
                // The recipient list is read again from the adapter when the operation finishes,
                // and those missing a first or last name go back to the caller.
                resultIntent.putExtra(EXTRA_RECIPIENTS_TO_FILL, getRecipientToFill(recipientAdapter.getList()))
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }

            override fun operationTerminated(operation: Operation) {
                PopupUtils.hideWaiting(this@ShareMailFileActivity)
            }

            override fun operationFailedDetailed(operation: Operation, operationException: OperationException, error: ErrorCodeUtils.ErrorCode) {
                super.operationFailedDetailed(operation, operationException, error)
                // A snackbar shows only when advPopupManager.warning returns false for this error.
                if (!advPopupManager.warning(this@ShareMailFileActivity, error)) {
                    Snackbar.make(findViewById(android.R.id.content), R.string.SHARE_BY_MAIL_FAILED, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
        // Only ALBUM and ITEM start an operation, and the listener above handles the result of
        // either.
        when (shareByMailCreationType) {
            ShareByMailCreationType.ALBUM -> operationService.shareAlbumByMail(creation, listener)
            ShareByMailCreationType.ITEM -> operationService.shareItemByMail(creation, listener)
            else -> {}
        }
    }

    /**
     * Returns the recipients of this share mail that miss a first name or a last name
     *
     * @param shareRecipients : list of the recipients in this share mail
     * @return array list of the recipients without a first name or a last name
     */
    private fun getRecipientToFill(shareRecipients: ArrayList<ShareRecipient>): ArrayList<ShareRecipient> {
        val recipientToFill = ArrayList<ShareRecipient>()
        for (shareRecipient in shareRecipients) {
            // TextUtils.isEmpty treats null and empty text alike, so a recipient with a first name
            // but a null last name is kept.
            if (TextUtils.isEmpty(shareRecipient.firstName) || TextUtils.isEmpty(shareRecipient.lastName)) {
                recipientToFill.add(shareRecipient)
            }
        }
        return recipientToFill
    }

    /**
     * Attached only to the password views' fade-in, so focus and the keyboard come once the field
     * is shown.
     */
    private val securedViewsOnFadeInListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            (findViewById(R.id.editTextSharePassword) as EditText).requestFocus()
            inputMethodManager.showSoftInput(findViewById(R.id.editTextSharePassword) as EditText, 1)
        }
    }

    companion object {
        /*
         * Constants
         */
        const val BUNDLE_SELECTED_ITEM_IDS = "selectedItemIds"
        /**
         * BUNDLE_ keys are used only for saved instance state.
         */
        const val BUNDLE_SHARE_CREATION_TYPE = "shareCreationType"
        const val BUNDLE_SHOW_RIGHTTOADD = "showRightToAdd"
        /**
         * EXTRA_ keys are read from the launching intent, except EXTRA_RECIPIENTS_TO_FILL.
         */
        const val EXTRA_SELECTED_ITEM_IDS = "EXTRA_SELECTED_ITEM_IDS"
        const val EXTRA_SHARE_CREATION_TYPE = "EXTRA_SHARE_CREATION_TYPE"
        /**
         * Put on the result intent with the recipients that lack a first or last name.
         */
        const val EXTRA_RECIPIENTS_TO_FILL = "EXTRA_RECIPIENTS_TO_FILL"
        const val EXTRA_SHOW_RIGHTTOADD = "EXTRA_SHOW_RIGHTTOADD"
    }
}
