package br.com.selranix.license.model;

import java.io.Serializable;

/**
 * The HTTP proxy through which certificate revocation lists are fetched.
 */
public class Proxy implements Serializable {

	private static final long serialVersionUID = 1L;

	private String host;

	private int port;

	/**
	 * No check here. A port outside 0 to 65535 makes InetSocketAddress throw when a CRL is
	 * fetched.
	 */
	public Proxy(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
