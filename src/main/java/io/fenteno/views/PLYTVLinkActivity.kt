/*
 * Displays a URL from the launch intent as a 500×500 QR code, together with the URL text and an
 * optional title. newIntent packs both extras, onCreate renders the QR bitmap and binds the views,
 * and onDestroy recycles the bitmap.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

import io.fenteno.databinding.PlyActivityTvLinkBinding
import io.fenteno.ext.PLYLogger

class PLYTVLinkActivity : FragmentActivity() {

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"

        fun newIntent(context: Context, url: String, title: String?) = Intent(context, PLYTVLinkActivity::class.java).apply {
            putExtra(EXTRA_URL, url)
            putExtra(EXTRA_TITLE, title)
        }
    }

    private val binding by lazy { PlyActivityTvLinkBinding.inflate(layoutInflater) }

    /**
     * Assigned in onCreate, which runs before onDestroy recycles it.
     */
    private lateinit var bitmap: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // A missing URL extra is encoded as an empty string; if encoding throws, the bitmap is
        // returned without its pixels drawn.
        bitmap = generateQRCode(intent.extras?.getString(EXTRA_URL) ?: "")
        with(binding) {
            qrCode.setImageBitmap(bitmap)
            // Shows the raw extra, so the text view is null when no URL was passed.
            url.text = intent.extras?.getString(EXTRA_URL)
            title.text = intent.extras?.getString(EXTRA_TITLE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        bitmap.recycle()
    }

    private fun generateQRCode(text: String): Bitmap {
        val width = 500
        val height = 500
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val codeWriter = MultiFormatWriter()
        try {
            // The matrix is requested at the bitmap's own size, so each pixel maps to exactly one
            // matrix cell: set cells become opaque black and the rest opaque white.
            codeWriter.encode(text, BarcodeFormat.QR_CODE, width, height).also { bitMatrix ->
                for (x in 0 until width) {
                    for (y in 0 until height) {
                        bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                    }
                }
            }
        } catch (e: Exception) {
            PLYLogger.e("Error generating QR Code ${e.message}", e)
        }
        return bitmap
    }
}
