/*
 * Stand-in camera, the preview's SurfaceView (test-side code in stubs/camera, beside StandInCamera).
 * PreviewView in its default PERFORMANCE mode shows the preview in a SurfaceView, and Robolectric's
 * ShadowSurfaceView gives that a holder without a Surface, so CameraX never gets a preview surface
 * and holds the camera back. This shadow's holder has one (a SurfaceTexture's, valid under the legacy
 * Surface shadow StandInCamera's tests use). A test adds StandInSurfaceView::class to its @Config
 * shadows and, once the screen is shown, calls StandInSurfaceView.open(root): it waits until a
 * SurfaceView under root was given the size of the surface CameraX asks for, then tells the holder's
 * callbacks that surface exists (what StandInCamera.openPreview does for a TextureView).
 */
package com.garvalin.chatbfaceattendance.testing

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class StandInSurfaceView : ShadowSurfaceView() {
    private val holder = Holder()

    @Implementation
    public override fun getHolder(): SurfaceHolder = holder

    private class Holder : FakeSurfaceHolder() {
        private val previewSurface by lazy { Surface(SurfaceTexture(false)) }
        var width = 0
        var height = 0

        override fun setFixedSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        override fun getSurface(): Surface = previewSurface
    }

    companion object {
        fun open(root: View) = StandInCamera.waitUntil {
            val holder = find(root)?.let { Shadow.extract<StandInSurfaceView>(it).holder }
            if (holder == null || holder.width == 0) return@waitUntil false
            holder.callbacks.forEach { it.surfaceCreated(holder) }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, holder.width, holder.height)
            true
        }

        private fun find(view: View): SurfaceView? = when (view) {
            is SurfaceView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
    }
}
