/*
 * Asserts that the test classpath holds the OpenCV and ONNX Runtime native libraries for Linux
 * x86_64 and ARM64.
 */
package com.garvalin.chatbfaceattendance.face

import org.junit.Assert.assertNotNull
import org.junit.Test

class NativeLibrariesTest {
    @Test
    fun openCvAndOnnxRuntimeShipLinuxX86_64AndArm64() {
        // Each path is also the failure message, so a failure names the library that was not
        // found.
        listOf(
            "nu/pattern/opencv/linux/x86_64/libopencv_java490.so",
            "nu/pattern/opencv/linux/ARMv8/libopencv_java490.so",
            "ai/onnxruntime/native/linux-x64/libonnxruntime.so",
            "ai/onnxruntime/native/linux-aarch64/libonnxruntime.so"
        ).forEach { assertNotNull(it, javaClass.classLoader!!.getResource(it)) }
    }
}
