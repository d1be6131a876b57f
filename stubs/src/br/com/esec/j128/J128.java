/*
 * Stand-in for the signing SDK (package br.com.esec), which no registry serves: only the members
 * that the library calls. The calling application brings the real SDK.
 */
package br.com.esec.j128;

import java.security.Provider;

/**
 * Registered under the name "J128"; it offers no algorithm, the JDK's own providers do the work.
 */
public class J128 extends Provider {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("deprecation")
	public J128() {
		super("J128", 1.0, "Stand-in for the SDK's J128 provider");
	}
}
