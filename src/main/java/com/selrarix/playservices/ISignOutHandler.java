/*
 * Callback asked to sign out, given an integer status value.
 */
package com.selrarix.playservices;

interface ISignOutHandler
{
	void signOut(int status);
}
