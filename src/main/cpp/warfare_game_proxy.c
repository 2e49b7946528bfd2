/*
 * The native proxy that MainActivity loads and that GameActivity starts (android.app.lib_name).
 * It loads the downloaded game library, hands the values that MainActivity passes on to the game
 * library's function of the same name (one that the game lacks is skipped) and forwards
 * GameActivity's entry point to the game library's own.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *sGameLibraryPath;
static void *sGameLibrary;

static void *gameFunction(const char *name)
{
    return sGameLibrary != NULL ? dlsym(sGameLibrary, name) : NULL;
}

/* Hands one Java string on to the game's void name(const char *). */
#define HAND_ON_STRING(name)                                                                   \
    JNIEXPORT void JNICALL Java_com_torrenix_game_MainActivity_##name(JNIEnv *env, jclass clazz, \
                                                                      jstring value)           \
    {                                                                                          \
        void (*function)(const char *) = (void (*)(const char *))gameFunction(#name);          \
        if (function == NULL || value == NULL)                                                 \
            return;                                                                            \
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);                       \
        function(chars);                                                                       \
        (*env)->ReleaseStringUTFChars(env, value, chars);                                      \
    }

HAND_ON_STRING(nativeSetAssetPackageDirectory)
HAND_ON_STRING(nativeSetAndroidID)
HAND_ON_STRING(nativeSetAndroidDeviceName)
HAND_ON_STRING(nativeSetAndroidProcessorModel)
HAND_ON_STRING(nativeSetAndroidOSProductName)

JNIEXPORT void JNICALL Java_com_torrenix_game_MainActivity_nativeSetGameLibraryPath(JNIEnv *env,
                                                                                    jclass clazz,
                                                                                    jstring path)
{
    free(sGameLibraryPath);
    sGameLibraryPath = NULL;
    if (path != NULL)
    {
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        sGameLibraryPath = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, path, chars);
    }
}

JNIEXPORT jstring JNICALL Java_com_torrenix_game_MainActivity_nativePreloadGameLibrary(JNIEnv *env,
                                                                                       jclass clazz)
{
    if (sGameLibrary != NULL)
    {
        dlclose(sGameLibrary);
    }
    if (sGameLibraryPath == NULL)
    {
        sGameLibrary = NULL;
        return (*env)->NewStringUTF(env, "No game library path");
    }
    sGameLibrary = dlopen(sGameLibraryPath, RTLD_NOW | RTLD_LOCAL);
    return sGameLibrary != NULL ? NULL : (*env)->NewStringUTF(env, dlerror());
}

JNIEXPORT void JNICALL Java_com_torrenix_game_MainActivity_nativeUnloadGameLibrary(JNIEnv *env,
                                                                                   jclass clazz)
{
    if (sGameLibrary != NULL)
    {
        dlclose(sGameLibrary);
        sGameLibrary = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_torrenix_game_MainActivity_nativeSetAndroidNetworkInfo(
    JNIEnv *env, jclass clazz, jstring networkInterfaceName, jstring gatewayIp)
{
    void (*function)(const char *, const char *) =
        (void (*)(const char *, const char *))gameFunction("nativeSetAndroidNetworkInfo");
    if (function == NULL)
        return;
    const char *name = (*env)->GetStringUTFChars(env, networkInterfaceName, NULL);
    const char *gateway = (*env)->GetStringUTFChars(env, gatewayIp, NULL);
    function(name, gateway);
    (*env)->ReleaseStringUTFChars(env, networkInterfaceName, name);
    (*env)->ReleaseStringUTFChars(env, gatewayIp, gateway);
}

JNIEXPORT void JNICALL Java_com_torrenix_game_MainActivity_nativeOnTextDialogResult(
    JNIEnv *env, jclass clazz, jstring text, jboolean accepted)
{
    void (*function)(const char *, int) =
        (void (*)(const char *, int))gameFunction("nativeOnTextDialogResult");
    if (function == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    function(chars, accepted == JNI_TRUE);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_torrenix_game_MainActivity_nativeOnImageFilePicked(
    JNIEnv *env, jclass clazz, jbyteArray data, jstring displayName, jboolean success)
{
    void (*function)(const unsigned char *, size_t, const char *, int) =
        (void (*)(const unsigned char *, size_t, const char *, int))gameFunction(
            "nativeOnImageFilePicked");
    if (function == NULL)
        return;
    jbyte *bytes = data != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    size_t size = data != NULL ? (size_t)(*env)->GetArrayLength(env, data) : 0;
    const char *name = displayName != NULL ? (*env)->GetStringUTFChars(env, displayName, NULL) : NULL;
    function((const unsigned char *)bytes, size, name != NULL ? name : "", success == JNI_TRUE);
    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, displayName, name);
    if (bytes != NULL)
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* GameActivity's entry point in this library: the game library's own runs the game. */
JNIEXPORT void GameActivity_onCreate(void *activity, void *savedState, size_t savedStateSize)
{
    void (*function)(void *, void *, size_t) =
        (void (*)(void *, void *, size_t))gameFunction("GameActivity_onCreate");
    if (function != NULL)
        function(activity, savedState, savedStateSize);
}
