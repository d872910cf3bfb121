/*
 * mylibrary: plays the current recording through the twenty effects and renders them to WAV for
 * EffectsActivity and SaveActivity. The FMOD engine that the app was written for is not to be
 * had, so the effect chains, and reading and writing WAV, are libsox's.
 */
#include <jni.h>
#include <sox.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EFFECT_COUNT 20
#define STOP_BUTTON 500
#define MAX_STEPS 3
#define MAX_ARGS 7

typedef struct {
    const char *name;
    int argc;
    const char *argv[MAX_ARGS];
} step;

/* One chain of libsox effects a button, in the order of R.array.effectsName. */
static const step effects[EFFECT_COUNT][MAX_STEPS] = {
    /* High pitch */  {{"pitch", 1, {"700"}}},
    /* Low pitch */   {{"pitch", 1, {"-700"}}},
    /* Fast */        {{"tempo", 1, {"1.6"}}},
    /* Slow */        {{"tempo", 1, {"0.65"}}},
    /* Echo */        {{"echo", 4, {"0.6", "0.9", "250", "0.4"}}},
    /* Reverb */      {{"reverb", 1, {"70"}}},
    /* Robot */       {{"overdrive", 1, {"10"}}, {"echos", 6, {"0.5", "0.8", "6", "0.4", "12", "0.3"}}},
    /* Chipmunk */    {{"speed", 1, {"1.8"}}},
    /* Giant */       {{"speed", 1, {"0.65"}}},
    /* Tremolo */     {{"tremolo", 2, {"6", "70"}}},
    /* Chorus */      {{"chorus", 7, {"0.7", "0.9", "55", "0.4", "0.25", "2", "-t"}}},
    /* Flanger */     {{"flanger", 0}},
    /* Phaser */      {{"phaser", 6, {"0.8", "0.74", "3", "0.4", "0.5", "-t"}}},
    /* Reverse */     {{"reverse", 0}},
    /* Telephone */   {{"highpass", 1, {"400"}}, {"lowpass", 1, {"3000"}}},
    /* Distortion */  {{"overdrive", 2, {"25", "20"}}},
    /* Underwater */  {{"lowpass", 1, {"500"}}, {"tremolo", 2, {"2", "60"}}},
    /* Cave */        {{"echos", 4, {"0.8", "0.7", "400", "0.4"}}, {"reverb", 1, {"90"}}},
    /* Alien */       {{"pitch", 1, {"400"}}, {"phaser", 6, {"0.6", "0.66", "2", "0.6", "2", "-s"}}},
    /* Drunk */       {{"tempo", 1, {"0.8"}}, {"pitch", 1, {"-200"}}, {"tremolo", 2, {"1.5", "40"}}},
};

static int add_effect(sox_effects_chain_t *chain, sox_signalinfo_t *interm, sox_signalinfo_t *out,
                      const char *name, int argc, char **argv) {
    sox_effect_t *e = sox_create_effect(sox_find_effect(name));
    int result = sox_effect_options(e, argc, argv) == SOX_SUCCESS ? sox_add_effect(chain, e, interm, out) : SOX_EOF;
    free(e);
    return result;
}

/* Renders original through effect n into a 16-bit WAV at saved, with rate samples a second. */
static int render(const char *original, const char *saved, double rate, int n) {
    sox_format_t *in, *out;
    sox_effects_chain_t *chain;
    sox_signalinfo_t interm, signal;
    sox_encodinginfo_t encoding;
    char *args[MAX_ARGS];
    int i, k, result = SOX_SUCCESS;

    if (n < 0 || n >= EFFECT_COUNT || !(in = sox_open_read(original, NULL, NULL, NULL)))
        return SOX_EOF;
    signal = in->signal;
    signal.rate = rate > 0 ? rate : in->signal.rate;
    signal.length = SOX_UNKNOWN_LEN;
    sox_init_encodinginfo(&encoding);
    encoding.encoding = SOX_ENCODING_SIGN2;
    encoding.bits_per_sample = 16;
    if (!(out = sox_open_write(saved, &signal, &encoding, "wav", NULL, NULL))) {
        sox_close(in);
        return SOX_EOF;
    }
    chain = sox_create_effects_chain(&in->encoding, &out->encoding);
    interm = in->signal;
    args[0] = (char *) in;
    result |= add_effect(chain, &interm, &in->signal, "input", 1, args);
    for (i = 0; i < MAX_STEPS && effects[n][i].name; i++) {
        for (k = 0; k < effects[n][i].argc; k++)
            args[k] = (char *) effects[n][i].argv[k];
        result |= add_effect(chain, &interm, &out->signal, effects[n][i].name, effects[n][i].argc, args);
    }
    /* Effects that change the rate or the channels are brought back to the output's. */
    if (interm.rate != out->signal.rate)
        result |= add_effect(chain, &interm, &out->signal, "rate", 0, args);
    if (interm.channels != out->signal.channels)
        result |= add_effect(chain, &interm, &out->signal, "channels", 0, args);
    args[0] = (char *) out;
    result |= add_effect(chain, &interm, &out->signal, "output", 1, args);
    /* The flow may end on an effect's own end of signal, which is no failure. */
    if (result == SOX_SUCCESS)
        sox_flow_effects(chain, NULL, NULL);
    sox_delete_effects_chain(chain);
    sox_close(out);
    sox_close(in);
    return result;
}

/*
 * The host has no audio device: this stand-in output takes each chunk of the processed signal at
 * the pace that a device would play it, and drops it.
 */
static void output(size_t samples, const sox_signalinfo_t *signal) {
    double seconds = samples / (double) signal->channels / signal->rate;
    struct timespec pause = {(time_t) seconds, (long) ((seconds - (time_t) seconds) * 1e9)};
    nanosleep(&pause, NULL);
}

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t pressed_cond = PTHREAD_COND_INITIALIZER;
/* The button that main has yet to serve, -1 for none. */
static int pressed = -1;
static int destroyed = 0;

static void press(int button) {
    pthread_mutex_lock(&lock);
    pressed = button;
    pthread_cond_signal(&pressed_cond);
    pthread_mutex_unlock(&lock);
}

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    sox_init();
    sox_get_globals()->verbosity = 1;
    return JNI_VERSION_1_6;
}

/*
 * Serves the button presses on the activity's own thread until setStateDestroy. A press of 0 to
 * 19 replaces what plays with the recording through that effect; setStop is called back when a
 * clip has played to its end or is stopped.
 */
JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_main(JNIEnv *env, jobject thiz, jstring filePath, jfloat rate) {
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    jmethodID setStop = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "setStop", "()V");
    char *clipPath = malloc(strlen(path) + 10);
    sox_format_t *clip = NULL;
    sox_sample_t chunk[2048];
    size_t got;
    int button;

    sprintf(clipPath, "%s.play.wav", path);
    pthread_mutex_lock(&lock);
    while (!destroyed) {
        if (pressed >= 0) {
            button = pressed;
            pressed = -1;
            pthread_mutex_unlock(&lock);
            if (clip) {
                sox_close(clip);
                clip = NULL;
            }
            /* A stop is told even when it took the place of a press that was not served yet. */
            if (button == STOP_BUTTON)
                (*env)->CallVoidMethod(env, thiz, setStop);
            else if (button < EFFECT_COUNT && render(path, clipPath, rate, button) == SOX_SUCCESS)
                clip = sox_open_read(clipPath, NULL, NULL, NULL);
            pthread_mutex_lock(&lock);
        } else if (clip) {
            pthread_mutex_unlock(&lock);
            got = sox_read(clip, chunk, sizeof chunk / sizeof chunk[0]);
            output(got, &clip->signal);
            if (got == 0) {
                sox_close(clip);
                clip = NULL;
                (*env)->CallVoidMethod(env, thiz, setStop);
            }
            pthread_mutex_lock(&lock);
        } else {
            pthread_cond_wait(&pressed_cond, &lock);
        }
    }
    pthread_mutex_unlock(&lock);
    if (clip)
        sox_close(clip);
    remove(clipPath);
    free(clipPath);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
}

JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_buttonDown(JNIEnv *env, jobject thiz, jint btnNum, jint time) {
    press(btnNum);
}

/* A press is served on its way down; its release needs nothing more. */
JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_buttonUp(JNIEnv *env, jobject thiz, jint btnNum) {
}

JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_setStateCreate(JNIEnv *env, jobject thiz) {
}

/* A screen that starts again is served again: only its destroy ends main. */
JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_setStateStart(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    destroyed = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_setStateStop(JNIEnv *env, jobject thiz) {
    press(STOP_BUTTON);
}

JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_setStateDestroy(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    destroyed = 1;
    pthread_cond_signal(&pressed_cond);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_save(JNIEnv *env, jobject thiz, jstring saved, jstring original, jfloat rate, jint btnNum) {
    const char *savedPath = (*env)->GetStringUTFChars(env, saved, NULL);
    const char *originalPath = (*env)->GetStringUTFChars(env, original, NULL);
    render(originalPath, savedPath, rate, btnNum);
    (*env)->ReleaseStringUTFChars(env, saved, savedPath);
    (*env)->ReleaseStringUTFChars(env, original, originalPath);
}

JNIEXPORT void JNICALL Java_com_almefen_changer_SaveActivity_save(JNIEnv *env, jobject thiz, jstring saved, jstring original, jfloat rate, jint btnNum) {
    Java_com_almefen_changer_EffectsActivity_save(env, thiz, saved, original, rate, btnNum);
}
