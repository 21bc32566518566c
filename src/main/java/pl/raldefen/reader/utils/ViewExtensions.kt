/*
 * Tints a drawable solid white while keeping its alpha, because SRC_IN replaces its colors with
 * white only where it is drawn.
 */
package pl.raldefen.reader.utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

fun Drawable.setWhiteFilterInLoginScreen() {
    colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
        Color.WHITE,
        BlendModeCompat.SRC_IN
    )
}
