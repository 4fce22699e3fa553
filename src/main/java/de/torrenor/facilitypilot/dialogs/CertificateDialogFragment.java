/*
 * Builds an OK/Cancel alert that shows a certificate's issuer organisation and its Base64 public
 * key, then passes the user's choice to the callback. OK hands the same certificate back through
 * onCertificateConfirmed; Cancel calls onCertificateDeclined.
 */
package de.torrenor.facilitypilot.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;

import de.torrenor.facilitypilot.R;

import java.security.cert.X509Certificate;

/**
 * Asks the user whether to trust a certificate; the certificate and callback must be set before
 * the dialog is created, and are kept when the activity is recreated.
 */
public class CertificateDialogFragment extends DialogFragment {
    private Callback callback;
    private X509Certificate certificate;

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.trust_certificate_dialog_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCertificateConfirmed(certificate);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                callback.onCertificateDeclined();
            }
        });
        builder.setMessage(formatCertificateInformation());

        Dialog alertDialog = builder.create();
        // Taps outside the dialog are ignored instead of dismissing it.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    public void show(X509Certificate certificate, FragmentManager fragmentManager, Callback callback) {
        setCertificate(certificate);
        setCallback(callback);
        // Retaining the instance keeps the certificate and callback fields alive across
        // recreation, since they are never written to a Bundle.
        setRetainInstance(true);
        show(fragmentManager, CertificateDialogFragment.class.getName());
    }

    /**
     * Lists the value of each comma-separated issuer entry that contains O=, then the public key.
     * Example: issuer "CN=Test, O=Example Org, C=DE" yields "Example Org" followed by a blank
     * line. Line breaks are stripped from the Base64 key so it shows as one unbroken string.
     */
    private StringBuilder formatCertificateInformation() {
        StringBuilder displayContent = new StringBuilder();

        String issuer = certificate.getIssuerDN().getName();
        for (String issuerEntry : issuer.split(",")) {
            if (issuerEntry.contains("O=")) {
                String organisation = issuerEntry.split("O=")[1];
                displayContent.append(organisation).append("\n").append("\n");
            }
        }

        displayContent.append("Public String").append("\n");
        displayContent.append(Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.DEFAULT).replaceAll("\n", "").replaceAll("\r", "")).append("\n");

        return displayContent;
    }

    public interface Callback {
        void onCertificateDeclined();

        void onCertificateConfirmed(X509Certificate certificate);
    }
}
