/*
 * Holds a scalar's path from "root" and its converted value.
 */
package com.alvator.json

case class JsonLeafPath(path: List[String], value: Any) extends JsonPath
