/*
 * JNI glue between cn.fenvotor.synth.FluidDroidSynth and FluidSynth: a set of synths that share
 * one soundfont, each rendered by its own stream thread, and one MIDI file player on synth 0.
 * Every call holds one lock, so destroy cannot free a synth that a stream thread is rendering.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fluidsynth.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static fluid_settings_t *settings;
static fluid_synth_t **synths;
static int *sfontIds;
static int synthCount;
static fluid_player_t *player;

#define FOR_EACH_SYNTH(i) for (int i = 0; i < synthCount; i++)

/* Frees everything; the caller holds the lock. */
static void destroyLocked(void)
{
	if (player) {
		fluid_player_stop(player);
		delete_fluid_player(player);
		player = NULL;
	}
	FOR_EACH_SYNTH(i)
		delete_fluid_synth(synths[i]);
	free(synths);
	free(sfontIds);
	synths = NULL;
	sfontIds = NULL;
	synthCount = 0;
	if (settings)
		delete_fluid_settings(settings);
	settings = NULL;
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_fsInitSynth(JNIEnv *env, jobject obj,
		jint samples, jint buffersize, jint synthsnum)
{
	pthread_mutex_lock(&lock);
	destroyLocked();
	settings = new_fluid_settings();
	fluid_settings_setnum(settings, "synth.sample-rate", samples);
	synths = calloc(synthsnum, sizeof(fluid_synth_t *));
	sfontIds = calloc(synthsnum, sizeof(int));
	for (; synthCount < synthsnum; synthCount++) {
		synths[synthCount] = new_fluid_synth(settings);
		sfontIds[synthCount] = FLUID_FAILED;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_fsDestroySynth(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	destroyLocked();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_fsFillBuffer(JNIEnv *env, jobject obj,
		jint synthNum, jshortArray array, jint minBuffer)
{
	jshort *buffer = (*env)->GetShortArrayElements(env, array, NULL);
	pthread_mutex_lock(&lock);
	if (synthNum >= 0 && synthNum < synthCount)
		fluid_synth_write_s16(synths[synthNum], minBuffer / 2, buffer, 0, 2, buffer, 1, 2);
	else
		memset(buffer, 0, minBuffer * sizeof(jshort));
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseShortArrayElements(env, array, buffer, 0);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_fsLoadSoundfont(JNIEnv *env, jobject obj,
		jstring filename)
{
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	pthread_mutex_lock(&lock);
	FOR_EACH_SYNTH(i)
		sfontIds[i] = fluid_synth_sfload(synths[i], path, 1);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, filename, path);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_fsUnloadSoundfont(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	FOR_EACH_SYNTH(i) {
		if (sfontIds[i] != FLUID_FAILED)
			fluid_synth_sfunload(synths[i], sfontIds[i], 1);
		sfontIds[i] = FLUID_FAILED;
	}
	pthread_mutex_unlock(&lock);
}

/* Plays the file on synth 0 and returns once it has ended, been stopped or the synth is gone. */
JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_fsPlayMIDIFile(JNIEnv *env, jobject obj,
		jstring filename)
{
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	fluid_player_t *mine = NULL;
	pthread_mutex_lock(&lock);
	if (synthCount > 0 && player == NULL) {
		mine = player = new_fluid_player(synths[0]);
		fluid_player_add(player, path);
		fluid_player_play(player);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, filename, path);
	while (mine) {
		pthread_mutex_lock(&lock);
		if (player != mine) {
			mine = NULL;
		} else if (fluid_player_get_status(player) == FLUID_PLAYER_DONE) {
			delete_fluid_player(player);
			player = mine = NULL;
		}
		pthread_mutex_unlock(&lock);
		usleep(10000);
	}
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_fsStopPlayer(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	if (player)
		fluid_player_stop(player);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_fsNoteOn(JNIEnv *env, jobject obj,
		jint threadNum, jint channel, jint key, jint velocity)
{
	pthread_mutex_lock(&lock);
	if (threadNum >= 0 && threadNum < synthCount)
		fluid_synth_noteon(synths[threadNum], channel, key, velocity);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_fsNoteOff(JNIEnv *env, jobject obj,
		jint threadNum, jint channel, jint key)
{
	pthread_mutex_lock(&lock);
	if (threadNum >= 0 && threadNum < synthCount)
		fluid_synth_noteoff(synths[threadNum], channel, key);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_sfProgramChange(JNIEnv *env, jobject obj,
		jint channel, jint program)
{
	pthread_mutex_lock(&lock);
	FOR_EACH_SYNTH(i)
		fluid_synth_program_change(synths[i], channel, program);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_sfSystemReset(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	FOR_EACH_SYNTH(i)
		fluid_synth_system_reset(synths[i]);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_sfControlChange(JNIEnv *env, jobject obj,
		jint channel, jint control, jint value)
{
	pthread_mutex_lock(&lock);
	FOR_EACH_SYNTH(i)
		fluid_synth_cc(synths[i], channel, control, value);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_fenvotor_synth_FluidDroidSynth_sfPitchBend(JNIEnv *env, jobject obj,
		jint channel, jint value)
{
	pthread_mutex_lock(&lock);
	FOR_EACH_SYNTH(i)
		fluid_synth_pitch_bend(synths[i], channel, value);
	pthread_mutex_unlock(&lock);
}
