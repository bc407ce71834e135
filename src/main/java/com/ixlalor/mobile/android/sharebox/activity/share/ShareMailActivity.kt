/*
 * Base screen for sharing by e-mail. It gathers recipient tokens in three ways: typing,
 * autocomplete over contacts fetched through the operation service, and the phone's contact
 * picker. It fills the subject and body from string resources formatted with the user name, and
 * hands sending to subclasses through onShareSend once at least one recipient exists. The contact
 * list and the recipient tokens survive recreation through the saved-instance bundle. Loaded
 * contacts stay in step with the chosen recipients: adding a recipient calls the search adapter's
 * remove with its email, and removing one adds a matching contact back.
 */
package com.ixlalor.mobile.android.sharebox.activity.share

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText

import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity
import com.ixlalor.mobile.android.sharebox.adapter.SearchContactAdapter
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient
import com.ixlalor.mobile.android.sharebox.model.utils.ShareUtils
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener
import com.ixlalor.mobile.android.sharebox.operation.OperationService
import com.ixlalor.mobile.android.sharebox.operation.core.Operation
import com.ixlalor.mobile.android.sharebox.service.AdvPopupManager
import com.ixlalor.mobile.android.sharebox.service.Configuration
import com.ixlalor.mobile.android.sharebox.service.PreferencesService
import com.ixlalor.mobile.android.sharebox.tracking.TrackingService
import com.ixlalor.mobile.android.sharebox.ui.dialog.ChooseEmailDialogFragment
import com.ixlalor.mobile.android.sharebox.ui.ext.AutoEffectButton
import com.ixlalor.mobile.android.sharebox.ui.token.ShareRecipientTokenAdapter
import com.ixlalor.mobile.android.sharebox.ui.token.TokenEditText
import com.ixlalor.mobile.android.sharebox.ui.utils.closeKeyboard
import com.ixlalor.mobile.android.sharebox.ui.utils.handlePermissionRequestResult
import com.ixlalor.mobile.android.sharebox.ui.utils.hasPermission
import com.ixlalor.mobile.android.sharebox.utils.UIUtils

/**
 * Lint reports activities missing from the manifest. This class is abstract, so only concrete
 * subclasses can be declared and launched.
 */
@SuppressLint("Registered")
abstract class ShareMailActivity : BaseShareboxActivity(), ChooseEmailDialogFragment.OnEmailChoosenDialogCallback {

    companion object {
        /**
         * These request codes tell the contact-picker result apart from the runtime permission
         * callback.
         */
        private const val REQUEST_CODE_PICK_CONTACT = 100
        private const val REQUEST_CODE_READ_CONTACTS_PERMISSION = 200
        /**
         * These bundle keys are written in onSaveInstanceState and read back in onCreate.
         */
        const val BUNDLE_CONTACTS = "contacts"
        const val BUNDLE_RECIPIENT_TOKENS = "recipientTokens"
    }

    protected lateinit var operationService: OperationService
    protected lateinit var trackingService: TrackingService
    protected lateinit var configuration: Configuration

    protected lateinit var recipientAdapter: ShareRecipientTokenAdapter

    /**
     * This field is only a snapshot for saving and restoring. The live recipients are held by
     * recipientAdapter, which is built from this list in initializeTokenEditText.
     */
    private var recipientTokens: ArrayList<ShareRecipient>? = null

    /**
     * Null means contacts have not been loaded yet, which makes initializeTokenEditText start a
     * fetch.
     */
    private var contacts: ArrayList<SBContact>? = null
    protected lateinit var advPopupManager: AdvPopupManager
    /**
     * The operation is kept so onDestroy can cancel it if the fetch is still running.
     */
    private var getContactOperation: Operation? = null
    private var searchContactAdapter: SearchContactAdapter? = null

    private var emailChooserDialog: android.app.AlertDialog? = null

    private var preferencesService: PreferencesService? = null

    /**
     * Each of these getters calls findViewById on every access, so they only work after
     * setContentView in onCreate.
     */
    private val buttonPickContact: AutoEffectButton
        get() = findViewById(R.id.buttonPickContact)

    private val editTextToken: TokenEditText
        get() = findViewById(R.id.editTextToken)

    private val editTextBody: EditText
        get() = findViewById(R.id.editTextBody)

    private val editTextSubject: EditText
        get() = findViewById(R.id.editTextSubject)

    abstract val bodyResId: Int
    abstract val subjectResId: Int
    abstract val layoutResId: Int
    /**
     * This hook runs only after buttonSend has confirmed there is at least one recipient. By
     * default it does nothing.
     */
    protected open fun onShareSend() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Services must be bound first. initializeTokenEditText uses operationService and
        // initializeMailTexts uses preferencesService.
        bindServices()

        // Restore contacts
        if (savedInstanceState != null) {
            // State is restored before initializeTokenEditText runs, so the adapter starts with
            // the saved tokens and the contact fetch is skipped when contacts were saved.
            contacts = savedInstanceState.getParcelableArrayList(BUNDLE_CONTACTS)
            recipientTokens = savedInstanceState.getParcelableArrayList(BUNDLE_RECIPIENT_TOKENS)
        }

        setContentView(layoutResId)

        // On non-phone devices the window is resized to fit a popup.
        if (!UIUtils.isPhoneDevice(this)) {
            UIUtils.resizePopupWindow(window, applicationContext)
        }

        // Init. contacts button
        buttonPickContact.setOnClickListener { _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission(Manifest.permission.READ_CONTACTS)) {
                // On Android 6.0 and later the permission is asked for at runtime. If it is
                // granted, onRequestPermissionsResult opens the picker.
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CODE_READ_CONTACTS_PERMISSION)
            } else {
                ShareUtils.pickPhoneContact(this, REQUEST_CODE_PICK_CONTACT)
            }
        }

        initializeTokenEditText()

        initializeMailTexts()

        // The action bar may be absent, so the title and up button are set only when it exists.
        supportActionBar?.let {
            it.setTitle(R.string.SHARE_BY_MAIL)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_mail_activity_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Go back
                onMenuHome()
                return true
            }

            R.id.menuSend -> {
                buttonSend()
                return true
            }
        }
        // Items not handled here return false.
        return false
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // The live tokens are copied into a new list, so the saved state does not change if the
        // adapter changes later.
        recipientTokens = ArrayList(recipientAdapter.tokens)
        super.onSaveInstanceState(outState)
        outState?.putParcelableArrayList(BUNDLE_CONTACTS, contacts)
        outState?.putParcelableArrayList(BUNDLE_RECIPIENT_TOKENS, recipientTokens)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled, so a cancelled picker adds nothing.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_CODE_PICK_CONTACT -> {
                        // The permission is checked again because it may have been revoked while
                        // the picker was open. Without it the contact is not read; the permission
                        // is requested instead.
                        if (hasPermission(Manifest.permission.READ_CONTACTS)) {
                            val shareRecipient = ShareUtils.onPickPhoneContactResult(this, data)
                            shareRecipient?.let {
                                // Picked contacts with no e-mail address are ignored.
                                if (!TextUtils.isEmpty(it.email)) {
                                    addRecipientIfNotExists(it)
                                }
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CODE_READ_CONTACTS_PERMISSION)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // The lambda given here reopens the contact picker. The two string resources are
            // passed along with the grant results.
            REQUEST_CODE_READ_CONTACTS_PERMISSION -> handlePermissionRequestResult(grantResults, Manifest.permission.READ_CONTACTS,
                    R.string.contacts_permission_refused, R.string.go_to_app_settings) { ShareUtils.pickPhoneContact(this, REQUEST_CODE_PICK_CONTACT) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed and the contact fetch cancelled, so neither outlives the
        // destroyed activity.
        dismissEmailChooserDialog()
        operationService.cancelOperation(getContactOperation)
    }

    private fun bindServices() {
        operationService = shareBoxApplication.operationService
        trackingService = shareBoxApplication.trackingService
        advPopupManager = shareBoxApplication.advPopupManager
        preferencesService = shareBoxApplication.preferencesService
        configuration = shareBoxApplication.configuration
    }

    private fun initializeMailTexts() {
        val config = preferencesService?.config
        editTextBody.setText(getString(bodyResId, config?.userName))
        editTextSubject.setText(getString(subjectResId, config?.userName))
    }

    private fun initializeTokenEditText() {
        // A comma, a semicolon or a space each end a token.
        editTextToken.setDelimiters(',', ';', ' ')
        editTextToken.setHint(R.string.RECIPIENTS)
        val autoCompleteTextView = editTextToken.editText as AutoCompleteTextView
        // The suggestion drop-down is limited to two list rows high.
        autoCompleteTextView.dropDownHeight = (UIUtils.getListPreferredItemHeight(this) * 2).toInt()

        // On a fresh start recipientTokens is null.
        recipientAdapter = ShareRecipientTokenAdapter(this, recipientTokens, 99)
        editTextToken.setAdapter(recipientAdapter)

        // Contact search
        if (editTextToken.isAutocomplete) {
            // Suggestions are only set up when the token field autocompletes. An already loaded
            // list is reused instead of fetched again.
            if (contacts == null) {
                getContactOperation = operationService.getContact(object : BaseOperationResultListener<List<SBContact>>() {
                    override fun operationFinished(operation: Operation, contacts: List<SBContact>) {
                        // The result is copied into an ArrayList so it can be stored with
                        // putParcelableArrayList when state is saved.
                        this@ShareMailActivity.contacts = ArrayList(contacts)
                        onSearchContactLoaded()
                    }
                })
            } else {
                onSearchContactLoaded()
            }
        }
    }

    private fun onSearchContactLoaded() {
        val autoCompleteTextView = editTextToken.editText as AutoCompleteTextView
        searchContactAdapter = SearchContactAdapter(this, contacts)
        autoCompleteTextView.setAdapter(searchContactAdapter)
        // Posting waits until the view has been laid out. If text is already in the field, for
        // example typed before the contacts arrived, the suggestions are shown straight away.
        autoCompleteTextView.post {
            if (!autoCompleteTextView.text.isBlank()) {
                autoCompleteTextView.showDropDown()
            }
        }
        // Choosing a suggestion turns the contact into a recipient, adds it unless it is a
        // duplicate, and clears the typed text.
        autoCompleteTextView.setOnItemClickListener { _, _, position, _ ->
            val contact = searchContactAdapter?.getItem(position)
            val recipient = ShareUtils.toShareRecipient(contact)
            addRecipientIfNotExists(recipient)
            autoCompleteTextView.setText(null)
        }

        // Listen to recipients change
        recipientAdapter.setOnShareRecipientsHasChangedListener(object : ShareRecipientTokenAdapter.OnShareRecipientsHasChangedListener {
            override fun onShareRecipientsHasChanged(shareRecipient: ShareRecipient, added: Boolean) {
                if (added) {
                    // When a recipient is added, its email is passed to the search adapter's
                    // remove. When one is taken away, a contact rebuilt from its name and email is
                    // added back.
                    searchContactAdapter?.remove(shareRecipient.email)
                } else {
                    searchContactAdapter?.add(SBContact(shareRecipient.firstName, shareRecipient.lastName, shareRecipient.email))
                }
            }
        })
    }

    private fun dismissEmailChooserDialog() {
        // Setting the field to null after dismissing makes a second call do nothing.
        emailChooserDialog?.dismiss()
        emailChooserDialog = null
    }

    private fun buttonSend() {
        // Editing in the token field is stopped before the recipient count is read.
        editTextToken.stopEditing()
        // With no recipients a long snackbar is shown and onShareSend is not called.
        if (recipientAdapter.count <= 0) {
            Snackbar.make(findViewById<View>(android.R.id.content), R.string.SHARE_BY_MAIL_NO_RECIPIENT, Snackbar.LENGTH_LONG).show()
            return
        }
        onShareSend()
    }

    internal fun onMenuHome() {
        closeKeyboard()
        // The caller receives RESULT_CANCELED when the user leaves through the home button.
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * A recipient chosen in the e-mail dialog goes through the same duplicate check as the other
     * sources.
     */
    override fun onEmailChosen(shareRecipient: ShareRecipient) {
        addRecipientIfNotExists(shareRecipient)
    }

    private fun addRecipientIfNotExists(recipient: ShareRecipient) {
        // Duplicates are found with contains, so they depend on ShareRecipient equality. A
        // duplicate only shows a short snackbar and leaves the list unchanged.
        if (recipientAdapter.list.contains(recipient)) {
            Snackbar.make(findViewById<View>(android.R.id.content), R.string.RECIPIENT_ALREADY_ADDED, Snackbar.LENGTH_SHORT).show()
        } else {
            recipientAdapter.add(recipient)
        }
    }
}
