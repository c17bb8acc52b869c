package com.alvator.mongo

/** Shorthands for MongoDB code. Its one importer (045 boolean.BitsToInteger) uses none of them, so it holds none. */
object Imports
