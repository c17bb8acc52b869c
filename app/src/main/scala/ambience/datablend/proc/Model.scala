package ambience.datablend.proc

object Model{

    /* Sets of possible terms describing a data record, one set per word. */
    final case class Desc(original: Record, words: Vector[Set[Token]])

    case class RecordSet(file: String, header: Array[String], records: Vector[Record])

    /* Description of a single data record */
    case class Record(idx: Int, values: Vector[String]){
        override def toString: String = values.mkString("Record(", ",", ")")
    }

    /* Description of a data record pair. */
    case class Pair(source: Int, target: Int, certainty: Double)

    /**
     * The description tree starts at depth 2, nested under the tab-indented From and To lines.
     */
    case class PairData(source: Record, target: Record, certainty: Certainty.Serialized){
        override def toString: String =
            "PairData certainty: " + certainty.value + "\n" +
                "\tFrom: " + source.toString + "\n" +
                "\tTo: " + target.toString + "\n" + describe(certainty.description, 2)
    }

    /**
     * Indents one tab per depth level, and children recurse at depth + 1, so the children of a
     * depth-2 node get three tabs.
     */
    def describe(d: Description, depth: Int): String =
        Vector.fill(depth)("\t").mkString +
            d.text + "\n" +
            (for(c <- d.children) yield describe(c, depth + 1)).mkString

}
