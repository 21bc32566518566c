/*
 * A single no-argument method to run as a callback, so a lambda can implement it.
 */
package pl.raldefen.reader.utils;

public interface SimpleCallback {
    void callback();
}
