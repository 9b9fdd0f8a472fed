/*
 * Tests per-profile storage: ContentCache and WatchProgressStore keep separate data for each bound
 * profile id, markWatched clears resume progress, and deleteProfileData wipes one profile. It also
 * tests that ProfileStore upserts by username regardless of case and surrounding spaces, keeps
 * SessionManager in step on activation, and clears the session when the last profile goes.
 */
package com.belbenix.popplayer.data

import com.belbenix.popplayer.initStores
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileStoresTest {
    @Before
    fun setUp() = initStores()

    @Test
    fun cacheAndWatchMarksAreKeptApartPerProfile() {
        val movie = WatchProgressStore.movieKey(7)
        ContentCache.bindProfile("p1")
        WatchProgressStore.bindProfile("p1")
        ContentCache.save(ContentSnapshot(cachedAtMillis = 1L))
        // Five seconds watched of a one-minute movie.
        WatchProgressStore.saveProgress(movie, 5_000L, 60_000L)

        ContentCache.bindProfile("p2")
        WatchProgressStore.bindProfile("p2")
        assertNull(ContentCache.load())
        // Binding p2 hides p1's cache and progress.
        assertFalse(WatchProgressStore.hasProgress(movie))
        // This mark belongs to p2 only; the check further down shows it does not leak into p1.
        WatchProgressStore.markWatched(movie)

        ContentCache.bindProfile("p1")
        WatchProgressStore.bindProfile("p1")
        assertEquals(1L, ContentCache.load()?.cachedAtMillis)
        assertTrue(WatchProgressStore.hasProgress(movie))
        assertEquals(5_000L, WatchProgressStore.resumePosition(movie))
        assertFalse(WatchProgressStore.isWatched(movie))
        // Marking a movie watched drops its progress, so the resume position falls back to 0.
        WatchProgressStore.markWatched(movie)
        assertFalse(WatchProgressStore.hasProgress(movie))
        assertEquals(0L, WatchProgressStore.resumePosition(movie))

        ContentCache.deleteProfileData("p1")
        WatchProgressStore.deleteProfileData("p1")
        // Rebinding after the delete finds neither cache nor marks.
        WatchProgressStore.bindProfile("p1")
        assertNull(ContentCache.load())
        assertFalse(WatchProgressStore.isWatched(movie))
    }

    @Test
    fun profilesAreUpsertedActivatedAndDeleted() {
        val ana = ProfileStore.upsertAndActivate("ana", "1")
        // "ANA" matches "ana": same id, the password is replaced and there is still one profile.
        val again = ProfileStore.upsertAndActivate("ANA", "2")
        assertEquals(ana.id, again.id)
        assertEquals("2", ProfileStore.profiles.single().password)
        // The surrounding spaces are trimmed from the stored username.
        val bia = ProfileStore.upsertAndActivate(" bia ", "3")
        assertEquals(listOf("ana", "bia"), ProfileStore.profiles.map { it.username })
        assertEquals(bia.id, ProfileStore.activeProfileId)
        assertEquals("bia", SessionManager.username)

        assertTrue(ProfileStore.activate(ana.id))
        assertEquals("ana", SessionManager.username)
        // An unknown id returns false.
        assertFalse(ProfileStore.activate("nobody"))

        ProfileStore.deleteProfile(ana.id)
        // Deleting an inactive profile leaves the active one and its session in place.
        assertEquals(bia.id, ProfileStore.activeProfileId)
        assertEquals("bia", SessionManager.username)
        // Deleting the last profile clears the active id and the session.
        ProfileStore.deleteProfile(bia.id)
        assertFalse(ProfileStore.hasProfiles)
        assertNull(ProfileStore.activeProfileId)
        assertFalse(SessionManager.hasSession)
    }
}
