/*
 * Application class that only extends MultiDexApplication; its onCreate adds nothing to the
 * parent's.
 */
package com.ixtatia.digitalsignature.android

import androidx.multidex.MultiDexApplication

class DigitalSignatureApplication: MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
    }
}
