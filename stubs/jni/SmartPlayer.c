/*
 * Stand-in for the vendor player SDK's native library libSmartPlayer.so. The SDK's JNI class
 * com.cylavik.smartplayer.SmartPlayerJniV2 is a Java stand-in (stubs/java), so this library only
 * has to exist for System.loadLibrary("SmartPlayer") in UcamPresenter and SmartPlayer.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
