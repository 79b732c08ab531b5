/*
 * Stand-in for OpenCVLoader of OpenCV's Android SDK (org.opencv:opencv AAR), whose natives are
 * built for Android only. initLocal loads the desktop natives that org.openpnp:opencv ships for
 * linux x86_64 and arm64 and, like the real one, answers false when they can't be loaded.
 */
package org.opencv.android

import nu.pattern.OpenCV

object OpenCVLoader {
    @JvmStatic
    fun initLocal(): Boolean = runCatching { OpenCV.loadLocally() }.isSuccess
}
