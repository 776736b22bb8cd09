/*
 * Receives the outcome of each license-check step from ValidationCallback.
 */
package meldelia.license;

public interface ValidationListener {

    void onSignatureValidation(boolean isSuccessful);

    void onLicenseValidation(boolean isSuccessful);

    void onPassValidation();

}
