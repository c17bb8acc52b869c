package ambience.datasets

/**
 * Holds one filter condition as four strings: field name, operator, data type and value.
 */
final case class FilterItem(name:     String,
                            op:       String,
                            dataType: String,
                            value:    String)
