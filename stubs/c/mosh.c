/* Replacement for libmosh, the native mosh client that com.valmenex.terminal.transport.mosh.MoshClient
 * loads (no registry serves it). It runs Debian's mosh-client (package mosh) on a pseudo-terminal
 * with MOSH_KEY set, passes bytes both ways, forwards resizes, and calls MoshClient.onReceived with
 * mosh-client's output and MoshClient.onStop when mosh-client ends. */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <pty.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <unistd.h>

#define FN(name) Java_com_valmenex_terminal_transport_mosh_MoshClient_##name

struct client {
    char *address;
    char *key;
    int port;
    struct winsize size;
    pid_t pid;
    int master;
    int started;
    int finished;
    int disposed;
    jobject self;
    pthread_t reader;
    pthread_mutex_t lock;
};

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    vm = jvm;
    return JNI_VERSION_1_6;
}

static jfieldID client_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mClient", "J");
}

static struct client *client_of(JNIEnv *env, jobject self)
{
    return (struct client *) (intptr_t) (*env)->GetLongField(env, self, client_field(env, self));
}

static char *copy(JNIEnv *env, jstring s)
{
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

static void release(JNIEnv *env, struct client *c)
{
    (*env)->DeleteGlobalRef(env, c->self);
    free(c->address);
    free(c->key);
    free(c);
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject self, jstring address, jint port, jstring key,
                                jint columns, jint lines)
{
    struct client *c = calloc(1, sizeof(struct client));
    c->address = copy(env, address);
    c->key = copy(env, key);
    c->port = port;
    c->size.ws_col = columns;
    c->size.ws_row = lines;
    c->master = -1;
    c->self = (*env)->NewGlobalRef(env, self);
    pthread_mutex_init(&c->lock, NULL);
    (*env)->SetLongField(env, self, client_field(env, self), (jlong) (intptr_t) c);
}

/* Hands mosh-client's output to onReceived until it ends, then reaps it and calls onStop. */
static void *read_output(void *arg)
{
    struct client *c = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jclass type = (*env)->GetObjectClass(env, c->self);
    jmethodID received = (*env)->GetMethodID(env, type, "onReceived", "([B)V");
    jmethodID stop = (*env)->GetMethodID(env, type, "onStop", "(Z)V");
    char buffer[8192];
    for (;;) {
        ssize_t n = read(c->master, buffer, sizeof buffer);
        if (n < 0 && errno == EINTR) {
            continue;
        }
        if (n <= 0) {
            break;
        }
        jbyteArray bytes = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, bytes, 0, n, (jbyte *) buffer);
        (*env)->CallVoidMethod(env, c->self, received, bytes);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteLocalRef(env, bytes);
    }
    waitpid(c->pid, NULL, 0);
    pthread_mutex_lock(&c->lock);
    close(c->master);
    c->master = -1;
    c->pid = 0;
    pthread_mutex_unlock(&c->lock);
    (*env)->CallVoidMethod(env, c->self, stop, JNI_TRUE);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    pthread_mutex_lock(&c->lock);
    c->finished = 1;
    int disposed = c->disposed;
    pthread_mutex_unlock(&c->lock);
    if (disposed) {
        release(env, c);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL FN(start)(JNIEnv *env, jobject self)
{
    struct client *c = client_of(env, self);
    if (c == NULL || c->started) {
        return;
    }
    char port[16], key[64], path[4096];
    snprintf(port, sizeof port, "%d", c->port);
    snprintf(key, sizeof key, "MOSH_KEY=%s", c->key);
    snprintf(path, sizeof path, "PATH=%s", getenv("PATH") == NULL ? "/usr/bin:/bin" : getenv("PATH"));
    char *argv[] = { "mosh-client", c->address, port, NULL };
    char *envp[] = { key, path, "LANG=C.UTF-8", "TERM=xterm-256color", NULL };
    pid_t pid = forkpty(&c->master, NULL, NULL, &c->size);
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        execvpe("mosh-client", argv, envp);
        _exit(127);
    }
    if (pid < 0) {
        return;
    }
    c->pid = pid;
    c->started = 1;
    pthread_create(&c->reader, NULL, read_output, c);
    pthread_detach(c->reader);
}

JNIEXPORT void JNICALL FN(send)(JNIEnv *env, jobject self, jbyteArray bytes)
{
    struct client *c = client_of(env, self);
    if (c == NULL) {
        return;
    }
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    pthread_mutex_lock(&c->lock);
    for (jsize done = 0; c->master >= 0 && done < length;) {
        ssize_t n = write(c->master, data + done, length - done);
        if (n < 0 && errno != EINTR) {
            break;
        }
        done += n < 0 ? 0 : n;
    }
    pthread_mutex_unlock(&c->lock);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(resize)(JNIEnv *env, jobject self, jint columns, jint lines)
{
    struct client *c = client_of(env, self);
    if (c == NULL) {
        return;
    }
    pthread_mutex_lock(&c->lock);
    c->size.ws_col = columns;
    c->size.ws_row = lines;
    if (c->master >= 0) {
        ioctl(c->master, TIOCSWINSZ, &c->size);
    }
    pthread_mutex_unlock(&c->lock);
}

/* mosh-client ends its session on SIGTERM; the reader then reports the end. */
JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jobject self)
{
    struct client *c = client_of(env, self);
    if (c == NULL) {
        return;
    }
    pthread_mutex_lock(&c->lock);
    if (c->pid > 0) {
        kill(c->pid, SIGTERM);
    }
    pthread_mutex_unlock(&c->lock);
}

/* Frees the client now, or when its reader ends if it is still running. */
JNIEXPORT void JNICALL FN(dispose)(JNIEnv *env, jobject self)
{
    struct client *c = client_of(env, self);
    if (c == NULL) {
        return;
    }
    (*env)->SetLongField(env, self, client_field(env, self), 0);
    pthread_mutex_lock(&c->lock);
    int now = !c->started || c->finished;
    c->disposed = 1;
    pthread_mutex_unlock(&c->lock);
    if (now) {
        release(env, c);
    }
}
