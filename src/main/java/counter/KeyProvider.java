/*
 * Common contract letting each scope enum supply its string key.
 */
package counter;

public interface KeyProvider {
    String getKey();
}
