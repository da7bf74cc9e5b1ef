/*
 * Holds a printer's key, its name, and whether it is the default.
 */
package cl.dalbelor.till

internal data class NamedPrinter(val key: String, val name: String, val default: Boolean)
