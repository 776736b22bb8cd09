package meldelia.license;

import java.util.HashMap;

/**
 * Its getType() gives HashMap<String, Object>, used when turning the license-check request map
 * into JSON.
 */
class ObjectMapTypeToken extends H6.a<HashMap<String, Object>> {
}
