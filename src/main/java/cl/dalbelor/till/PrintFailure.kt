/*
 * Exception carrying an ErrorCode; fail throws it.
 */
package cl.dalbelor.till

class PrintFailure(val code: ErrorCode) : Exception(code.name)
