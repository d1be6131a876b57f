/*
 * Stand-in for the signing SDK (package br.com.esec), which no registry serves: only the members
 * that the library calls. The calling application brings the real SDK.
 */
package br.com.esec.sdk.xmldsig;

import java.security.cert.X509Certificate;

public class VerificationResult {

	private final boolean signatureOk;
	private final X509Certificate signerCert;

	VerificationResult(boolean signatureOk, X509Certificate signerCert) {
		this.signatureOk = signatureOk;
		this.signerCert = signerCert;
	}

	public boolean isSignatureOk() {
		return signatureOk;
	}

	public X509Certificate getSignerCert() {
		return signerCert;
	}
}
