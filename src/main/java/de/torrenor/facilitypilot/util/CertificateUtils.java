/*
 * Stores X.509 certificates as PEM files under the app's internal files directory and checks
 * whether a given certificate has been stored. encodeAndSaveCertificate wraps the DER bytes in
 * Base64 between PEM markers and writes them to certs/<serial>.pem. loadAll collects the .pem
 * files below certs/, and isCertificateAvailable matches a certificate against them, first by
 * serial-number file name, then by parsing the file and comparing it. The certs/ folder is the
 * only shared state, and both the writer and loadAll create it when it is absent.
 */
package de.torrenor.facilitypilot.util;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CertificateUtils {

    private static final String CERTIFICATE_FOLDER = "certs/";
    private static final String CERTIFICATE_SUFFIX = ".pem";
    private static final String CERTIFICATE_START = "-----BEGIN CERTIFICATE-----\n";
    private static final String CERTIFICATE_END = "-----END CERTIFICATE-----";

    public static boolean encodeAndSaveCertificate(final Context context, final X509Certificate certificate) {
        try {

            // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on its
            // own line.
            final StringBuilder stringBuilder = new StringBuilder()
                    .append(CERTIFICATE_START)
                    .append(Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT))
                    .append(CERTIFICATE_END);

            return writeFileOnInternalStorage(context, stringBuilder, certificate.getSerialNumber());

        } catch (CertificateEncodingException e) {
            // Returns false without writing anything when the certificate cannot be DER-encoded.
            return false;
        }
    }

    private static boolean writeFileOnInternalStorage(final Context context, final StringBuilder builder, final BigInteger serialNumber) {

        final File directory = new File(context.getFilesDir(), CERTIFICATE_FOLDER);

        if (!directory.exists())
            directory.mkdir();

        try {
            // The file name is the decimal serial number, e.g. serial 4660 becomes 4660.pem, which
            // is what isCertificateAvailable compares against; saving another certificate with the
            // same serial overwrites the file.
            File certificateFile = new File(directory, serialNumber + CERTIFICATE_SUFFIX);

            final FileWriter writer = new FileWriter(certificateFile);
            writer.append(builder.toString());
            writer.flush();
            writer.close();
            return true;

        } catch (Exception e) {

            // Any I/O failure, including a folder that could not be created, is reported as false.
            return false;
        }
    }

    public static boolean isCertificateAvailable(final Context context, final X509Certificate certificate) {
        final List<File> certificateFiles = loadAll(context);

        for (final File next : certificateFiles) {
            // Takes the part before the first dot, so 4660.pem yields 4660; isSameCertificate then
            // rules out a different certificate that shares the serial.
            final String fileNameWithoutEnding = next.getName().split("\\.")[0];
            if (fileNameWithoutEnding.equals(certificate.getSerialNumber().toString()) && isSameCertificate(next, certificate))
                return true;
        }
        return false;
    }

    private static boolean isSameCertificate(final File file, final X509Certificate certificate) {
        try (InputStream stream = new FileInputStream(file)) {
            // Certificate.equals compares encoded forms, so a match needs byte-identical content;
            // any read or parse error counts as no match.
            return certificate.equals(CertificateFactory.getInstance("X.509").generateCertificate(stream));
        } catch (Exception e) {
            return false;
        }
    }

    public static List<File> loadAll(final Context context) {
        final File directory = new File(context.getFilesDir(), CERTIFICATE_FOLDER);
        List<File> files = new ArrayList<>();
        Queue<File> certificateFiles = new LinkedList<>();

        // Creating the folder first means listFiles below returns an array even when nothing has
        // been saved yet.
        if (!directory.exists()) {
            directory.mkdir();
        }

        certificateFiles.addAll(Arrays.asList(directory.listFiles()));

        // Breadth-first walk: the queue starts with the direct children of certs/ and each
        // subdirectory appends its own children, so .pem files at any depth are returned and other
        // files are skipped.
        while (!certificateFiles.isEmpty()) {
            File file = certificateFiles.remove();

            if (file.isDirectory()) {
                certificateFiles.addAll(Arrays.asList(file.listFiles()));
            } else {
                if (file.getName().endsWith(CERTIFICATE_SUFFIX)) {
                    files.add(file);
                }
            }
        }
        return files;
    }
}
