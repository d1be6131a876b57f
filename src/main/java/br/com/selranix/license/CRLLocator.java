/*
 * Fetches the CRL for a certificate. getCRL unwraps the certificate's CRL distribution points
 * extension and walks each full-name URI in order. It hands the first one starting with "http" to
 * download. download opens a connection, through an HTTP proxy when proxy is non-null, and parses
 * the response as an X.509 CRL. A URI that fails is logged and the next one is tried; when no URI
 * yields a CRL, getCRL logs the subject and returns null.
 */
package br.com.selranix.license;

import br.com.selranix.license.model.Proxy;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the CRL that a certificate's CRL distribution point names over HTTP, through the proxy
 * when one is given, else directly.
 */
public class CRLLocator {

	private X509Certificate cert;
	/**
	 * Null means connect without an explicit proxy; otherwise only its host and port are used.
	 */
	private Proxy proxy;
	private static final Logger logger = LoggerFactory.getLogger(CRLLocator.class);

	public CRLLocator(X509Certificate cert, Proxy proxy) {
		this.cert = cert;
		this.proxy = proxy;
	}

	/**
	 * Returns the CRL of the first HTTP distribution point that serves one, or null (logged) when
	 * none can be had.
	 */
	public X509CRL getCRL() {
		byte[] extension = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (extension != null) {
			// getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the octets
			// are unwrapped before the CRLDistPoint sequence is parsed.
			for (DistributionPoint dp : CRLDistPoint.getInstance(ASN1OctetString.getInstance(extension).getOctets()).getDistributionPoints()) {
				DistributionPointName name = dp.getDistributionPoint();
				// Points given relative to the CRL issuer, or with no name at all, carry no URI
				// and are passed over.
				if (name == null || name.getType() != DistributionPointName.FULL_NAME)
					continue;
				for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
					// Only URI entries are tried; directory names and other general names are
					// skipped.
					if (gn.getTagNo() != GeneralName.uniformResourceIdentifier)
						continue;
					String url = ASN1IA5String.getInstance(gn.getName()).getString();
					try {
						// Non-HTTP URIs such as LDAP are skipped; the prefix test also accepts
						// "https".
						if (url.startsWith("http"))
							return download(url);
					} catch (Exception e) {
						// Catching per URI lets a dead or malformed distribution point fall
						// through to the next one instead of ending the search.
						logger.error("Nao foi possivel obter a LCR em " + url + ": " + e);
					}
				}
			}
		}
		logger.error("Nenhuma LCR obtida para " + cert.getSubjectX500Principal());
		return null;
	}

	private X509CRL download(String url) throws Exception {
		URL location = new URL(url);
		// With no proxy, openConnection() applies the JVM's default proxy selection.
		URLConnection connection = proxy == null ? location.openConnection()
				: location.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
		InputStream in = connection.getInputStream();
		try {
			return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		} finally {
			// The stream is closed even when parsing fails, and the exception still reaches
			// getCRL.
			in.close();
		}
	}
}
