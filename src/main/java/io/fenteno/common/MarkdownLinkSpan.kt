/*
 * Clickable span for a markdown link: a tap launches a navigate Action carrying the URL on
 * fentenoScope.
 */
package io.fenteno.common

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import io.fenteno.ext.ActionType
import io.fenteno.internal.presentation.models.Action
import kotlinx.coroutines.launch

class MarkdownLinkSpan (val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        fentenoScope.launch {
            Action(
                type = ActionType.navigate,
                parameters = url
            ).start()
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // Alpha 00 makes both colours transparent. super is not called, so ClickableSpan's default
        // link colouring and underline are skipped, and the separate UnderlineSpan supplies the
        // underline.
        ds.linkColor = Color.parseColor("#00FFFFFF")
        ds.bgColor = Color.parseColor("#00FFFFFF")
    }
}
