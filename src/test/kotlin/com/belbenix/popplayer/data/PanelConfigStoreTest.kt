/*
 * Tests that PanelConfigStore.applyRemote persists a panel config and that a fresh initialize
 * reads it back: the DNS list cleaned, ordered and deduplicated, the app name, the banner mode and
 * banners, the WhatsApp digits and the theme colours. A second test covers how AppColors.parseHex
 * reads hex colours.
 */
package com.belbenix.popplayer.data

import androidx.compose.ui.graphics.Color
import com.belbenix.popplayer.appContext
import com.belbenix.popplayer.data.model.PanelAdBanner
import com.belbenix.popplayer.data.model.PanelAds
import com.belbenix.popplayer.data.model.PanelColorSlot
import com.belbenix.popplayer.data.model.PanelColors
import com.belbenix.popplayer.data.model.PanelConfigResponse
import com.belbenix.popplayer.data.model.PanelDns
import com.belbenix.popplayer.data.model.PanelSupport
import com.belbenix.popplayer.initStores
import com.belbenix.popplayer.ui.theme.AppColors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanelConfigStoreTest {
    @Test
    fun aRemoteConfigIsAppliedAndRestoredAtTheNextStart() {
        initStores()
        PanelConfigStore.applyRemote(
            PanelConfigResponse(
                ok = true,
                app_name = "Minha TV",
                dns = listOf(PanelDns(url = "b.example:80/", priority = 2), PanelDns(url = " "), PanelDns(url = "http://a.example", priority = 1), PanelDns(url = "http://b.example:80", priority = 3)),
                ads = PanelAds("MANUAL", listOf(PanelAdBanner("1", "Plano", "Anual", "https://x.example", "https://x.example/1.png"), PanelAdBanner("2", image = ""))),
                support = PanelSupport("+55 (11) 91234-5678"),
                colors = PanelColors(ui = PanelColorSlot("solid", "#00FF00", null, 50)),
            ),
        )
        // The restart: the same stores read back what applyRemote saved.
        AppColors.apply(null)
        PanelConfigStore.initialize(appContext)

        assertEquals(listOf("http://a.example", "http://b.example:80"), PanelConfigStore.enabledDnsUrls())
        // The active DNS defaults to the first enabled URL.
        assertEquals("http://a.example", PanelConfigStore.activeDns)
        assertEquals("Minha TV", PanelConfigStore.appName)
        assertEquals(HomeBannerMode.MANUAL, PanelConfigStore.homeBannerMode)
        // The banner with no title and an empty image is left out.
        assertEquals(listOf("Plano"), PanelConfigStore.adBanners.map { it.title })
        // Only the digits of the support number are kept.
        assertEquals("5511912345678", PanelConfigStore.whatsappNumber)
        assertEquals(Color(0xFF00FF00), AppColors.accent)
        // A colour-slot value of 50 becomes an alpha of 0.5.
        assertEquals(0.5f, AppColors.uiAlpha, 0.001f)

        // The chosen DNS is matched in its scheme-less form and moves to the front after the next
        // initialize.
        PanelConfigStore.setActiveDns("b.example:80")
        PanelConfigStore.initialize(appContext)
        assertEquals(listOf("http://b.example:80", "http://a.example"), PanelConfigStore.enabledDnsUrls())
    }

    @Test
    fun hexColoursReadRgbAndRgbaOrFallBack() {
        assertEquals(Color(0xFFFF0000), AppColors.parseHex("#FF0000", Color.Black))
        // Eight digits are read as RRGGBBAA, so 80 gives an alpha of 128/255.
        assertEquals(128 / 255f, AppColors.parseHex("FF000080", Color.Black).alpha, 0.001f)
        // A non-hex digit falls back to the default, and so does the three-digit short form on the
        // next line.
        assertEquals(Color.Black, AppColors.parseHex("#GG0000", Color.Black))
        assertEquals(Color.Black, AppColors.parseHex("#FFF", Color.Black))
    }
}
