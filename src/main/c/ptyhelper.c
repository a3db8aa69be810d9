/* Native side of com.valmenex.terminal.transport.local.shell.PtyProcessHelper: a program on a
 * pseudo-terminal (forkpty, execve), its window size, waiting for it and hanging it up. */
#include <jni.h>
#include <errno.h>
#include <pty.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <unistd.h>

#define FN(name) Java_com_valmenex_terminal_transport_local_shell_PtyProcessHelper_##name

/* A NULL-terminated copy of a Java string array. */
static char **strings(JNIEnv *env, jobjectArray array)
{
    jsize n = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    char **result = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        result[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return result;
}

static void release(char **list)
{
    for (char **p = list; *p != NULL; p++) {
        free(*p);
    }
    free(list);
}

static int fd_of(JNIEnv *env, jobject fd)
{
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    return fd == NULL ? -1 : (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, type, "fd", "I"));
}

JNIEXPORT jobject JNICALL FN(createSubprocess)(JNIEnv *env, jclass cls, jstring path, jobjectArray args,
                                               jobjectArray envp, jintArray processId)
{
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    char **argv = strings(env, args);
    char **envv = strings(env, envp);
    int master;
    pid_t pid = forkpty(&master, NULL, NULL, NULL);
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        execve(file, argv, envv);
        _exit(127);
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
    release(argv);
    release(envv);
    if (pid < 0) {
        return NULL;
    }
    jint id = pid;
    (*env)->SetIntArrayRegion(env, processId, 0, 1, &id);
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fd = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->SetIntField(env, fd, (*env)->GetFieldID(env, type, "fd", "I"), master);
    return fd;
}

JNIEXPORT jint JNICALL FN(waitFor)(JNIEnv *env, jclass cls, jint pid)
{
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : -WTERMSIG(status);
}

JNIEXPORT void JNICALL FN(setPtyWindowSize)(JNIEnv *env, jclass cls, jobject fd, jint rows, jint columns,
                                            jint pixelWidth, jint pixelHeight)
{
    struct winsize size = { rows, columns, pixelWidth, pixelHeight };
    int master = fd_of(env, fd);
    if (master >= 0) {
        ioctl(master, TIOCSWINSZ, &size);
    }
}

JNIEXPORT void JNICALL FN(hangupProcessGroup)(JNIEnv *env, jclass cls, jint pid)
{
    if (pid > 0) {
        kill(-pid, SIGHUP);
    }
}

JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jclass cls, jobject fd)
{
    int master = fd_of(env, fd);
    if (master >= 0) {
        close(master);
        jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
        (*env)->SetIntField(env, fd, (*env)->GetFieldID(env, type, "fd", "I"), -1);
    }
}
