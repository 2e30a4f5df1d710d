/*
 * Stand-in for the old JSSE provider class, which this JDK no longer has. It bears the name of the
 * built-in JSSE provider, so registering it adds nothing and TLS stays with the JDK.
 */
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider {

	public Provider() {
		super("SunJSSE", 1.0, "Stand-in for the old JSSE provider class");
	}
}
