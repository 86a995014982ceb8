// Stand-in for the PlayHaven SDK (an ad and monetisation service, not served). No server: a
// request's send() records what it would send, in the class's list "sent".
package com.playhaven.src.common;

public class PHConfig {
	public static String token;
	public static String secret;
}
