/*
 * Gives PlayerAudioService's mediaPlayer property a bound reference object with a getter and a
 * setter. The receiver comes from the constructor, and the remaining overrides report the
 * declaring class, the property name and its getter signature for reflection.
 */
package com.ixlalor.mobile.android.sharebox.service.android

import android.media.MediaPlayer

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound reference to [PlayerAudioService.mediaPlayer].
 */
internal class PlayerAudioServicePlayClosure(service: PlayerAudioService) :
        MutablePropertyReference0(service) {
    /**
     * Reflection.getOrCreateKotlinClass returns the KClass of PlayerAudioService, which reflection
     * reports as the container that declares the property.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PlayerAudioService::class.java)
    }

    override val name: String get() {
        return "mediaPlayer"
    }

    override fun getSignature(): String {
        return "getMediaPlayer()Landroid/media/MediaPlayer;"
    }

    override fun get(): Any? {
        return (receiver as PlayerAudioService).mediaPlayer
    }

    override fun set(value: Any?) {
        (receiver as PlayerAudioService).mediaPlayer = value as MediaPlayer?
    }
}
