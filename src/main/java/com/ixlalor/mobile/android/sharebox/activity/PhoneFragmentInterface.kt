/*
 * Declares an empty marker interface; implementers gain no methods.
 */
package com.ixlalor.mobile.android.sharebox.activity

interface PhoneFragmentInterface
