/*
 * Decides whether a license XML file is valid for a given product and version, recording
 * user-facing messages along the way. validate loads the pt_BR message bundle, resolves the file
 * path and deserializes the XML into a License with loadLicense. checkLicense then verifies the
 * XML signature and hands the signer certificate to CertificateValidator. After that, validate
 * checks required fields, product id, major.minor version and, for temporary licenses, the
 * effective date range. Messages accumulate in hmMessages keyed by message name, with the key info
 * holding the latest summary; hmMessages and the bundle are created by validate, so checkLicense
 * and getHmMessages depend on it having run.
 */
package br.com.selranix.license;

import br.com.selranix.license.exception.ServiceException;
import br.com.selranix.license.model.License;
import br.com.selranix.license.model.Proxy;
import br.com.selranix.license.sdk.InitSDK;
import br.com.selranix.license.util.VersionImplementation;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;
import br.com.esec.pkix.x509.X509Principal;
import br.com.esec.sdk.xmldsig.VerificationResult;
import br.com.esec.sdk.xmldsig.XMLSignatureVerifier;
import br.com.esec.sdk.xmldsig.XMLUtil;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Document;

public class LicenseManagerValidator {
	/**
	 * Separator used to turn the package name into a classpath resource path for the bundle.
	 */
	private String separator = "/";
	private HashMap<String, String> hmMessages;
	private ResourceBundle rb = null;
	private String fileNameMessages = "messages";
	private String infosLicense = "";
	/**
	 * When true, the signer chain is also checked against CRLs; off by default.
	 */
	private boolean validaCRL = false;
	/**
	 * When true (the default), the signer chain is validated at the license issue date rather than
	 * the current time.
	 */
	private boolean validaExpiracaoCertificado = true;
	
	/**
	 * Read by logParams to pick the logger level: INFO when true, ERROR otherwise.
	 */
	private static boolean geraLog = false;
	private static String logFileName = "/license-manager-validator.log";
	private static String logDir = "/logs";
	private static String patternLayout = "[%-5p] %d{dd MMM HH:mm:ss} [%t] %c - %m%n";
	private static Locale ptBR = new Locale("pt", "BR");
	private static final Logger logger = Logger.getLogger(LicenseManagerValidator.class);
		
	public Boolean validate(String licensePath, String product, String productVersion) 
		throws ServiceException 
	{
		return validate(licensePath, product, productVersion, null);
	}
		
	/**
	 * Returns false when the license cannot be loaded, its signature or signer chain fails, a
	 * required field is missing, the product or major.minor version differs, or a temporary
	 * license is outside its dates. The signature and field failures return at once. The remaining
	 * checks all run so every mismatch adds its own message, and info ends up holding the message
	 * of the last failing one.
	 */
	public Boolean validate(String licensePath, String product, String productVersion, Proxy proxy) 
			throws ServiceException 
	{
		logger.info("   #############  BEGIN  ###############  ");
		logger.info("Validator Iniciou");
		logger.info("licenseInfo: " + licensePath);
		logger.info("Valida CRL: " + this.isValidaCRL());
		logger.info("Valida Expiracao Certificado: " + this.isValidaExpiracaoCertificado());
		
		hmMessages = new HashMap<String, String>();
		
		// needs to load the properties file with messages
		getResourceBundle();
		
		String licenseWith = "";

		// A directory is accepted too, with the file name taken from the license-file-name entry
		// of the bundle.
		if ((new File(licensePath)).isDirectory())
			licensePath = licensePath + File.separator + getMessage("license-file-name");

		logger.info("Arquivo de licença: " + licensePath);
		License license = loadLicense(licensePath); 

		boolean valid = true;

		if (license != null) {
			boolean signed = checkLicense(licensePath, license, proxy);
			if ( !signed ){
				this.addMessage("info", this.infosLicense);
				this.addMessage("license-signed-fail", this.infosLicense);
				
				logger.info(this.infosLicense);
				logger.info("  ##############  END WITH PROBLEMS #############  ");
				return false;
			}else{
				logger.info("Licenca assinada com certificado Valido");
			}

			// These fields are dereferenced below, so a license missing any of them is rejected
			// before those calls.
			if ((license.getType() == null) || (license.getProduct() == null) || (license.getVersion() == null) || (license.getModality() == null) || (license.getClient() == null))  {
				valid = false;

				this.addMessage("info", this.getMessage("license-fail"));
				logger.info(this.getMessage("license-fail"));
				logger.info("  ##############  END WITH PROBLEMS #############  ");
				return false;
			}

			if (!(license.getProduct().getId().toString().equals(product))) {
				valid = false;

				this.addMessage("product");
				this.addMessage("info", this.getMessage("product"));
			}

			// Only the first two parts are compared: product 2.1.7 matches license 2.1.0 but not
			// 2.2.0. A version with no dot throws ArrayIndexOutOfBoundsException.
			String[] productVersionParts = productVersion.split("\\.");
			String productMajorMinor = productVersionParts[0] + "." + productVersionParts[1];
			String[] licenseVersionParts = license.getVersion().getNumber().split("\\.");

			if (!productMajorMinor.equals(licenseVersionParts[0] + "." + licenseVersionParts[1])) {
				valid = false;

				this.addMessage("version");
				this.addMessage("info", this.getMessage("version"));
			}

			// The type ids come from the bundle; a missing entry gives an empty string here and
			// parseInt throws NumberFormatException, which propagates to the caller.
			int licenseTypeTemp = Integer.parseInt(getMessage("license-type-temp"));
			int licenseTypePerm = Integer.parseInt(getMessage("license-type-perm"));

			if (license.getType().getId().longValue() == licenseTypeTemp) {
				GregorianCalendar now = new GregorianCalendar();
				GregorianCalendar start = new GregorianCalendar();
				GregorianCalendar end = new GregorianCalendar();

				start.setTime(license.getStartEffectiveDate());
				end.setTime(license.getEndEffectiveDate());

				// A temporary license is checked against the current time: before the start date
				// gives valid-before and after the end date gives valid-after, so a moment equal
				// to either boundary still passes.
				if ((now.before(start))) {
					valid = false;

					this.addMessage("valid-before");
					this.addMessage("info", this.getMessage("valid-before"));
				}

				if (now.after(end)) {
					valid = false;

					this.addMessage("valid-after");
					this.addMessage("info", this.getMessage("valid-after"));
				}

				// Set even when the date checks failed; it is only added to the messages when the
				// license is valid.
				infosLicense = getMessage("license-temp");
			}

			if (license.getType().getId().longValue() == licenseTypePerm)
				infosLicense = getMessage("license-perm");
		} else {
			valid = false;
		}

		// A valid temporary license produces, for example, the license-temp text followed by a
		// comma and the license-valid-ok text.
		if(valid){
			if (infosLicense.length() > 0)
				infosLicense += ", ";
			
			infosLicense += getMessage("license-valid-ok");
			
			this.addMessage("info", infosLicense);
			
			logger.info(infosLicense);
			logger.info("  ##############  END  #############  ");
		}
		
		return valid;
	}	
	
	/**
	 * Redirects this class's log4j output to a single file, overwritten on each call. It strips
	 * URL and jar prefixes from path and cuts it before WEB-INF/lib, then before the last webapps
	 * and the last slash, writing under that directory's logs folder. If WEB-INF/lib is absent the
	 * cut leaves an empty string and the webapps cut then throws. The working directory is then
	 * used instead, with its logs folder created if needed.
	 */
	public static void logParams(String path) {
		
        path = path.replaceAll("%20", " ");
        String pathOrig = path;
        
        System.out.println("Trying:"+path);
        String aux = pathOrig.replaceFirst("file:/","");
		aux = aux.replaceFirst("jar:","");
		
        aux = aux.substring(0, pathOrig.indexOf("WEB-INF/lib")+1);
         
        try{
        	aux = aux.substring(0, aux.lastIndexOf("webapps"));
            aux = aux.substring(0, aux.lastIndexOf("/"));
        }catch (Exception e) {
			aux = System.getProperty("user.dir");
			String _logDir = aux + LicenseManagerValidator.logDir;
			File cd = new File(_logDir);
	        if (!cd.exists()) 
	        	cd.mkdir();
		}
        
        
        PatternLayout pl = new PatternLayout(patternLayout);
		logger.removeAllAppenders();
		FileAppender fileAppender = null;
		try{
			fileAppender = new FileAppender(pl, aux + logDir + logFileName, false);
		}catch (Exception e) {
			System.out.println("Problema ao criar o arquivo de log em\n" + aux + logDir + logFileName);
			e.printStackTrace();
		}
		logger.addAppender(fileAppender);
		
     	// Set after the appender, so validate's INFO lines reach the file only when geraLog was
     	// true at this call.
     	if(geraLog)
    		logger.setLevel(Level.INFO);
    	else
    		logger.setLevel(Level.ERROR);

		logger.info("PathOrig: " + pathOrig);
		logger.info("Path: " + aux);
	}
	 
	/**
	 * Prints cd and, recursively, every entry below it, marking directories and files.
	 */
	public void listar(File cd, int identacao){  
	  
        if(cd.isDirectory()){
                System.out.print("+ Dir: ");
                System.out.println(cd.getName());
                File[] conteudo = cd.listFiles();
                for (int i = 0; i < conteudo.length; i++) {
                	listar(conteudo[i],identacao+1);
                }
        }else{
                System.out.print("* Arq: ");
                System.out.println(cd.getName());
        }
 	}

	
	/**
	 * Path part of the URL from which the context class loader loads this class file; for a class
	 * inside a jar this includes the jar location.
	 */
	public String getPath() {
		String classe = getClass().getCanonicalName();
		String path = Thread.currentThread().getContextClassLoader().getResource(classe.replace(".", "/") + ".class").getPath();
		
		return path;
	}

	public String getVersion(){
		return VersionImplementation.getInstance().getImplementationVersion();
	}
	
	private void getResourceBundle(){	
		// Resolves to br/com/selranix/license/properties/messages, loaded in the pt_BR locale.
		String properties = getClass().getPackage().getName().replace(".", separator) + separator + "properties" + separator;
		rb = ResourceBundle.getBundle(properties + fileNameMessages, ptBR);
	}
	
	/**
	 * Stores the bundle text of key under that same key.
	 */
	private void addMessage(String key){
		hmMessages.put(key, getMessage(key));
	}
	
	private void addMessage(String key, String msg){
		hmMessages.put(key, msg);
	}
	
	/**
	 * Missing keys and an unloaded bundle both yield an empty string instead of an exception, so
	 * callers test the length to detect an absent message.
	 */
	private String getMessage(String key){
		String msg = "";
		
		try {
			msg = rb.getString(key);
		} catch (Exception e) {
			// not found
		}
		
		return msg;
	}
	
	public boolean isValidaCRL() {
		return validaCRL;
	}

	public void setValidaCRL(boolean validaCRL) {
		this.validaCRL = validaCRL;
	}
	
	/**
	 * Returns null, after recording path and info messages, when the file does not exist;
	 * otherwise the XML is read into a new License. XStream starts from its default security setup
	 * and is allowed only types from License's package and subpackages, with the root element
	 * named license. The mapper skips members declared on Object.
	 */
	private License loadLicense(String licensePath){
		License license = new License();
		XStream xstream = new XStream(new DomDriver()) {
			@SuppressWarnings("unchecked")
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					public boolean shouldSerializeMember(Class definedIn, String fieldName) {
						return definedIn == Object.class ? false : super.shouldSerializeMember(definedIn, fieldName);
					}
				};
			}
		};
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { License.class.getPackage().getName() + ".**" });
		xstream.alias("license", License.class);

		FileInputStream input = null;

		try {
			input = new FileInputStream(new File(licensePath));
		} catch (FileNotFoundException e) {
			String msg = "Arquivo não encontrado: " + licensePath;
			this.addMessage("path", msg);
			this.addMessage("info", msg);
			license = null;
		}

		if (input != null)
			xstream.fromXML(input, license);
	
		return license;
	}
	
	public HashMap<String, String> getHmMessages() {
		return hmMessages;
	}
	
	/**
	 * Returns true only if the SDK check passes and both the signature and the signer chain are
	 * valid. Each verification result overwrites res, so with several signatures the last one
	 * decides. A good signature leads to chain validation of the signer certificate, re-parsed
	 * through the standard X.509 factory. A chain error is looked up as a bundle key, so
	 * cert-not-trusted becomes its localized text; text with no bundle entry is used verbatim.
	 */
	public boolean checkLicense(String path, License license, Proxy proxy) {
		boolean res = false;

		try {
			Document xmlDoc;
			// When this check fails nothing is verified, and the method returns false without
			// setting infosLicense.
			if (InitSDK.checkLicense()){
				xmlDoc = XMLUtil.loadXMLFile(new FileInputStream(new File(path)));
				XMLSignatureVerifier xmlv = new XMLSignatureVerifier(xmlDoc);
				List<VerificationResult> vr = xmlv.verify();

				for (VerificationResult v : vr) {
					res = v.isSignatureOk();
					if ( res ){
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(v.getSignerCert().getEncoded()));

						CertificateValidator validator = new CertificateValidator();
						this.printKeyInfo(v);
						res = validator.validaCert(cert, this.isValidaCRL(), this.isValidaExpiracaoCertificado(), license.getIssueDate(), proxy);
						if ( !res ){
							String informacaoLicenca = this.getMessage(validator.getInfosLicense());
						    if ( informacaoLicenca.length() == 0 )
						    	informacaoLicenca = validator.getInfosLicense();
							this.infosLicense = informacaoLicenca;
						}
					}else{
						this.infosLicense = getMessage("invalid-signature");
						logger.error(this.infosLicense);
					}
				}
			}
		} catch (Exception e) {
			this.infosLicense = "Erro ao verificar o certificado que assina a licenca: " + e.getMessage();
			logger.error(this.infosLicense);
			res = false;
		}

		return res;
	}
	
	/**
	 * Records the signer's and issuer's common names with their labels, which callers can read
	 * from hmMessages.
	 */
	@SuppressWarnings("deprecation")
	private void printKeyInfo(VerificationResult v)
			throws CertificateEncodingException, X509Exception {
		
		X509CertificateImpl certificado = new X509CertificateImpl(v
				.getSignerCert().getEncoded());
		if (certificado != null)
		{
			this.addMessage("certParaLabel", this.getMessage("cert-para-label"));
			this.addMessage("certParaValue", certificado.getSubject().getFirst(X509Principal.COMMON_NAME));
			this.addMessage("certPorLabel", this.getMessage("cert-por-label"));
			this.addMessage("certPorValue", certificado.getIssuer().getFirst(X509Principal.COMMON_NAME));
		}
	}

	public boolean isValidaExpiracaoCertificado() {
		return validaExpiracaoCertificado;
	}

	public void setValidaExpiracaoCertificado(boolean validaExpiracaoCertificado) {
		this.validaExpiracaoCertificado = validaExpiracaoCertificado;
	}

	public static boolean isGeraLog() {
		return geraLog;
	}

	public static void setGeraLog(boolean geraLog) {
		LicenseManagerValidator.geraLog = geraLog;
	}
}
