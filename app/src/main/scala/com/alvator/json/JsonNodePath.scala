/*
 * Marks an object's path from "root" in the flattened output.
 */
package com.alvator.json

case class JsonNodePath(path: List[String]) extends JsonPath
