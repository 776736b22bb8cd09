package meldelia.license;

import java.util.HashMap;

/**
 * Its getType() gives HashMap<String, String>, used when turning the signature-check request map
 * into JSON.
 */
class StringMapTypeToken extends H6.a<HashMap<String, String>> {
}
