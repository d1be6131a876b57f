/*
 * Stand-in for the signing SDK (package br.com.esec), which no registry serves: only the members
 * that the library calls. The calling application brings the real SDK.
 */
package br.com.esec.util.libs;

public class DownloadLibs {

	private static boolean checkInstallation = true;

	public static void setCheckInstallation(boolean checkInstallation) {
		DownloadLibs.checkInstallation = checkInstallation;
	}
}
