package br.com.selranix.license.model;

import java.io.Serializable;

/**
 * The licensed product; its id is compared with the one the caller asks for.
 */
public class Product implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	/**
	 * The tests show that a request for "07" does not match id 7.
	 */
	public Long getId() {
		return id;
	}
}
