/*
 * Chooses whether a getter reloads a linked object or reuses it.
 */
package co.prisator.common.models;

public enum ModelGet {
    QUERY,
    CACHED
}
