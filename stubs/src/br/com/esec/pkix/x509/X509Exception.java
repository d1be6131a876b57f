/*
 * Stand-in for the signing SDK (package br.com.esec), which no registry serves: only the members
 * that the library calls. The calling application brings the real SDK.
 */
package br.com.esec.pkix.x509;

public class X509Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public X509Exception(Throwable cause) {
		super(cause);
	}
}
