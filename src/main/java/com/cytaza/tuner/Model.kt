/*
 * The models sit between FIRST and LAST, so Base has ordinal 1 and CockerTop has ordinal 2.
 */
package com.cytaza.tuner

enum class Model {
    FIRST,
    Base,
    CockerTop,
    LAST
}
