package br.com.selranix.license.model;

import java.io.Serializable;

/**
 * How the product is licensed, as read from the license file.
 */
public class ModalityType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A licence file without a modality fails validation as a whole.
	 */
	private Long id;

	private String description;
}
