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

/* The text of any Java value, through NativeGame.describe. */
static const char *describe(JNIEnv *env, jobject value, jstring *holder) {
    jclass sink = (*env)->FindClass(env, "nativegame/NativeGame");
    jmethodID method = (*env)->GetStaticMethodID(env, sink, "describe", "(Ljava/lang/Object;)Ljava/lang/String;");
    *holder = (jstring) (*env)->CallStaticObjectMethod(env, sink, method, value);
    return (*env)->GetStringUTFChars(env, *holder, NULL);
}

/* An InAppV4 result callback: (cbRef, errorCode, code, errorMessage, value). */
#define IAP_CALLBACK(name, type) \
JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_##name( \
        JNIEnv *env, jclass cls, jlong cbRef, jint errorCode, jint code, jstring errorMessage, type value) { \
    jstring message, text; \
    const char *message_ = describe(env, errorMessage, &message); \
    const char *text_ = describe(env, value, &text); \
    say(env, "InAppV4." #name "(cbRef=%lld, errorCode=%d, code=%d, errorMessage=%s, %s)", \
        (long long) cbRef, errorCode, code, message_, text_); \
    (*env)->ReleaseStringUTFChars(env, message, message_); \
    (*env)->ReleaseStringUTFChars(env, text, text_); \
}

IAP_CALLBACK(csMarketListCB, jobject)
IAP_CALLBACK(csGetProductInfoCB, jobject)
IAP_CALLBACK(csPurchaseCB, jobject)
IAP_CALLBACK(csRestoreCB, jobject)
IAP_CALLBACK(csTransactionFinishCB, jstring)
IAP_CALLBACK(csCheckPromotePurchaseCB, jstring)

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csGetBalanceInfoCB(
        JNIEnv *env, jclass cls, jlong cbRef, jint errorCode, jint code, jstring errorMessage, jint balance) {
    jstring message;
    const char *message_ = describe(env, errorMessage, &message);
    say(env, "InAppV4.csGetBalanceInfoCB(cbRef=%lld, errorCode=%d, code=%d, errorMessage=%s, balance=%d)",
        (long long) cbRef, errorCode, code, message_, balance);
    (*env)->ReleaseStringUTFChars(env, message, message_);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_jniInAppV4Initialize(JNIEnv *env, jclass cls, jobject inApp) {
    say(env, "InAppV4.jniInAppV4Initialize()");
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csIapV4ShowInAppMessagesCB(JNIEnv *env, jclass cls, jlong cbRef, jint responseCode) {
    say(env, "InAppV4.csIapV4ShowInAppMessagesCB(cbRef=%lld, responseCode=%d)", (long long) cbRef, responseCode);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_csIapV4LifecycleCB(JNIEnv *env, jclass cls, jlong cbRef, jint eventType, jstring uri) {
    TEXT(uri);
    say(env, "InAppV4.csIapV4LifecycleCB(cbRef=%lld, eventType=%d, uri=%s)", (long long) cbRef, eventType, uri_ ? uri_ : "null");
    DONE(uri);
}

JNIEXPORT void JNICALL Java_com_daldario_android_GpgsStartupActivity_nativeOnStartupFinished(JNIEnv *env, jclass cls, jlong requestId) {
    say(env, "GpgsStartupActivity.nativeOnStartupFinished(requestId=%lld)", (long long) requestId);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_nativeMercuryInitialize(JNIEnv *env, jobject self) {
    say(env, "Mercury.nativeMercuryInitialize()");
}

JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_nativeMercuryCallBack(JNIEnv *env, jobject self, jlong nativeCallback) {
    say(env, "Mercury.nativeMercuryCallBack(nativeCallback=%lld)", (long long) nativeCallback);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_nativeMercuryCallBackWithData(
        JNIEnv *env, jobject self, jint requestType, jstring contentInfo) {
    TEXT(contentInfo);
    say(env, "Mercury.nativeMercuryCallBackWithData(requestType=%d, contentInfo=%s)", requestType, contentInfo_ ? contentInfo_ : "null");
    DONE(contentInfo);
}

/* A Mercury result for one native request: (nativeCallback, requestType, contentInfo). */
#define MERCURY_NOTIFIER(name) \
JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_##name( \
        JNIEnv *env, jobject self, jlong nativeCallback, jint requestType, jstring contentInfo) { \
    TEXT(contentInfo); \
    say(env, "Mercury." #name "(nativeCallback=%lld, requestType=%d, contentInfo=%s)", \
        (long long) nativeCallback, requestType, contentInfo_ ? contentInfo_ : "null"); \
    DONE(contentInfo); \
}

MERCURY_NOTIFIER(jniRequestUAInfoNotifier)
MERCURY_NOTIFIER(jniRequestGetBannerInfoNotifier)

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniInitialize(JNIEnv *env, jobject self, jobject userAgreeManager) {
    say(env, "ActiveUser.jniInitialize()");
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniUninitialize(JNIEnv *env, jobject self) {
    say(env, "ActiveUser.jniUninitialize()");
}

/* An ActiveUser result of one int: (callbackPointer, value). */
#define ACTIVE_USER_INT(name, arg) \
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_##name(JNIEnv *env, jobject self, jlong callbackPointer, jint value) { \
    say(env, "ActiveUser." #name "(callbackPointer=%lld, " #arg "=%d)", (long long) callbackPointer, value); \
}

ACTIVE_USER_INT(jniUserAgreeNotifier, callbackMsg)
ACTIVE_USER_INT(jniNoticeShowPopupNotifier, noticeShowPopupState)
ACTIVE_USER_INT(jniActiveUserNotifier, activeUserResult)

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniNoticePopupNotifier(
        JNIEnv *env, jobject self, jlong callbackPointer, jint showPopup, jstring infoJson) {
    TEXT(infoJson);
    say(env, "ActiveUser.jniNoticePopupNotifier(callbackPointer=%lld, showPopup=%d, infoJson=%s)",
        (long long) callbackPointer, showPopup, infoJson_ ? infoJson_ : "null");
    DONE(infoJson);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniPermissionViewDataNotifier(
        JNIEnv *env, jobject self, jlong callbackPointer, jstring infoJson) {
    TEXT(infoJson);
    say(env, "ActiveUser.jniPermissionViewDataNotifier(callbackPointer=%lld, infoJson=%s)", (long long) callbackPointer, infoJson_ ? infoJson_ : "null");
    DONE(infoJson);
}

JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniRequestUserPermissionsNotifier(
        JNIEnv *env, jobject self, jlong callbackPointer, jint state, jstring grantedList, jstring deniedList) {
    TEXT(grantedList);
    TEXT(deniedList);
    say(env, "ActiveUser.jniRequestUserPermissionsNotifier(callbackPointer=%lld, requestPermissionState=%d, grantedList=%s, deniedList=%s)",
        (long long) callbackPointer, state, grantedList_ ? grantedList_ : "null", deniedList_ ? deniedList_ : "null");
    DONE(grantedList);
    DONE(deniedList);
}

/* An age range result: (callbackPointer, isSuccess, userStatus, ageLower, ageUpper, mostRecentApprovalDate, ageRangeId). */
#define AGE_RANGE(name) \
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_##name(JNIEnv *env, jobject self, jlong callbackPointer, \
        jint isSuccess, jint userStatus, jint ageLower, jint ageUpper, jstring mostRecentApprovalDate, jstring ageRangeId) { \
    TEXT(mostRecentApprovalDate); \
    TEXT(ageRangeId); \
    say(env, "ActiveUser." #name "(callbackPointer=%lld, isSuccess=%d, userStatus=%d, ageLower=%d, ageUpper=%d, mostRecentApprovalDate=%s, ageRangeId=%s)", \
        (long long) callbackPointer, isSuccess, userStatus, ageLower, ageUpper, mostRecentApprovalDate_, ageRangeId_); \
    DONE(mostRecentApprovalDate); \
    DONE(ageRangeId); \
}

/* The same with the range's source last. */
#define AGE_RANGE_EX(name) \
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_##name(JNIEnv *env, jobject self, jlong callbackPointer, \
        jint isSuccess, jint userStatus, jint ageLower, jint ageUpper, jstring mostRecentApprovalDate, jstring ageRangeId, jint ageRangeSource) { \
    TEXT(mostRecentApprovalDate); \
    TEXT(ageRangeId); \
    say(env, "ActiveUser." #name "(callbackPointer=%lld, isSuccess=%d, userStatus=%d, ageLower=%d, ageUpper=%d, mostRecentApprovalDate=%s, ageRangeId=%s, ageRangeSource=%d)", \
        (long long) callbackPointer, isSuccess, userStatus, ageLower, ageUpper, mostRecentApprovalDate_, ageRangeId_, ageRangeSource); \
    DONE(mostRecentApprovalDate); \
    DONE(ageRangeId); \
}

AGE_RANGE(jniGetAgeRangeNotifier)
AGE_RANGE(jniShowAgeRangeUpdatePermissionNotifier)
AGE_RANGE_EX(jniGetAgeRangeExNotifier)
AGE_RANGE_EX(jniShowAgeRangeUpdatePermissionExNotifier)
