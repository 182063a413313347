/*
 * Stand-in for the game's native library GCS (the Unity game's C++ side). It implements every
 * native method of com.obvovel.adsystemnative and com.obvovel.gcs.Utils by logging the call and
 * its arguments through android.util.Log under the tag "GCS".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TEXT_SIZE 8192

static __thread char texts[8][TEXT_SIZE];
static __thread int nextText = 0;

static jobject callStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, jobject arg)
{
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, name, sig), arg);
}

static jobject call(JNIEnv *env, jobject obj, const char *cls, const char *name, const char *sig)
{
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, c, name, sig));
}

static int isA(JNIEnv *env, jobject obj, const char *cls)
{
    return (*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, cls));
}

static void append(char *text, const char *more)
{
    strncat(text, more, TEXT_SIZE - strlen(text) - 1);
}

/* Appends the argument as text: arrays element by element, maps entry by entry, others by String.valueOf. */
static void describeInto(JNIEnv *env, jobject obj, char *text)
{
    jobject str;
    if (obj == NULL) {
        append(text, "null");
        return;
    }
    if (isA(env, obj, "java/util/Map")) {
        jobjectArray keys = call(env, call(env, obj, "java/util/Map", "keySet", "()Ljava/util/Set;"), "java/util/Collection", "toArray", "()[Ljava/lang/Object;");
        jobjectArray values = call(env, call(env, obj, "java/util/Map", "values", "()Ljava/util/Collection;"), "java/util/Collection", "toArray", "()[Ljava/lang/Object;");
        jsize i, n = (*env)->GetArrayLength(env, keys);
        append(text, "{");
        for (i = 0; i < n; i++) {
            append(text, i ? ", " : "");
            describeInto(env, (*env)->GetObjectArrayElement(env, keys, i), text);
            append(text, "=");
            describeInto(env, (*env)->GetObjectArrayElement(env, values, i), text);
        }
        append(text, "}");
        return;
    }
    if (isA(env, obj, "[B")) {
        str = callStatic(env, "java/util/Arrays", "toString", "([B)Ljava/lang/String;", obj);
    } else if (isA(env, obj, "[Ljava/lang/Object;")) {
        str = callStatic(env, "java/util/Arrays", "deepToString", "([Ljava/lang/Object;)Ljava/lang/String;", obj);
    } else {
        str = callStatic(env, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;", obj);
    }
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    append(text, chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
}

static const char *describe(JNIEnv *env, jobject obj)
{
    char *text = texts[nextText++ % 8];
    text[0] = 0;
    describeInto(env, obj, text);
    return text;
}

static void gcsLog(JNIEnv *env, const char *format, ...)
{
    char message[TEXT_SIZE];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "GCS"), (*env)->NewStringUTF(env, message));
}

#define S(obj) describe(env, obj)
#define NATIVE(cls, name, ...) JNIEXPORT void JNICALL Java_com_obvovel_##cls##_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define LOG(...) gcsLog(env, __VA_ARGS__)
#define H (long long) handle

NATIVE(gcs_Utils, nativeOnCreate) { LOG("Utils.OnCreate"); }
NATIVE(gcs_Utils, nativeOnDestroy) { LOG("Utils.OnDestroy"); }
NATIVE(gcs_Utils, nativeOnNotification, jstring action, jint id, jstring message)
{ LOG("Utils.OnNotification action=%s id=%d message=%s", S(action), id, S(message)); }

NATIVE(adsystemnative_Video, nativeOnVideoClose, jlong handle, jstring category)
{ LOG("Video.OnVideoClose handle=%lld category=%s", H, S(category)); }
NATIVE(adsystemnative_Video, nativeOnVideoLoad, jlong handle, jstring category)
{ LOG("Video.OnVideoLoad handle=%lld category=%s", H, S(category)); }
NATIVE(adsystemnative_Video, nativeOnVideoLoadFailed, jlong handle, jstring category)
{ LOG("Video.OnVideoLoadFailed handle=%lld category=%s", H, S(category)); }
NATIVE(adsystemnative_Video, nativeOnVideoOpen, jlong handle, jstring category)
{ LOG("Video.OnVideoOpen handle=%lld category=%s", H, S(category)); }
NATIVE(adsystemnative_Video, nativeOnVideoOpenFailed, jlong handle, jstring category)
{ LOG("Video.OnVideoOpenFailed handle=%lld category=%s", H, S(category)); }
NATIVE(adsystemnative_Video, nativeOnVideoProviderInitialized, jlong handle, jint provider)
{ LOG("Video.OnVideoProviderInitialized handle=%lld provider=%d", H, provider); }
NATIVE(adsystemnative_Video, nativeOnVideoReward, jlong handle, jstring name, jint quantity, jstring category)
{ LOG("Video.OnVideoReward handle=%lld name=%s quantity=%d category=%s", H, S(name), quantity, S(category)); }

NATIVE(adsystemnative_Friends, nativeOnFriendsInviteFailed, jlong handle, jint err)
{ LOG("Friends.OnFriendsInviteFailed handle=%lld err=%d", H, err); }
NATIVE(adsystemnative_Friends, nativeOnFriendsInviteResponseReceived, jlong handle, jint reqId, jobject statuses)
{ LOG("Friends.OnFriendsInviteResponseReceived handle=%lld reqId=%d statuses=%s", H, reqId, S(statuses)); }
NATIVE(adsystemnative_Friends, nativeOnFriendsProgressFailed, jlong handle, jint err)
{ LOG("Friends.OnFriendsProgressFailed handle=%lld err=%d", H, err); }
NATIVE(adsystemnative_Friends, nativeOnFriendsProgressReceived, jlong handle, jint reqId, jobject progress)
{ LOG("Friends.OnFriendsProgressReceived handle=%lld reqId=%d progress=%s", H, reqId, S(progress)); }
NATIVE(adsystemnative_Friends, nativeOnFriendsChallengersFailed, jlong handle, jint err)
{ LOG("Friends.OnFriendsChallengersFailed handle=%lld err=%d", H, err); }
NATIVE(adsystemnative_Friends, nativeOnFriendsChallengersReceived, jlong handle, jint reqId, jobjectArray challengers)
{ LOG("Friends.OnFriendsChallengersReceived handle=%lld reqId=%d challengers=%s", H, reqId, S(challengers)); }

#define INTERSTITIAL(name, event) \
    NATIVE(adsystemnative_ObvovelInterstitial, nativeOn##name##Show, jlong handle) \
    { LOG(event "Show handle=%lld", H); } \
    NATIVE(adsystemnative_ObvovelInterstitial, nativeOn##name##Close, jlong handle, jint button) \
    { LOG(event "Close handle=%lld button=%d", H, button); } \
    NATIVE(adsystemnative_ObvovelInterstitial, nativeOn##name##ButtonWithError, jlong handle, jint button, jint err) \
    { LOG(event "ButtonWithError handle=%lld button=%d err=%d", H, button, err); } \
    NATIVE(adsystemnative_ObvovelInterstitial, nativeOn##name##Reloaded, jlong handle) \
    { LOG(event "Reloaded handle=%lld", H); } \
    NATIVE(adsystemnative_ObvovelInterstitial, nativeOn##name##Removed, jlong handle, jint reason) \
    { LOG(event "Removed handle=%lld reason=%d", H, reason); }

INTERSTITIAL(ObvovelInterstitial, "ObvovelInterstitial.OnObvovelInterstitial")
INTERSTITIAL(ObvovelInterstitialCustom, "ObvovelInterstitial.OnObvovelInterstitialCustom")

NATIVE(adsystemnative_ObvovelInterstitial, nativeOnObvovelInterstitialImageBitmapReady, jlong handle, jbyteArray bytes, jint rotation, jint mediaLoop)
{ LOG("ObvovelInterstitial.OnObvovelInterstitialImageBitmapReady handle=%lld bytes=%s rotation=%d mediaLoop=%d", H, S(bytes), rotation, mediaLoop); }
