/*
 * Enumerates screens tracked by analytics. Each constant carries the label it is reported under,
 * which differs from its name, for example "Katalog" for MAIN_CATALOGUE.
 */
package pl.raldefen.reader.analytics

enum class Screen(val description: String) {
    READING("Egazeta - czytanie"),
    SEARCH("Wyszukiwanie"),
    SETTINGS("Ustawienia"),
    ISSUES_CATALOGUE("Wydanie - katalog wydań"),
    ISSUES_HISTORY("Wydanie - historia zakupów"),
    ISSUE_DETAILS("Wydanie - szczegóły"),
    SPLASH("SplashScreen"),
    LOGIN("Logowanie"),
    PASSWORD_REMINDER("Przypomnienie hasła"),
    REGISTRATION("Rejestracja"),
    HISTORY("Moja e-prasa"),
    MAIN_CATALOGUE("Katalog");
}
