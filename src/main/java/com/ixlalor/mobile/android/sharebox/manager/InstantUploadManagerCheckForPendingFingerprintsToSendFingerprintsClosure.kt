package com.ixlalor.mobile.android.sharebox.manager

import com.google.gson.reflect.TypeToken
import com.ixlalor.mobile.android.sharebox.model.bean.ItemFingerprint

/**
 * Get an instance of a [TypeToken] for a list of [ItemFingerprint]s to use it in Gson deserialisation.
 */
class InstantUploadManagerCheckForPendingFingerprintsToSendFingerprintsClosure internal constructor() : TypeToken<List<ItemFingerprint>>()
