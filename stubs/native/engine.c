/* Stand-in for the embedded streaming engine (a Python program in the product) behind libnative:
 * the native methods of PythonControl and PythonBatteryLevelListener. startPython runs until the
 * command "terminate". Commands are Python source lines; only the function called and its
 * arguments are read. The last arguments of every command are kept by function name (until the
 * app sets up a new engine, as a new process does; a stop and start again keeps them), and the
 * answers are built from them: UDP datagrams from 127.0.0.1 to 127.0.0.1:49556, one command each,
 * in the forms CommandSocketReader parses. The channel list is the file CHANNELS_JSON (the build
 * passes stubs/native/channels.json). It never grants a licence. */
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNI(type, cls, name) JNIEXPORT type JNICALL Java_com_lu_smartHD_sdk_python_##cls##_##name
#define PART 16000 /* CommandSocketReader reads at most 16384 bytes a datagram */

struct cmd { struct cmd *next; char text[]; };
static struct cmd *head, *tail;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t more = PTHREAD_COND_INITIALIZER;
static int running, sock = -1;
static char logPath[1100];
static struct { char *name, *value; } state[64];

static void keep(const char *name, const char *value) {
    int i = 0;
    pthread_mutex_lock(&lock);
    while (i < 63 && state[i].name && strcmp(state[i].name, name)) i++;
    if (!state[i].name || strcmp(state[i].name, name)) {
        free(state[i].name);
        state[i].name = strdup(name);
    }
    free(state[i].value);
    state[i].value = strdup(value);
    pthread_mutex_unlock(&lock);
    fprintf(stderr, "engine: %s = %s\n", name, value);
    FILE *log = *logPath ? fopen(logPath, "a") : NULL;
    if (log) {
        fprintf(log, "%s = %s\n", name, value);
        fclose(log);
    }
}

static char *kept(const char *name, char *out, size_t n) {
    *out = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 64 && state[i].name; i++)
        if (!strcmp(state[i].name, name)) snprintf(out, n, "%s", state[i].value);
    pthread_mutex_unlock(&lock);
    return out;
}

static void answer(const char *fmt, ...) {
    char msg[PART + 64];
    struct sockaddr_in to = {.sin_family = AF_INET, .sin_port = htons(49556), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    sendto(sock, msg, strlen(msg), 0, (struct sockaddr *) &to, sizeof to);
}

/* The Python string literal at s as text; a bare value (number, name) up to ',' ')' or space. */
static char *unquote(const char *s, char *out, size_t n) {
    size_t o = 0;
    while (*s == ' ') s++;
    char q = *s;
    if (q != '\'' && q != '"') {
        while (*s && !strchr(", )", *s) && o + 1 < n) out[o++] = *s++;
    } else {
        for (s++; *s && *s != q && o + 1 < n; s++) {
            char c = *s;
            if (c == '\\' && s[1]) {
                c = *++s;
                if (c == 'n') c = '\n';
                else if (c == 'r') c = '\r';
                else if (c == 'x' && isxdigit(s[1]) && isxdigit(s[2])) {
                    char hex[3] = {s[1], s[2], 0};
                    c = (char) strtol(hex, NULL, 16);
                    s += 2;
                }
            }
            out[o++] = c;
        }
    }
    out[o] = 0;
    return out;
}

static void sendChannelList(void) {
    FILE *f = fopen(CHANNELS_JSON, "rb");
    char *list = calloc(1, 1 << 20);
    size_t n = f ? fread(list, 1, (1 << 20) - 1, f) : 0, at = 0;
    if (f) fclose(f);
    while (n && isspace((unsigned char) list[n - 1])) list[--n] = 0;
    if (!n) strcpy(list, "[]");
    if (n <= PART) answer("channelListUpdate:%s", list);
    else for (size_t len; at < n; at += len) {
        len = n - at < PART ? n - at : PART;
        while (at + len < n && (list[at + len] & 0xC0) == 0x80) len--; /* whole UTF-8 characters */
        answer("channelListUpdate:%.*s%s", (int) len, list + at, at + len < n ? "//partial//" : "//final//");
    }
    free(list);
}

static void handle(const char *text) {
    const char *open = strchr(text, '('), *close = strrchr(text, ')'), *start = open;
    char name[64], value[1024], profile[64];
    if (!open || !close || close < open) {
        keep(text, "");
        return;
    }
    while (start > text && start[-1] == ' ') start--; /* "f ( x )" as well as "f(x)" */
    const char *nameEnd = start;
    while (start > text && (isalnum((unsigned char) start[-1]) || start[-1] == '_')) start--;
    snprintf(name, sizeof name, "%.*s", (int) (nameEnd - start), start);
    char *copy = strndup(open + 1, close - open - 1), *args = copy, *end = args + strlen(args);
    while (*args == ' ') args++;
    while (end > args && end[-1] == ' ') *--end = 0;
    keep(name, args);
    kept("setProfile", profile, sizeof profile);

    if (!strcmp(name, "setProfile")) {
        char *p = strrchr(profile, '.') ? strrchr(profile, '.') + 1 : profile, *o = value;
        if (!strncmp(p, "PROFILE_", 8)) p += 8;
        for (; *p && o < value + 63; p++)
            if (*p != '_') *o++ = tolower((unsigned char) *p);
        *o = 0;
        answer("updateProfile:%s", value);
    } else if (!strcmp(name, "setVideoQuality")) {
        answer("updateVideoQuality:%s", unquote(args, value, sizeof value));
    } else if (!strcmp(name, "setDelay")) {
        answer("updateDelay:%d", atoi(args));
    } else if (!strcmp(name, "setActiveChannelIdentifier") || !strcmp(name, "setVirtualChannel")) {
        answer("setActiveChannelIdentifier:%s", unquote(args, value, sizeof value));
    } else if (!strcmp(name, "getChannelList")) {
        sendChannelList();
    } else if (!strcmp(name, "getUnitName")) {
        if (*kept("setDeviceName", value, sizeof value)) answer("unitNameUpdate:%s", unquote(value, value, sizeof value));
    } else if (!strcmp(name, "getLicenseStatus")) {
        answer("getLicenseStatusResponse:null");
    } else if (!strcmp(name, "sendPermanentLicense") || !strcmp(name, "sendAdhocLicense")) {
        /* no PIN is known here: an empty one is 3001, any other 1001 (invalid) */
        const char *pin = strstr(args, "\"pinCode\"");
        pin = pin ? strchr(pin + 9, '"') : NULL;
        answer("%sResponse:%s", name, !pin || pin[1] == '"' ? "3001" : "1001");
    }
    free(copy);
}

/* Like an engine that has to reach its hubs first, it reports online a moment after it starts. */
static void *comeOnline(void *unused) {
    sleep(2);
    pthread_mutex_lock(&lock);
    int up = running;
    pthread_mutex_unlock(&lock);
    if (up) answer("Readiness:online");
    return NULL;
}

JNI(void, PythonControl, startPython)(JNIEnv *env, jobject self, jstring homeZip, jstring homeDir, jstring entryScript, jstring embedderScript, jstring address) {
    const char *script = (*env)->GetStringUTFChars(env, entryScript, NULL);
    const char *logs = strstr(script, "PYTHON_EMBEDDER_LOGS_DIRECTORY=");
    char logDir[1024];
    if (logs) snprintf(logPath, sizeof logPath, "%s/lu40ios.log", unquote(logs + 31, logDir, sizeof logDir));
    FILE *log = *logPath ? fopen(logPath, "a") : NULL; /* what it was told before it ran */
    pthread_mutex_lock(&lock);
    for (int i = 0; log && i < 64 && state[i].name; i++) fprintf(log, "%s = %s\n", state[i].name, state[i].value);
    pthread_mutex_unlock(&lock);
    if (log) fclose(log);
    (*env)->ReleaseStringUTFChars(env, entryScript, script);

    struct sockaddr_in from = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    bind(sock, (struct sockaddr *) &from, sizeof from);
    pthread_mutex_lock(&lock);
    running = 1;
    pthread_mutex_unlock(&lock);
    pthread_t online;
    pthread_create(&online, NULL, comeOnline, NULL);
    pthread_detach(online);
    for (int done = 0; !done;) {
        pthread_mutex_lock(&lock);
        while (!head) pthread_cond_wait(&more, &lock);
        struct cmd *c = head;
        if (!(head = c->next)) tail = NULL;
        pthread_mutex_unlock(&lock);
        done = !strcmp(c->text, "terminate");
        if (!done) handle(c->text);
        free(c);
    }
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
    close(sock);
    sock = -1;
}

JNI(jint, PythonControl, sendCommand)(JNIEnv *env, jobject self, jstring command) {
    const char *s = (*env)->GetStringUTFChars(env, command, NULL);
    size_t n = strlen(s) + 1;
    pthread_mutex_lock(&lock);
    if (!running && !strcmp(s, "terminate")) {
        /* no engine running: the app sets up a new one (a new PythonControl stops any first), as in
         * a new process. What waits for one is dropped and what was kept is forgotten. */
        while (head) {
            struct cmd *c = head;
            head = c->next;
            free(c);
        }
        tail = NULL;
        for (int i = 0; i < 64 && state[i].name; i++) {
            free(state[i].name);
            free(state[i].value);
            state[i].name = state[i].value = NULL;
        }
        *logPath = 0;
    } else {
        struct cmd *c = malloc(sizeof *c + n);
        c->next = NULL;
        memcpy(c->text, s, n);
        if (tail) tail->next = c;
        else head = c;
        tail = c;
        pthread_cond_signal(&more);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, command, s);
    return 0;
}

/* Keeps the strings joined by sep under name. */
static void keepStrings(JNIEnv *env, const char *name, const char *sep, jobjectArray list, jstring *strings, int n) {
    char value[4096] = "";
    if (list) n = (*env)->GetArrayLength(env, list);
    for (int i = 0; i < n; i++) {
        jstring s = list ? (*env)->GetObjectArrayElement(env, list, i) : strings[i];
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        size_t at = strlen(value);
        snprintf(value + at, sizeof value - at, "%s%s", i ? sep : "", c ? c : "");
        if (c) (*env)->ReleaseStringUTFChars(env, s, c);
        if (list && s) (*env)->DeleteLocalRef(env, s);
    }
    keep(name, value);
}

JNI(void, PythonControl, updateInterfaces)(JNIEnv *env, jobject self, jobjectArray interfaces) {
    keepStrings(env, "updateInterfaces", ",", interfaces, NULL, 0);
}

JNI(void, PythonControl, setChannelIds)(JNIEnv *env, jobject self, jstring ids) {
    keepStrings(env, "setChannelIds", "", NULL, &ids, 1);
}

JNI(void, PythonControl, setMetadataOn)(JNIEnv *env, jobject self, jboolean on) {
    keep("setMetadataOn", on ? "1" : "0");
}

JNI(void, PythonControl, setHeadsetStatus)(JNIEnv *env, jobject self, jboolean on) {
    keep("setHeadsetStatus", on ? "1" : "0");
}

JNI(jint, PythonControl, sendMMHFormat)(JNIEnv *env, jobject self, jstring message, jstring username, jstring name, jstring phone) {
    jstring all[] = {message, username, name, phone};
    keepStrings(env, "sendMMHFormat", "|", NULL, all, 4);
    return 0;
}

JNI(void, PythonBatteryLevelListener, updateBattProperties)(JNIEnv *env, jobject self, jint charging, jint level) {
    char value[32];
    snprintf(value, sizeof value, "%d,%d", charging, level);
    keep("updateBattProperties", value);
}
