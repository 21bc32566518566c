/*
 * Delivers one boolean outcome through result, so a lambda can implement it.
 */
package pl.raldefen.reader.utils;

public interface SimpleResultInterface {
    void result(boolean result);
}
