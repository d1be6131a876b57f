/*
 * Stand-in for the signing SDK (package br.com.esec), which no registry serves: only the members
 * that the library calls. The calling application brings the real SDK.
 */
package br.com.esec.pkix.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509CertificateImpl {

	private final X509Certificate certificate;

	public X509CertificateImpl(byte[] encoded) throws X509Exception {
		try {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(encoded));
		} catch (CertificateException e) {
			throw new X509Exception(e);
		}
	}

	public X509Principal getSubject() {
		return new X509Principal(certificate.getSubjectX500Principal());
	}

	public X509Principal getIssuer() {
		return new X509Principal(certificate.getIssuerX500Principal());
	}
}
