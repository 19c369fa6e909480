// Stand-in for the network library's native part (libsalmon.so): logs each call under the tag "salmon" and calls back into Java on init.
#include <jni.h>
#include <stdio.h>

static void logi(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
                                (*env)->NewStringUTF(env, "salmon"), (*env)->NewStringUTF(env, msg));
}

static const char *text(JNIEnv *env, jobject obj, const char *field) {
    jstring s = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;"));
    return s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
}

static jint number(JNIEnv *env, jobject obj, const char *field) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"));
}

// Init: reads the config, has Java load the proxy and network state, then reads the system DNS servers.
JNIEXPORT void JNICALL Java_com_solrenix_Salmons_nativeInit(JNIEnv *env, jobject self, jobject config) {
    char msg[1024];
    snprintf(msg, sizeof msg, "init pool=%d timeout=%s ca=%s", number(env, config, "poolSize"), text(env, config, "timeoutStr"), text(env, config, "caPath"));
    logi(env, msg);
    jclass salmons = (*env)->GetObjectClass(env, self);
    (*env)->CallStaticVoidMethod(env, salmons, (*env)->GetStaticMethodID(env, salmons, "initJNIComponents", "()V"));
    if ((*env)->ExceptionCheck(env)) return;
    jobjectArray dns = (*env)->CallStaticObjectMethod(env, salmons, (*env)->GetStaticMethodID(env, salmons, "getDNS", "()[Lcom/solrenix/SystemDNS$Info;"));
    for (jsize i = 0; dns != NULL && i < (*env)->GetArrayLength(env, dns); i++) {
        jobject info = (*env)->GetObjectArrayElement(env, dns, i);
        snprintf(msg, sizeof msg, "dns %s type=%d", text(env, info, "host"), number(env, info, "type"));
        logi(env, msg);
    }
}

JNIEXPORT void JNICALL Java_com_solrenix_Salmons_nativeOnDoze(JNIEnv *env, jobject self) {
    logi(env, "doze");
}

JNIEXPORT void JNICALL Java_com_solrenix_Salmons_nativeRelease(JNIEnv *env, jobject self) {
    logi(env, "release");
}

JNIEXPORT void JNICALL Java_com_solrenix_SystemProxy_nativeSetProxy(JNIEnv *env, jobject self, jobject info) {
    char msg[512];
    snprintf(msg, sizeof msg, "proxy %s:%d", text(env, info, "host"), number(env, info, "port"));
    logi(env, msg);
}

JNIEXPORT void JNICALL Java_com_solrenix_SystemNetwork_nativeSetNetwork(JNIEnv *env, jobject self, jobject info) {
    char msg[64];
    snprintf(msg, sizeof msg, "network type=%d", number(env, info, "type"));
    logi(env, msg);
}
