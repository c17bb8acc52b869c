/*
 * Defines sealed case-object sets for form label placement and label width, so pattern matches
 * over them can be checked for exhaustiveness.
 */
package ambience.form

object FormLayout {

  sealed trait LabelMode

  object LabelMode {
    case object Horizontal extends LabelMode
    case object Vertical   extends LabelMode
    /**
     * This None is a LabelMode case object, not Scala's Option None.
     */
    case object None       extends LabelMode
  }

  /**
   * Label and value column counts always sum to 12, e.g. Col4 pairs elx-col-4 with elx-col-8.
   */
  sealed trait LabelWidth {
    def labelStyle: String
    def valueStyle: String
  }

  object LabelWidth {
    case object Col2 extends LabelWidth {
      val labelStyle = "elx-col-2"
      val valueStyle = "elx-col-10"
    }

    case object Col3 extends LabelWidth {
      val labelStyle = "elx-col-3"
      val valueStyle = "elx-col-9"
    }

    case object Col4 extends LabelWidth {
      val labelStyle = "elx-col-4"
      val valueStyle = "elx-col-8"
    }

    case object Col5 extends LabelWidth {
      val labelStyle = "elx-col-5"
      val valueStyle = "elx-col-7"
    }

    case object Col6 extends LabelWidth {
      val labelStyle = "elx-col-6"
      val valueStyle = "elx-col-6"
    }
  }
}
