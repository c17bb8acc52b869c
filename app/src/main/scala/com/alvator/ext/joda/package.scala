package com.alvator.ext

/** Joda-Time extensions; the log viewers (066) import it and call none of its members. */
package object joda
