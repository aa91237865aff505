package app.elmenix.android

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val artworkClient by lazy { OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build() }

// Decoded images by resolved address, so lists that scroll back or recompose don't fetch again.
private val artworkCache = LruCache<String, ImageBitmap>(64)

/**
 * An image from a URL or a media path (resolved with mediaURL), fitted into [modifier]'s box. It
 * is fetched and decoded off the main thread; the box stays empty while loading or after a
 * failure. [fadeIn] fades a freshly loaded image in.
 */
@Composable
fun Artwork(
    url: String?,
    modifier: Modifier = Modifier,
    fadeIn: Boolean = false,
    colorFilter: ColorFilter? = null,
) {
    val address = url?.takeIf { it.isNotBlank() }?.let { mediaURL(it) }
    // The produced state outlives a change of address, so each run starts from the new address.
    val image by produceState(address?.let { artworkCache.get(it) }, address) {
        value = address?.let { artworkCache.get(it) }
        if (address != null && value == null) value = withContext(Dispatchers.IO) { loadArtwork(address) }
    }
    val alpha by animateFloatAsState(if (image != null || !fadeIn) 1f else 0f, label = "artwork")
    Box(modifier) {
        image?.let {
            Image(it, null, Modifier.fillMaxSize().graphicsLayer { this.alpha = alpha }, contentScale = ContentScale.Fit, colorFilter = colorFilter)
        }
    }
}

private fun loadArtwork(address: String): ImageBitmap? = runCatching {
    artworkClient.newCall(Request.Builder().url(address).build()).execute().use { response ->
        if (!response.isSuccessful) return@use null
        response.body?.byteStream()?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
    }
}.getOrNull()?.also { artworkCache.put(address, it) }
