/*
 * Stand-in for the signing SDK (package br.com.esec), which no registry serves: only the members
 * that the library calls. The calling application brings the real SDK.
 */
package br.com.esec.sdk.xmldsig;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Verifies each ds:Signature of a document with the key of the certificate in its own KeyInfo.
 */
public class XMLSignatureVerifier {

	private final Document document;

	public XMLSignatureVerifier(Document document) {
		this.document = document;
	}

	public List<VerificationResult> verify() throws Exception {
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		List<VerificationResult> results = new ArrayList<VerificationResult>();
		for (int i = 0; i < signatures.getLength(); i++) {
			CertificateKeySelector selector = new CertificateKeySelector();
			DOMValidateContext context = new DOMValidateContext(selector, signatures.item(i));
			boolean ok = factory.unmarshalXMLSignature(context).validate(context);
			results.add(new VerificationResult(ok, selector.certificate));
		}
		return results;
	}

	private static class CertificateKeySelector extends KeySelector {

		private X509Certificate certificate;

		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
				throws KeySelectorException {
			if (keyInfo != null) {
				for (Object info : keyInfo.getContent()) {
					if (info instanceof X509Data) {
						for (Object data : ((X509Data) info).getContent()) {
							if (data instanceof X509Certificate) {
								certificate = (X509Certificate) data;
								final Key key = certificate.getPublicKey();
								return new KeySelectorResult() {
									public Key getKey() {
										return key;
									}
								};
							}
						}
					}
				}
			}
			throw new KeySelectorException("No X509 certificate in KeyInfo");
		}
	}
}
