/*
 * Gson target for a status-200 validation reply; license_validity_timestamp holds seconds, which
 * OnlineValidator converts to milliseconds.
 */
package com.zenmeria.syvolor.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class ValidationResponse implements Serializable {

    @SerializedName("license_validity_timestamp")
    long licenseValidityTimestamp;

    public ValidationResponse() {
    }

}
