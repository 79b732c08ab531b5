/*
 * Stand-in for OpenCV's Android loader (org.opencv.android, Android natives only, not usable here).
 * initLocal loads the desktop natives that org.openpnp:opencv ships for Linux x86_64 and arm64.
 */
package org.opencv.android

object OpenCVLoader {
    @JvmStatic
    fun initLocal(): Boolean = try {
        nu.pattern.OpenCV.loadLocally()
        true
    } catch (error: Throwable) {
        false
    }
}
