package com.cytaza.tuner

import androidx.fragment.app.DialogFragment

/**
 * Only one dialog reference is kept at a time.
 */
var currentDialog: DialogFragment? = null
