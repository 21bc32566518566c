/*
 * Stand-in for SwipyRefreshLayoutDirection of the SwipyRefreshLayout library
 * (com.omadahealth.github.swipyrefreshlayout), which is not served here. The app pulls only from
 * the bottom, so BOTTOM is the only direction kept.
 */
package com.omadahealth.github.swipyrefreshlayout.library;

/**
 * Edge of the list from which a pull starts a refresh.
 */
public enum SwipyRefreshLayoutDirection {
    /**
     * Pulling up past the end of the list.
     */
    BOTTOM
}
