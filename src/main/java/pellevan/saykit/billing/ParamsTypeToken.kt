/*
 * Captures Map<String, Any?> as a Gson type token for deserializing parameter maps.
 */
package pellevan.saykit.billing

import com.google.gson.reflect.TypeToken

class ParamsTypeToken : TypeToken<Map<String, Any?>>()
