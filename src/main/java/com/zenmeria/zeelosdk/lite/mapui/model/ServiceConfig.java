/*
 * Holds service settings deserialized by Gson, with setters so callers can also build or override
 * the values in code.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;
import com.zenmeria.zeelosdk.lite.location.model.CoordinateConfig;

public class ServiceConfig {

    /**
     * Keys mix camelCase (appCenterKey, alriRexVo) and snake_case (project_id). Each annotation
     * string must match the JSON key exactly, or the field stays at its default.
     */
    private @SerializedName("appCenterKey") String appCenterKey;
    private @SerializedName("project_id") int projectId;
    private @SerializedName("alriRexVo") CoordinateConfig alriRexVo;


    public String getAppCenterKey() {
        return appCenterKey;
    }

    public CoordinateConfig getAlriRexVo() {
        return alriRexVo;
    }

    public int getProjectId() {
        return projectId;
    }


    public void setAppCenterKey(String appCenterKey) {
        this.appCenterKey = appCenterKey;
    }

    public void setAlriRexVo(CoordinateConfig alriRexVo) {
        this.alriRexVo = alriRexVo;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }
}
