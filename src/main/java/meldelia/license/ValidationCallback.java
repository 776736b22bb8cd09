/*
 * Handles both validation replies from LicenseValidator, with mode 0 for the signature check and
 * any other mode for the license check. Each path reports its boolean to
 * validator.locationManager, read at reply time and skipped when null. A passing signature reply
 * starts the license request, and a passing license reply also calls onPassValidation.
 */
package meldelia.license;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ValidationCallback implements Callback {

    public final int mode;
    public final LicenseValidator validator;

    public ValidationCallback(LicenseValidator validator, int mode) {
        this.mode = mode;
        this.validator = validator;
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        switch (mode){
            case 0:
                ValidationListener verifyValidationListener = validator.locationManager;
                if (verifyValidationListener != null) {
                    verifyValidationListener.onSignatureValidation(false);
                }
                break;

            default:
                ValidationListener licenseValidationListener = validator.locationManager;
                if (licenseValidationListener != null) {
                    licenseValidationListener.onLicenseValidation(false);
                }
                break;
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        switch (mode){
            case 0:
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    // Parsed into plain maps and lists; Gson turns JSON numbers into Double, hence
                    // the Double cast for errorCode.
                    Map<String, Object> responseObject = (Map<String, Object>) validator.gson.fromJson(responseBody, Object.class);
                    int errorCode = ((Double) responseObject.get("errorCode")).intValue();
                    // A missing result counts as false; both errorCode 0 and result true are
                    // needed to pass.
                    boolean resultValid = responseObject.get("result") == null ? false : (boolean) responseObject.get("result");
                    if ((errorCode == 0) && resultValid) {
                        ValidationListener verifyValidationListener = validator.locationManager;
                        if (verifyValidationListener != null) {
                            verifyValidationListener.onSignatureValidation(true);
                            // The license request starts only here, so with no listener set it
                            // never runs.
                            validator.validateLicense();
                        }
                    } else {
                        ValidationListener verifyValidationListener = validator.locationManager;
                        if (verifyValidationListener != null) {
                            verifyValidationListener.onSignatureValidation(false);
                        }
                    }
                } else {
                    // Non-2xx status codes fail without reading the body.
                    ValidationListener verifyValidationListener = validator.locationManager;
                    if (verifyValidationListener != null) {
                        verifyValidationListener.onSignatureValidation(false);
                    }
                }
                break;

            default:
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    Map<String, Object> responseObject = (Map<String, Object>) validator.gson.fromJson(responseBody, Object.class);
                    int errorCode2 = ((Double) responseObject.get("errorCode")).intValue();
                    // result is expected as a list of objects, each with serviceCode and validated
                    // fields.
                    ArrayList<Map<String, Object>> m = responseObject.get("result") == null ? null : (ArrayList<Map<String, Object>>) responseObject.get("result");
                    boolean validated = false;
                    if (m != null && m.size() > 0) {
                        // Every entry is visited, so when several carry validator.version the last
                        // one decides; a matching entry with no validated field resets the outcome
                        // to false.
                        for (Map<String, Object> lm : m) {
                            String serviceCode = (String) lm.get("serviceCode");
                            if (validator.version.equals(serviceCode)) {
                                if (lm.get("validated") == null) {
                                    validated = false;
                                    continue;
                                }
                                validated = (boolean) lm.get("validated");
                            }
                        }
                    }
                    // Example: errorCode 0 with result [{serviceCode: version, validated: true}]
                    // passes; any other errorCode fails even with that entry.
                    if ((errorCode2 == 0) && validated) {
                        ValidationListener licenseValidationListener = validator.locationManager;
                        if (licenseValidationListener != null) {
                            licenseValidationListener.onLicenseValidation(true);
                            // Called only after onLicenseValidation(true), so listeners see the
                            // license result first.
                            validator.locationManager.onPassValidation();
                        }
                    } else {
                        ValidationListener licenseValidationListener = validator.locationManager;
                        if (licenseValidationListener != null) {
                            licenseValidationListener.onLicenseValidation(false);
                        }
                    }
                } else {
                    ValidationListener licenseValidationListener = validator.locationManager;
                    if (licenseValidationListener != null) {
                        licenseValidationListener.onLicenseValidation(false);
                    }
                }
                break;

        }
    }

}
