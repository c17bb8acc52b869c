package com.alvator.json

/**
 * A place in a flattened JSON document: a leaf value or an object node.
 */
trait JsonPath
