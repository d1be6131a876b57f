package br.com.selranix.license;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Runs on the packaged jar (failsafe), whose manifest carries the pom's version. */
public class VersionIT {

	@Test
	public void getVersionReadsTheJarManifest() {
		// Failsafe must pass project.version as a system property, or this compares against null.
		assertEquals(System.getProperty("project.version"), new LicenseManagerValidator().getVersion());
	}
}
