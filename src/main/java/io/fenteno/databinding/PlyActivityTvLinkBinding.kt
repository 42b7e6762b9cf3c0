package io.fenteno.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.fenteno.R

/**
 * The view binding of `res/layout/ply_activity_tv_link.xml`, in the form the view-binding generator
 * gives it: [inflate] or [bind] the layout, then reach its root and every view with an id through
 * a field named after the id.
 */
class PlyActivityTvLinkBinding private constructor(
    /** The layout's root view. */
    val root: LinearLayout,
    /** `@id/qr_code`: shows the QR code of the url. */
    @JvmField val qrCode: ImageView,
    /** `@id/title`. */
    @JvmField val title: TextView,
    /** `@id/url`: the url in clear. */
    @JvmField val url: TextView,
) {
    companion object {
        /** Inflates the layout without a parent. */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): PlyActivityTvLinkBinding = inflate(inflater, null, false)

        /** Inflates the layout into [parent], attached to it when [attachToParent]. */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PlyActivityTvLinkBinding {
            val root = inflater.inflate(R.layout.ply_activity_tv_link, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Binds an already inflated layout whose root is [rootView].
         *
         * @throws NullPointerException when a view of the layout is missing.
         */
        @JvmStatic
        fun bind(rootView: View): PlyActivityTvLinkBinding {
            val qrCode = rootView.findViewById<ImageView>(R.id.qr_code) ?: throw missing(rootView, R.id.qr_code)
            val title = rootView.findViewById<TextView>(R.id.title) ?: throw missing(rootView, R.id.title)
            val url = rootView.findViewById<TextView>(R.id.url) ?: throw missing(rootView, R.id.url)
            return PlyActivityTvLinkBinding(rootView as LinearLayout, qrCode, title, url)
        }

        private fun missing(rootView: View, id: Int): NullPointerException =
            NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(id)}")
    }
}
