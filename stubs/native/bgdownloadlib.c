// Stand-in for the engine's libbgdownloadlib.so: one pack named after onCreate's name, 3 parts, one per tick, into the external path.
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>

#define PARTS 3
static char path[PATH_MAX], name[256];
static int created, running, done;

static void call(JNIEnv *env, jobject self, const char *method, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->CallStaticVoidMethodV(env, cls, (*env)->GetStaticMethodID(env, cls, method, sig), args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_com_belmeno_mgpa_bgdownloadlib_NativeBgDownloadManager_nOnJNICreate(JNIEnv *env, jobject self, jobject assets, jstring externalPath, jstring packName) {
    const char *p = (*env)->GetStringUTFChars(env, externalPath, NULL), *n = (*env)->GetStringUTFChars(env, packName, NULL);
    snprintf(path, sizeof path, "%s", p);
    snprintf(name, sizeof name, "%s", n);
    (*env)->ReleaseStringUTFChars(env, externalPath, p);
    (*env)->ReleaseStringUTFChars(env, packName, n);
    created = 1;
}

JNIEXPORT jboolean JNICALL Java_com_belmeno_mgpa_bgdownloadlib_NativeBgDownloadManager_nStartLoad(JNIEnv *env, jobject self) {
    if (!created) return JNI_FALSE;
    running = 1;
    done = 0;
    jobjectArray names = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), (*env)->NewStringUTF(env, name));
    jlongArray sizes = (*env)->NewLongArray(env, 1);
    jlong size = PARTS;
    (*env)->SetLongArrayRegion(env, sizes, 0, 1, &size);
    call(env, self, "onDownloadInit", "([Ljava/lang/String;[JI)V", names, sizes, 1);
    return JNI_TRUE;
}

// Each tick writes one part of the pack to <external path>/<name>; a write failure ends the load with errno.
JNIEXPORT void JNICALL Java_com_belmeno_mgpa_bgdownloadlib_NativeBgDownloadManager_nTick(JNIEnv *env, jobject self) {
    if (!running) return;
    char file[PATH_MAX + 256];
    snprintf(file, sizeof file, "%s/%s", path, name);
    FILE *f = fopen(file, done == 0 ? "w" : "a");
    if (f == NULL || fputc('0' + done, f) == EOF) {
        int error = errno;
        if (f != NULL) fclose(f);
        running = 0;
        call(env, self, "onDownloadError", "(I)V", error);
        return;
    }
    fclose(f);
    done++;
    jstring n = (*env)->NewStringUTF(env, name);
    call(env, self, "onDownloadProgress", "(Ljava/lang/String;JJ)V", n, (jlong) done, (jlong) PARTS);
    if (done == PARTS) {
        running = 0;
        call(env, self, "onDownloadReturn", "(Ljava/lang/String;I)V", n, 0);
        call(env, self, "onDownloadSuccess", "()V");
    }
}

JNIEXPORT void JNICALL Java_com_belmeno_mgpa_bgdownloadlib_NativeBgDownloadManager_nStopLoad(JNIEnv *env, jobject self) {
    running = 0;
}
