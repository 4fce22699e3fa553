/*
 * Builds OkHttp clients with two different trust setups. getAllTrustingClient installs a trust
 * manager that accepts a server only when every certificate of its chain has been saved beforehand
 * through CertificateUtils. Otherwise it throws CertificateNotFoundException with the first
 * unknown certificate, and it accepts any host name. getClient instead trusts only the certificate
 * bundled in the assets at certs/jvp.pem, using the default trust-manager algorithm over a fresh
 * key store. Both wrap any setup failure in RuntimeException.
 */
package de.torrenor.facilitypilot.util;

import android.content.Context;
import android.util.Log;

import de.torrenor.facilitypilot.exceptions.CertificateNotFoundException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class RestUtil {

    /**
     * Used both as the key-store alias and as the file name of the certificate bundled under
     * assets/certs.
     */
    private static final String CERTIFICATE_FILENAME = "jvp.pem";


    /**
     * A new client is built per call, and its trust manager rereads the certs folder on every
     * handshake, so certificates saved after the client is built still count.
     */
    public static OkHttpClient getAllTrustingClient(final Context context) {

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            final X509TrustManager x509TrustManager = new X509TrustManager() {
                // Left empty, so no client chain is rejected.
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    // every certificate in the chain must have been saved locally
                    for (X509Certificate certificate : chain) {

                        // A chain passes exactly when every member, leaf and intermediates alike,
                        // matches a saved file by serial and content; e.g. a two-certificate chain
                        // needs both saved.
                        final boolean isCertificateAvailable = CertificateUtils.isCertificateAvailable(context, certificate);
                        if (!isCertificateAvailable) {
                            // The first unsaved certificate stops the loop and travels with the
                            // exception, readable through getX509Certificate.
                            throw new CertificateNotFoundException(certificate);
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Reports every saved certificate as an accepted issuer; a single unparsable
                    // file makes the whole result empty and is logged.
                    try {
                        final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        final List<File> certFiles = CertificateUtils.loadAll(context);
                        final X509Certificate[] certArray = new X509Certificate[certFiles.size()];

                        for (int i = 0; i < certFiles.size(); i++) {
                            certArray[i] = (X509Certificate) certFactory.generateCertificate(new BufferedInputStream(new FileInputStream(certFiles.get(i))));
                        }
                        return certArray;

                    } catch (Exception e) {

                        Log.d("GetAccepedIssuer", "getAcceptedIssuers: " + e.getMessage());
                        return new X509Certificate[0];
                    }
                }
            };

            final SSLContext sslContext = SSLContext.getInstance("TLS");

            // Null key managers mean the client presents no certificate of its own.
            sslContext.init(null, new TrustManager[]{x509TrustManager}, new SecureRandom());
            // OkHttp receives the same trust-manager instance as the SSL context, so both use the
            // saved-certificate check.
            builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
            // Every host name passes, so whether a server is accepted depends only on the
            // saved-certificate check above.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            // NoSuchAlgorithmException or KeyManagementException from context setup become
            // unchecked here.
            throw new RuntimeException(e);
        }

        return builder.build();
    }

    /**
     * Loads the certificates the same way as the trust manager's getAcceptedIssuers, but on
     * failure returns an empty array without logging.
     */
    public static X509Certificate[] getAcceptedIssuers(final Context context) {
        try {
            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            final List<File> certFiles = CertificateUtils.loadAll(context);
            final X509Certificate[] certArray = new X509Certificate[certFiles.size()];

            for (int i = 0; i < certFiles.size(); i++) {
                certArray[i] = (X509Certificate) certFactory.generateCertificate(new BufferedInputStream(new FileInputStream(certFiles.get(i))));
            }
            return certArray;

        } catch (Exception e) {
            return new X509Certificate[0];
        }
    }

    public static OkHttpClient getClient(final Context context) {
        try {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, so the bundled certificate becomes the
            // only trust anchor.
            keyStore.load(null, null);

            addCertificates(keyStore, context);

            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust managers built from this store check chains against this store only, so the
            // system CAs are not consulted.
            trustManagerFactory.init(keyStore);

            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // The first manager is passed to OkHttp as an X509TrustManager, the type the default
            // factory returns.
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);

            return builder.build();

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    private static void addCertificates(final KeyStore keyStore, final Context context) throws CertificateException, IOException, KeyStoreException {

        // A missing asset surfaces as IOException, which getClient wraps in RuntimeException.
        keyStore.setCertificateEntry(CERTIFICATE_FILENAME, loadCertificateByFile("certs/" + CERTIFICATE_FILENAME, context));
    }

    private static Certificate loadCertificateByFile(final String filename, final Context context) throws CertificateException, IOException {
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Reads from the APK assets rather than internal storage, so this certificate is
        // independent of what CertificateUtils saves.
        return factory.generateCertificate(new BufferedInputStream(context.getAssets().open(filename)));
    }
}
