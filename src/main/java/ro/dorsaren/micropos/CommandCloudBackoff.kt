/*
 * Exception that carries only a delay in milliseconds and no message.
 */
package ro.dorsaren.micropos

class CommandCloudBackoff(val delayMillis: Long) : Exception()
