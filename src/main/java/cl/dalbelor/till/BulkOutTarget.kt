package cl.dalbelor.till

/**
 * Identifies one endpoint by pairing an interface index with an endpoint index.
 */
internal data class BulkOutTarget(
    val interfaceIndex: Int,
    val endpointIndex: Int,
)
