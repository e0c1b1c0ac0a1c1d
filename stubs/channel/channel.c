/*
 * Stand-in for the VPN engine, the native library "channel" that com.veltazo.lib.SignalHelper
 * loads, which can't be had here. It implements no VPN protocol:
 * - connect() first reaches its server as starting a tunnel does: it sends the key to
 *   host:udpPorts[0] over UDP and waits for the echo; when the port refuses or nothing answers
 *   within half a second, it closes the tunnel descriptor and returns. Otherwise it holds the
 *   descriptor (and owns it: it closes it on return), reads and counts what the tunnel delivers,
 *   and blocks until disconnect();
 * - isConnecting() is true while connect() runs; getStat() returns {bytes read from the tunnel,
 *   bytes written to it (always 0)} of the current or last session;
 * - setRandomPort()/setProto() only keep their values;
 * - sendPing() measures a real round trip: one UDP datagram (the key) to every host:port, the
 *   first matching echo per host gives its delay in ms (rounded up), -1 where none answers within
 *   the timeout.
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int wake_fd[2] = {-1, -1}; /* disconnect() writes to [1]; connect() polls [0] */
static volatile int connecting = 0;
static volatile jlong bytes_in = 0, bytes_out = 0;
static int random_port[4];
static int proto[2] = {1, 1};

static long long now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

/* A non-blocking UDP socket connected to name:port, or -1. */
static int udp_socket(const char *name, int port) {
    struct addrinfo hints = {0}, *addr = NULL;
    char service[16];
    int s;

    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(name, service, &hints, &addr) != 0) return -1;
    s = socket(AF_INET, SOCK_DGRAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
    if (s >= 0 && connect(s, addr->ai_addr, addr->ai_addrlen) != 0) {
        close(s);
        s = -1;
    }
    freeaddrinfo(addr);
    return s;
}

/* The key to host:port over UDP; 1 when the same bytes come back within half a second. */
static int reach_server(JNIEnv *env, jstring host, jintArray udpPorts, jstring key, int wake) {
    char reply[512];
    const char *name, *kv;
    int s, ok = 0;
    size_t len;
    jint port;

    if (host == NULL || udpPorts == NULL || (*env)->GetArrayLength(env, udpPorts) < 1) return 0;
    (*env)->GetIntArrayRegion(env, udpPorts, 0, 1, &port);
    name = (*env)->GetStringUTFChars(env, host, NULL);
    kv = key != NULL ? (*env)->GetStringUTFChars(env, key, NULL) : "";
    len = strlen(kv);
    s = udp_socket(name, port);
    if (s >= 0 && send(s, kv, len, 0) >= 0) {
        long long end = now_us() + 500000LL;
        for (;;) {
            struct pollfd p[2] = {{wake, POLLIN, 0}, {s, POLLIN, 0}};
            long long left = end - now_us();
            ssize_t r;
            if (left <= 0) break;
            if (poll(p, 2, (int) ((left + 999) / 1000)) < 0 && errno != EINTR) break;
            if (p[0].revents) break; /* disconnect() */
            if (!p[1].revents) continue;
            r = recv(s, reply, sizeof reply, 0);
            if (r == (ssize_t) len && memcmp(reply, kv, len) == 0) {
                ok = 1;
                break;
            }
            if (r < 0 && errno != EINTR && errno != EAGAIN) break; /* refused: nothing listens there */
        }
    }
    if (s >= 0) close(s);
    if (key != NULL) (*env)->ReleaseStringUTFChars(env, key, kv);
    (*env)->ReleaseStringUTFChars(env, host, name);
    return ok;
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_connect(JNIEnv *env, jobject self, jint fd,
        jstring host, jintArray udpPorts, jintArray tcpPorts, jlong userId, jlong userToken,
        jstring key, jboolean supportMultiProtocols, jint algoIndex) {
    char buf[65536];
    int wake;

    pthread_mutex_lock(&lock);
    if (connecting || pipe(wake_fd) != 0) { /* one tunnel at a time */
        pthread_mutex_unlock(&lock);
        close(fd);
        return;
    }
    wake = wake_fd[0];
    connecting = 1;
    bytes_in = 0;
    bytes_out = 0;
    pthread_mutex_unlock(&lock);

    /* a server that can't be reached: no tunnel, straight to the cleanup */
    if (reach_server(env, host, udpPorts, key, wake)) for (;;) {
        struct pollfd p[2] = {{wake, POLLIN, 0}, {fd, POLLIN, 0}};
        /* once the tunnel has nothing more to give, only disconnect() is waited for */
        int n = poll(p, p[1].fd < 0 ? 1 : 2, -1);
        if (n < 0 && errno != EINTR) break;
        if (n <= 0) continue;
        if (p[0].revents) break;
        if (p[1].revents & POLLIN) {
            ssize_t r = read(fd, buf, sizeof buf);
            if (r > 0) bytes_in += r;
            else if (r == 0 || (errno != EINTR && errno != EAGAIN)) p[1].fd = -1;
        } else if (p[1].revents) {
            p[1].fd = -1;
        }
        if (p[1].fd < 0) {
            struct pollfd w = {wake, POLLIN, 0};
            while (poll(&w, 1, -1) < 0 && errno == EINTR) {
            }
            break;
        }
    }

    pthread_mutex_lock(&lock);
    close(fd);
    close(wake_fd[0]);
    close(wake_fd[1]);
    wake_fd[0] = wake_fd[1] = -1;
    connecting = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_disconnect(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (connecting && wake_fd[1] >= 0) {
        ssize_t ignored = write(wake_fd[1], "x", 1);
        (void) ignored;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_veltazo_lib_SignalHelper_isConnecting(JNIEnv *env, jobject self) {
    return connecting ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_setRandomPort(JNIEnv *env, jobject self,
        jint themePort, jint min, jint max, jint delta) {
    random_port[0] = themePort;
    random_port[1] = min;
    random_port[2] = max;
    random_port[3] = delta;
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_setProto(JNIEnv *env, jobject self,
        jboolean tcp, jboolean udp) {
    proto[0] = tcp;
    proto[1] = udp;
}

JNIEXPORT jlongArray JNICALL Java_com_veltazo_lib_SignalHelper_getStat(JNIEnv *env, jobject self) {
    jlong values[2] = {bytes_in, bytes_out};
    jlongArray result = (*env)->NewLongArray(env, 2);
    if (result != NULL) (*env)->SetLongArrayRegion(env, result, 0, 2, values);
    return result;
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_sendPing(JNIEnv *env, jobject self,
        jint timeOutMS, jobjectArray hostArray, jobjectArray keyArray, jintArray portArray,
        jintArray pingResultArray) {
    int hosts = (*env)->GetArrayLength(env, hostArray);
    int ports = (*env)->GetArrayLength(env, portArray);
    int results = (*env)->GetArrayLength(env, pingResultArray);
    int count = 0, i, j;
    jint *port = (*env)->GetIntArrayElements(env, portArray, NULL);
    jint *delay = calloc(hosts > 0 ? hosts : 1, sizeof(jint));
    struct pollfd *p = calloc(hosts * ports + 1, sizeof(struct pollfd));
    int *owner = calloc(hosts * ports + 1, sizeof(int));
    int *sock = calloc(hosts * ports + 1, sizeof(int));
    char (*payload)[64] = calloc(hosts + 1, 64);
    long long start;

    for (i = 0; i < hosts; i++) {
        jstring h = (jstring) (*env)->GetObjectArrayElement(env, hostArray, i);
        jstring k = keyArray != NULL && i < (*env)->GetArrayLength(env, keyArray)
                ? (jstring) (*env)->GetObjectArrayElement(env, keyArray, i) : NULL;
        const char *name = h != NULL ? (*env)->GetStringUTFChars(env, h, NULL) : NULL;
        delay[i] = -1;
        snprintf(payload[i], 64, "ping %d ", i);
        if (k != NULL) {
            const char *kv = (*env)->GetStringUTFChars(env, k, NULL);
            strncat(payload[i], kv, 63 - strlen(payload[i]));
            (*env)->ReleaseStringUTFChars(env, k, kv);
            (*env)->DeleteLocalRef(env, k);
        }
        for (j = 0; name != NULL && j < ports; j++) {
            int s = udp_socket(name, port[j]);
            if (s < 0) continue;
            p[count].fd = sock[count] = s;
            p[count].events = POLLIN;
            owner[count++] = i;
        }
        if (name != NULL) (*env)->ReleaseStringUTFChars(env, h, name);
        if (h != NULL) (*env)->DeleteLocalRef(env, h);
    }
    (*env)->ReleaseIntArrayElements(env, portArray, port, JNI_ABORT);

    start = now_us();
    for (i = 0; i < count; i++) {
        if (send(p[i].fd, payload[owner[i]], strlen(payload[owner[i]]), 0) < 0) p[i].fd = -1;
    }
    for (;;) {
        long long left = (long long) timeOutMS * 1000LL - (now_us() - start);
        int waiting = 0;
        for (i = 0; i < count; i++) {
            if (p[i].fd >= 0 && delay[owner[i]] < 0) waiting = 1;
            else p[i].fd = -1; /* answered or given up: poll skips it */
        }
        if (!waiting || left <= 0) break;
        if (poll(p, count, (int) ((left + 999) / 1000)) < 0 && errno != EINTR) break;
        for (i = 0; i < count; i++) {
            char reply[64];
            ssize_t r;
            if (p[i].fd < 0 || !p[i].revents) continue;
            r = recv(p[i].fd, reply, sizeof reply, 0);
            if (r < 0 && (errno == EAGAIN || errno == EINTR)) continue;
            if (r == (ssize_t) strlen(payload[owner[i]])
                    && memcmp(reply, payload[owner[i]], r) == 0) {
                delay[owner[i]] = (jint) ((now_us() - start + 999) / 1000);
            }
            if (r < 0) p[i].fd = -1; /* refused: nothing listens there */
        }
    }
    for (i = 0; i < count; i++) close(sock[i]);
    (*env)->SetIntArrayRegion(env, pingResultArray, 0, hosts < results ? hosts : results, delay);
    free(delay);
    free(p);
    free(owner);
    free(sock);
    free(payload);
}
