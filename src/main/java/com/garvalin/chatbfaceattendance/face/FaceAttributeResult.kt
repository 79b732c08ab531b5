/*
 * Holds five model scores for one face and derives glasses flags from them at a fixed 0.5
 * threshold.
 */
package com.garvalin.chatbfaceattendance.face

data class FaceAttributeResult(
    val leftEyeOpen: Float,
    val rightEyeOpen: Float,
    val eyeglasses: Float,
    val mask: Float,
    val sunglasses: Float
) {
    val hasEyeglasses: Boolean
        get() = eyeglasses >= 0.5f

    val hasSunglasses: Boolean
        get() = sunglasses >= 0.5f

    val hasGlasses: Boolean
        get() = hasEyeglasses || hasSunglasses

    /**
     * Sunglasses win when both flags hold.
     */
    val glassesLabel: String
        get() = when {
            hasSunglasses -> "SUNGLASSES"
            hasEyeglasses -> "EYEGLASSES"
            else -> "NO_GLASSES"
        }
}
