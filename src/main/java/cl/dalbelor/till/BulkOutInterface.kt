package cl.dalbelor.till

/**
 * Holds an interface index and class along with the list of its bulk-out endpoint numbers.
 */
internal data class BulkOutInterface(
    val index: Int,
    val interfaceClass: Int,
    val bulkOutEndpoints: List<Int>,
)
