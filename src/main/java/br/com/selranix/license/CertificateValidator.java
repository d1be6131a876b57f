/*
 * Checks that an X.509 certificate chains up to a fixed trust anchor bundled on the classpath.
 * validaCert reads and Base64-decodes the bundled chain resource and splits it into certificates.
 * It takes the last one as the anchor, and the rest, together with the certificate under test, as
 * candidates. valida then picks the validation date and calls validateChain, which builds a PKIX
 * path with getSortedChain and validates it, optionally against CRLs gathered by getCRLs. The
 * outcome and the first error text are kept in the instance fields certificateValid and
 * infosLicense, so getInfosLicense is meaningful only after validaCert has run.
 */
package br.com.selranix.license;

import br.com.selranix.license.model.Proxy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateValidator {
	
	static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Result of the last validaCert call; it starts false, so a fresh instance that hits an
	 * exception before valida runs reports invalid.
	 */
	private boolean certificateValid = false;
	/**
	 * Text of the first chain error or of the exception caught in validaCert; it may be a message
	 * key such as cert-not-trusted, which callers can look up.
	 */
	private String infosLicense = "";
	private static final Logger logger = LoggerFactory.getLogger(CertificateValidator.class);
	
	/**
	 * Returns true only when validateChain reports no errors. validaCRL turns on revocation
	 * checking with CRLs for every certificate in the candidate list. validaDtExpiracao selects
	 * whether the chain is checked at dataDeEmissaoDaLicenca (true) or at the current time
	 * (false). Any exception is caught and its message stored in infosLicense.
	 */
	public 	boolean validaCert(X509Certificate cert, boolean validaCRL, boolean validaDtExpiracao, Date dataDeEmissaoDaLicenca, Proxy proxy){
        String caminhoArquivoCadeia = "/certCadeia64.dat";
		InputStream is = null;

		ArrayList<X509Certificate> cadeiaConfianca = new ArrayList<X509Certificate>();
		X509Certificate certfinal = null;

		try {
			is = getClass().getResourceAsStream(caminhoArquivoCadeia);
			// Without the resource there is no anchor, so this throws and the catch below records
			// the message.
			if (is == null) throw new NullPointerException("Nao foi possivel recuperar a cadeia de confianca");

			String certCadeia64 = stream2String(is);
			logger.info("Verificando a cadeia");
			
			//Decodifica o certificado Base 64 da Cadeia
			byte[] certB64 = Base64.decodeBase64(certCadeia64.getBytes());
			// The decoded resource is text holding several certificates separated by the literal
			// string new; each piece is parsed by decodeCert.
			String cadeiaTextoPlano = new String(certB64);

			X509Certificate certCa;
			String[] trechos;
			int tamDeCerts = 0;
			trechos = cadeiaTextoPlano.split("new");
			tamDeCerts = trechos.length;
			// The certificate under test goes first in the candidate list, so getCRLs also fetches
			// a CRL for it.
			cadeiaConfianca.add(cert);
			// The last certificate of the file is used as the trust anchor
			for (int j = 0; j < trechos.length; j++) {
				String certCa64 = trechos[j].trim();
				certCa = decodeCert(certCa64);
				// With pieces A, B, C the list becomes [cert, A, B] and C becomes the trust
				// anchor; with a single piece the list holds only cert and that piece is the
				// anchor.
				if(tamDeCerts == 0) {
					certfinal = certCa;
				} else if (j == tamDeCerts - 1) {
					certfinal =  certCa;
				} else {
					cadeiaConfianca.add(certCa);
				}
			}
			certificateValid = valida(cadeiaConfianca, certfinal, cert, validaCRL, validaDtExpiracao, dataDeEmissaoDaLicenca,proxy);
		} catch (Exception e) {
			infosLicense = "Problema ao verificar a cadeia do certificado";
			if ( e.getMessage() != null )
				infosLicense +=  ": " + e.getMessage();
			logger.error(infosLicense);
		}
		return certificateValid;
	}

	/**
	 * Base64-decodes the text first and parses the resulting bytes as one X.509 certificate;
	 * decodeCert instead hands the text bytes straight to the factory.
	 */
	public X509Certificate decodeCert64(String certCa64) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		byte[] certCaBin = Base64.decodeBase64(certCa64);
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certCaBin));
	}

	public X509Certificate decodeCert(String certCa64) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		// No decoding here, so the text must already be in a form the X.509 factory accepts on its
		// own, such as a PEM block.
		byte[] certCaBin = certCa64.getBytes();
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certCaBin));
	}

	/**
	 * Builds a PKIX path from cert to the single trust anchor using the certificates in certs.
	 * Revocation is off here so a path can be built without CRLs; revocation is checked later by
	 * validateChain. A null dtValidacao means the current time. Throws CertPathBuilderException
	 * when no path can be built.
	 */
	private CertPath getSortedChain(CertStore certs, X509Certificate cert, TrustAnchor trust, Date dtValidacao)
			throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchProviderException,
			CertPathBuilderException {

		X509CertSelector sel = new X509CertSelector();

		sel.setCertificate(cert);
//		OID 2.5.29.19 - Basic Constraints Extension; -2 matches end-entity certificates only
		sel.setBasicConstraints(-2);

		PKIXBuilderParameters params = new PKIXBuilderParameters(Collections
				.singleton(trust), sel);
		params.setRevocationEnabled(false);
		params.addCertStore(certs);
		params.setDate(dtValidacao);

		CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
		PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder
				.build(params);

		return result.getCertPath();
	}

	/**
	 * Returns an empty list when the path validates. Otherwise it returns one entry describing the
	 * failure: the key cert-not-trusted for build or validation failures, or a text message for
	 * provider and algorithm problems. The path is built first and then validated against the same
	 * anchor, so a certificate that cannot be chained and one that fails validation both produce
	 * cert-not-trusted.
	 */
	public List<String> validateChain(ArrayList<X509Certificate> cadeiaConfianca, X509Certificate certClient, X509Certificate certfinal, Boolean validaCRL, Date dtValidacao, Proxy proxy) 
	{
		List<String> errors = new ArrayList<String>();

		try {

			// The final certificate of the chain acts as the trust anchor
			TrustAnchor trust = new TrustAnchor(certfinal, null);

			CertStore cs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(cadeiaConfianca));
			CertPath cp = getSortedChain(cs, certClient, trust, dtValidacao);

			// Initialize parameters to PKIX validation algorithm
			PKIXParameters params = new PKIXParameters(Collections.singleton(trust));

			params.setExplicitPolicyRequired(false);
			params.setRevocationEnabled(validaCRL); // Enable CRL checking when requested

			// A null date makes PKIX use the current time, which is what valida passes when
			// validation is not tied to the license issue date.
			if(dtValidacao == null)
				params.setDate(null);
			else
				params.setDate(dtValidacao);

			// CRLs used for the revocation check
			if (validaCRL) {
				// The certificate store is replaced by a store holding only CRLs; the path is
				// already built, so validation needs no further certificates.
				cs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(getCRLs(cadeiaConfianca, proxy)));
			}
			
			List<CertStore> cslist = new Vector<CertStore>();
			cslist.add(cs);
			params.setCertStores(cslist);

			// Apply PKIX verification procedure
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
				validator.validate(cp, params);
				
			} catch (NoSuchProviderException e1) {
				errors.add("Erro ao instanciar provider! " + e1.getMessage());
				logger.error("Erro ao instanciar provider!", e1);
			} catch (CertPathBuilderException e1) {
				errors.add("cert-not-trusted");
				logger.error("Certificado não confiável: ", e1);
			} catch (InvalidAlgorithmParameterException e2) {
				errors.add("Algoritmo invalido! " + e2.getMessage());
				logger.error("Algoritmo invalido!", e2);
			} catch (NoSuchAlgorithmException e3) {
				errors.add("Algoritmo invalido! " + e3.getMessage());
				logger.error("Algoritmo invalido!", e3);
		} catch (CertPathValidatorException e) {
			errors.add("cert-not-trusted");
			logger.error("Erro ao validar a cadeia!", e);
		}

		return errors;
	}

	/**
	 * Collects one CRL per certificate, in list order, by asking a CRLLocator configured with the
	 * proxy.
	 */
	private static ArrayList<X509CRL> getCRLs(ArrayList<X509Certificate> certificates, Proxy proxy) {
		ArrayList<X509CRL> crls = new ArrayList<X509CRL>();

		for (X509Certificate x509Certificate : certificates) {
			crls.add(new CRLLocator(x509Certificate, proxy).getCRL());
		}

		return crls;
	}
	
	/**
	 * Joins all lines read as UTF-8 with the line breaks removed, which keeps wrapped Base64
	 * decodable. It closes the stream even if reading fails; a null stream yields an empty string.
	 */
	private  String stream2String(InputStream is) throws IOException {
		String string;
		if (is != null) {
			StringBuilder writer = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					writer.append(line);
				}
			} finally {
				is.close();
			}
			string = writer.toString();
		} else {
			string = "";
		}
		return string;
	}	
	
	/**
	 * Validates at dataDeEmissaoDaLicenca when validaDtExpiracao is set and at the current time
	 * otherwise. Only the first error is kept: it becomes infosLicense and turns the result false.
	 * With no errors the result is true and infosLicense is left as it was.
	 */
	private boolean valida(ArrayList<X509Certificate> cadeiaConfianca, X509Certificate certfinal, X509Certificate cert, boolean validaCRL, boolean validaDtExpiracao, Date dataDeEmissaoDaLicenca,  Proxy proxy){
		Date dataParaValidacaoDaCadeia = null;
		if(validaDtExpiracao){
			dataParaValidacaoDaCadeia = dataDeEmissaoDaLicenca;
		}
		
		List<String> errors = validateChain(cadeiaConfianca, cert, certfinal, validaCRL,  dataParaValidacaoDaCadeia, proxy);
		
		certificateValid = true;
		if (errors.size() > 0) {
			Iterator<String> it = errors.iterator();
			if (it.hasNext()) {
				String s = it.next();
				infosLicense = s;
				logger.info("Erro: " + s );
				certificateValid = false;
			}
		}
		
		return certificateValid;
	}
	
	public String getInfosLicense() {
		return infosLicense;
	}
}
