/*
 * The two screen orientations as plain enum constants.
 */
package pl.raldefen.reader.analytics

enum class ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
