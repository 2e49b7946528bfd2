/*
 * Stand-in for the native half of the Game Development Kit's GameActivity, host code. Its
 * loadNativeCode opens the library at path, finds funcName and calls it with a GameActivity that
 * holds the activity's folders; it returns that GameActivity as the handle, or 0 when the library
 * or the function is missing.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "game_activity.h"

static char *copyString(JNIEnv *env, jstring value)
{
    if (value == NULL)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT jlong JNICALL Java_com_google_androidgamesdk_GameActivity_loadNativeCode(
    JNIEnv *env, jobject thiz, jstring path, jstring funcName, jstring internalDataPath,
    jstring obbDir, jstring externalDataPath, jobject assetManager, jbyteArray savedState)
{
    char *libraryPath = copyString(env, path);
    char *functionName = copyString(env, funcName);
    void *library = dlopen(libraryPath, RTLD_NOW);
    void (*entry)(GameActivity *, void *, size_t) =
        library != NULL ? (void (*)(GameActivity *, void *, size_t))dlsym(library, functionName) : NULL;
    if (entry == NULL)
        fprintf(stderr, "GameActivity: cannot start %s in %s: %s\n", functionName, libraryPath, dlerror());
    free(libraryPath);
    free(functionName);
    if (entry == NULL)
        return 0;

    GameActivity *activity = calloc(1, sizeof(GameActivity));
    activity->internalDataPath = copyString(env, internalDataPath);
    activity->externalDataPath = copyString(env, externalDataPath);
    activity->obbPath = copyString(env, obbDir);
    jbyte *state = savedState != NULL ? (*env)->GetByteArrayElements(env, savedState, NULL) : NULL;
    entry(activity, state, savedState != NULL ? (size_t)(*env)->GetArrayLength(env, savedState) : 0);
    if (state != NULL)
        (*env)->ReleaseByteArrayElements(env, savedState, state, JNI_ABORT);
    return (jlong)(intptr_t)activity;
}
