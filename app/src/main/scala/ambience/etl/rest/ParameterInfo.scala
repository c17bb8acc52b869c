package ambience.etl.rest

/** A header or form parameter of a request: its name and its value, which may hold ${field} references. */
final case class ParameterInfo(name: String = "", value: String = "")
