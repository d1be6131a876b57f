/*
 * Stand-in for the signing SDK (package br.com.esec), which no registry serves: only the members
 * that the library calls. The calling application brings the real SDK.
 */
package br.com.esec.sdk.xmldsig;

public abstract class SignatureXmlAbstract {

	private static String provider;

	public static void setProvider(String provider) {
		SignatureXmlAbstract.provider = provider;
	}
}
