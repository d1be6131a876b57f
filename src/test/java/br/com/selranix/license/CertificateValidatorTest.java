/*
 * Checks that CertificateValidator.validaCert consults the CRLs of the tests' own chain. A
 * loopback HttpServer, passed in as the HTTP proxy, answers each request with the classpath
 * resource named by the request path. It swaps in whichever resource intermediateCrl names for the
 * intermediate CA's CRL. One signer is validated three times: it passes with the good CRL, fails
 * with "cert-not-trusted" with the revoked CRL, and is rejected when no proxy is given.
 */
package br.com.selranix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.selranix.license.model.Proxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CertificateValidatorTest {

	/**
	 * Created before and stopped after each test, on a fresh port each time.
	 */
	private HttpServer server;
	/** The CRL served for the intermediate CA, by the name its certificate's distribution point gives. */
	private String intermediateCrl;

	/** Serves the CRLs of the tests' own chain on loopback, as the HTTP proxy that the certificates' CRL host is reached through. */
	@Before
	public void startCrlServer() throws Exception {
		// Port 0 lets the system choose a free port, read back through getAddress to build the
		// Proxy; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				// Only the path of the requested URL is used, so any path but /intermediate.crl is
				// served as the resource of the same name.
				byte[] crl = readResource(path.equals("/intermediate.crl") ? intermediateCrl : path);
				// A positive length fixes the Content-Length; an empty resource would give 0,
				// which HttpServer takes as chunked encoding.
				exchange.sendResponseHeaders(200, crl.length);
				exchange.getResponseBody().write(crl);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopCrlServer() {
		server.stop(0);
	}

	@Test
	public void revocationIsCheckedWithTheCrlsOfTheChain() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(getClass().getResourceAsStream("/test-signers.p12"), "test".toCharArray());
		X509Certificate signer = (X509Certificate) keys.getCertificate("signer");
		Proxy proxy = new Proxy(server.getAddress().getHostString(), server.getAddress().getPort());

		// The handler reads intermediateCrl at request time, so setting it before each call
		// chooses the CRL that call downloads.
		intermediateCrl = "/intermediate.crl";
		assertTrue(new CertificateValidator().validaCert(signer, true, false, null, proxy));

		intermediateCrl = "/intermediate-revoked.crl";
		// A new validator per call keeps the message read back by getInfosLicense tied to this
		// call alone.
		CertificateValidator revoked = new CertificateValidator();
		assertFalse(revoked.validaCert(signer, true, false, null, proxy));
		assertEquals("cert-not-trusted", revoked.getInfosLicense());

		intermediateCrl = "/intermediate.crl";
		// Without the proxy the CRL requests never reach the test server, and the same signer is
		// rejected.
		assertFalse(new CertificateValidator().validaCert(signer, true, false, null, null));
	}

	private static byte[] readResource(String name) throws java.io.IOException {
		try {
			return Files.readAllBytes(Paths.get(CertificateValidatorTest.class.getResource(name).toURI()));
		} catch (URISyntaxException e) {
			throw new java.io.IOException(e);
		}
	}
}
