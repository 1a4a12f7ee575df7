/*
 * Kinds of settings row; Header and ApplySection rows bracket each group.
 */
package com.cytaza.tuner

enum class DialogType {
    Integer,
    Decimal,
    Enum,
    EnumDropdown,
    Checkbox,
    Text,
    Password,
    Header,
    ApplySection
}
