/*
 * Holds the activity request codes that result handlers compare against; they must stay distinct,
 * because PlayServices forwards every result to several services.
 */
package com.selrarix.playservices;

public class RequestCodes
{
	public static final int REQUEST_GOOGLE_SIGN_IN           = 2001;
	public static final int REQUEST_RESOLVE_CONNECTION_ERROR = 42000;
	public static final int REQUEST_RESOLVE_AVAILABILITY_ERROR = 42001;
	public static final int REQUEST_GOOGLE_OAUTH_TOKEN       = 42100;
	public static final int REQUEST_BUY                      = 42200;
	public static final int REQUEST_ACHIEVEMENTS             = 42300;
	public static final int REQUEST_CODE_RECORD_VIDEO        = 42400;
}
