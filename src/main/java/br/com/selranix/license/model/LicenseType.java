package br.com.selranix.license.model;

import java.io.Serializable;

/**
 * Temporary or permanent; the ids of both come from the message bundle.
 */
public class LicenseType implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String description;

	/**
	 * In the tests' licences, id 2 is permanent and 1 temporary.
	 */
	public Long getId() {
		return id;
	}
}
