/*
 * Fills the caller-ID popup's views from string extras on an intent and loads two optional remote
 * images into it. bind sets the text views synchronously. For each non-blank image URL, it
 * launches loadLogoFromUrl in the caller's scope. That method downloads on the IO dispatcher with
 * a shared client, uses isSvg to choose between decodeSvgPicture and BitmapFactory, and sets the
 * result on the main thread. A failed fetch or decode is logged and leaves that ImageView as it
 * was. Cancelling the caller's scope ends any loads still running.
 */
package io.guard.luna.callScreening.services.calleridoverlay

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Picture
import android.graphics.RectF
import android.graphics.drawable.PictureDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import com.google.android.material.textview.MaterialTextView
import io.guard.luna.callScreening.R
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private const val TAG = "CallerIdOverlayBinder"

object CallerIdOverlayBinder {

    /**
     * The client is created on first use and shared by every bind; the 10-second connect and read
     * timeouts limit how long a load can stall.
     */
    private val imageHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Binds the caller-info extras of [intent] to the views inside [view].
     * Images are fetched on [Dispatchers.IO] within [scope] and applied to the
     * [android.widget.ImageView]s in [view] on [Dispatchers.Main].
     */
    fun bind(view: View, intent: Intent?, scope: CoroutineScope) {
        // If the intent or an extra is missing, the number and label become empty strings, which
        // clears those views instead of leaving old text.
        val number           = intent?.getStringExtra("CALLER_ID") ?: ""
        val label            = intent?.getStringExtra("CALLER_LABEL") ?: ""
        val location         = intent?.getStringExtra("CALLER_LOCATION")
        val statusIconUrl    = intent?.getStringExtra("STATUS_ICON_URL")
        val footerLogoUrl    = intent?.getStringExtra("FOOTER_LOGO_URL")
        val footerAttribution = intent?.getStringExtra("FOOTER_ATTRIBUTION_TEXT")

        view.findViewById<MaterialTextView>(R.id.cs_label).text = label
        view.findViewById<MaterialTextView>(R.id.cs_name).text  = number

        val locationView = view.findViewById<MaterialTextView>(R.id.cs_location)
        // The location view is only ever made visible here; when no location arrives, its
        // visibility is left unchanged.
        if (!location.isNullOrBlank()) {
            locationView.text = location
            locationView.visibility = View.VISIBLE
        }

        // A null or blank attribution falls back to the cs_identify_call_by string resource.
        view.findViewById<MaterialTextView>(R.id.cs_footer_label).text =
            footerAttribution?.takeIf { it.isNotBlank() }
                ?: view.context.getString(R.string.cs_identify_call_by)

        val statusIconView = view.findViewById<ImageView>(R.id.cs_status_icon)
        // Without a URL, the status icon keeps whatever it already shows, whereas the footer logo
        // below is hidden.
        if (!statusIconUrl.isNullOrBlank()) {
            loadLogoFromUrl(statusIconUrl, statusIconView, scope)
        }

        val logoView = view.findViewById<ImageView>(R.id.cs_logo)
        if (!footerLogoUrl.isNullOrBlank()) {
            loadLogoFromUrl(footerLogoUrl, logoView, scope)
        } else {
            logoView.visibility = View.GONE
        }
    }

    private fun loadLogoFromUrl(url: String, target: ImageView, scope: CoroutineScope) {
        // The blocking execute call is safe to use here because the coroutine runs on the IO
        // dispatcher.
        scope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).build()
                // use closes the response on every exit path, including the early returns below.
                imageHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "[Call Screening] image fetch failed — url=$url code=${response.code}")
                        // Returning from the launch ends only this load, so the target keeps its
                        // current image.
                        return@launch
                    }
                    val bytes = response.body?.bytes() ?: return@launch

                    if (isSvg(bytes)) {
                        val picture = decodeSvgPicture(bytes)
                        if (picture == null) {
                            Log.w(TAG, "[Call Screening] SVG decode failed — url=$url")
                            return@launch
                        }
                        // The views may only be changed on the main thread, so decoding stays on
                        // IO and just the assignment moves to Main.
                        withContext(Dispatchers.Main) {
                            // PictureDrawable is drawn on a software layer.
                            target.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            target.setImageDrawable(PictureDrawable(picture))
                        }
                    } else {
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        if (bitmap == null) {
                            Log.w(TAG, "[Call Screening] image decode failed — url=$url (unsupported format?)")
                            return@launch
                        }
                        withContext(Dispatchers.Main) { target.setImageBitmap(bitmap) }
                    }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "[Call Screening] image load error — url=$url", t)
            }
        }
    }

    // Detect SVG by sniffing the first 512 bytes for an XML/svg preamble.
    private fun isSvg(bytes: ByteArray): Boolean {
        // Only the first 512 bytes are decoded; for example, a BOM plus spaces before "<svg" is
        // trimmed away, so the check matches.
        val probe = String(bytes, 0, minOf(bytes.size, 512), Charsets.UTF_8)
            .trimStart('\uFEFF', ' ', '\t', '\n', '\r')
        // For an XML preamble, "<svg" must appear within the probe; if the tag starts past byte
        // 512, the bytes go to BitmapFactory instead.
        return (probe.startsWith("<?xml", ignoreCase = true) && probe.contains("<svg", ignoreCase = true)) ||
               probe.startsWith("<svg", ignoreCase = true)
    }

    // Parse SVG bytes and render directly to a Picture (software vector, no Bitmap needed).
    // If the SVG has no explicit width/height but has a viewBox, we inject the viewport
    // size so Picture dimensions are non-zero and the drawable is visible.
    internal fun decodeSvgPicture(bytes: ByteArray): Picture? = try {
        val svg = SVG.getFromInputStream(ByteArrayInputStream(bytes))
        // For example, an SVG with viewBox "0 0 24 24" and no width gets a size of 24 × 24, so the
        // Picture is not empty.
        if (svg.documentWidth <= 0f) {
            val vb: RectF? = svg.documentViewBox
            if (vb != null && vb.width() > 0f && vb.height() > 0f) {
                svg.documentWidth  = vb.width()
                svg.documentHeight = vb.height()
            }
        }
        // When no size and no usable viewBox exist, the Picture is rendered at whatever size the
        // library reports.
        svg.renderToPicture()
    } catch (t: Throwable) {
        Log.w(TAG, "[Call Screening] SVG decode failed", t)
        null
    }
}
