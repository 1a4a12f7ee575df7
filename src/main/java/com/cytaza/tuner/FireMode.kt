/*
 * Lists the fire modes in ordinal order, starting with FireNone at 0.
 */
package com.cytaza.tuner

enum class FireMode {
    FireNone,
    Semi,
    Autoresponse,
    Doubletap,
    Ramp,
    CTXL,
    NXL,
    FullAuto,
    Cocker,
    Sniper,
    /**
     * Ordinal 10, the count of modes declared above it.
     */
    LAST_FIRE_MODE,
}
