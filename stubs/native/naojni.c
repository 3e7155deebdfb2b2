/*
 * Stand-in for the native positioning engine "naojni" that NaoNativeBridge loads (the real engine
 * is outside code, not part of this project). It computes no indoor position; it does the plain
 * part an engine does for the Java side:
 * - accepts every sensor packet; a GPS or OS-location packet (PositionPacket bytes) is answered
 *   with that packet's position through NotifyLocationUpdate, with no bearing (NO_BEARING);
 * - nativeStartEngine switches the offered sensors (nativeSetSensorsCapabilities) on through
 *   updateSensorsActivation, when any is offered, and reports a healthy status (0x800) through
 *   NotifyError;
 * - while logging, writes every packet it receives to the log file named in nativeStartLogging,
 *   each as a BinaryMessage frame (a0 a2, length, type, packet, checksum, b0 b3): first a header
 *   frame (204: model, device id, version, PDB file), then 1 Wi-Fi, 2 GPS, 3 OS location,
 *   4 motion, 5 BLE, 6 Wi-Fi cell id, 7 marker (time, two coordinates, altitude, reason); each
 *   position that it answers follows as a 205 location reply (time, quality, longitude, latitude,
 *   altitude, accuracy; no satellites), the frame that FileReplayer replays;
 * - answers nativeIsDeviceCompatible (1 when Wi-Fi or motion is offered, else -1),
 *   nativeGetPDBString (the PDB folder and file given in nativeSetNaoOptions) and
 *   nativeGetLogRefreshRate (the accuracy of the last position received, in metres).
 * It never calls back before the bridge's static handler exists.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_Quasalix_Indooroopilly_NaoNativeBridge_##name

enum { T_WIFI = 1, T_GPS = 2, T_OSLOC = 3, T_MEMS = 4, T_BLE = 5, T_CELL = 6, T_MARKER = 7, T_HEADER = 204, T_REPLY = 205 };

/* NaoNativeBridge leaves a bearing of 720 or more unset. */
#define NO_BEARING 720.0f

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *logFile = NULL;
static jweak owner = NULL;
static int caps = 0, startPending = 0;
static double lastAccuracy = 0;
static char imei[64], model[64], pdbDir[1024], pdbFile[256];

static void copyString(JNIEnv *env, jstring s, char *dst, size_t size) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(dst, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Writes one frame; the checksum is the sum of the type and body bytes. Caller holds the lock. */
static void writeFrame(int type, const unsigned char *body, size_t n) {
    unsigned sum = type;
    size_t i;
    if (!logFile || n + 1 > 0xFFFF) return;
    for (i = 0; i < n; i++) sum += body[i];
    unsigned char head[5] = {0xa0, 0xa2, (unsigned char)((n + 1) >> 8), (unsigned char)(n + 1), (unsigned char)type};
    unsigned char tail[4] = {(unsigned char)(sum >> 8), (unsigned char)sum, 0xb0, 0xb3};
    fwrite(head, 1, 5, logFile);
    fwrite(body, 1, n, logFile);
    fwrite(tail, 1, 4, logFile);
    fflush(logFile);
}

static void putText(unsigned char *dst, const char *s, size_t size) {
    size_t n = strlen(s);
    memset(dst, 0, size);
    memcpy(dst, s, n < size ? n : size);
}

static unsigned char *putBE(unsigned char *p, unsigned long long v, int bytes) {
    while (bytes-- > 0) *p++ = (unsigned char)(v >> (8 * bytes));
    return p;
}

static long long getBE(const unsigned char *p, int bytes) {
    unsigned long long v = 0;
    int i;
    for (i = 0; i < bytes; i++) v = (v << 8) | p[i];
    if (bytes < 8 && (v >> (8 * bytes - 1))) v |= ~0ULL << (8 * bytes); /* sign */
    return (long long)v;
}

/* Writes the position of PositionPacket bytes as a location reply, in the units LocationReply
 * reads: quality 0x80 (accuracy follows), 1e-7 degrees, quarter metres. Caller holds the lock. */
static void writeReply(const unsigned char *b) {
    unsigned char body[34] = {0}, *p;
    long long mm = getBE(b + 22, 4);
    memcpy(body, b + 8, 6); /* day, ms of day */
    body[6] = b[26] | 0x80;
    p = putBE(body + 15, getBE(b + 18, 4) * 10, 4); /* after the Wi-Fi interval and duration */
    p = putBE(p, getBE(b + 14, 4) * 10, 4);
    putBE(p, (mm + (mm < 0 ? -125 : 125)) / 250, 2); /* then no satellites, no access points */
    memcpy(body + 32, b + 27, 2);
    writeFrame(T_REPLY, body, sizeof body);
}

/* True once NaoNativeBridge.handler is set; waits up to waitMs for it. */
static int handlerReady(JNIEnv *env, jclass cls, int waitMs) {
    jfieldID f = (*env)->GetStaticFieldID(env, cls, "handler", "Landroid/os/Handler;");
    for (;;) {
        jobject h = (*env)->GetStaticObjectField(env, cls, f);
        if (h) {
            (*env)->DeleteLocalRef(env, h);
            return 1;
        }
        if (waitMs <= 0) return 0;
        usleep(10000);
        waitMs -= 10;
    }
}

static void notifyError(JNIEnv *env, jclass cls, int flags) {
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "NotifyError", "(I)V"), flags);
}

/* Switches the offered sensors on and reports a healthy status, once the handler exists. */
static void reportStart(JNIEnv *env, jobject thiz, int waitMs) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    int active;
    pthread_mutex_lock(&lock);
    active = caps;
    pthread_mutex_unlock(&lock);
    if (!handlerReady(env, cls, waitMs)) return;
    pthread_mutex_lock(&lock);
    startPending = 0;
    pthread_mutex_unlock(&lock);
    /* With nothing offered there is nothing to switch on (a mask of 0 would switch all off). */
    if (active)
        (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "updateSensorsActivation", "(I)V"), active);
    if (!(*env)->ExceptionCheck(env)) notifyError(env, cls, 0x800);
}

static void packet(JNIEnv *env, jobject thiz, jbyteArray data, int type) {
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *p = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    const unsigned char *b = (const unsigned char *)p;
    int answer = (type == T_GPS || type == T_OSLOC) && n >= 33, pending;
    jlong time = 0;
    double lat = 0, lon = 0, alt = 0;
    float acc = 0;
    pthread_mutex_lock(&lock);
    writeFrame(type, b, n);
    if (answer) {
        /* PositionPacket: time(8) day(2) ms of day(4) lat 1e-6(4) lon 1e-6(4) alt mm(4) quality(1) acc/4(2) */
        time = 315986400LL + getBE(b + 8, 2) * 86400000LL + getBE(b + 10, 4);
        lat = getBE(b + 14, 4) * 1e-6;
        lon = getBE(b + 18, 4) * 1e-6;
        alt = getBE(b + 22, 4) * 1e-3;
        acc = (float)((b[27] << 8 | b[28]) * 0.25);
        lastAccuracy = acc;
        writeReply(b);
    }
    pending = startPending;
    pthread_mutex_unlock(&lock);
    if (p) (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);

    jclass cls = (*env)->GetObjectClass(env, thiz);
    if (pending) reportStart(env, thiz, 0);
    if (answer && !(*env)->ExceptionCheck(env) && handlerReady(env, cls, 0))
        (*env)->CallStaticVoidMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "NotifyLocationUpdate", "(JDDDZFF)V"),
            time, lat, lon, alt, JNI_TRUE, acc, NO_BEARING);
}

JNIEXPORT void FN(nativeInit)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (owner) (*env)->DeleteWeakGlobalRef(env, owner);
    owner = (*env)->NewWeakGlobalRef(env, thiz);
    caps = 0;
    startPending = 0;
    lastAccuracy = 0;
    pthread_mutex_unlock(&lock);
}

/* Only the bridge that last called nativeInit destroys the engine (finalize runs it again). */
JNIEXPORT void FN(nativeDestroy)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (owner && (*env)->IsSameObject(env, owner, thiz)) {
        if (logFile) fclose(logFile);
        logFile = NULL;
        caps = startPending = 0;
        lastAccuracy = 0;
        pdbDir[0] = pdbFile[0] = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativePreload)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void FN(nativeStop)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    startPending = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeReset)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    lastAccuracy = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeStartEngine)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    startPending = 1;
    pthread_mutex_unlock(&lock);
    reportStart(env, thiz, 2000);
}

JNIEXPORT void FN(nativeSetSensorsCapabilities)(JNIEnv *env, jobject thiz, jint capabilities) {
    pthread_mutex_lock(&lock);
    caps = capabilities;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(nativeIsDeviceCompatible)(JNIEnv *env, jobject thiz) {
    int c;
    pthread_mutex_lock(&lock);
    c = caps;
    pthread_mutex_unlock(&lock);
    return (c & 0x9) ? 1 : -1;
}

JNIEXPORT void FN(nativeSetDeviceInfo)(JNIEnv *env, jobject thiz, jstring id, jstring name) {
    pthread_mutex_lock(&lock);
    copyString(env, id, imei, sizeof imei);
    copyString(env, name, model, sizeof model);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeSetNaoOptions)(JNIEnv *env, jobject thiz, jboolean safeLog, jstring cnfDir, jstring dir, jstring file) {
    pthread_mutex_lock(&lock);
    copyString(env, dir, pdbDir, sizeof pdbDir);
    copyString(env, file, pdbFile, sizeof pdbFile);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring FN(nativeGetPDBString)(JNIEnv *env, jobject thiz) {
    char s[sizeof pdbDir + sizeof pdbFile + 1];
    pthread_mutex_lock(&lock);
    snprintf(s, sizeof s, "%s%s%s", pdbDir, pdbFile[0] ? "/" : "", pdbFile);
    pthread_mutex_unlock(&lock);
    return s[0] ? (*env)->NewStringUTF(env, s) : NULL;
}

JNIEXPORT jdouble FN(nativeGetLogRefreshRate)(JNIEnv *env, jobject thiz) {
    double a;
    pthread_mutex_lock(&lock);
    a = lastAccuracy;
    pthread_mutex_unlock(&lock);
    return a;
}

/* Opens (truncates) the log and writes its header; a log that cannot be opened is reported as a
 * log failure (0x200). */
JNIEXPORT void FN(nativeStartLogging)(JNIEnv *env, jobject thiz, jstring file, jstring version) {
    char path[1024], ver[64];
    unsigned char body[32 + 2 + sizeof imei + 32 + 32], *p = body;
    size_t n;
    int failed;
    copyString(env, file, path, sizeof path);
    copyString(env, version, ver, sizeof ver);
    pthread_mutex_lock(&lock);
    if (logFile) fclose(logFile);
    logFile = path[0] ? fopen(path, "wb") : NULL;
    failed = !logFile;
    putText(p, model, 32);
    n = strlen(imei);
    p = putBE(p + 32, n, 2);
    memcpy(p, imei, n);
    putText(p + n, ver, 32);
    putText(p + n + 32, pdbFile, 32);
    writeFrame(T_HEADER, body, p + n + 64 - body);
    pthread_mutex_unlock(&lock);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    if (failed && handlerReady(env, cls, 0)) notifyError(env, cls, 0x800 | 0x200);
}

JNIEXPORT void FN(nativeStopLogging)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (logFile) fclose(logFile);
    logFile = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeLogMarker)(JNIEnv *env, jobject thiz, jlong time, jdouble v1, jdouble v2, jdouble v3, jint reason) {
    unsigned char body[36], *p = body;
    double v[3] = {v1, v2, v3};
    unsigned long long bits;
    int i;
    p = putBE(p, (unsigned long long)time, 8);
    for (i = 0; i < 3; i++) {
        memcpy(&bits, &v[i], 8);
        p = putBE(p, bits, 8);
    }
    putBE(p, (unsigned)reason, 4);
    pthread_mutex_lock(&lock);
    writeFrame(T_MARKER, body, sizeof body);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeNotifyOfNewWifiData)(JNIEnv *env, jobject thiz, jbyteArray a) { packet(env, thiz, a, T_WIFI); }
JNIEXPORT void FN(nativeNotifyOfNewGpsData)(JNIEnv *env, jobject thiz, jbyteArray a) { packet(env, thiz, a, T_GPS); }
JNIEXPORT void FN(nativeNotifyOfNewOSLocationData)(JNIEnv *env, jobject thiz, jbyteArray a) { packet(env, thiz, a, T_OSLOC); }
JNIEXPORT void FN(nativeNotifyOfNewMemsData)(JNIEnv *env, jobject thiz, jbyteArray a) { packet(env, thiz, a, T_MEMS); }
JNIEXPORT void FN(nativeNotifyOfNewBleData)(JNIEnv *env, jobject thiz, jbyteArray a) { packet(env, thiz, a, T_BLE); }
JNIEXPORT void FN(nativeNotifyOfNewWifiCellIdData)(JNIEnv *env, jobject thiz, jbyteArray a) { packet(env, thiz, a, T_CELL); }
