/*
 * Serializable JavaBean holding one license record: an id, an issue date, an effective start and
 * end date, three string codes, a decimal amount, and references to a client company, a product, a
 * license type, a modality and a version. It has no logic. Each getter returns its field as stored
 * and each setter replaces it. Nothing here checks that the start date precedes the end date or
 * that any field is non-null.
 */
package br.com.selranix.license.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class License implements Serializable {

	/**
	 * Fixed value, so serialized instances stay readable while the fields remain compatible;
	 * changing it makes previously serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 6042927414548490279L;

	private Long id;

    /**
     * Date is mutable and the getters hand back the stored reference, so changing a returned date
     * changes this license too.
     */
    private Date issueDate;

    private Date endEffectiveDate;

    private Date startEffectiveDate;

    /**
     * Kept as a String, not a boolean; no set of allowed values is enforced here.
     */
    private String valid;

    private String controlNumber;

    private String serialNumber;

    /**
     * BigDecimal keeps decimal precision in arithmetic; null until set.
     */
    private BigDecimal execution;

    private Company client;
    
    private Product product;
    
    private LicenseType type;
    
    private ModalityType modality;
    
    private Version version;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public Date getEndEffectiveDate() {
		return endEffectiveDate;
	}

	public void setEndEffectiveDate(Date endEffectiveDate) {
		this.endEffectiveDate = endEffectiveDate;
	}

	public Date getStartEffectiveDate() {
		return startEffectiveDate;
	}

	public void setStartEffectiveDate(Date startEffectiveDate) {
		this.startEffectiveDate = startEffectiveDate;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}

	public String getControlNumber() {
		return controlNumber;
	}

	public void setControlNumber(String controlNumber) {
		this.controlNumber = controlNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public BigDecimal getExecution() {
		return execution;
	}

	public void setExecution(BigDecimal execution) {
		this.execution = execution;
	}

	public Company getClient() {
		return client;
	}

	public void setClient(Company client) {
		this.client = client;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public LicenseType getType() {
		return type;
	}

	public void setType(LicenseType type) {
		this.type = type;
	}

	public ModalityType getModality() {
		return modality;
	}

	public void setModality(ModalityType modality) {
		this.modality = modality;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

}
