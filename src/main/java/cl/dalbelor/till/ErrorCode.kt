package cl.dalbelor.till

/**
 * Names six error categories, and unlike the other types here it is public.
 */
enum class ErrorCode {
    BAD_REQUEST,
    TOO_LARGE,
    PRINTER_NOT_FOUND,
    PRINT_FAILED,
    UNSUPPORTED,
    FAILED,
}
