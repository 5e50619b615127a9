/*
 * Stand-in for the native tun2socks library (libtun2socks.so). There is no tun device here, so it
 * relays nothing: runTun2Socks logs through Tun2Socks.logTun2Socks that it runs, with the SOCKS
 * server it was given, and blocks until terminateTun2Socks.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t terminated = PTHREAD_COND_INITIALIZER;
static int terminate_requested = 0;

static void log_line(JNIEnv *env, jclass cls, const char *msg) {
    jmethodID log = (*env)->GetStaticMethodID(env, cls, "logTun2Socks",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, log, (*env)->NewStringUTF(env, "3"),
            (*env)->NewStringUTF(env, "tun2socks"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT jint JNICALL Java_kpn_soft_dev_kpnrevolution_natives_Tun2Socks_runTun2Socks(JNIEnv *env,
        jclass cls, jint fd, jint mtu, jstring ip, jstring mask, jstring socks, jstring udpgw,
        jstring dnsgw, jint transparent_dns) {
    char msg[256];
    const char *socks_address = (*env)->GetStringUTFChars(env, socks, NULL);
    snprintf(msg, sizeof msg, "running, SOCKS server %s, MTU %d", socks_address, mtu);
    (*env)->ReleaseStringUTFChars(env, socks, socks_address);
    log_line(env, cls, msg);

    pthread_mutex_lock(&lock);
    while (!terminate_requested)
        pthread_cond_wait(&terminated, &lock);
    terminate_requested = 0;
    pthread_mutex_unlock(&lock);

    log_line(env, cls, "terminated");
    return 0;
}

JNIEXPORT jint JNICALL Java_kpn_soft_dev_kpnrevolution_natives_Tun2Socks_terminateTun2Socks(JNIEnv *env,
        jclass cls) {
    pthread_mutex_lock(&lock);
    terminate_requested = 1;
    pthread_cond_signal(&terminated);
    pthread_mutex_unlock(&lock);
    return 0;
}
