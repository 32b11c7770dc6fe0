/*
 * Stand-in for libnena_jni, the benchmark's native engine, which is not in the tree and is not
 * rebuilt (it is a renderer). It draws nothing. It keeps the engine's side of the JNI protocol:
 * the intro menu (Run, Results, About, Visit site in four bands, top to bottom), a benchmark run
 * of 3 s that records a trace of every frame and reports its score, the commands of NenaMarkLib,
 * the menu labels drawn through DrawString, the click sound through AudioSystem and
 * ResourceReader, and a frame of one solid colour for glReadPixelsARGB8888.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_INSTANCES 256
#define MENU_ITEMS 4
#define RUN_SECONDS 3.0f
#define FONT_SIZE 24
#define GL_RGBA 0x1908
#define GL_UNSIGNED_BYTE 0x1401
#define KEYCODE_DPAD_UP 19
#define KEYCODE_DPAD_DOWN 20
#define KEYCODE_DPAD_CENTER 23
#define KEYCODE_ENTER 66
#define CLICK_SOUND "sounds/click.wav"

enum { STATE_NONE, STATE_INTRO, STATE_RUNNING, STATE_FINISHED };

static const char *state_names[] = { "<none>", "intro:idle", "main:running", "main:finished" };
static const char *menu_labels[MENU_ITEMS] = { "Run", "Results", "About", "Visit site" };
static const char *menu_actions[MENU_ITEMS] = { "started", "results", "about", "site" };
static const jint frame_colours[] = { 0xff000000, 0xff203060, 0xff206020, 0xff602020 };

typedef struct {
    int used;
    jobject context, reader, callback, audio;
    jobjectArray app_info;
    int state, selection, click_id;
    int width, height;
    float last_fps, best_fps;
    float run_time;
    long long run_start, prev_frame, prev_cpu;
    int frames, capacity;
    jint *frame_no;
    jlong *walltime, *rendertime, *cputime;
} Instance;

static Instance instances[MAX_INSTANCES + 1]; /* handle 0 stays unused */
static int current_state = STATE_NONE;

static void log_line(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    fputs("nena_jni: ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

static long long clock_ns(clockid_t clock)
{
    struct timespec ts;
    clock_gettime(clock, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static Instance *lookup(jlong handle)
{
    if (handle <= 0 || handle > MAX_INSTANCES || !instances[handle].used)
        return NULL;
    return &instances[handle];
}

/* Calls a void (String) method of the callback; returns non-zero when it threw. */
static int call_string(JNIEnv *env, Instance *in, const char *method, const char *value)
{
    jclass cls = (*env)->GetObjectClass(env, in->callback);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)V");
    jstring str = (*env)->NewStringUTF(env, value);
    (*env)->CallVoidMethod(env, in->callback, mid, str);
    (*env)->DeleteLocalRef(env, str);
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env);
}

static int set_state(JNIEnv *env, Instance *in, int state)
{
    if (in->state == state)
        return 0;
    in->state = state;
    current_state = state;
    log_line("state %s", state_names[state]);
    return call_string(env, in, "onState", state_names[state]);
}

static int action(JNIEnv *env, Instance *in, const char *name)
{
    log_line("action %s", name);
    return call_string(env, in, "onAction", name);
}

static void draw_text(JNIEnv *env, Instance *in, const char *text, int row)
{
    jclass cls = (*env)->FindClass(env, "se/valranor/jni/DrawString");
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "drawStringToTexture",
                                              "(Landroid/content/Context;IILjava/lang/String;IIIIII)J");
    jstring str = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticLongMethod(env, cls, mid, in->context, GL_RGBA, GL_UNSIGNED_BYTE, str, FONT_SIZE,
                                 (jint)0xffffffff, 0, row * 2 * FONT_SIZE, 512, 2 * FONT_SIZE);
    (*env)->DeleteLocalRef(env, str);
    (*env)->DeleteLocalRef(env, cls);
}

static void format_fps(char *buf, size_t size, const char *label, float fps)
{
    if (fps > 0)
        snprintf(buf, size, "%s: %.1f fps", label, fps);
    else
        snprintf(buf, size, "%s: -", label);
}

static void draw_info(JNIEnv *env, Instance *in)
{
    char last[40], best[40], line[90];
    format_fps(last, sizeof last, "Last", in->last_fps);
    format_fps(best, sizeof best, "Best", in->best_fps);
    snprintf(line, sizeof line, "%s  %s", last, best);
    draw_text(env, in, line, MENU_ITEMS);
}

static void clear_run(Instance *in)
{
    free(in->frame_no);
    free(in->walltime);
    free(in->rendertime);
    free(in->cputime);
    in->frame_no = NULL;
    in->walltime = in->rendertime = in->cputime = NULL;
    in->frames = in->capacity = 0;
    in->run_time = 0;
}

static int abandon_run(JNIEnv *env, Instance *in)
{
    clear_run(in);
    if (action(env, in, "stopped"))
        return 1;
    return set_state(env, in, STATE_INTRO);
}

static void pick(JNIEnv *env, Instance *in, int item)
{
    jclass cls = (*env)->GetObjectClass(env, in->audio);
    jmethodID play = (*env)->GetMethodID(env, cls, "play", "(I)I");
    (*env)->DeleteLocalRef(env, cls);
    (*env)->CallIntMethod(env, in->audio, play, in->click_id);
    if ((*env)->ExceptionCheck(env))
        return;
    log_line("picked %s", menu_labels[item]);
    if (item == 0) {
        clear_run(in);
        in->run_start = in->prev_frame = clock_ns(CLOCK_MONOTONIC);
        in->prev_cpu = clock_ns(CLOCK_THREAD_CPUTIME_ID);
    }
    if (action(env, in, menu_actions[item]))
        return;
    if (item == 0)
        set_state(env, in, STATE_RUNNING);
}

static jintArray int_array(JNIEnv *env, int n, const jint *values)
{
    jintArray array = (*env)->NewIntArray(env, n);
    if (values)
        (*env)->SetIntArrayRegion(env, array, 0, n, values);
    return array;
}

static jlongArray long_array(JNIEnv *env, int n, const jlong *values)
{
    jlongArray array = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, array, 0, n, values);
    return array;
}

static void finish_run(JNIEnv *env, Instance *in)
{
    int n = in->frames, i;
    float score = n / in->run_time;
    jsize pairs = in->app_info ? (*env)->GetArrayLength(env, in->app_info) : 0;
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray extra = (*env)->NewObjectArray(env, pairs + 4, string_class, NULL);
    const char *added[4];
    char run_ms[32], frames[32];

    log_line("run finished: %d frames in %.3f s", n, in->run_time);
    for (i = 0; i < pairs; i++) {
        jobject item = (*env)->GetObjectArrayElement(env, in->app_info, i);
        (*env)->SetObjectArrayElement(env, extra, i, item);
        (*env)->DeleteLocalRef(env, item);
    }
    snprintf(run_ms, sizeof run_ms, "%d", (int)(in->run_time * 1000));
    snprintf(frames, sizeof frames, "%d", n);
    added[0] = "time-run";
    added[1] = run_ms;
    added[2] = "frames";
    added[3] = frames;
    for (i = 0; i < 4; i++) {
        jstring str = (*env)->NewStringUTF(env, added[i]);
        (*env)->SetObjectArrayElement(env, extra, pairs + i, str);
        (*env)->DeleteLocalRef(env, str);
    }

    jintArray frame_no = int_array(env, n, in->frame_no);
    jlongArray walltime = long_array(env, n, in->walltime);
    jlongArray rendertime = long_array(env, n, in->rendertime);
    jlongArray cputime = long_array(env, n, in->cputime);
    /* the stand-in draws no cubes, reflections, shadows, bump maps or metaballs */
    jintArray counts[5];
    for (i = 0; i < 5; i++)
        counts[i] = int_array(env, n, NULL);
    clear_run(in);

    if (action(env, in, "stopped") || set_state(env, in, STATE_FINISHED))
        return;
    jclass cls = (*env)->GetObjectClass(env, in->callback);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onFinished",
                                        "(F[Ljava/lang/String;[I[J[J[J[I[I[I[I[I)V");
    (*env)->CallVoidMethod(env, in->callback, mid, score, extra, frame_no, walltime, rendertime, cputime,
                           counts[0], counts[1], counts[2], counts[3], counts[4]);
}

JNIEXPORT jobject JNICALL Java_se_valranor_nenamark2_NenaMarkLib_create(JNIEnv *env, jclass cls, jobject context,
        jobject reader, jobject callback, jobjectArray app_info)
{
    int handle;
    for (handle = 1; handle <= MAX_INSTANCES && instances[handle].used; handle++)
        ;
    if (handle > MAX_INSTANCES) {
        jclass ex = (*env)->FindClass(env, "java/lang/IllegalStateException");
        (*env)->ThrowNew(env, ex, "no free engine instance");
        return NULL;
    }
    Instance *in = &instances[handle];
    memset(in, 0, sizeof *in);
    in->used = 1;
    in->context = (*env)->NewGlobalRef(env, context);
    in->reader = (*env)->NewGlobalRef(env, reader);
    in->callback = (*env)->NewGlobalRef(env, callback);
    in->app_info = app_info ? (*env)->NewGlobalRef(env, app_info) : NULL;
    in->click_id = -1;

    jclass audio_class = (*env)->FindClass(env, "se/valranor/jni/AudioSystem");
    jmethodID audio_init = (*env)->GetMethodID(env, audio_class, "<init>", "(Landroid/content/Context;)V");
    jobject audio = (*env)->NewObject(env, audio_class, audio_init, context);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    in->audio = (*env)->NewGlobalRef(env, audio);

    /* the engine reads its sound through the resource reader before handing the path to AudioSystem */
    jstring path = (*env)->NewStringUTF(env, CLICK_SOUND);
    jclass reader_class = (*env)->GetObjectClass(env, reader);
    jmethodID get_size = (*env)->GetMethodID(env, reader_class, "getResourceSize", "(Ljava/lang/String;)J");
    jmethodID load = (*env)->GetMethodID(env, reader_class, "loadResource", "(Ljava/lang/String;Ljava/nio/ByteBuffer;)V");
    jlong size = (*env)->CallLongMethod(env, reader, get_size, path);
    if (size > 0) {
        void *data = calloc(1, size);
        jobject buffer = (*env)->NewDirectByteBuffer(env, data, size);
        (*env)->CallVoidMethod(env, reader, load, path, buffer);
        log_line("read %s: %lld bytes, RIFF %s", CLICK_SOUND, (long long)size,
                 memcmp(data, "RIFF", 4) == 0 ? "yes" : "no");
        (*env)->DeleteLocalRef(env, buffer);
        free(data);
    } else {
        log_line("cannot read %s", CLICK_SOUND);
    }
    jmethodID audio_load = (*env)->GetMethodID(env, audio_class, "load", "(Ljava/lang/String;)I");
    in->click_id = (*env)->CallIntMethod(env, audio, audio_load, path);
    if ((*env)->ExceptionCheck(env))
        return NULL;

    jmethodID lib_init = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
    log_line("created instance %d", handle);
    return (*env)->NewObject(env, cls, lib_init, (jint)handle);
}

JNIEXPORT void JNICALL Java_se_valranor_nenamark2_NenaMarkLib_sendCommand(JNIEnv *env, jobject obj, jlong handle,
        jstring command)
{
    Instance *in = lookup(handle);
    if (!in)
        return;
    const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
    log_line("command %s", cmd);
    if (strcmp(cmd, "dismiss") == 0) {
        if (in->state == STATE_RUNNING)
            abandon_run(env, in);
        else if (in->state == STATE_FINISHED)
            set_state(env, in, STATE_INTRO);
    } else if (strcmp(cmd, "suspend") == 0) {
        if (in->state == STATE_RUNNING)
            abandon_run(env, in);
    } else if (strcmp(cmd, "back-to-results") == 0) {
        set_state(env, in, STATE_FINISHED);
    } else {
        log_line("command %s ignored", cmd);
    }
    (*env)->ReleaseStringUTFChars(env, command, cmd);
}

JNIEXPORT void JNICALL Java_se_valranor_nenamark2_NenaMarkLib_setInfo(JNIEnv *env, jobject obj, jlong handle,
        jfloat last_fps, jfloat best_fps)
{
    Instance *in = lookup(handle);
    if (!in)
        return;
    in->last_fps = last_fps;
    in->best_fps = best_fps;
    log_line("info last %.1f best %.1f", last_fps, best_fps);
    draw_info(env, in);
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_initializeGL(JNIEnv *env, jobject obj, jlong handle)
{
    Instance *in = lookup(handle);
    int i;
    if (!in)
        return;
    if (in->state == STATE_NONE && set_state(env, in, STATE_INTRO))
        return;
    current_state = in->state;
    for (i = 0; i < MENU_ITEMS && !(*env)->ExceptionCheck(env); i++)
        draw_text(env, in, menu_labels[i], i);
    if (!(*env)->ExceptionCheck(env))
        draw_info(env, in);
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_resize(JNIEnv *env, jobject obj, jlong handle, jint w, jint h)
{
    Instance *in = lookup(handle);
    if (!in)
        return;
    in->width = w;
    in->height = h;
    log_line("resize %dx%d", w, h);
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_simulate(JNIEnv *env, jobject obj, jlong handle, jfloat dt)
{
    Instance *in = lookup(handle);
    if (in && in->state == STATE_RUNNING)
        in->run_time += dt;
}

JNIEXPORT jboolean JNICALL Java_se_valranor_jni_NativeLib_render(JNIEnv *env, jobject obj, jlong handle)
{
    Instance *in = lookup(handle);
    if (!in)
        return JNI_FALSE;
    current_state = in->state;
    if (in->state != STATE_RUNNING)
        return JNI_TRUE;

    long long now = clock_ns(CLOCK_MONOTONIC), cpu = clock_ns(CLOCK_THREAD_CPUTIME_ID);
    if (in->frames == in->capacity) {
        in->capacity = in->capacity ? in->capacity * 2 : 256;
        in->frame_no = realloc(in->frame_no, in->capacity * sizeof(jint));
        in->walltime = realloc(in->walltime, in->capacity * sizeof(jlong));
        in->rendertime = realloc(in->rendertime, in->capacity * sizeof(jlong));
        in->cputime = realloc(in->cputime, in->capacity * sizeof(jlong));
    }
    in->frame_no[in->frames] = in->frames + 1;
    in->walltime[in->frames] = (now - in->run_start) / 1000;
    in->rendertime[in->frames] = (now - in->prev_frame) / 1000;
    in->cputime[in->frames] = (cpu - in->prev_cpu) / 1000;
    in->frames++;
    in->prev_frame = now;
    in->prev_cpu = cpu;

    if (in->run_time >= RUN_SECONDS)
        finish_run(env, in);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_se_valranor_jni_NativeLib_onKeyDown(JNIEnv *env, jobject obj, jlong handle, jint key)
{
    Instance *in = lookup(handle);
    if (!in)
        return JNI_FALSE;
    switch (key) {
    case KEYCODE_DPAD_UP:
        if (in->selection > 0)
            in->selection--;
        return JNI_TRUE;
    case KEYCODE_DPAD_DOWN:
        if (in->selection < MENU_ITEMS - 1)
            in->selection++;
        return JNI_TRUE;
    case KEYCODE_DPAD_CENTER:
    case KEYCODE_ENTER:
        if (in->state == STATE_INTRO)
            pick(env, in, in->selection);
        return JNI_TRUE;
    }
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_se_valranor_jni_NativeLib_onKeyUp(JNIEnv *env, jobject obj, jlong handle, jint key)
{
    return lookup(handle) && (key == KEYCODE_DPAD_UP || key == KEYCODE_DPAD_DOWN || key == KEYCODE_DPAD_CENTER
                              || key == KEYCODE_ENTER);
}

JNIEXPORT jboolean JNICALL Java_se_valranor_jni_NativeLib_onTouch(JNIEnv *env, jobject obj, jlong handle, jint type,
        jlong time, jfloat x, jfloat y)
{
    Instance *in = lookup(handle);
    if (!in || type != 1 || in->state != STATE_INTRO || in->height <= 0)
        return JNI_FALSE;
    /* y comes from the bottom, GL style; the bands run from the top */
    int item = (int)((in->height - y) * MENU_ITEMS / in->height);
    if (item < 0)
        item = 0;
    if (item >= MENU_ITEMS)
        item = MENU_ITEMS - 1;
    in->selection = item;
    pick(env, in, item);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_releaseInternals(JNIEnv *env, jobject obj, jlong handle)
{
    Instance *in = lookup(handle);
    if (!in || !in->audio)
        return;
    jclass cls = (*env)->GetObjectClass(env, in->audio);
    jmethodID release = (*env)->GetMethodID(env, cls, "releaseResources", "()V");
    (*env)->DeleteLocalRef(env, cls);
    (*env)->CallVoidMethod(env, in->audio, release);
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_dealloc(JNIEnv *env, jobject obj, jlong handle)
{
    Instance *in = lookup(handle);
    if (!in)
        return;
    log_line("freed instance %d", (int)handle);
    (*env)->DeleteGlobalRef(env, in->context);
    (*env)->DeleteGlobalRef(env, in->reader);
    (*env)->DeleteGlobalRef(env, in->callback);
    if (in->audio)
        (*env)->DeleteGlobalRef(env, in->audio);
    if (in->app_info)
        (*env)->DeleteGlobalRef(env, in->app_info);
    clear_run(in);
    in->used = 0;
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_glReadPixelsARGB8888(JNIEnv *env, jclass cls, jint x, jint y,
        jint width, jint height, jobject buffer)
{
    jint *pixels = (*env)->GetDirectBufferAddress(env, buffer);
    jlong count = (jlong)width * height, capacity = (*env)->GetDirectBufferCapacity(env, buffer) / 4, i;
    if (!pixels)
        return;
    if (count > capacity)
        count = capacity;
    for (i = 0; i < count; i++)
        pixels[i] = frame_colours[current_state];
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_debugLog(JNIEnv *env, jclass cls, jstring s)
{
    const char *text = (*env)->GetStringUTFChars(env, s, NULL);
    fprintf(stderr, "%s\n", text);
    (*env)->ReleaseStringUTFChars(env, s, text);
}
