/*
 * Gson-bound holder for two strings, a domain and a key, read from JSON fields of the same names.
 * ServiceConfig nests it as arwizVo, and the setters let code fill it without JSON.
 */
package com.zenmeria.zeelosdk.lite.location.model;

import com.google.gson.annotations.SerializedName;

public class Arwiz {
    /**
     * Stays null when the JSON lacks this key.
     */
    @SerializedName("arwizDomain")private String arwizDomain;
    @SerializedName("arwizKey")private String arwizKey;

    public String getArwizDomain() {
        return arwizDomain;
    }

    public String getArwizKey() {
        return arwizKey;
    }

    public void setArwizDomain(String arwizDomain) {
        this.arwizDomain = arwizDomain;
    }

    public void setArwizKey(String arwizKey) {
        this.arwizKey = arwizKey;
    }

    @Override
    public String toString() {
        return "Arwiz{" +
                "arwizDomain='" + arwizDomain + '\'' +
                ", arwizKey='" + arwizKey + '\'' +
                '}';
    }
}
