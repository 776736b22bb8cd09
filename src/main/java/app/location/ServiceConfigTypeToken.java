/*
 * Gives Gson the ServiceConfig type for parsing the decrypted configuration.
 */
package app.location;

import com.zenmeria.zeelosdk.lite.location.model.ServiceConfig;

import com.google.gson.reflect.TypeToken;

class ServiceConfigTypeToken extends TypeToken<ServiceConfig> {
    public ServiceConfigTypeToken() {
    }
}
