/*
 * Unchecked exception that carries the X.509 certificate which the server check in RestUtil could
 * not find among the locally saved certificates.
 */
package de.torrenor.facilitypilot.exceptions;

import java.security.cert.X509Certificate;

public class CertificateNotFoundException extends RuntimeException{

    private final X509Certificate x509Certificate;

    public CertificateNotFoundException(final X509Certificate x509Certificate){
        this.x509Certificate = x509Certificate;

    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }
}
