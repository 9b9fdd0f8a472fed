/*
 * Declares an exception that carries only a message, passed to Exception.
 */
package com.belbenix.popplayer.data.repository

class XtreamApiException(message: String) : Exception(message)
