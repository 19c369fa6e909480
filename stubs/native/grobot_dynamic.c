// Stand-in for the game's libgrobot_dynamic, the logger behind com.tencent.grobot.Logger; each call is logged through android.util.Log (tag "libgrobot_dynamic").
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void println(JNIEnv *env, int prio, const char *tag, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID p = (*env)->GetStaticMethodID(env, log, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, p, prio, (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, msg));
}

static void logi(JNIEnv *env, const char *fmt, ...) {
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    println(env, 4, "libgrobot_dynamic", buf);
}

static const char *str(JNIEnv *env, jstring s, char *buf, size_t n) {
    buf[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}

static jstring prop(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
}

// level: ordinal of Logger.LogLevel (Verbose..Error).
JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_LogNative(JNIEnv *env, jclass c, jint level, jstring tag, jstring msg) {
    char t[256], m[4096];
    logi(env, "LogNative %d %s %s", level, str(env, tag, t, sizeof t), str(env, msg, m, sizeof m));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_InitLogNative(JNIEnv *env, jclass c, jstring path, jboolean filterDebug) {
    char a[1024];
    logi(env, "InitLogNative %s %d", str(env, path, a, sizeof a), filterDebug);
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_StopLog(JNIEnv *env, jclass c) { logi(env, "StopLog"); }

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_PrefetchLoggerNative(JNIEnv *env, jclass c, jobject ctx, jstring key) {
    char a[4096];
    logi(env, "PrefetchLoggerNative %s", str(env, key, a, sizeof a));
}

// The logger's config answer: open mode from "grobot.logger.openMode" (default 0), fallback URL from
// "grobot.logger.fallbackUrl" (default ""), handed back through Logger.InvokeUpdateResultCallback.
JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_UpdateLoggerNative(JNIEnv *env, jclass c, jobject ctx, jstring process,
        jstring key, jboolean force, jboolean wifiOnly, jstring md5) {
    char a[4096], b[256], d[256], m[64];
    jstring mode = prop(env, "grobot.logger.openMode");
    jstring url = prop(env, "grobot.logger.fallbackUrl");
    int openMode = 0;
    if (mode) sscanf(str(env, mode, m, sizeof m), "%d", &openMode);
    logi(env, "UpdateLoggerNative %s %s %d %d %s -> %d", str(env, process, a, sizeof a), str(env, key, b, sizeof b), force,
         wifiOnly, str(env, md5, d, sizeof d), openMode);
    jmethodID cb = (*env)->GetStaticMethodID(env, c, "InvokeUpdateResultCallback", "(ILjava/lang/String;Z)V");
    (*env)->CallStaticVoidMethod(env, c, cb, openMode, url ? url : (*env)->NewStringUTF(env, ""), JNI_TRUE);
}

JNIEXPORT jstring JNICALL Java_com_tencent_grobot_Logger_GetMergedLogsNative(JNIEnv *env, jclass c, jstring process, jstring temp) {
    char a[1024], b[1024];
    logi(env, "GetMergedLogsNative %s %s", str(env, process, a, sizeof a), str(env, temp, b, sizeof b));
    return temp;
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_ReportFeedbackNative(JNIEnv *env, jclass c, jstring desc, jstring category) {
    char a[2048], b[256];
    logi(env, "ReportFeedbackNative %s %s", str(env, desc, a, sizeof a), str(env, category, b, sizeof b));
}
