/* Stand-in for libNetDeviceSDK: the platform's sign-in and management server and the platform's
 * own cameras, as NativePlayerSelfImpl calls them through JNI. All data lives in memory.
 *
 * Sign-in: any non-empty user name and password sign in, and that password becomes the account's.
 * Changing the password needs a session; the data calls answer with or without one.
 * Data: affiliates 1 Caltalia > 2 Nord, 3 Centro-Sud; shops 101, 102 (Nord) and 201 (Centro-Sud),
 * each with a platform camera (type 0), a HiXin P2P camera (type 1, admin/admin) and users.
 * A shop list holds the shops of the affiliate and of its descendants; unknown ids give empty
 * lists. Paging arguments are ignored: lists come whole, history newest first (last 50 kept).
 * Cameras: any non-empty uuid plays; each start (live or playback) begins with the audio off.
 * Recordings, alike for every uuid: a 60-second file at each local hour on the hour, from 00:00
 * thirty days ago up to the last one that has ended. Playback runs at 1x and goes on to the
 * next file; past the last one it sends nothing until a seek or a stop. A download writes
 * 25 chunks of 12 KB, one each 100 ms, whatever the range.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define F(name) JNICALL Java_com_caltalia_monitor_nativesdk_selfsdk_NativePlayerSelfImpl_##name
#define N(a) (int)(sizeof(a) / sizeof *(a))
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
#define S_I "(Ljava/lang/String;I)V"
#define I_S_I "(ILjava/lang/String;I)V"
#define TFMT "%Y-%m-%d %H:%M:%S"
#define CHUNK 12288
#define CHUNKS 25

static JavaVM *vm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* Account */
static int signed_in, last_err;
static char password[128], msg[64];

/* Platform data */
typedef struct { int id, parent; const char *name; } Aff;
typedef struct { const char *uuid; int type; const char *name; } Cam;
typedef struct { int id, manager; char name[128], phone[64]; } User; /* JSON-escaped */
typedef struct { long t; int armed; } Arm;
typedef struct {
    int id, aff; const char *name; Cam cam[2];
    int armed, nuser, nhist; User user[16]; Arm hist[50];
} Shop;

static const Aff affs[] = {{1, 0, "Caltalia"}, {2, 1, "Nord"}, {3, 1, "Centro-Sud"}};
static Shop shops[] = {
    {101, 2, "Milano Duomo", {{"CAL-0101-01", 0, "Ingresso"}, {"CALH-000101-AAAAA", 1, "Cassa"}},
     0, 2, 0, {{1, 1, "Mario Rossi", "3331000001"}, {2, 0, "Luca Bianchi", "3331000002"}}},
    {102, 2, "Torino Lingotto", {{"CAL-0102-01", 0, "Ingresso"}, {"CALH-000102-BBBBB", 1, "Magazzino"}},
     0, 1, 0, {{3, 1, "Anna Verdi", "3331000003"}}},
    {201, 3, "Roma Termini", {{"CAL-0201-01", 0, "Vetrina"}, {"CALH-000201-CCCCC", 1, "Retro"}},
     0, 1, 0, {{4, 1, "Giulia Neri", "3331000004"}}},
};

/* The player (live or playback) and its thread */
static struct {
    pthread_t th; jobject obj;
    int on, stop, back, w, h, audio, tick;
    long pos; /* playback: the second being played, -1 past the last recording */
} P;

/* The download and its thread */
static struct { pthread_t th; FILE *f; int on, stop, pos; char head[96]; } D;

static int speaking;
static long spoken;
static int vod;

/* JSON text growing as it is written */
typedef struct { char *p; size_t n, cap; } Buf;

static Buf buf(void) {
    Buf b = {malloc(1024), 0, 1024};
    b.p[0] = 0;
    return b;
}

static void ap(Buf *b, const char *f, ...) {
    for (;;) {
        va_list a;
        va_start(a, f);
        int k = vsnprintf(b->p + b->n, b->cap - b->n, f, a);
        va_end(a);
        if (k < 0) return;
        if (b->n + k < b->cap) { b->n += k; return; }
        b->cap = 2 * (b->n + k + 1);
        b->p = realloc(b->p, b->cap);
    }
}

static jstring jstr(JNIEnv *e, Buf *b) {
    jstring s = (*e)->NewStringUTF(e, b->p);
    free(b->p);
    return s;
}

/* Calls the void method name(sig) of o on this thread. */
static void call(JNIEnv *e, jobject o, const char *name, const char *sig, ...) {
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig);
    if (!m) return;
    va_list a;
    va_start(a, sig);
    (*e)->CallVoidMethodV(e, o, m, a);
    va_end(a);
}

/* Copies a Java string into s; 0 if it is null or does not fit. */
static int jcopy(JNIEnv *e, jstring js, char *s, size_t n) {
    const char *c = js ? (*e)->GetStringUTFChars(e, js, NULL) : NULL;
    int ok = c && strlen(c) < n;
    if (ok) strcpy(s, c);
    if (c) (*e)->ReleaseStringUTFChars(e, js, c);
    return ok;
}

static int has(JNIEnv *e, jstring js) {
    return js && (*e)->GetStringUTFLength(e, js) > 0;
}

/* Writes s into d as the inside of a JSON string; 0 if it does not fit. */
static int jesc(const char *s, char *d, size_t n) {
    size_t k = 0;
    for (; *s; s++) {
        if (k + 3 > n) return 0;
        if (*s == '"' || *s == '\\') d[k++] = '\\';
        d[k++] = (unsigned char)*s < 0x20 ? ' ' : *s;
    }
    d[k] = 0;
    return 1;
}

/* Sets a shared flag under the lock; returns 0. */
static int set_flag(int *flag, int v) {
    LOCK;
    *flag = v;
    UNLOCK;
    return 0;
}

/* Times: "yyyy-MM-dd HH:mm:ss" in local time */
static void tstr(long t, const char *fmt, char *s) {
    time_t x = t;
    struct tm tm;
    localtime_r(&x, &tm);
    strftime(s, 24, fmt, &tm);
}

/* Seconds for a time string; -1 if it is none. */
static long ptime(JNIEnv *e, jstring js) {
    char s[40];
    int y, mo, d, h, mi, se;
    if (!jcopy(e, js, s, sizeof s)
        || sscanf(s, "%d-%d-%d %d:%d:%d", &y, &mo, &d, &h, &mi, &se) != 6
        || y < 1900 || y > 9999 || mo < 1 || mo > 12 || d < 1 || d > 31
        || h < 0 || h > 23 || mi < 0 || mi > 59 || se < 0 || se > 59)
        return -1;
    struct tm tm = {.tm_year = y - 1900, .tm_mon = mo - 1, .tm_mday = d,
                    .tm_hour = h, .tm_min = mi, .tm_sec = se, .tm_isdst = -1};
    return mktime(&tm);
}

/* The start of t's local hour. */
static long hstart(long t) {
    time_t x = t;
    struct tm tm;
    localtime_r(&x, &tm);
    return t - tm.tm_min * 60 - tm.tm_sec;
}

/* The recording rule: t itself when it lies in a recording, else the next recording's start;
 * -1 when there is none. */
static long rec_at(long t) {
    time_t now = time(NULL);
    struct tm tm;
    localtime_r(&now, &tm);
    tm.tm_mday -= 30;
    tm.tm_hour = tm.tm_min = tm.tm_sec = 0;
    tm.tm_isdst = -1;
    long first = mktime(&tm); /* 00:00 thirty days ago */
    if (t < first) t = first;
    long h = hstart(t);
    if (t - h >= 60) t = h = h + 3600;
    return h + 60 <= now ? t : -1;
}

static int day_key(const struct tm *tm) {
    return tm->tm_year * 10000 + tm->tm_mon * 100 + tm->tm_mday;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) {
    vm = v;
    return JNI_VERSION_1_6;
}

/* Sign-in */

JNIEXPORT jint F(NativeInit)(JNIEnv *e, jobject o) {
    return 0;
}

JNIEXPORT jint F(NativeLogin)(JNIEnv *e, jobject o, jstring uname, jstring pwd, jint port,
                              jstring ip, jstring token, jboolean https, jstring appid, jint flag) {
    char u[128], p[128];
    int ok = jcopy(e, uname, u, sizeof u) && jcopy(e, pwd, p, sizeof p) && u[0] && p[0];
    LOCK;
    if (ok) {
        strcpy(password, p);
        signed_in = 1;
        last_err = 0;
        strcpy(msg, "success");
    } else {
        last_err = 3;
        strcpy(msg, "empty or too long user name or password");
    }
    UNLOCK;
    return ok ? 1 : -1;
}

JNIEXPORT jint F(NativeLogout)(JNIEnv *e, jobject o) {
    return set_flag(&signed_in, 0);
}

JNIEXPORT jint F(NativeGetLastError)(JNIEnv *e, jobject o) {
    LOCK;
    int r = last_err;
    UNLOCK;
    return r;
}

static jstring get_msg(JNIEnv *e) {
    char m[64];
    LOCK;
    strcpy(m, msg);
    UNLOCK;
    return (*e)->NewStringUTF(e, m);
}

JNIEXPORT jstring F(NativeGetLoginMsg)(JNIEnv *e, jobject o) {
    return get_msg(e);
}

JNIEXPORT jstring F(NativeGetLastErrorMsg)(JNIEnv *e, jobject o) {
    return get_msg(e);
}

JNIEXPORT jint F(NativeModifyPassword)(JNIEnv *e, jobject o, jstring oldp, jstring newp) {
    char a[128], n[128];
    int old_ok = jcopy(e, oldp, a, sizeof a), new_ok = jcopy(e, newp, n, sizeof n) && n[0], r = 0;
    LOCK;
    if (!signed_in) {
        r = -1;
        strcpy(msg, "not signed in");
    } else if (!old_ok || strcmp(a, password)) {
        r = -2;
        strcpy(msg, "old password is wrong");
    } else if (!new_ok) {
        r = -3;
        strcpy(msg, "new password is empty or too long");
    } else {
        strcpy(password, n);
    }
    UNLOCK;
    return r;
}

JNIEXPORT jstring F(NativeWeixinSetUnbind)(JNIEnv *e, jobject o) {
    return (*e)->NewStringUTF(e, "{\"ret\":0}");
}

/* Platform data: each call answers through its callback before it returns */

static Shop *find_shop(int id) {
    for (int i = 0; i < N(shops); i++)
        if (shops[i].id == id) return &shops[i];
    return NULL;
}

/* The index of the user, or the shop's user count when it has none such */
static int find_user(const Shop *s, int id) {
    int i = 0;
    while (i < s->nuser && s->user[i].id != id) i++;
    return i;
}

/* Answers name(int status, String json, int id); the JSON is {} when the status is negative. */
static jint reply(JNIEnv *e, jobject o, const char *name, int st, Buf *b, int id) {
    if (st < 0) {
        b->n = 0;
        ap(b, "{}");
    }
    call(e, o, name, I_S_I, st, jstr(e, b), id);
    return st;
}

/* 1 when affiliate a is top or lies below it */
static int under(int a, int top) {
    while (a) {
        if (a == top) return 1;
        int parent = 0;
        for (int i = 0; i < N(affs); i++)
            if (affs[i].id == a) parent = affs[i].parent;
        a = parent;
    }
    return 0;
}

static void children(Buf *b, int parent) {
    int n = 0;
    ap(b, "[");
    for (int i = 0; i < N(affs); i++) {
        if (affs[i].parent != parent) continue;
        ap(b, "%s{\"id\":%d,\"name\":\"%s\",\"parentid\":%d,\"children\":", n++ ? "," : "",
           affs[i].id, affs[i].name, parent);
        children(b, affs[i].id);
        ap(b, "}");
    }
    ap(b, "]");
}

JNIEXPORT jint F(NativeGetAffiliateTree)(JNIEnv *e, jobject o, jint id) {
    Buf b = buf();
    ap(&b, "{\"list\":");
    children(&b, 0);
    ap(&b, "}");
    call(e, o, "AffiliateTreeCallBack", S_I, jstr(e, &b), id);
    return 0;
}

/* Answers with the shops under the affiliate: their names for the shop list, or their armed
 * state for the alarm status. */
static jint shops_under(JNIEnv *e, jobject o, int affiliateid, int id, int alarm) {
    Buf b = buf();
    int n = 0;
    ap(&b, "{\"list\":[");
    LOCK;
    for (int i = 0; i < N(shops); i++) {
        const Shop *s = &shops[i];
        if (!under(s->aff, affiliateid)) continue;
        if (alarm)
            ap(&b, "%s{\"shopid\":%d,\"armed\":%d}", n++ ? "," : "", s->id, s->armed);
        else
            ap(&b, "%s{\"id\":%d,\"name\":\"%s\",\"affiliateid\":%d}", n++ ? "," : "",
               s->id, s->name, s->aff);
    }
    UNLOCK;
    ap(&b, "]}");
    call(e, o, alarm ? "ShopsAlarmStatusCallBack" : "ShopListCallBack", S_I, jstr(e, &b), id);
    return 0;
}

JNIEXPORT jint F(NativeGetShopList)(JNIEnv *e, jobject o, jint affiliateid, jint id) {
    return shops_under(e, o, affiliateid, id, 0);
}

JNIEXPORT jint F(NativeGetShopsAlarmStatus)(JNIEnv *e, jobject o, jint affiliateid, jint id) {
    return shops_under(e, o, affiliateid, id, 1);
}

JNIEXPORT jint F(NativeGetChannelList)(JNIEnv *e, jobject o, jint shopid, jint id) {
    Shop *s = find_shop(shopid);
    Buf b = buf();
    ap(&b, "{\"list\":[");
    for (int i = 0; s && i < N(s->cam); i++) {
        const Cam *c = &s->cam[i];
        ap(&b, "%s{\"uuid\":\"%s\",\"type\":%d,\"name\":\"%s\"%s}", i ? "," : "", c->uuid, c->type,
           c->name, c->type == 1 ? ",\"username\":\"admin\",\"password\":\"admin\"" : "");
    }
    ap(&b, "]}");
    call(e, o, "ChannelListCallBack", S_I, jstr(e, &b), id);
    return 0;
}

JNIEXPORT jint F(NativeSetShopArming)(JNIEnv *e, jobject o, jint shopid, jint arm, jint id) {
    Buf b = buf();
    int st = -1;
    LOCK;
    Shop *s = find_shop(shopid);
    if (s) {
        char t[24];
        s->armed = arm != 0;
        memmove(s->hist + 1, s->hist, sizeof s->hist - sizeof *s->hist);
        s->hist[0] = (Arm){time(NULL), s->armed};
        if (s->nhist < N(s->hist)) s->nhist++;
        tstr(s->hist[0].t, TFMT, t);
        ap(&b, "{\"shopid\":%d,\"armed\":%d,\"time\":\"%s\"}", shopid, s->armed, t);
        st = 0;
    }
    UNLOCK;
    return reply(e, o, "ShopArmingCallBack", st, &b, id);
}

JNIEXPORT jint F(NativeGetShopArmingHistory)(JNIEnv *e, jobject o, jint shopid, jint pagesize,
                                             jint curpage, jint id) {
    Buf b = buf();
    int st = -1;
    LOCK;
    Shop *s = find_shop(shopid);
    if (s) {
        ap(&b, "{\"shopid\":%d,\"total\":%d,\"list\":[", shopid, s->nhist);
        for (int i = 0; i < s->nhist; i++) {
            char t[24];
            tstr(s->hist[i].t, TFMT, t);
            ap(&b, "%s{\"time\":\"%s\",\"armed\":%d}", i ? "," : "", t, s->hist[i].armed);
        }
        ap(&b, "]}");
        st = 0;
    }
    UNLOCK;
    return reply(e, o, "ShopArmingHistoryCallBack", st, &b, id);
}

JNIEXPORT jint F(NativeGetShopUserList)(JNIEnv *e, jobject o, jint shopid, jint pageindex, jint id) {
    Buf b = buf();
    int st = -1;
    LOCK;
    Shop *s = find_shop(shopid);
    if (s) {
        ap(&b, "{\"shopid\":%d,\"total\":%d,\"list\":[", shopid, s->nuser);
        for (int i = 0; i < s->nuser; i++) {
            const User *u = &s->user[i];
            ap(&b, "%s{\"userid\":%d,\"name\":\"%s\",\"phone\":\"%s\",\"ismanager\":%d}",
               i ? "," : "", u->id, u->name, u->phone, u->manager);
        }
        ap(&b, "]}");
        st = 0;
    }
    UNLOCK;
    return reply(e, o, "ShopUserListCallBack", st, &b, id);
}

/* Status: 0 done, -1 unknown shop or bad input, -2 unknown user, -3 the shop's list is full */
JNIEXPORT jint F(NativeAddShopUser)(JNIEnv *e, jobject o, jint shopid, jint userid,
                                    jboolean ismanager, jstring uphone, jstring uname, jint id) {
    char t[128];
    User u = {userid, ismanager ? 1 : 0};
    int ok = userid > 0 && jcopy(e, uname, t, sizeof t) && jesc(t, u.name, sizeof u.name)
             && jcopy(e, uphone, t, sizeof t) && jesc(t, u.phone, sizeof u.phone);
    Buf b = buf();
    int st = -1;
    ap(&b, "{\"shopid\":%d,\"userid\":%d}", shopid, userid);
    LOCK;
    Shop *s = find_shop(shopid);
    if (s && ok) {
        int i = find_user(s, userid);
        if (i < N(s->user)) {
            s->user[i] = u;
            if (i == s->nuser) s->nuser++;
            st = 0;
        } else {
            st = -3;
        }
    }
    UNLOCK;
    return reply(e, o, "ShopUserAddCallBack", st, &b, id);
}

JNIEXPORT jint F(NativeDelShopUser)(JNIEnv *e, jobject o, jint shopid, jint userid, jint id) {
    Buf b = buf();
    int st = -1;
    ap(&b, "{\"shopid\":%d,\"userid\":%d}", shopid, userid);
    LOCK;
    Shop *s = find_shop(shopid);
    if (s) {
        int i = find_user(s, userid);
        if (i < s->nuser) {
            memmove(&s->user[i], &s->user[i + 1], (s->nuser - i - 1) * sizeof *s->user);
            s->nuser--;
            st = 0;
        } else {
            st = -2;
        }
    }
    UNLOCK;
    return reply(e, o, "ShopUserDelCallBack", st, &b, id);
}

/* Cameras: one player thread sends frames (and audio while it is open) every 100 ms */

static jbyteArray bytes(JNIEnv *e, const void *d, int n) {
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, d);
    return a;
}

static void *play_main(void *arg) {
    JNIEnv *e;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&e, NULL);
    jobject o = P.obj;
    int w = P.w, h = P.h, size = w * h * 3 / 2;
    jclass c = (*e)->GetObjectClass(e, o);
    jmethodID yuv = (*e)->GetMethodID(e, c, "RealYuvCallBack", "([BII)V");
    (*e)->ExceptionClear(e);
    jmethodID pcm = (*e)->GetMethodID(e, c, "SpeekDataCallBack", "([B)V");
    (*e)->ExceptionClear(e);
    jmethodID ut = (*e)->GetMethodID(e, c, "NotifyPlayUnixTime", "(I)V");
    (*e)->ExceptionClear(e);

    unsigned char *f = malloc(size), s[1600];
    memset(f + w * h, 128, w * h / 2);
    for (int i = 0; i < 800; i++) { /* 400 Hz square wave, 8 kHz 16-bit little-endian */
        int v = (i / 10) % 2 ? 2000 : -2000;
        s[2 * i] = v & 255;
        s[2 * i + 1] = (v >> 8) & 255;
    }
    for (int k = 0;; k++) {
        /* A frame each 100 ms, the first one a frame's time after the start, as a camera sends. */
        nanosleep(&(struct timespec){0, 100000000}, NULL);
        LOCK;
        int stop = P.stop, back = P.back, audio = P.audio, tick = P.tick;
        long pos = P.pos;
        if (back && pos >= 0 && ++P.tick == 10) {
            P.tick = 0;
            P.pos = rec_at(pos + 1);
        }
        UNLOCK;
        if (stop) break;
        if (!back || pos >= 0) {
            for (int x = 0; x < w; x++) f[x] = (unsigned char)(x + k * 8);
            for (int y = 1; y < h; y++) memcpy(f + y * w, f, w);
            jbyteArray a = bytes(e, f, size);
            if (yuv) (*e)->CallVoidMethod(e, o, yuv, a, w, h);
            (*e)->ExceptionClear(e);
            (*e)->DeleteLocalRef(e, a);
            if (back && tick == 0 && ut) (*e)->CallVoidMethod(e, o, ut, (jint)pos);
            (*e)->ExceptionClear(e);
            if (audio && pcm) {
                a = bytes(e, s, sizeof s);
                (*e)->CallVoidMethod(e, o, pcm, a);
                (*e)->ExceptionClear(e);
                (*e)->DeleteLocalRef(e, a);
            }
        }
    }
    free(f);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Stops the player if it plays in mode back (any mode when back < 0). */
static int stop_play(JNIEnv *e, int back) {
    LOCK;
    int on = P.on && (back < 0 || P.back == back);
    if (on) P.stop = 1;
    UNLOCK;
    if (!on) return -1;
    pthread_join(P.th, NULL);
    (*e)->DeleteGlobalRef(e, P.obj);
    LOCK;
    P.on = 0;
    UNLOCK;
    return 0;
}

static int start_play(JNIEnv *e, jobject o, int w, int h, int back, long pos) {
    stop_play(e, -1);
    LOCK;
    P.obj = (*e)->NewGlobalRef(e, o);
    P.w = w;
    P.h = h;
    P.back = back;
    P.pos = pos;
    P.tick = 0;
    P.audio = 0;
    P.stop = 0;
    P.on = pthread_create(&P.th, NULL, play_main, NULL) == 0;
    int on = P.on;
    UNLOCK;
    if (!on) (*e)->DeleteGlobalRef(e, P.obj);
    return on ? 1 : -1;
}

JNIEXPORT jint F(NativeStartRealPlay)(JNIEnv *e, jobject o, jstring uuid, jboolean is_main,
                                      jboolean p2p) {
    if (!has(e, uuid)) return -1;
    return start_play(e, o, is_main ? 640 : 320, is_main ? 360 : 180, 0, 0);
}

JNIEXPORT jint F(NativeStopRealPlay)(JNIEnv *e, jobject o) {
    return stop_play(e, 0);
}

JNIEXPORT jint F(NativeOpenAudio)(JNIEnv *e, jobject o) {
    return set_flag(&P.audio, 1);
}

JNIEXPORT jint F(NativeCloseAudio)(JNIEnv *e, jobject o) {
    return set_flag(&P.audio, 0);
}

JNIEXPORT jint F(NativeStartSpeek)(JNIEnv *e, jobject o, jboolean p2p) {
    LOCK;
    speaking = 1;
    spoken = 0;
    UNLOCK;
    return 0;
}

/* Returns the count of talk audio bytes taken since NativeStartSpeek. */
JNIEXPORT jint F(NativeInputSpeekAudio)(JNIEnv *e, jobject o, jbyteArray data, jlong pts) {
    LOCK;
    int r = speaking && data ? (int)(spoken += (*e)->GetArrayLength(e, data)) : -1;
    UNLOCK;
    return r;
}

JNIEXPORT jint F(NativeStopSpeek)(JNIEnv *e, jobject o) {
    return set_flag(&speaking, 0);
}

/* Recordings */

JNIEXPORT jint F(NativeGetRecordDays)(JNIEnv *e, jobject o, jstring uuid, jstring ts, jstring te) {
    long s = ptime(e, ts), t = ptime(e, te);
    int ok = s != -1 && t != -1 && t >= s;
    Buf b = buf();
    ap(&b, "{\"errCode\":%d, \"data\":{\"recorddays\":\"", ok ? 0 : -1);
    if (ok) {
        time_t x = s, y = t;
        struct tm day, last;
        localtime_r(&x, &day);
        localtime_r(&y, &last);
        day.tm_hour = day.tm_min = day.tm_sec = 0;
        for (int i = 0; i < 1000; i++) {
            struct tm a = day, z = day;
            a.tm_mday += i;
            z.tm_mday += i + 1;
            a.tm_isdst = z.tm_isdst = -1;
            long t0 = mktime(&a), t1 = mktime(&z), r = rec_at(t0);
            if (day_key(&a) > day_key(&last)) break;
            ap(&b, "%c", r >= 0 && r < t1 ? '1' : '0');
        }
    }
    ap(&b, "\"}}");
    call(e, o, "GetRecordDaysCallBack", "(Ljava/lang/String;)V", jstr(e, &b));
    return ok ? 0 : -1;
}

JNIEXPORT jint F(NativeFindFile)(JNIEnv *e, jobject o, jstring uuid, jstring ts, jstring te) {
    long s = ptime(e, ts), t = ptime(e, te);
    int n = 0;
    LOCK;
    int v = ++vod;
    UNLOCK;
    Buf b = buf();
    ap(&b, "{\"vod_session\":\"vod%d\",\"data\":{\"list\":[", v);
    for (long r = s == -1 ? -1 : rec_at(s); r >= 0 && r <= t && n < 200; r = rec_at(hstart(r) + 60)) {
        long h = hstart(r);
        char a[24], z[24], name[24];
        tstr(h, TFMT, a);
        tstr(h + 60, TFMT, z);
        tstr(h, "%Y%m%d_%H%M%S", name);
        ap(&b, "%s{\"starttime\":\"%s\",\"endtime\":\"%s\",\"fileid\":\"%ld\",\"filename\":\"rec_%s.mp4\","
               "\"filesize\":%d,\"type\":0}", n++ ? "," : "", a, z, h, name, CHUNK * CHUNKS);
    }
    ap(&b, "],\"filenum\":%d}}", n);
    call(e, o, "FindFileCallBack", "(Ljava/lang/String;)V", jstr(e, &b));
    return 0;
}

JNIEXPORT jint F(NativeStartBackPlay)(JNIEnv *e, jobject o, jstring uuid, jstring time_start,
                                      jstring time_end, jstring nas_id, jstring session,
                                      jboolean p2p, jstring pos) {
    char id[32], *end;
    long f = -1, t = ptime(e, pos);
    if (jcopy(e, nas_id, id, sizeof id)) {
        f = strtol(id, &end, 10);
        if (end == id || *end) f = -1;
    }
    if (!has(e, uuid) || f < 0 || hstart(f) != f || rec_at(f) != f || t == -1 || (t = rec_at(t)) < 0)
        return -1;
    return start_play(e, o, 320, 180, 1, t);
}

JNIEXPORT jint F(NativeSeekBackPlay)(JNIEnv *e, jobject o, jstring pos) {
    long t = ptime(e, pos);
    int r = -1;
    LOCK;
    if (P.on && P.back && t != -1 && (t = rec_at(t)) >= 0) {
        P.pos = t;
        P.tick = 0;
        r = 0;
    }
    UNLOCK;
    return r;
}

JNIEXPORT jint F(NativeStopBackPlay)(JNIEnv *e, jobject o) {
    return stop_play(e, 1);
}

/* Download */

static void *download_main(void *arg) {
    char c[CHUNK];
    int i;
    for (i = 0; i < CHUNKS; i++) {
        LOCK;
        int stop = D.stop;
        UNLOCK;
        if (stop) break;
        memset(c, i, sizeof c);
        if (i == 0) memcpy(c, D.head, strlen(D.head));
        fwrite(c, 1, sizeof c, D.f);
        LOCK;
        if (i < CHUNKS - 1) D.pos = (i + 1) * 100 / CHUNKS;
        UNLOCK;
        nanosleep(&(struct timespec){0, 100000000}, NULL);
    }
    fclose(D.f);
    LOCK;
    if (i == CHUNKS) D.pos = 100;
    UNLOCK;
    return NULL;
}

/* Java may stop a download from its timer thread and from the caller's: only one joins. */
static void stop_download(void) {
    LOCK;
    int on = D.on;
    D.on = 0;
    D.stop = 1;
    UNLOCK;
    if (on) pthread_join(D.th, NULL);
}

JNIEXPORT jint F(NativeStopDownload)(JNIEnv *e, jobject o) {
    stop_download();
    return 0;
}

JNIEXPORT jint F(NativeDownloadFile)(JNIEnv *e, jobject o, jstring uuid, jstring timestart,
                                     jstring timeend, jstring filepath) {
    char path[4096], a[24], z[24];
    long s = ptime(e, timestart), t = ptime(e, timeend);
    if (!has(e, uuid) || s == -1 || t == -1 || t < s || !jcopy(e, filepath, path, sizeof path)) return -1;
    stop_download();
    FILE *f = fopen(path, "wb");
    if (!f) return -2;
    tstr(s, TFMT, a);
    tstr(t, TFMT, z);
    LOCK;
    snprintf(D.head, sizeof D.head, "NetDeviceSDK stand-in recording %s to %s\n", a, z);
    D.f = f;
    D.stop = 0;
    D.pos = 0;
    UNLOCK;
    if (pthread_create(&D.th, NULL, download_main, NULL)) {
        fclose(f);
        return -1;
    }
    LOCK;
    D.on = 1;
    UNLOCK;
    return 1;
}

JNIEXPORT jint F(NativeGetDownloadPos)(JNIEnv *e, jobject o) {
    LOCK;
    int r = D.pos;
    UNLOCK;
    return r;
}
