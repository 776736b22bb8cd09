package app.location;

import com.zenmeria.zeelosdk.lite.location.model.ServiceConfig;

import reflect.GenericType;

/**
 * The subclass keeps ServiceConfig as a type argument that getType() can return.
 */
class ServiceConfigTypeToken extends GenericType<ServiceConfig> {
    public ServiceConfigTypeToken() {
    }
}
