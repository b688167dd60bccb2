/* JNI body of com.welbero.android.webrtc.format.LibYuvBridge: libyuv's I420ToABGR over direct buffers. */
#include <jni.h>
#include <libyuv/convert_argb.h>

JNIEXPORT void JNICALL Java_com_welbero_android_webrtc_format_LibYuvBridge_i420ToAbgrInternal(
        JNIEnv *env, jobject thiz, jobject yPlane, jint yStride, jobject uPlane, jint uStride,
        jobject vPlane, jint vStride, jint width, jint height, jobject abgr) {
    const uint8_t *y = (*env)->GetDirectBufferAddress(env, yPlane);
    const uint8_t *u = (*env)->GetDirectBufferAddress(env, uPlane);
    const uint8_t *v = (*env)->GetDirectBufferAddress(env, vPlane);
    uint8_t *out = (*env)->GetDirectBufferAddress(env, abgr);
    I420ToABGR(y, yStride, u, uStride, v, vStride, out, width * 4, width, height);
}
