package com.alvator.arch.info

/**
 * The product the program runs as.
 */
final case class RunMode(productId: String)
