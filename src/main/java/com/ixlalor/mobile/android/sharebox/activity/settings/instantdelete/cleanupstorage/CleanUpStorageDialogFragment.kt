/*
 * Shows a confirmation dialog for freeing storage and acts as the view for
 * CleanUpStoragePresenterImpl. onCreate builds the presenter from the application's
 * InstantDeleteManager. onResume attaches the view, which starts a lookup of the freeable size,
 * and onPause detaches it, so each return to the foreground repeats the lookup. The positive
 * button starts as a disabled loading label, then shows the size and runs the clean-up. Either
 * result closes the dialog and reports through a Snackbar.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete.cleanupstorage

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.format.Formatter
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication
import com.ixlalor.mobile.android.sharebox.manager.InstantDeleteManager
import org.jetbrains.anko.setTextResource

class CleanUpStorageDialogFragment : DialogFragment(), CleanUpStorageContract.View {

    private lateinit var presenter: CleanUpStorageContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        val application = context.applicationContext as ShareBoxApplication
        val instantDeleteManager: InstantDeleteManager = application.instantDeleteManager
        val interactorProvider: CleanUpStorageContract.InteractorProvider =
            CleanUpStorageInteractorProviderImpl(instantDeleteManager)
        presenter = CleanUpStoragePresenterImpl(interactorProvider)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The positive button gets no listener here. Its real click handler is set on the Button
        // itself later, which replaces AlertDialog's automatic dismissal, so the dialog stays open
        // while the clean-up runs.
        return AlertDialog.Builder(requireContext(), 0)
            .setTitle(R.string.free_up_space_confirm_title)
            .setMessage(getString(R.string.free_up_space_confirm_subtitle, getString(R.string.APP_NAME)))
            .setPositiveButton(R.string.free_up_space, null)
            .setNegativeButton(R.string.LATER, null)
            .create()
    }

    override fun onResume() {
        super.onResume()

        // Attaching here rather than in onCreate means the dialog is already shown, so getButton
        // in the view callbacks returns the created buttons.
        presenter.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()

        presenter.onViewDetached()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        presenter.onDestroy()
    }

    override fun showSuccessCleanUp() {
        val activity = requireActivity()

        // The Snackbar is anchored to the activity's content view because the dialog itself is
        // dismissed right after.
        val view = activity.findViewById<android.view.View>(android.R.id.content)

        Snackbar.make(view, R.string.free_up_space_success, Snackbar.LENGTH_SHORT)
            .show()

        dismiss()
    }

    override fun showEmptyCleanableStorage() {
        val activity = requireActivity()

        val view = activity.findViewById<android.view.View>(android.R.id.content)

        Snackbar.make(view, R.string.free_up_space_empty, Snackbar.LENGTH_SHORT)
            .show()

        dismiss()
    }

    override fun showProgressView() {
        val dialog = dialog as AlertDialog
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        positiveButton.setTextResource(R.string.LOADING)
        positiveButton.isEnabled = false
        // The button is disabled and given an empty listener, so a click while loading neither
        // starts a second clean-up nor closes the dialog.
        positiveButton.setOnClickListener {
            // Ignore clicks while loading.
        }
    }

    override fun showCleanableStorage(storage: Long) {
        val dialog = dialog as AlertDialog
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        positiveButton.text = getString(
            R.string.free_up_space_confirm_positive,
            Formatter.formatFileSize(requireContext(), storage)
        )
        positiveButton.isEnabled = true
        positiveButton.setOnClickListener {
            presenter.onCleanStorageClicked()
        }
    }

    override fun hideProgressView() {
    }

}
