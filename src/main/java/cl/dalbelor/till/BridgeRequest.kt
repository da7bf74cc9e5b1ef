/*
 * Carries one request as an id, an operation name and optional printer and bytes strings.
 */
package cl.dalbelor.till

internal data class BridgeRequest(
    val id: String,
    val op: String,
    val printer: String? = null,
    val bytes: String? = null,
)
