/*
 * Stand-in for the Game Development Kit's GameActivity struct, host code: the little of it that
 * the stand-ins in stubs/native share.
 */
#ifndef GAME_ACTIVITY_STUB_H
#define GAME_ACTIVITY_STUB_H

typedef struct GameActivity
{
    const char *internalDataPath;
    const char *externalDataPath;
    const char *obbPath;
} GameActivity;

#endif
