/*
 * Declares one method that returns a token value as a string.
 */
package app.token;

public interface TokenProvider {

    public String getValue();
}
