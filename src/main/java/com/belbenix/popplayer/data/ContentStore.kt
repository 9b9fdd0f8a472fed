package com.belbenix.popplayer.data

/**
 * Cache em memória do último snapshot de conteúdo.
 */
object ContentStore {
    /**
     * Volatile so a snapshot written on one thread is seen by readers on others.
     */
    @Volatile
    var snapshot: ContentSnapshot = ContentSnapshot()
        private set

    fun update(value: ContentSnapshot) {
        snapshot = value
    }

    fun clear() {
        snapshot = ContentSnapshot()
    }
}
