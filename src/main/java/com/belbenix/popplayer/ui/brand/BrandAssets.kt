/*
 * Draws the brand logo and the full-screen background, each taking a remote image URL from
 * PanelConfigStore when one is set and the bundled drawable otherwise. With a non-blank URL,
 * Coil's AsyncImage loads it with a crossfade and uses the bundled painter as both placeholder and
 * error image, so a slow or failed load still shows the packaged asset. AppBackground stacks three
 * layers in one Box: the image, a black scrim, then the caller's content on top.
 */
package com.belbenix.popplayer.ui.brand

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.belbenix.popplayer.R
import com.belbenix.popplayer.data.PanelConfigStore

/**
 * Exibe a logomarca **servida pelo painel** quando houver URL em [PanelConfigStore].
 * Caso contrário usa o asset empacotado `R.drawable.logo`.
 */
@Composable
fun BrandLogo(
    modifier: Modifier = Modifier,
    size: Dp = 120.dp,
) {
    val url = PanelConfigStore.logoUrl
    // Loaded before the branch because both paths use it: directly as the image, or as the
    // placeholder and error image.
    val fallback = painterResource(R.drawable.logo)
    if (!url.isNullOrBlank()) {
        val ctx = LocalContext.current
        // Crossfade fades from the placeholder into the downloaded logo once it arrives.
        val req = ImageRequest.Builder(ctx).data(url).crossfade(true).build()
        AsyncImage(
            model = req,
            contentDescription = stringResource(R.string.app_name),
            modifier = modifier.size(size),
            placeholder = fallback,
            error = fallback,
            contentScale = ContentScale.Fit,
        )
    } else {
        // The size is applied in both branches, so the logo keeps the same footprint whether
        // remote or bundled.
        Image(
            painter = fallback,
            contentDescription = stringResource(R.string.app_name),
            modifier = modifier.size(size),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Fundo principal com o papel de parede do painel para o slot ativo; senão `R.drawable.fundo`.
 */
@Composable
fun AppBackground(
    scrimAlpha: Float = 0.42f,
    content: @Composable BoxScope.() -> Unit,
) {
    val slot = PanelConfigStore.activeWallpaperSlot
    // The URL depends on the active slot, so a slot with no wallpaper falls back to the bundled
    // background.
    val url = PanelConfigStore.wallpaperFor(slot)
    val fallback = painterResource(R.drawable.fundo)
    Box(Modifier.fillMaxSize()) {
        if (!url.isNullOrBlank()) {
            val ctx = LocalContext.current
            val req = ImageRequest.Builder(ctx).data(url).crossfade(true).build()
            // Crop fills the whole screen and may cut off edges of an image whose aspect ratio
            // differs. The image has no content description because it is decorative.
            AsyncImage(
                model = req,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = fallback,
                error = fallback,
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = fallback,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Drawn after the image and before the content, so only the wallpaper is darkened. The
        // default 0.42 gives black at 42% opacity, and 0 leaves the image as is.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha)),
        )
        // As the last child, the content is drawn above both the image and the scrim.
        content()
    }
}
