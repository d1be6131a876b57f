package br.com.selranix.license.model;

import java.io.Serializable;

/**
 * The licensed product version.
 */
public class Version implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String number;

	/**
	 * Such as "2.3"; only major.minor are compared.
	 */
	public String getNumber() {
		// For example, licence "2.3.1" accepts a request for "2.3.7" but not "2.4".
		return number;
	}
}
