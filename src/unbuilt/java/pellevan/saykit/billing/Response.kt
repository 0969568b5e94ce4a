/*
 * Pairs an answer code with a list of answers of no fixed type.
 */
package pellevan.saykit.billing

internal data class Response(
    val responseCode: AnswerCode,
    val answers: List<*>,
)
