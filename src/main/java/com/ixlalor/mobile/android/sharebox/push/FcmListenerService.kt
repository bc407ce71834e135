/*
 * Receives Firebase Cloud Messaging callbacks and turns them into backend token registration and
 * system notifications. A new token is saved locally through FcmUtils and then sent through the
 * application's operation service, whose result sets the pushed flag in preferences. An incoming
 * data message first passes a user id filter. It is then routed by its type field to one of three
 * handlers, each of which checks its required fields before building a notification on the channel
 * created in onCreate. Any exception thrown while handling a message, including number parsing
 * errors, is caught and logged in handleMessage.
 */
package com.ixlalor.mobile.android.sharebox.push

import android.app.Notification
import android.content.Intent
import android.os.Build
import android.app.PendingIntent
import android.support.v4.app.NotificationCompat
import android.text.Html
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixlalor.mobile.android.sharebox.R
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger
import com.ixlalor.mobile.android.sharebox.operation.core.Operation
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException
import com.ixlalor.mobile.android.sharebox.operation.core.service.OperationResultListener
import com.ixlalor.mobile.android.sharebox.ui.utils.createChannel
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager

class FcmListenerService : FirebaseMessagingService() {

    /**
     * Channels exist only from API 26 (O), and the id created here must match the one passed to
     * every NotificationCompat.Builder below for notifications to appear on those versions.
     */
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name_miscellaneous)
            notificationManager.createChannel("channel_file_transfer", name)
        }
    }

    /**
     * A null token is ignored, and a non-null one is passed on to registerForNotifications, which
     * also ignores an empty string.
     */
    override fun onNewToken(newToken: String?) {
        newToken?.run {
            registerForNotifications(this)
        }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        message?.run {
            handleMessage(this)
        }
    }

    /**
     * The token is stored locally before the server call, and isFCMTokenPushed is cleared first,
     * so the flag only becomes true when operationFinished reports true. Failure or cancellation
     * leaves it false, and so does a null result.
     */
    private fun registerForNotifications(token: String) {
        if (token.isNotEmpty()) {
            val app: ShareBoxApplication = application as ShareBoxApplication
            FcmUtils.register(this, token)
            val prefService = app.preferencesService
            prefService.isFCMTokenPushed = false
            app.operationService.registerForPushNotification(token, object : OperationResultListener<Boolean> {
                override fun operationStart(operation: Operation?) {
                }

                override fun operationPostProgress(operation: Operation?, total: Long?, progress: Long?) {
                }

                override fun operationFinished(operation: Operation?, result: Boolean?) {
                    result?.run {
                        app.preferencesService.isFCMTokenPushed = this
                    }
                }

                override fun operationFailed(operation: Operation?, e: OperationException?) {
                }

                override fun operationCanceled(operation: Operation?) {
                }

            })
        }
    }

    /**
     * Messages whose data map is null or empty produce no notification at all.
     */
    private fun handleMessage(message: RemoteMessage) {
        try {
            if (!message.data.isNullOrEmpty()) {
                val app: ShareBoxApplication = application as ShareBoxApplication
                val prefService = app.preferencesService
                val config = prefService.config
                var handleMessage: Boolean = true
                // Messages addressed to another user are ignored
                message.data[USER_ID_FIELD]?.let {
                    // With userId "42" and a stored config whose userId is 42 the message is
                    // handled, while "7" drops it. An empty id or a missing config lets the
                    // message through, and a message without the field keeps handleMessage true.
                    handleMessage = it.isEmpty() || config == null || it == config.userId.toString()
                }
                if (handleMessage) {
                    // A message without a type field does nothing, and one with an empty type is
                    // logged and dropped.
                    message.data[USER_TYPE_FIELD]?.let {
                        if (it.isEmpty()) {
                            // The notification argument type is mandatory and it's not the case
                            ShareBoxLogger.d(this, "Bad notification argument type=$it")
                            return
                        }
                        // The type arrives as text, so each constant is compared in string form;
                        // for example "2" selects the files-addition handler, and any other value
                        // matches no branch and is ignored.
                        when (it) {
                            NOTIFICATION_TYPE_SHARE_IMPORT_FINISHED.toString() -> {
                                handleShareImportFinishedNotification(message.data)
                            }
                            NOTIFICATION_TYPE_SHARE_FILES_ADDITION.toString() -> {
                                handleShareFilesAdditionNotification(message.data)
                            }
                            NOTIFICATION_TYPE_SHARED_FOLDER_INVITATION.toString() -> {
                                handleSharedFolderInvitationNotification(message.data)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catching here covers every handler below, so a bad value such as a non-numeric id is
            // logged instead of propagating out of the service callback.
            ShareBoxLogger.e(this, "Error while handling incoming notification", e)
        }
    }

    /**
     * All four fields must be present and non-empty, and the method returns after logging the
     * first one that is not. Only itemId and success reach the notification.
     */
    private fun handleShareImportFinishedNotification(data: Map<String, String>) {
        val itemId = data[ITEM_ID_FIELD]
        if (itemId.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument itemId==$this")
            return
        }
        val success = data[SUCCESS_FIELD]
        if (success.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument success==$this")
            return
        }
        val toImport = data[TO_IMPORT_FIELD]
        if (toImport.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument toImport==$this")
            return
        }
        val imported = data[IMPORTED_FIELD]
        if (imported.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument imported==$this")
            return
        }
        ShareBoxLogger.i(this, "intent extras details: $itemId ; $imported  ;  $toImport ; $success")
        // A non-numeric itemId throws NumberFormatException here, which handleMessage catches.
        val notifcationParentItemId = Integer.parseInt(itemId)
        // toBoolean gives true only for "true" in any letter case, so "1" or "yes" count as a
        // failed import.
        val notificationSuccess = success.toBoolean()
        sendShareImportFinishedNotification(notifcationParentItemId, notificationSuccess)
    }

    /**
     * Requires the item id, modifier name, folder name and element count, stopping at the first
     * missing or empty one. Both numeric fields are parsed with parseInt, so bad numbers end in
     * the catch of handleMessage.
     */
    private fun handleShareFilesAdditionNotification(data: Map<String, String>) {
        val itemId = data[ITEM_ID_FIELD]
        if (itemId.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument itemId==$this")
            return
        }
        val modifierName = data[MODIFIER_NAME_FIELD]
        if (modifierName.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument modifierName==$this")
            return
        }
        val folderName = data[FOLDER_NAME_FIELD]
        if (folderName.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument folderName==$this")
            return
        }
        val nbElements = data[NB_ELEMENTS_FIELD]
        if (nbElements.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument nbElements==$this")
            return
        }
        sendShareFilesAdditionNotification(Integer.parseInt(itemId), modifierName, folderName, Integer.parseInt(nbElements))
    }

    /**
     * The share id, folder and creator are mandatory, but the share key is read without a check
     * and may be null, which the notification builder accepts.
     */
    private fun handleSharedFolderInvitationNotification(data: Map<String, String>) {
        val shareId = data[SHARE_ID_FIELD]
        if (shareId.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument shareId==$this")
            return
        }
        val sharedFolder = data[SHARED_FOLDER_FIELD]
        if (sharedFolder.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument sharedFolder==$this")
            return
        }
        val shareCreator = data[SHARE_CREATOR_FIELD]
        if (shareCreator.isNullOrEmpty()) {
            ShareBoxLogger.d(this, "Bad notification argument shareCreator==$this")
            return
        }
        val shareKey = data[SHARE_KEY_FIELD]
        ShareBoxLogger.d(this, "Shared folder message:shareCreator=$shareCreator, sharedFolder=$sharedFolder, "
                + "shareId=$shareId, shareKey=$shareKey")

        sendSharedFolderInvitationNotification(shareCreator, sharedFolder, shareId, shareKey)
    }

    /**
     * Sends a notification for files added to a share.
     *
     * @param parentItemId the identifier of the item to open.
     */
    private fun sendShareFilesAdditionNotification(parentItemId: Int, modifierName: String, folderName: String, nbElements: Int) {
        // The count picks the wording: nbElements 3 uses the multiple-files string with name, 3
        // and folder, while 1 or 0 uses the single-file string without a count. Html.fromHtml
        // renders markup contained in the formatted resource.
        val htmlContent =
                if (nbElements > 1) {
                    Html.fromHtml(getString(R.string.SHARE_FILES_ADDITION_NOTIFICATION_MULTIPLE, modifierName, nbElements, folderName))
                } else {
                    Html.fromHtml(getString(R.string.SHARE_FILES_ADDITION_NOTIFICATION_SINGLE, modifierName, folderName))
                }

        val mBuilder = NotificationCompat.Builder(this, "channel_file_transfer")
                .setSmallIcon(R.drawable.ic_stat_main)
                .setContentTitle(getString(R.string.APP_NAME))
                .setContentText(htmlContent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(htmlContent))
                .setTicker(htmlContent)

        // The fixed request code combined with FLAG_UPDATE_CURRENT means a later files-addition
        // message replaces the parent id extra held by the existing PendingIntent, rather than
        // creating a second one.
        mBuilder.setContentIntent(
                intentFor<MainActivity>("EXTRA_PARENT_ID" to parentItemId).let {
                    it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    PendingIntent.getActivity(
                            this,
                            SHARE_FILES_ADDITIONS_NOTIFICATION_ID,
                            it,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
        ).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)

        // Sets an ID for the notification
        notificationManager.cancel(SHARE_FILES_ADDITIONS_NOTIFICATION_ID)
        // Every files-addition message uses the same notification id, so a newer one replaces the
        // earlier notification instead of stacking.
        notificationManager.notify(SHARE_FILES_ADDITIONS_NOTIFICATION_ID, mBuilder.build())
    }

    /**
     * Sends a notification for finished share importation.
     *
     * @param parentItemId the current parent item identifier
     * @param success      whether the importation succeeded
     */
    private fun sendShareImportFinishedNotification(parentItemId: Int, success: Boolean) {
        val mBuilder = NotificationCompat.Builder(this, "channel_file_transfer")
                .setSmallIcon(R.drawable.ic_stat_main)
                .setContentTitle(getString(R.string.APP_NAME))
                .setContentText(
                        if (success) {
                            getString(R.string.SHARE_IMPORT_FINISHED_SUCCESS)
                        } else {
                            getString(R.string.SHARE_IMPORT_FINISHED_FAILED)
                        }
                )

        // Only a successful import opens MainActivity at the parent item. A failure gets an
        // immutable PendingIntent wrapping an empty Intent, so tapping it leads nowhere in the
        // app.
        mBuilder.setContentIntent(
                if (success)
                    intentFor<MainActivity>("EXTRA_PARENT_ID" to parentItemId).let {
                        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        PendingIntent.getActivity(
                                this,
                                0,
                                it,
                                PendingIntent.FLAG_UPDATE_CURRENT)
                    }
                else PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        ).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)

        // Sets an ID for the notification
        notificationManager.cancel(SHARE_IMPORT_FINISHED_NOTIFICATION_ID)
        notificationManager.notify(SHARE_IMPORT_FINISHED_NOTIFICATION_ID, mBuilder.build())
    }

    /**
     * Sends a notification for a shared folder invitation.
     *
     * @param shareCreator the share creator
     * @param folderName   the folder name
     * @param shareId      the share identifer
     * @param shareKey     the share key
     */
    private fun sendSharedFolderInvitationNotification(shareCreator: String, folderName: String, shareId: String, shareKey: String? = null) {
        val mBuilder = NotificationCompat.Builder(this, "channel_file_transfer")
                .setSmallIcon(R.drawable.ic_stat_main)
                .setContentTitle(getString(R.string.SHARED_FOLDER))

        val htmlString = Html.fromHtml(getString(R.string.SHARED_FOLDER_INVITATION_FORMAT, shareCreator, folderName))
        mBuilder.setContentText(htmlString).setTicker(htmlString)

        // Each share gets its own notification because the id is derived from the share id, and a
        // repeated invitation for the same share replaces the earlier one.
        val notificationId = shareId.hashCode()

        // Link to my account button
        run {
            val linkToMyAccountIntent = intentFor<MainActivity>(
                    "EXTRA_LINK_SHARE_ID" to shareId,
                    "EXTRA_LINK_SHARE_FOLDER_NAME" to folderName,
                    "EXTRA_LINK_SHARE_AUTO_LINK" to true,
                    "EXTRA_LINK_SHARE_NOTIF_ID" to notificationId
            ).let {
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (shareKey != null) {
                    it.putExtra("EXTRA_LINK_SHARE_KEY", shareKey)
                }
                // The request code differs from the content intent's (notificationId), so the two
                // PendingIntents for MainActivity stay distinct despite their different extras. At
                // Int.MAX_VALUE the +1 wraps to Int.MIN_VALUE.
                PendingIntent.getActivity(this, notificationId + 1, it, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            mBuilder.addAction(R.drawable.ic_stat_ic_action_done, getString(R.string.LINK_TO_MY_ACCOUNT), linkToMyAccountIntent)
        }

        // Show the folder (navigate inside)
        run {
            val showFolderIntent = intentFor<MainActivity>(
                    "EXTRA_LINK_SHARE_ID" to shareId,
                    "EXTRA_LINK_SHARE_FOLDER_NAME" to folderName
            ).let {
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (shareKey != null) {
                    it.putExtra("EXTRA_LINK_SHARE_KEY", shareKey)
                }
                PendingIntent.getActivity(this, notificationId, it, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            // The content intent carries the same share data as the action but omits the auto-link
            // flag and the notification id.
            mBuilder.setContentIntent(showFolderIntent).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
        }

        // This recomputes the same value as notificationId, so the posted notification matches the
        // id passed in the link action's extras.
        shareId.hashCode().let {
            notificationManager.notify(it, mBuilder.build())
        }
    }

    /**
     * The notification ids are fixed constants used by the two non-invitation notifications. The
     * type constants must equal the server's type values once converted to text.
     */
    companion object {
        private const val SHARE_IMPORT_FINISHED_NOTIFICATION_ID = 25031420
        private const val SHARE_FILES_ADDITIONS_NOTIFICATION_ID = 25031421

        private const val USER_TYPE_FIELD = "type"
        // Notification arguments
        private const val USER_ID_FIELD = "userId"
        private const val SUCCESS_FIELD = "success"
        private const val TO_IMPORT_FIELD = "toImport"
        private const val IMPORTED_FIELD = "imported"
        private const val ITEM_ID_FIELD = "itemId"
        private const val NB_ELEMENTS_FIELD = "nbElements"
        private const val MODIFIER_NAME_FIELD = "modifierName"
        private const val FOLDER_NAME_FIELD = "folderName"
        private const val SHARED_FOLDER_FIELD = "sharedFolder"
        private const val SHARE_ID_FIELD = "shareId"
        private const val SHARE_CREATOR_FIELD = "shareCreator"
        private const val SHARE_KEY_FIELD = "shareKey"

        // Notification types
        private const val NOTIFICATION_TYPE_SHARE_IMPORT_FINISHED = 1
        private const val NOTIFICATION_TYPE_SHARE_FILES_ADDITION = 2
        private const val NOTIFICATION_TYPE_SHARED_FOLDER_INVITATION = 3

    }
}
