/*
 * Turns null, empty or whitespace-only strings into null and returns any other string unchanged.
 */
package com.belbenix.popplayer.ui.home

internal fun String?.notBlank(): String? = this?.takeIf { it.isNotBlank() }
