/*
 * Two-state enum, IDLE or LOADING, with no other data.
 */
package campaign;

public enum LoadState {
    IDLE,
    LOADING
}
