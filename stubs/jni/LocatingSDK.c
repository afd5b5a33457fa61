/*
 * Stand-in for the SDK's native locating engine (libLocatingSDK-1.1.1), which can't be had here.
 * It holds the natives that LocatingJni calls and computes its answers from its input:
 * - jniLocating: the fingerprint points nearest to the scan by RSSI distance, best first;
 * - jniLocatingHistory: the first result smoothed over the calls since jniReset;
 * - PDR: with PDR on and a fix known, each step moves the fix along its heading, and
 *   jniSetSensorData returns the moved fix.
 * Fingerprint blob (big-endian): int x, int y (millionths of a degree), byte floor count; per
 * floor byte z, int n, then n x (short dx, short dy, byte rssi); each point is (x - dx, y - dy).
 * Results (big-endian): int count; per result double x, double y, int z, long t, float r,
 * float w, float a, int d, with t the packed point ((x % 1000000) << 40 | (y % 1000000) << 16 | z).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RESULTS 3
#define HISTORY 5
#define MISSING_RSSI (-100)
#define STEP_METRES 0.6
#define METRES_PER_DEGREE 111320.0

typedef struct {
    double x, y;
    int z;
    int64_t t;
    float r, w, a;
    int d;
} Result;

typedef struct {
    int64_t x, y;
    int z;
    int rssi_count;
    int *rssi; /* per scanned MAC, MISSING_RSSI when the point has none */
} Point;

static int g_pdr;

static Result g_history[HISTORY];
static int g_history_count, g_history_next;

static Result g_fix;
static int g_fix_known, g_fix_moved;

/* ---- big-endian helpers ---- */

static int32_t get_i32(const uint8_t *p) {
    return (int32_t) ((uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3]);
}

static int16_t get_i16(const uint8_t *p) {
    return (int16_t) (p[0] << 8 | p[1]);
}

static uint64_t get_u64(const uint8_t *p) {
    return (uint64_t) (uint32_t) get_i32(p) << 32 | (uint32_t) get_i32(p + 4);
}

static void put_u64(uint8_t *p, uint64_t v) {
    for (int i = 7; i >= 0; i--, v >>= 8) p[i] = (uint8_t) v;
}

static void put_i32(uint8_t *p, int32_t v) {
    uint32_t u = (uint32_t) v;
    for (int i = 3; i >= 0; i--, u >>= 8) p[i] = (uint8_t) u;
}

static double get_f64(const uint8_t *p) {
    uint64_t u = get_u64(p);
    double d;
    memcpy(&d, &u, 8);
    return d;
}

static void put_f64(uint8_t *p, double d) {
    uint64_t u;
    memcpy(&u, &d, 8);
    put_u64(p, u);
}

static float get_f32(const uint8_t *p) {
    int32_t i = get_i32(p);
    float f;
    memcpy(&f, &i, 4);
    return f;
}

static void put_f32(uint8_t *p, float f) {
    int32_t i;
    memcpy(&i, &f, 4);
    put_i32(p, i);
}

#define RESULT_SIZE 44

static jbyteArray encode_results(JNIEnv *env, const Result *res, int count) {
    int len = 4 + count * RESULT_SIZE;
    uint8_t *buf = calloc(1, len);
    put_i32(buf, count);
    for (int i = 0; i < count; i++) {
        uint8_t *p = buf + 4 + i * RESULT_SIZE;
        put_f64(p, res[i].x);
        put_f64(p + 8, res[i].y);
        put_i32(p + 16, res[i].z);
        put_u64(p + 20, (uint64_t) res[i].t);
        put_f32(p + 28, res[i].r);
        put_f32(p + 32, res[i].w);
        put_f32(p + 36, res[i].a);
        put_i32(p + 40, res[i].d);
    }
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
    free(buf);
    return out;
}

static int decode_results(JNIEnv *env, jbyteArray data, Result **out) {
    *out = NULL;
    if (data == NULL) return 0;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len < 4) return 0;
    uint8_t *buf = malloc(len);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    int count = get_i32(buf);
    if (count < 0 || count > (len - 4) / RESULT_SIZE) count = (len - 4) / RESULT_SIZE;
    Result *res = calloc(count > 0 ? count : 1, sizeof(Result));
    for (int i = 0; i < count; i++) {
        const uint8_t *p = buf + 4 + i * RESULT_SIZE;
        res[i].x = get_f64(p);
        res[i].y = get_f64(p + 8);
        res[i].z = get_i32(p + 16);
        res[i].t = (int64_t) get_u64(p + 20);
        res[i].r = get_f32(p + 28);
        res[i].w = get_f32(p + 32);
        res[i].a = get_f32(p + 36);
        res[i].d = get_i32(p + 40);
    }
    free(buf);
    *out = res;
    return count;
}

static int64_t pack_point(int64_t x, int64_t y, int z) {
    return (x % 1000000) << 40 | (y % 1000000) << 16 | (z & 0xffff);
}

/* ---- locating ---- */

static Point *find_point(Point *points, int count, int64_t x, int64_t y, int z) {
    for (int i = 0; i < count; i++)
        if (points[i].x == x && points[i].y == y && points[i].z == z) return &points[i];
    return NULL;
}

static int compare_results(const void *a, const void *b) {
    float ra = ((const Result *) a)->r, rb = ((const Result *) b)->r;
    return ra < rb ? -1 : ra > rb ? 1 : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniLocating(
        JNIEnv *env, jclass cls, jobjectArray data, jobjectArray scans) {
    jsize ndata = (*env)->GetArrayLength(env, data);
    jsize nscan = (*env)->GetArrayLength(env, scans);
    if (ndata == 0 || nscan == 0) return encode_results(env, NULL, 0);

    jobject first_scan = (*env)->GetObjectArrayElement(env, scans, 0);
    jclass scan_cls = (*env)->GetObjectClass(env, first_scan);
    jfieldID scan_mac = (*env)->GetFieldID(env, scan_cls, "mMac", "J");
    jfieldID scan_level = (*env)->GetFieldID(env, scan_cls, "mLevel", "I");
    jlong *macs = malloc(sizeof(jlong) * nscan);
    int *levels = malloc(sizeof(int) * nscan);
    for (int i = 0; i < nscan; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, scans, i);
        macs[i] = (*env)->GetLongField(env, s, scan_mac);
        levels[i] = (*env)->GetIntField(env, s, scan_level);
        (*env)->DeleteLocalRef(env, s);
    }

    jobject first_data = (*env)->GetObjectArrayElement(env, data, 0);
    jclass data_cls = (*env)->GetObjectClass(env, first_data);
    jfieldID data_mac = (*env)->GetFieldID(env, data_cls, "mMac", "J");
    jfieldID data_bytes = (*env)->GetFieldID(env, data_cls, "mData", "[B");

    int capacity = 64, count = 0;
    Point *points = malloc(sizeof(Point) * capacity);
    int *matched = calloc(nscan, sizeof(int));
    for (int m = 0; m < ndata; m++) {
        jobject md = (*env)->GetObjectArrayElement(env, data, m);
        jlong mac = (*env)->GetLongField(env, md, data_mac);
        jbyteArray blob = (jbyteArray) (*env)->GetObjectField(env, md, data_bytes);
        int s = -1;
        for (int i = 0; i < nscan; i++)
            if (macs[i] == mac) s = i;
        if (s < 0 || blob == NULL) continue;
        jsize len = (*env)->GetArrayLength(env, blob);
        uint8_t *buf = malloc(len > 0 ? len : 1);
        (*env)->GetByteArrayRegion(env, blob, 0, len, (jbyte *) buf);
        if (len >= 9) {
            matched[s] = 1;
            int64_t x = get_i32(buf), y = get_i32(buf + 4);
            int floors = (int8_t) buf[8], off = 9;
            for (int f = 0; f < floors && off + 5 <= len; f++) {
                int z = (int8_t) buf[off];
                int n = get_i32(buf + off + 1);
                off += 5;
                for (int j = 0; j < n && off + 5 <= len; j++, off += 5) {
                    int64_t px = x - get_i16(buf + off), py = y - get_i16(buf + off + 2);
                    int rssi = (int8_t) buf[off + 4];
                    Point *p = find_point(points, count, px, py, z);
                    if (p == NULL) {
                        if (count == capacity) points = realloc(points, sizeof(Point) * (capacity *= 2));
                        p = &points[count++];
                        p->x = px;
                        p->y = py;
                        p->z = z;
                        p->rssi_count = 0;
                        p->rssi = malloc(sizeof(int) * nscan);
                        for (int k = 0; k < nscan; k++) p->rssi[k] = MISSING_RSSI;
                    }
                    if (p->rssi[s] == MISSING_RSSI) p->rssi_count++;
                    p->rssi[s] = rssi;
                }
            }
        }
        free(buf);
        (*env)->DeleteLocalRef(env, blob);
        (*env)->DeleteLocalRef(env, md);
    }

    /* RSSI distance over the scanned MACs that have fingerprints */
    Result *res = calloc(count > 0 ? count : 1, sizeof(Result));
    for (int i = 0; i < count; i++) {
        double sum = 0;
        int n = 0;
        for (int k = 0; k < nscan; k++) {
            if (!matched[k]) continue;
            double diff = levels[k] - points[i].rssi[k];
            sum += diff * diff;
            n++;
        }
        res[i].x = points[i].x / 1000000.0;
        res[i].y = points[i].y / 1000000.0;
        res[i].z = points[i].z;
        res[i].t = pack_point(points[i].x, points[i].y, points[i].z);
        res[i].r = (float) sqrt(sum / (n > 0 ? n : 1));
        res[i].d = points[i].rssi_count;
        free(points[i].rssi);
    }
    qsort(res, count, sizeof(Result), compare_results);
    int out = count < MAX_RESULTS ? count : MAX_RESULTS;
    if (out > 0) {
        g_fix = res[0];
        g_fix_known = 1;
        g_fix_moved = 0;
    }
    jbyteArray result = encode_results(env, res, out);
    free(res);
    free(points);
    free(matched);
    free(macs);
    free(levels);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniLocatingHistory(
        JNIEnv *env, jclass cls, jbyteArray data) {
    Result *res;
    int count = decode_results(env, data, &res);
    if (count > 0) {
        /* A new floor starts the history again */
        if (g_history_count > 0 && g_history[(g_history_next + HISTORY - 1) % HISTORY].z != res[0].z)
            g_history_count = 0;
        g_history[g_history_next] = res[0];
        g_history_next = (g_history_next + 1) % HISTORY;
        if (g_history_count < HISTORY) g_history_count++;
        double x = 0, y = 0;
        for (int i = 0; i < g_history_count; i++) {
            int k = (g_history_next + HISTORY - 1 - i) % HISTORY;
            x += g_history[k].x;
            y += g_history[k].y;
        }
        res[0].x = x / g_history_count;
        res[0].y = y / g_history_count;
        g_fix = res[0];
        g_fix_known = 1;
        g_fix_moved = 0;
    }
    jbyteArray out = encode_results(env, res, count);
    free(res);
    return out;
}

/* ---- PDR ---- */

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniEnablePDR(JNIEnv *env, jclass cls, jboolean enable) {
    g_pdr = enable;
    return 0;
}

/* The step's heading in degrees, clockwise from north (+y) */
JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetPDRAddStep(JNIEnv *env, jclass cls, jint heading) {
    if (!g_pdr || !g_fix_known) return 0;
    double h = heading * M_PI / 180.0;
    g_fix.y += STEP_METRES * cos(h) / METRES_PER_DEGREE;
    g_fix.x += STEP_METRES * sin(h) / (METRES_PER_DEGREE * cos(g_fix.y * M_PI / 180.0));
    g_fix.a = (float) heading;
    g_fix_moved = 1;
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetSensorData(JNIEnv *env, jclass cls, jbyteArray data) {
    if (!g_fix_moved) return encode_results(env, NULL, 0);
    g_fix_moved = 0;
    return encode_results(env, &g_fix, 1);
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniReset(JNIEnv *env, jclass cls) {
    g_history_count = 0;
    g_history_next = 0;
    g_fix_moved = 0;
    g_fix_known = 0;
    return 0;
}

/* ---- settings and raw sensor values: taken, and not used by these answers ---- */

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetPATH(JNIEnv *env, jclass cls, jstring path) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetDebug(JNIEnv *env, jclass cls, jboolean debug) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetOptions(JNIEnv *env, jclass cls, jstring key, jstring value) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetAlgorithm(JNIEnv *env, jclass cls, jint algorithm) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniConfigAlgorithm(JNIEnv *env, jclass cls, jint config) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetPressure(JNIEnv *env, jclass cls, jfloat pressure) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetAccelerome(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetMagnetic(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetGyroscope(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetPDRWalking(JNIEnv *env, jclass cls, jint flag) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetPDRStopWalk(JNIEnv *env, jclass cls, jint flag) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniSetPDRTuring(JNIEnv *env, jclass cls, jint angle) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniGetVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.1.1");
}

JNIEXPORT jstring JNICALL Java_com_belnezo_indoor_locating_sdk_LocatingJni_jniGetSubVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.1.1-stand-in");
}
