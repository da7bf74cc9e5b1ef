@file:JvmName("PrintJobStateKt")

package cl.dalbelor.till

/**
 * Total time budget for one print job, counted from PrintJobState construction.
 */
const val PRINT_DEADLINE_MS = 28_000L
