/*
 * Checks that ParamsTypeToken turns a JSON object into a map of plain values.
 */
package pellevan.saykit.billing

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class ParamsTypeTokenTest {
    @Test
    fun jsonObjectParsesIntoAMapOfItsValues() {
        val params: Map<String, Any?> =
            Gson().fromJson("""{"name":"ball","size":2,"color":{"r":255},"owner":null}""", ParamsTypeToken().type)

        // Gson reads every number as Double, so 2 becomes 2.0. A nested object becomes a nested
        // map, and a JSON null stays as a null value under its key.
        assertEquals(mapOf("name" to "ball", "size" to 2.0, "color" to mapOf("r" to 255.0), "owner" to null), params)
    }
}
