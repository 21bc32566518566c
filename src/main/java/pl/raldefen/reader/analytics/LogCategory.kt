/*
 * Analytics log categories, each carrying the label reported for it.
 */
package pl.raldefen.reader.analytics

enum class LogCategory(val description: String) {
    BUYING("Zakup"),
    NAVIGATION("Nawigacja"),
    SCREEN_ORIENTATION("screen_orientation");
}
