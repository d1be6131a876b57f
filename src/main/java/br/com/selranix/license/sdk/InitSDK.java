/*
 * Installs an SDK license and registers security providers once per loaded class, before the
 * signing code is used. checkLicense does the setup only while the static loaded flag is false. It
 * adds the J128 provider, installs the embedded license, names J128 as the XML signature provider,
 * adds the J128MSCAPI and BouncyCastle providers if absent, and then sets loaded. On any failure
 * it removes J128 and throws a generic exception.
 */
package br.com.selranix.license.sdk;

import br.com.esec.j128.J128;
import br.com.esec.j128.mscapi.J128MSCAPI;
import br.com.esec.license.License;
import br.com.esec.sdk.xmldsig.SignatureXmlAbstract;
import br.com.esec.util.libs.DownloadLibs;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class InitSDK {

	private static boolean loaded = false;

	static String separator = "/";

	public static boolean checkLicense( ) throws Exception {
		
		if (!loaded) {		

			try {
				
    			// Each provider is added only when none of that name is registered, so a repeated
    			// setup does not register duplicates.
    			if ( Security.getProvider("J128") == null) {
    				Security.addProvider(new J128());
    			}
    			
				String licenseData = "AAABMiNlLVNlYyBQcm9kdWN0IExpY2Vuc2UNCiSUtBNiOlFgXXT1RUAhOhG7KxE0AGAVAKWqVRXhRZkvWB9sBFXkwV3GAgheWg83CMREF2rpIy0OlGiqVjV7K7RPZoI7AUhtjNDBAkItlUI8yY6glP5egLJoRWryoMOnKj1HLIxWUDHXt66POrlpCb5jXZMJQ72plO0MhAvqPkP2E2TSLqF5IOxaC6m5HYe6r6CnDPDsjvEgm1gkamVPCSA6rQKqQ4Kmz2PpWIMvL7n8FCdqGEIcfaJQhbSvte1sJSbhrNAnFX4SUTtIBHEqANqCUuXAHZQvJaJ3Jc8aAPZcCIPxYK2qDZ1UPTM4OEOvvlNdFGd7BHMqfJ0xMTNxSe8yQBgol382lrMynW5mZJVqLtQgAZFFB9gIDdKLVAOA3RcrMPgMChZaS/zZJRFf+qCLbbvDjxzIDsf9ZiSyONPxt3IUnT0ZY9mYuCM8IuLuOC+YkL9oDeLy8R7uvTw8JSrfy1IuwTZGNfq0cz3z8dQ07oT9o3dKurYog9KbmcmE71m39TDBdz7MrNpgNcqeLXbJdz6GSqDRHAFxaJ33wjFvKKvsJ1cKjHg6nBkNzwmwS4a1+BaGwFKmHsiqeDiEfwcJqI/KQve8smIZQ0ybsFgbYFasPiwgXvWHDWfOXwG+x4KIP3K9x/v6h0qTYrwc81j5ChnqX1LWGn7avPRkvFy3dMZByUCME42wV59gbsm30xX6Y3qSw9yPGa+tAeJV";
				String licenseOwner = "Acme Autoridade Exemplo, Uso Interno";

				DownloadLibs.setCheckInstallation(false);
                 
				License.addLicense( licenseOwner , licenseData);
				SignatureXmlAbstract.setProvider("J128");

				if ( Security.getProvider("J128MSCAPI") == null) {
					Security.addProvider( new J128MSCAPI());
				}
				
				//Add BouncyCastleProvider
				if (Security.getProvider("BC") == null) {
					Security.addProvider(new BouncyCastleProvider());
				}
			    
			    // Set only after every step succeeds, so a failed call leaves loaded false and the
			    // next call retries the whole setup.
			    loaded = true;
				
			} catch (Exception e) {
				String msg = "Erro na validacao da licenca do SDK.";
				Security.removeProvider("J128");
				// The caught exception is not attached, so callers see only this message.
				throw new Exception(msg);
			}

		}

		return loaded;
	}

}
