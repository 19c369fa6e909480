// Stand-in for the game's libgrobot: the game side of the assistant's bridge; each call is logged through android.util.Log (tag "libgrobot").
#include <jni.h>
#include <dlfcn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

static void logi(JNIEnv *env, const char *fmt, ...) {
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "libgrobot"), (*env)->NewStringUTF(env, buf));
}

// The string's characters, copied to buf ("" for null).
static const char *str(JNIEnv *env, jstring s, char *buf, size_t n) {
    buf[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}

#define S1 char a[1024]
#define S2 char a[1024], b[1024]

// The game's remote config: the system property "grobot.remote.<key>", null when unset.
JNIEXPORT jstring JNICALL Java_com_tencent_grobot_api_GRobot_getStringFromRemote(JNIEnv *env, jclass c, jstring key) {
    S1;
    char prop[1100];
    snprintf(prop, sizeof prop, "grobot.remote.%s", str(env, key, a, sizeof a));
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, prop));
    char b[1024];
    logi(env, "getStringFromRemote %s -> %s", a, v ? str(env, v, b, sizeof b) : "null");
    return v;
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_globalCallback(JNIEnv *env, jclass c, jint type, jstring msg) {
    S1; logi(env, "globalCallback %d %s", type, str(env, msg, a, sizeof a));
}

JNIEXPORT jlong JNICALL Java_com_tencent_grobot_jni_JNIManager_loadSo(JNIEnv *env, jclass c, jstring path, jint flags) {
    S1;
    void *h = dlopen(str(env, path, a, sizeof a), flags ? flags : RTLD_NOW);
    logi(env, "loadSo %s %d -> %s", a, flags, h ? "loaded" : dlerror());
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_onGRobotShow(JNIEnv *env, jclass c) { logi(env, "onGRobotShow"); }
JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_onGRobotClose(JNIEnv *env, jclass c) { logi(env, "onGRobotClose"); }
JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_reportClose(JNIEnv *env, jclass c) { logi(env, "reportClose"); }

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_nbOpenCallback(JNIEnv *env, jclass c, jint code, jstring msg) {
    S1; logi(env, "nbOpenCallback %d %s", code, str(env, msg, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_nbCloseCallback(JNIEnv *env, jclass c, jint code, jstring msg) {
    S1; logi(env, "nbCloseCallback %d %s", code, str(env, msg, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_reportEvent(JNIEnv *env, jclass c, jstring cert, jstring event) {
    S2; logi(env, "reportEvent %s %s", str(env, cert, a, sizeof a), str(env, event, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_urlCallback(JNIEnv *env, jclass c, jstring param) {
    S1; logi(env, "urlCallback %s", str(env, param, a, sizeof a));
}

// The stand-in game has no voice engine.
JNIEXPORT jboolean JNICALL Java_com_tencent_grobot_jni_JNIManager_isSupportGVoice(JNIEnv *env, jclass c) {
    logi(env, "isSupportGVoice -> false");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_startRecord(JNIEnv *env, jclass c) { logi(env, "startRecord"); }
JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_stopRecord(JNIEnv *env, jclass c, jint channel) { logi(env, "stopRecord %d", channel); }

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_playVoice(JNIEnv *env, jclass c, jstring path) {
    S1; logi(env, "playVoice %s", str(env, path, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_stopVoice(JNIEnv *env, jclass c) { logi(env, "stopVoice"); }

JNIEXPORT void JNICALL Java_com_tencent_grobot_sdkfix_PatchErrorGuard_startCatchNativeCrash(JNIEnv *env, jclass c) { logi(env, "startCatchNativeCrash"); }
JNIEXPORT void JNICALL Java_com_tencent_grobot_sdkfix_PatchErrorGuard_stopCatchNativeCrash(JNIEnv *env, jclass c) { logi(env, "stopCatchNativeCrash"); }
