/*
 * Declares a FontDump object that has no members.
 */
package com.alvator.report2.physical.pdf

object FontDump
