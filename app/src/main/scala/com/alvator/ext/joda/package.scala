package com.alvator.ext

/** Joda-Time extensions; the log viewers (ambience.logviewer) import it and call none of its members. */
package object joda
