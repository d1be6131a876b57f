package br.com.selranix.license.model;

import java.io.Serializable;

/**
 * The licensed client, as read from the license file.
 */
public class Company implements Serializable {

	/**
	 * Kept fixed so serialized forms stay readable across compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;
}
