package pl.raldefen.reader.connection;

/**
 * The HTTP methods the app's requests use.
 */
public enum HttpMethod {
    GET("GET"),
    POST("POST");

    private final String name;

    HttpMethod(String name) {
        this.name = name;
    }

    /**
     * The method's name as HttpURLConnection.setRequestMethod takes it.
     */
    public String getName() {
        return name;
    }
}
