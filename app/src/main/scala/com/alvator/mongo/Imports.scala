package com.alvator.mongo

/** Shorthands for MongoDB code. Its one importer (ambience.etl.booleanops.BitsToInteger) uses none of them, so it holds none. */
object Imports
