/*
 * Names each setting as an enum entry, so a setting's ordinal fixes its place in the declared
 * order.
 */
package com.cytaza.tuner

enum class Constants {
    version,
    model,
    boot,
    currentFireMode,
    startupFireMode,
    ballsPerSecond,
    dwell1,
    dwell2Holdoff,
    dwell2,
    maxDwell2,
    shortCyclePreventionInterval,
    eyeEnabled,
    eyeHoldoff,
    eyeHighBlocked,
    eyeDetectLevel,
    rampEnableCount,
    rampTimeout,
    brightness,
    minutesToSleep,
    startupCommMode,
    OLEDRotation,
    rememberLastFireMode,
    holdToPowerUp,
    matchTimer,
    BINDING,
    crc,
    /**
     * Ordinal 26, equal to the number of settings declared above it.
     */
    CONSTANTS_LAST,
}
