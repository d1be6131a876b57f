/*
 * Stand-in for the signing SDK (package br.com.esec), which no registry serves: only the members
 * that the library calls. The calling application brings the real SDK.
 */
package br.com.esec.license;

import java.security.GeneralSecurityException;

public class License {

	/**
	 * The stand-in cannot check the SDK's licence, so it refuses every one.
	 */
	public static void addLicense(String owner, String data) throws GeneralSecurityException {
		throw new GeneralSecurityException("SDK licence not accepted by the stand-in: " + owner);
	}
}
