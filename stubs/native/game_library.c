/*
 * Stand-in for the downloaded game library, the game itself. It exports what the proxy
 * warfare_game_proxy hands on and writes one line for each call with the values it received: to the
 * end of the file that the environment variable WARFARE_GAME_LOG names, else to stderr.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#include "game_activity.h"

static void say(const char *format, ...)
{
    const char *logPath = getenv("WARFARE_GAME_LOG");
    FILE *log = logPath != NULL ? fopen(logPath, "a") : NULL;
    FILE *out = log != NULL ? log : stderr;
    va_list arguments;
    va_start(arguments, format);
    vfprintf(out, format, arguments);
    va_end(arguments);
    fputc('\n', out);
    if (log != NULL)
        fclose(log);
}

void nativeSetAssetPackageDirectory(const char *path) { say("asset package directory: %s", path); }
void nativeSetAndroidID(const char *androidId) { say("Android ID: %s", androidId); }
void nativeSetAndroidDeviceName(const char *name) { say("device name: %s", name); }
void nativeSetAndroidProcessorModel(const char *model) { say("processor model: %s", model); }
void nativeSetAndroidOSProductName(const char *name) { say("OS name: %s", name); }

void nativeSetAndroidNetworkInfo(const char *networkInterfaceName, const char *gatewayIp)
{
    say("network: interface '%s', gateway '%s'", networkInterfaceName, gatewayIp);
}

void nativeOnTextDialogResult(const char *text, int accepted)
{
    say("text dialog: '%s', accepted %d", text, accepted);
}

void nativeOnImageFilePicked(const unsigned char *data, size_t size, const char *name, int success)
{
    say("image picked: %zu bytes, name '%s', success %d", size, name, success);
}

void GameActivity_onCreate(GameActivity *activity, void *savedState, size_t savedStateSize)
{
    say("GameActivity_onCreate: game started, internal data %s", activity->internalDataPath);
}

__attribute__((destructor)) static void unloaded(void)
{
    say("game library unloaded");
}
