/*
 * Gson type token for a map from String to String values.
 */
package meldelia.license;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class StringMapTypeToken extends TypeToken<HashMap<String, String>> {
}
