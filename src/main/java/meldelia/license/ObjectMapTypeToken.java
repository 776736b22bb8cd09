/*
 * Gson type token for a map from String to arbitrary values.
 */
package meldelia.license;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class ObjectMapTypeToken extends TypeToken<HashMap<String, Object>> {
}
