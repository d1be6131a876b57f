/*
 * Finds the Implementation-Version attribute of the manifest packaged with this class and falls
 * back to ENGINEERING BUILD. getInstance lazily creates one shared instance.
 * getImplementationVersion reruns versionInfo on every call. versionInfo takes the location this
 * class was loaded from and picks a manifest lookup by its form: a jar URL, a jar inside a war, a
 * plain jar, a classes directory, or a war from which a library jar is extracted in memory.
 * extractContentFromContainer scans a zip stream for one named entry and returns its bytes.
 */
package br.com.selranix.license.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionImplementation {

	private static VersionImplementation instance;
	private static final Logger logger = LoggerFactory.getLogger(VersionImplementation.class);
	private String implementationVersion;
	
	public static VersionImplementation getInstance() {
		if(instance == null) {
			instance = new VersionImplementation();
		}
		return instance;
	}
	
	/**
	 * The lookup is redone each time. A value from setImplementationVersion survives only when no
	 * manifest is found, since a found manifest overwrites the field.
	 */
	public String getImplementationVersion() {
		return versionInfo();
	}
	
	public void setImplementationVersion(String implementationVersion) {
		this.implementationVersion = implementationVersion;
	}
	
	/**
     * Get .jar version value from MANIFEST.MF file.
     * 
     * @return String
     * */
    private String versionInfo() {
    	FileInputStream fis = null;
    	try {
	    	String classContainer = VersionImplementation.class.getProtectionDomain().getCodeSource().getLocation().toString();
	    	
	    	System.out.println("classContainer: " + classContainer);		
	    	logger.debug("classContainer: {}", classContainer);
	    	
	    	Manifest manifest = null;
	    	// vfs: and vfsfile: locations get no lookup, which leaves manifest null so the stored
	    	// or fallback value is returned.
	    	if(classContainer.startsWith("vfs:") || classContainer.startsWith("vfsfile:")) {
	    		logger.debug("classContainer with \"vfs\"");
	    	} else {
		    	if (classContainer.endsWith(".jar!/")) {
		    		logger.debug("classContainer .jar!/");
		    		
		    		// For jar:file:/app/x.jar!/ this builds
		    		// jar:file:/app/x.jar!/META-INF/MANIFEST.MF.
		    		URL url = new URL(classContainer + "META-INF/MANIFEST.MF");
					try (InputStream manifestStream = url.openStream()) {
						manifest = new Manifest(manifestStream);
					}
		    	} else if (classContainer.endsWith(".jar") && classContainer.contains(".war!/")) {
					logger.debug("classContainer \".jar\" e \".war!/\"");
					
					// The location is a jar nested in a war. The jar's own stream is opened and
					// read as a zip to find its manifest entry.
					URL url = new URL(classContainer);
					
					ByteArrayOutputStream manifestContent = extractContentFromContainer(url.openStream(), "META-INF/MANIFEST.MF");

					if(manifestContent == null) {
						throw new Exception("MANIFEST.MF file not found");
					}
						
					ByteArrayInputStream manifestInputContent = new ByteArrayInputStream(manifestContent.toByteArray());
					manifest = new Manifest(manifestInputContent);
				} else if (classContainer.endsWith(".jar")) {
		    		logger.debug("classContainer endsWith \".jar\"");
					
		    		// For file:/app/x.jar this builds jar:file:/app/x.jar!/META-INF/MANIFEST.MF.
		    		URL url = new URL("jar:" + classContainer + "!/META-INF/MANIFEST.MF");
					try (InputStream manifestStream = url.openStream()) {
						manifest = new Manifest(manifestStream);
					}
		    	} else if (classContainer.startsWith("file:")) {
		    		logger.debug("classContainer startsWith \"file:\"");
					
					// Reached for file: locations not ending in .jar. Dropping the five-character
					// file: prefix turns file:/app/classes/ into
					// /app/classes/META-INF/MANIFEST.MF, which works only when the location ends
					// with a slash.
					String path = classContainer.substring(5);
					path += "META-INF/MANIFEST.MF";
					fis = new FileInputStream( new File(path));
					manifest = new Manifest(fis);
		    	} else if (classContainer.startsWith("jar:file:") && classContainer.endsWith(".war")) {
		    		logger.debug("classContainer \"jar:file\" e \".war!/\"");
					
		    		URL url = new URL(classContainer);
		    		
		    		// The war is opened again for the development-name retry, because the first
		    		// scan reads through and closes its stream.
		    		ByteArrayOutputStream jarContent = extractContentFromContainer(url.openStream(), "WEB-INF/lib/certisigner.jar");
					
					//para Ambiente de Desenvolvimento
					if(jarContent == null) {
						jarContent = extractContentFromContainer(url.openStream(), "WEB-INF/lib/certisignerDesenvOnly.jar");
					}
					
					if(jarContent == null) {
						throw new Exception("certisigner.jar file not found");
					}
					
					// The extracted jar bytes are scanned again in memory for the jar's own
					// manifest.
					ByteArrayOutputStream manifestContent = extractContentFromContainer(new ByteArrayInputStream(jarContent.toByteArray()), "META-INF/MANIFEST.MF");
					
					if(manifestContent == null) {
						throw new Exception("MANIFEST.MF file not found");
					}
						
					ByteArrayInputStream manifestInputContent = new ByteArrayInputStream(manifestContent.toByteArray());
					manifest = new Manifest(manifestInputContent);
		    	} 
	    	}
	    	
	    	if (manifest != null) {
				// A manifest that lacks the attribute yields null here, and the fallback below
				// replaces it.
				implementationVersion = manifest.getMainAttributes().getValue("Implementation-Version");
				logger.info("Certisigner Version: {}", implementationVersion);			
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so the method still returns the stored or
			// fallback value.
			e.printStackTrace();
			logger.debug("Not important - Exception: {}", e.getMessage());
		} finally {
			// Only the file: branch uses fis. The other branches close their streams through
			// try-with-resources or inside extractContentFromContainer.
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.debug("Not important - IOException: {}", e.getMessage());
				}
			}
		}
	    
	    if(implementationVersion == null) {
	    	implementationVersion = "ENGINEERING BUILD";
	    }
	    
	    return implementationVersion;
    }

    /**
     * Returns null when no entry matches. Entry names are compared
     * case-insensitively. Only the first match is read.
     */
    private ByteArrayOutputStream extractContentFromContainer(InputStream containerInputStream, String entryName) throws IOException {
    	ByteArrayOutputStream content = null;
    	try {
			byte buf[] = new byte[2048];

			ZipInputStream zipStream = new ZipInputStream(containerInputStream);
			ZipEntry zipEntryTmp = null;
			boolean entryFound = false;

			try {
				while (!entryFound && (zipEntryTmp = zipStream.getNextEntry()) != null) {
					if (zipEntryTmp.getName().equalsIgnoreCase(entryName)) {
						entryFound = true;
						try {
							content = new ByteArrayOutputStream();
							int numBytesRead;
							// On a ZipInputStream, read returns only the current entry's bytes and
							// -1 at its end, so this copies just that entry in 2048-byte chunks.
							while ((numBytesRead = zipStream.read(buf)) > 0) {
								content.write(buf, 0, numBytesRead);
							}
						} finally {
							if (content != null) {
								// Closing a ByteArrayOutputStream has no effect, so the caller can
								// still read its bytes.
								content.close();
							}
						}
					}
				}
			} finally {
				// Closing the zip stream also closes the caller's input stream, so that stream
				// cannot be reused afterwards.
				zipStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logger.debug( e.getMessage());
		}
    	return content;
    }
    
}
