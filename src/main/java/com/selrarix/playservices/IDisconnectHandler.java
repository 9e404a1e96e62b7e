/*
 * Callback invoked when a connection reports it has disconnected.
 */
package com.selrarix.playservices;

interface IDisconnectHandler
{
	void onDisconnected();
}
