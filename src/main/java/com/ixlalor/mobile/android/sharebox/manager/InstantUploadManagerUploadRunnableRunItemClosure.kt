package com.ixlalor.mobile.android.sharebox.manager

import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler

/**
 * Implements a [ProgressHandler] to update the status of an [InstantUploadFile].
 *
 * @param file The [InstantUploadFile] to update during the upload.
 */
internal class InstantUploadManagerUploadRunnableRunItemClosure(private val file: InstantUploadFile) : ProgressHandler {
    override fun progress(total: Long, current: Long) {
        file.setProgress(current.toFloat() / total)
    }
}
