/*
 * Stand-in for the OfflineResolver of xmlsec's samples, which no registry serves.
 * Written from its one caller, XMLSigner: it never opens a network connection; it takes
 * only remote (http:/https:) URIs and answers them from a local copy, the file of the
 * same name in the folder of the base URI.
 */
package org.apache.xml.security.samples.utils.resolver;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

public class OfflineResolver extends ResourceResolverSpi {

	public boolean engineCanResolve(Attr uri, String BaseURI) {
		String uriValue = uri.getNodeValue();
		return uriValue.startsWith("http:") || uriValue.startsWith("https:");
	}

	public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException {
		String uriValue = uri.getNodeValue();
		try {
			String path = new URI(uriValue).getPath();
			File copy = new File(new File(new URI(BaseURI)).getParentFile(), path.substring(path.lastIndexOf('/') + 1));
			XMLSignatureInput input = new XMLSignatureInput(Files.readAllBytes(copy.toPath()));
			input.setSourceURI(uriValue);
			return input;
		} catch (Exception e) {
			throw new ResourceResolverException("generic.EmptyMessage",
					new Object[] { "No local copy of " + uriValue }, e, uri, BaseURI);
		}
	}
}
