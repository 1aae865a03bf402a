package services

/** How much a log line matters. */
enum class LogLevel { Normal, Warning }
