package util

/** Seconds to whole milliseconds, as delays take them. */
fun secondsToMillis(seconds: Double): Long = (seconds * 1000).toLong()
