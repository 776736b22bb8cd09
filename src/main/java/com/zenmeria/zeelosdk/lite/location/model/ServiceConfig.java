/*
 * Gson target for service configuration: a project number, an app key, two nested objects (Arwiz
 * and CoordinateConfig) and two domain strings. Gson fills each field by its SerializedName key,
 * and the setters let code build or override the object without JSON.
 */
package com.zenmeria.zeelosdk.lite.location.model;

import com.google.gson.annotations.SerializedName;

/**
 * projectId defaults to 0 and every reference field defaults to null. This includes the nested
 * arwizVo and alriRexVo, so callers must null-check them before reading inside.
 */
public class ServiceConfig {
    /**
     * The JSON key is project_id, not projectId. A payload that uses the camel-case name leaves
     * this field at 0.
     */
    @SerializedName("project_id") private int projectId;
    @SerializedName("appCenterKey") private String appCenterKey;
    /**
     * Parsed by Gson using Arwiz's own key mapping.
     */
    @SerializedName("arwizVo") private Arwiz arwizVo;
    /**
     * The JSON key alriRexVo maps to a CoordinateConfig object.
     */
    @SerializedName("alriRexVo") private CoordinateConfig alriRexVo;
    @SerializedName("dataServiceDomain") private String dataServiceDomain;
    @SerializedName("assetServiceDomain") private String assetServiceDomain;

    public int getProjectId() {
        return projectId;
    }

    public String getAppCenterKey() {
        return appCenterKey;
    }

    public Arwiz getArwizVo() {
        return arwizVo;
    }

    public CoordinateConfig getAlriRexVo() {
        return alriRexVo;
    }

    public String getDataServiceDomain() {
        return dataServiceDomain;
    }

    public String getAssetServiceDomain() {
        return assetServiceDomain;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setAppCenterKey(String appCenterKey) {
        this.appCenterKey = appCenterKey;
    }

    public void setArwizVo(Arwiz arwizVo) {
        this.arwizVo = arwizVo;
    }

    public void setAlriRexVo(CoordinateConfig alriRexVo) {
        this.alriRexVo = alriRexVo;
    }

    public void setDataServiceDomain(String dataServiceDomain) {
        this.dataServiceDomain = dataServiceDomain;
    }

    public void setAssetServiceDomain(String assetServiceDomain) {
        this.assetServiceDomain = assetServiceDomain;
    }
}
