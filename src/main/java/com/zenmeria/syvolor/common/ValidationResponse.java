package com.zenmeria.syvolor.common;

import E6.b;

import java.io.Serializable;

class ValidationResponse implements Serializable {

    /**
     * Seconds since the epoch; multiplied by 1000 before it is stored.
     */
    @b("license_validity_timestamp")
    long licenseValidityTimestamp;

    public ValidationResponse() {
    }

}
