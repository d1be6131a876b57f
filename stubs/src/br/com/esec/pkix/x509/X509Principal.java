/*
 * Stand-in for the signing SDK (package br.com.esec), which no registry serves: only the members
 * that the library calls. The calling application brings the real SDK.
 */
package br.com.esec.pkix.x509;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X509Principal {

	public static final String COMMON_NAME = "CN";

	private final X500Principal principal;

	X509Principal(X500Principal principal) {
		this.principal = principal;
	}

	/**
	 * The value of an attribute of the given type, such as the CN, or null when the name has none.
	 */
	public String getFirst(String type) {
		try {
			for (Rdn rdn : new LdapName(principal.getName()).getRdns())
				if (rdn.getType().equalsIgnoreCase(type))
					return rdn.getValue().toString();
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException(e);
		}
		return null;
	}
}
