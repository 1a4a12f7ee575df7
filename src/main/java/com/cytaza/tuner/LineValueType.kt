/*
 * Distinguishes two kinds of line value, integer and string, as enum entries.
 */
package com.cytaza.tuner

enum class LineValueType {
    LV_Int,
    LV_String
}
