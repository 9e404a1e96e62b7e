/*
 * Contract for a source of an authentication token.
 */
package com.selrarix.playservices;

public interface IAuthenticator {
	String getAuthenticationToken();
    void authenticate();
}
