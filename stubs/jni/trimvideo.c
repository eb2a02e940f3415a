/*
 * Replacement for libtrimvideo.so, the native side of com.netease.cc.videoedit.TrimVideo. Each call
 * hands the work to Debian's ffmpeg program (fork/execvp with an argument array, no shell) and waits
 * for it. Returns 0 on success, non-zero on failure. Times are in milliseconds.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

/* Runs ffmpeg with the given arguments (NULL-terminated, argv[0] is "ffmpeg"); its exit status. */
static int run_ffmpeg(char **argv)
{
    int status;
    pid_t pid = fork();
    if (pid < 0)
        return -1;
    if (pid == 0) {
        execvp(argv[0], argv);
        _exit(127);
    }
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR)
            return -1;
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

static void seconds(char *buf, size_t size, long long ms)
{
    snprintf(buf, size, "%lld.%03lld", ms / 1000, ms % 1000);
}

JNIEXPORT jint JNICALL Java_com_netease_cc_videoedit_TrimVideo_trim(JNIEnv *env, jobject thiz,
        jstring videopath, jstring outputpath, jint starttime, jint durtime)
{
    char start[32], duration[32];
    const char *in = (*env)->GetStringUTFChars(env, videopath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outputpath, NULL);
    seconds(start, sizeof(start), starttime);
    seconds(duration, sizeof(duration), durtime);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-y", "-ss", start, "-i", (char *)in,
            "-t", duration, (char *)out, NULL};
    int ret = run_ffmpeg(argv);
    (*env)->ReleaseStringUTFChars(env, videopath, in);
    (*env)->ReleaseStringUTFChars(env, outputpath, out);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_netease_cc_videoedit_TrimVideo_addaudio(JNIEnv *env, jobject thiz,
        jstring videopath, jstring audiopath, jstring outpath)
{
    const char *video = (*env)->GetStringUTFChars(env, videopath, NULL);
    const char *audio = (*env)->GetStringUTFChars(env, audiopath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outpath, NULL);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-y", "-i", (char *)video, "-i", (char *)audio,
            "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-shortest", (char *)out, NULL};
    int ret = run_ffmpeg(argv);
    (*env)->ReleaseStringUTFChars(env, videopath, video);
    (*env)->ReleaseStringUTFChars(env, audiopath, audio);
    (*env)->ReleaseStringUTFChars(env, outpath, out);
    return ret;
}

/*
 * The video's own sound at vvol, mixed with the audio at avol from starttime to endtime; the audio
 * is played loop times in a row (at least once) and cut at endtime.
 */
JNIEXPORT jint JNICALL Java_com_netease_cc_videoedit_TrimVideo_mixaudio(JNIEnv *env, jobject thiz,
        jstring videopath, jstring audiopath, jstring outpath, jdouble vvol, jdouble avol,
        jlong starttime, jlong endtime, jint loop)
{
    char repeat[16], length[32], filter[256];
    const char *video = (*env)->GetStringUTFChars(env, videopath, NULL);
    const char *audio = (*env)->GetStringUTFChars(env, audiopath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outpath, NULL);
    snprintf(repeat, sizeof(repeat), "%d", loop > 1 ? loop - 1 : 0);
    seconds(length, sizeof(length), endtime - starttime);
    snprintf(filter, sizeof(filter), "[0:a]volume=%f[v];[1:a]volume=%f,atrim=0:%s,adelay=%lld:all=1[a];"
            "[v][a]amix=inputs=2:duration=first:normalize=0[m]", vvol, avol, length, (long long)starttime);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-y", "-i", (char *)video,
            "-stream_loop", repeat, "-i", (char *)audio, "-filter_complex", filter,
            "-map", "0:v:0", "-map", "[m]", "-c:v", "copy", (char *)out, NULL};
    int ret = run_ffmpeg(argv);
    (*env)->ReleaseStringUTFChars(env, videopath, video);
    (*env)->ReleaseStringUTFChars(env, audiopath, audio);
    (*env)->ReleaseStringUTFChars(env, outpath, out);
    return ret;
}

/* Reads the JSON string starting at the opening quote *p into a new buffer; moves *p past it. */
static char *json_string(const char **p)
{
    const char *s = *p + 1;
    char *buf = malloc(strlen(s) * 3 + 1), *d = buf;
    while (*s && *s != '"') {
        if (*s == '\\' && s[1]) {
            s++;
            unsigned c;
            if (*s == 'u' && sscanf(s + 1, "%4x", &c) == 1) {
                if (c < 0x80) {
                    *d++ = (char)c;
                } else if (c < 0x800) {
                    *d++ = (char)(0xC0 | c >> 6);
                    *d++ = (char)(0x80 | (c & 0x3F));
                } else {
                    *d++ = (char)(0xE0 | c >> 12);
                    *d++ = (char)(0x80 | (c >> 6 & 0x3F));
                    *d++ = (char)(0x80 | (c & 0x3F));
                }
                s += 5;
                continue;
            }
            *d++ = *s == 'n' ? '\n' : *s == 't' ? '\t' : *s == 'r' ? '\r' : *s;
        } else {
            *d++ = *s;
        }
        s++;
    }
    *d = 0;
    *p = *s ? s + 1 : s;
    return buf;
}

/* Finds "key" and returns a pointer just past the colon that follows it, or NULL. */
static const char *json_value(const char *json, const char *key)
{
    char quoted[64];
    snprintf(quoted, sizeof(quoted), "\"%s\"", key);
    const char *p = strstr(json, quoted);
    if (p == NULL || (p = strchr(p + strlen(quoted), ':')) == NULL)
        return NULL;
    return p + 1;
}

/* Joins first_file then file_list_array; MERGE_FLAG_NO_AUDIO (1) and MERGE_FLAG_NO_VIDEO (2). */
JNIEXPORT jint JNICALL Java_com_netease_cc_videoedit_TrimVideo_merge(JNIEnv *env, jobject thiz,
        jstring jsonStr, jstring outpath, jint mergeFlags)
{
    const char *json = (*env)->GetStringUTFChars(env, jsonStr, NULL);
    size_t max = 2;
    for (const char *c = json; *c; c++)
        max += *c == '"';
    char **files = calloc(max, sizeof(char *));
    int n = 0, ret = 1;
    const char *p = json_value(json, "first_file");
    while (p && (*p == ' ' || *p == '\t' || *p == '\n'))
        p++;
    if (p && *p == '"')
        files[n++] = json_string(&p);
    if (n == 1 && (p = json_value(json, "file_list_array")) && (p = strchr(p, '['))) {
        while (*p && *p != ']') {
            if (*p == '"')
                files[n++] = json_string(&p);
            else
                p++;
        }
    }
    (*env)->ReleaseStringUTFChars(env, jsonStr, json);

    int video = !(mergeFlags & 2), audio = !(mergeFlags & 1);
    if (n >= 2 && (video || audio)) {
        const char *out = (*env)->GetStringUTFChars(env, outpath, NULL);
        char **argv = calloc(2 * n + 16, sizeof(char *));
        char *filter = malloc(24 * n + 64), *f = filter;
        int a = 0;
        argv[a++] = "ffmpeg"; argv[a++] = "-nostdin"; argv[a++] = "-v"; argv[a++] = "error"; argv[a++] = "-y";
        for (int i = 0; i < n; i++) {
            argv[a++] = "-i";
            argv[a++] = files[i];
            if (video)
                f += sprintf(f, "[%d:v:0]", i);
            if (audio)
                f += sprintf(f, "[%d:a:0]", i);
        }
        sprintf(f, "concat=n=%d:v=%d:a=%d%s%s", n, video, audio, video ? "[v]" : "", audio ? "[a]" : "");
        argv[a++] = "-filter_complex";
        argv[a++] = filter;
        if (video) {
            argv[a++] = "-map";
            argv[a++] = "[v]";
        }
        if (audio) {
            argv[a++] = "-map";
            argv[a++] = "[a]";
        }
        argv[a++] = (char *)out;
        argv[a] = NULL;
        ret = run_ffmpeg(argv);
        free(argv);
        free(filter);
        (*env)->ReleaseStringUTFChars(env, outpath, out);
    }
    for (int i = 0; i < n; i++)
        free(files[i]);
    free(files);
    return ret;
}
