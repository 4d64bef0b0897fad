/*
 * Stand-in for the game's native (C++) library: the SDK's native callbacks, each handing its
 * arguments to nativegame.NativeGame, which prints them.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...) {
    char line[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass sink = (*env)->FindClass(env, "nativegame/NativeGame");
    jmethodID received = (*env)->GetStaticMethodID(env, sink, "received", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, sink, received, (*env)->NewStringUTF(env, line));
}

/* Holds a Java string's text while a callback prints it. */
#define TEXT(s) const char *s##_ = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL
#define DONE(s) if (s) (*env)->ReleaseStringUTFChars(env, s, s##_)

JNIEXPORT void JNICALL Java_com_daldavel_module_googlehelper_GoogleHelper_nativeGoogleHelperInitialize(JNIEnv *env, jobject self) {
    say(env, "GoogleHelper.nativeGoogleHelperInitialize()");
}

JNIEXPORT void JNICALL Java_com_daldavel_module_googlehelper_GoogleHelper_jniGameStatsNotifier(
        JNIEnv *env, jclass type, jlong cbRef, jint result, jint errorCode, jstring errorMessage) {
    TEXT(errorMessage);
    say(env, "GoogleHelper.jniGameStatsNotifier(cbRef=%lld, gameStatResult=%d, errorCode=%d, errorMessage=%s)",
        (long long) cbRef, result, errorCode, errorMessage_ ? errorMessage_ : "null");
    DONE(errorMessage);
}
