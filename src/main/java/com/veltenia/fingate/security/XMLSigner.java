/*
 * Produces an XML signature whose signed content is the text of a chosen XML file, using a private
 * key from either a PKCS#12 file or a PKCS#11 token. A constructor fixes the input file and the
 * output file, which goes in the same directory with the name prefixed by "Signed_".
 * signXMLWithPFX or signXMLWithUSBToken then loads keyStore and calls signXML only when loading
 * returns an empty string. Outcomes are reported as returned strings, either error text or the
 * output path, rather than thrown, so the caller can display them. The XML Security library is
 * initialised once when the class loads.
 */
package com.veltenia.fingate.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.samples.utils.resolver.OfflineResolver;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.HelperNodeList;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class XMLSigner {
	
	private File xmlFile;
	private String signXMLPath;
	private File signedXMLFile;
	private String signedXMLName;
	private File pfxFile;
	private String password;
	private String tokenPassword; 
	private String dllPath;
	/**
	 * Filled by setPFXKeystore or setUSBKeystore; signXML reads it and must run only after one of
	 * them succeeds.
	 */
	KeyStore keyStore=null;
    
	static {
	    // Runs once per class load, before any XMLSignature or Transforms object is created,
	    // because the library must be initialised before use.
	    Init.init();
	}
	
	 /**
     * constructor
     */
    public XMLSigner(File xml, File pfx, String privateKeyPassword) {
    	
        this.xmlFile = xml;
        this.pfxFile = pfx;
        // The output sits beside the input: for /data/r.xml the signed file is /data/Signed_r.xml.
        this.signXMLPath = xml.getParentFile().getAbsolutePath();
        this.signedXMLName = "Signed_".concat(xml.getName());
        signedXMLFile = new File(signXMLPath.concat(File.separator).concat(signedXMLName));
        this.password = privateKeyPassword;
    }
    
    /**
     * constructor
     */
    public XMLSigner(File xml, String dllPath, String tokenPassword) {
        
        this.xmlFile = xml;
        this.signXMLPath = xml.getParentFile().getAbsolutePath();
        this.signedXMLName = "Signed_".concat(xml.getName());
        signedXMLFile = new File(signXMLPath.concat(File.separator).concat(signedXMLName));
        this.tokenPassword = tokenPassword;
        this.dllPath = dllPath;
        // signXML passes password to getKey in both modes, so it is set to an empty string here
        // rather than left null; the PIN is used only to load the token keystore.
        this.password = "";
    }
    
    public String signXMLWithUSBToken() {
    	
        String keyStoreMessage = this.setUSBKeystore();
        if(keyStoreMessage.equals("")) {
			return this.signXML();
		}
		else {
			return keyStoreMessage;
		}
    }
    
    /**
     * Loads a PKCS#12 keystore from pfxFile with password and returns "" on success, which both
     * callers treat as the success signal; each failure becomes a message instead.
     */
    private String setPFXKeystore() {
    	
    	try {
    		this.keyStore = KeyStore.getInstance("PKCS12");
	         
        	// try-with-resources closes the file stream even when load throws.
        	try (InputStream pfxInputStream = new FileInputStream(pfxFile)) {
    			this.keyStore.load(pfxInputStream, password.toCharArray());
        	}
    		
    		return "";
    	}
    	catch (KeyStoreException e) {
			e.printStackTrace();
			return "Problem in reading keystore : " + e.getLocalizedMessage();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "Problem in reading xml/cfg file : " + e.getLocalizedMessage();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "Problem in reading pfx file : " + e.getLocalizedMessage();
		} catch (CertificateException e) {
			e.printStackTrace();
			return "Problem in reading pfx file : " + e.getLocalizedMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "Problem in reading xml/pfx file : " + e.getLocalizedMessage();
		} catch (ProviderException e) {
			e.printStackTrace();
			return "Problem in reading token file : " + e.getLocalizedMessage();
		}
    }
    
	/**
     * Setting the keystore
     */
    private String setUSBKeystore() {
    	
    	try {
    		char[] pin = tokenPassword.toCharArray();
    		
    		// A null or empty library path falls back to a fixed default.
    		if(dllPath == null || dllPath.equals("")) {
    			dllPath = "C:/WINNT/system32/eTPKCS11.dll";
    		}
    		
    		/**********************************
		    * Create an etpkcs11.cfg file that contains the Information needed to identify the eToken PRO 
		    * (its PKCS#11 library)
		    */
		    String configName = "etpkcs11.cfg";
		    // The configuration file is written under a relative name in the working directory and
		    // is overwritten on each call.
		    FileWriter fw = new FileWriter(new File(configName));
		    PrintWriter pw = new PrintWriter(fw);
		    pw.println("name=eToken");
		    pw.println("library=" + dllPath);
		    pw.flush();
		    pw.close();
		    // configure returns a SunPKCS11 provider bound to the library named in the file; a
		    // library that cannot be loaded surfaces as ProviderException or
		    // InvalidParameterException, which are caught below.
		    Provider p = Security.getProvider("SunPKCS11").configure(configName);
		    Security.addProvider(p);
		    this.keyStore = KeyStore.getInstance("PKCS11");
		    // No stream, because the token itself is the store; the PIN logs in to it.
		    keyStore.load(null,pin);
    		
    		return "";
    	} catch (KeyStoreException e) {
			e.printStackTrace();
			return "Problem in reading keystore : " + e.getLocalizedMessage();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "Problem in reading xml/cfg file : " + e.getLocalizedMessage();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "Problem in reading pfx file : " + e.getLocalizedMessage();
		} catch (CertificateException e) {
			e.printStackTrace();
			return "Problem in reading pfx file : " + e.getLocalizedMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "Problem in reading xml/pfx file : " + e.getLocalizedMessage();
		} catch (ProviderException | InvalidParameterException e) {
			e.printStackTrace();
			return "Problem in reading token file : " + e.getLocalizedMessage();
		}
    	
    }
    
    /**
     * Generate the XML Signature
     */
    public String signXMLWithPFX() {
    	
    	String keyStoreMessage = this.setPFXKeystore();
    	if(keyStoreMessage.equals("")) {
    		return this.signXML();
    	}
    	else {
    		return keyStoreMessage;
    	}
    	
    }
    
    /**
     * Builds a new document whose root is the Signature element, embeds the input file's text in
     * an Object with Id object-1, references it through an XPath filter, signs with the first
     * private key found, and writes the result to signedXMLFile.
     */
    private String signXML() {
    	X509Certificate cc = null;
    	String alias="";
    	
    	try {
    		//Get the certificate from the keystore

	    	Enumeration<String> aliases = keyStore.aliases();
	    	
	    	int i = 0;
	    	while(aliases.hasMoreElements()) {
	    		String test = aliases.nextElement();
	    		System.out.println(">>>>>>>>>>> "+i);
	    		System.out.println(test);
	    		i++;
	    		// The certificate is taken from the first alias that holds a key entry; if there
	    		// is none, alias stays empty, cc becomes null, and the check before signing
	    		// returns an error.
	    		if(alias.length()==0 && keyStore.isKeyEntry(test)) {
	    			alias = test;
	    		}
	    	}
	    	
	        cc = (X509Certificate) keyStore.getCertificate(alias);
	    	
    	} catch(KeyStoreException e) {
    		e.printStackTrace();
    		return "Problem in reading keystore : " + e.getLocalizedMessage();
    	}
        
        try {
        	
            javax.xml.parsers.DocumentBuilderFactory dbf =
                    javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because the signature elements and the XPath rely on
            // the signature namespace.
            dbf.setNamespaceAware(true);
            
            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document doc = db.newDocument();
            
            String BaseURI = signedXMLFile.toURL().toString();
            
            // Signature elements use the "prof" namespace prefix
            Constants.setSignatureSpecNSprefix("prof");
            XMLSignature sig = new XMLSignature
                    (doc, 
                    		BaseURI, 
                            XMLSignature.ALGO_ID_SIGNATURE_RSA
                    );

            
            // The signature is the document root, so the signed data travels inside it.
            doc.appendChild(sig.getElement());
            sig.getSignedInfo().addResourceResolver(new OfflineResolver());

            ObjectContainer ob1 = new ObjectContainer(doc);
            // This Id must match the literal 'object-1' in the XPath expression below.
            ob1.setId("object-1");
            
            //Embed the XML file content in the signature object
            String xmlContent = getXMLContent(xmlFile.getAbsolutePath());
            // getXMLContent reports failure by returning text with this prefix, so it is detected
            // by substring.
            if(xmlContent.contains("Problem in reading XML File as String : ")) {
            	return xmlContent;
            }
            
            // The file goes in as a single text node, so its markup is stored as escaped character
            // data, not as parsed elements.
            ob1.appendChild(doc.createTextNode(xmlContent));
            Element c = doc.createElementNS(null, "element");
            c.setAttributeNS(null, "name", "val");
            ob1.appendChild(c);

            sig.appendObject(ob1);
            
            Transforms transforms = new Transforms(doc);
            XPathContainer xc = new XPathContainer(doc);
            // Binds prof to the signature namespace inside the XPath element so prof:Object and
            // prof:Signature resolve.
            xc.setXPathNamespaceContext("prof", Constants.SignatureSpecNS);
            
            // Keeps a node only if object-1 is already among its ancestor-or-self Objects. For a
            // node inside object-1 the union has 1 member and the right side counts 1, so 1 <= 1
            // keeps it. For a node in SignedInfo the union is 1 and the right side 0, so it is
            // dropped.
            String xpath = "\n" +
                    "count(\n" +
                    " ancestor-or-self::prof:Object \n" +
                    " | \n" +
                    " here()/ancestor::prof:Signature[1]/child::prof:Object[@Id='object-1']\n" +
                    ") <= count(\n" +
                    " ancestor-or-self::prof:Object\n" +
                    ") \n";
            
            xc.setXPath(xpath);
            
            HelperNodeList nl = new HelperNodeList();
            nl.appendChild(doc.createTextNode("\n"));
            nl.appendChild(xc.getElement());
            nl.appendChild(doc.createTextNode("\n"));
            
            transforms.addTransform(Transforms.TRANSFORM_XPATH, nl);
            
            // Canonicalisation runs after the XPath filter, so only the kept nodes are
            // canonicalised and digested.
            transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
            // The empty URI refers to the whole containing document, which the transforms above
            // narrow to object-1; SHA-1 is the digest.
            sig.addDocument("",transforms, Constants.ALGO_ID_DIGEST_SHA1);
            
            //iterate over the aliases until a private key is found
            PrivateKey privateKey = null;
            Enumeration<String> aliasess = keyStore.aliases();
            while (aliasess.hasMoreElements()) {
            	String test = aliasess.nextElement();
	          	// The first alias whose getKey returns a key wins; a wrong password throws
	          	// UnrecoverableKeyException and ends signing with an error message.
	          	privateKey = (PrivateKey) keyStore.getKey(test, password.toCharArray());
	          	System.out.println("Alias : "+test);
	          	System.out.println("privateKey : "+(privateKey != null ? privateKey.getAlgorithm() : null));
	          	if(privateKey != null){
	          		break;
	          	}
          	}
            if(privateKey == null || cc == null) {
            	return "Problem in Signing XML : no private key found in keystore";
            }
            	
            System.out.println("Private Key : "+privateKey.getAlgorithm());
            System.out.println("PublicKey : "+cc.getPublicKey());
            
            // KeyInfo carries both the certificate and its public key so a verifier can check the
            // signature.
            sig.addKeyInfo(cc);
            sig.addKeyInfo(cc.getPublicKey());
            
            /*
             * Lets start signing our document.
             */
            System.out.println("Start signing");
            // Computes the reference digest and then the RSA signature value, so the key must be
            // an RSA key.
            sig.sign(privateKey);
            System.out.println("Finished signing");
            
            /*
             * Output the resulting document
             */
            java.io.FileOutputStream f = new java.io.FileOutputStream(signedXMLFile);
            // Written canonicalised with comments, the same form used when digesting.
            XMLUtils.outputDOMc14nWithComments(doc, f);            
            f.close();
            
            System.out.println("Wrote signature to " + BaseURI);
            
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (DOMException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (XMLSignatureException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (TransformationException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (XMLSecurityException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "Problem in Signing XML : " + e.getLocalizedMessage();
		}
        //Return the message
        return "Wrote signature to " + signedXMLFile.getAbsolutePath();
    }
    
    /**
     * Reads the whole file as text in the platform default charset. On failure the error text is
     * appended after whatever was already read, which is how signXML recognises the failure.
     */
    private static String getXMLContent(String filePath) {
    	
    	StringBuffer fileData = new StringBuffer(1000);
		try {
			BufferedReader reader = new BufferedReader(new FileReader(filePath));
			char[] buf = new char[1024];
            int numRead=0;
            while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
                buf = new char[1024];
            }
            reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fileData.append("Problem in reading XML File as String : " + e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			fileData.append("Problem in reading XML File as String : " + e.getLocalizedMessage());
		}
        return fileData.toString();
	}

}
