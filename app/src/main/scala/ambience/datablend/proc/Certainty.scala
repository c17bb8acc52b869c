package ambience.datablend.proc

import io.circe.{Decoder, Encoder, HCursor, Json}
import Certainty._

/**
  * Represents the certainty that a value is correct
  */
sealed trait Certainty extends Product with Serializable{

  /**
    * Get the value
    */
  def value: Double

  /**
    * The origin of this score. This can be anything from which it must be possible to
    * reproduce the certainty value.
    */
  def origin: String

  def calculation: Calculation
  def description: Description

  /**
   * This copies the already computed value, calculation and description into a plain case class.
   */
  def serialize(): Certainty.Serialized = Serialized(value, origin, calculation, description)
}

case class Calculation(text: String, children: Seq[Calculation])
case class Description(text: String, children: Seq[Description])

object Calculation {
  implicit val encoder: Encoder[Calculation] = new Encoder[Calculation] {
    override def apply(a: Calculation): Json = Json.obj(
      "text" -> Json.fromString(a.text),
      "children" -> Json.fromValues(a.children.map(apply))
    )
  }
  implicit val decoder: Decoder[Calculation] = new Decoder[Calculation] {
    final def apply(c: HCursor): Decoder.Result[Calculation] =
      for {
        text <- c.downField("text").as[String]
        // The children field is required and decodes recursively, so a node missing it fails the
        // whole decode.
        children <- c.downField("children").as[Seq[Calculation]]
      } yield {
        Calculation(text, children)
      }
  }
}

object Description {
  implicit val encoder: Encoder[Description] = new Encoder[Description] {
    override def apply(a: Description): Json = Json.obj(
      "text" -> Json.fromString(a.text),
      "children" -> Json.fromValues(a.children.map(apply))
    )
  }
  implicit val decoder: Decoder[Description] = new Decoder[Description] {
    final def apply(c: HCursor): Decoder.Result[Description] =
      for {
        text <- c.downField("text").as[String]
        children <- c.downField("children").as[Seq[Description]]
      } yield {
        Description(text, children)
      }
  }
}

object Certainty {

  case class Serialized(value: Double, origin: String, calculation: Calculation, description: Description)

  /**
    * Certainty is just a value
    *
    * @param value Between 0.0 and 1.0
    *              origin  describes where this score came from
    */
  case class Score(value: Double, origin: String) extends Certainty{
    // The bounds are inclusive. NaN fails both comparisons, so it is rejected here.
    require(value >= 0.0 && value <= 1.0, "Unexpected value: " + value)

    /**
     * "%03f" keeps the default six decimals, so 0.5 prints as "0.500000".
     */
    def calculation: Calculation = Calculation("%03f".format(value), Nil)
    def description: Description = Description(Score.toString + s"($origin)", Nil)
  }

  /**
    * Certainty is based on a positive and negative score. For example, when mapping and unmapping is seen.
    *
    * @param positive The positive certainty
    * @param negative The negative certainty
    */
  case class PosNeg(positive: Certainty, negative: Certainty, origin: String) extends Certainty{
    /**
     * The result is clamped at zero, so 0.3 - 0.5 gives 0.0, not -0.2.
     */
    val value: Double = Math.max(0.0, positive.value - negative.value)
    def calculation: Calculation =
      Calculation("%03f".format(value),
        Seq(positive.calculation,
          prefixCalc(" - ", negative.calculation, Some(")"))))
    def description: Description =
      Description(f"PosNeg($origin) $value%03f (${positive.value}%03f-${negative.value}%03f)",
        Seq(positive.description,
          prefixDesc(" - ", negative.description, Some(")"))))
  }

  /**
    * Certainty is a score multiplied by weigth
    *
    * @param factor      >= 0
    * @param certainty   certaint
    */
  case class Weighted(factor: Double, certainty: Certainty, origin: String) extends Certainty{
    require(factor >= 0.0)
    /**
     * The product is capped at 1.0, so factor 2.0 on 0.7 gives 1.0.
     */
    val value: Double = Math.min(certainty.value * factor,1.0)
    def calculation: Calculation =
      Calculation("",Seq(
        prefixCalc(s"$factor * ", certainty.calculation, None)))
    def description: Description =
      Description(f"Weighted($origin) $value%03f (${certainty.value}%03f*$factor%03f)",
        Seq(certainty.description))
  }

  /**
    * The mean certainty of the provided values
    *
    * @param values a list of values
    */
  case class Mean(values: Seq[Certainty], origin: String) extends Certainty{
    // An empty list would divide by zero and give NaN.
    require(values.nonEmpty)
    val value: Double = values.map(_.value).sum / values.size
    def calculation: Calculation = Calculation("Mean", values.map(_.calculation))
    def description: Description = Description(f"Mean($origin) $value%03f", values.map(_.description))
  }

  /**
    * The weighted mean certainty of the provided values
    *
    * @param values a list of values
    * @param factors a list of factors, must be as long as values and must average to 1.0
    */
  case class WeightedMean(values: Seq[Certainty], factors: Seq[Double], origin: String) extends Certainty{
    require(values.nonEmpty, "values is empty")
    require(values.size == factors.size, s"values size ${values.size} != factors size ${factors.size}")
    // The factors must average to 1.0 within 1E-6. Otherwise the division by the count below would
    // no longer give a weighted mean.
    require(math.abs(factors.sum/factors.size - 1.0) < 1E-6, s"${factors.sum/factors.size} !=1.0")

    /**
     * Dividing by the count instead of the factor sum is valid only because the factors average to
     * 1.0. For example, factors (0.5, 1.5) on values 0.4 and 0.8 give (0.2 + 1.2) / 2 = 0.7.
     */
    val value: Double = values.zip(factors).map(t => t._1.value * t._2).sum / values.size
    def calculation: Calculation = Calculation("WeightedMean", values.map(_.calculation))
    def description: Description = Description(f"WeightedMean($origin) $value%03f", values.map(_.description))
  }

  /**
    * The median certainty of values.
    * @param values List of values
    *
    */
  case class Median(values: Seq[Certainty], origin: String) extends Certainty{
    require(values.nonEmpty)

    /**
     * With the total ordering a NaN sorts last, so sorting never fails on NaN inputs.
     */
    implicit val ordering: Ordering.Double.TotalOrdering.type = Ordering.Double.TotalOrdering
    val value: Double = {
      val sorted = values.map(_.value).sorted
      // An even count averages the two middle values. For example, 0.1, 0.3, 0.6, 0.9 gives (0.3 +
      // 0.6) / 2 = 0.45.
      if (values.size % 2 == 0)
        (sorted(values.size / 2) + sorted(values.size / 2 - 1)) / 2.0
      else
        sorted(values.size / 2)
    }
    def calculation: Calculation = Calculation("Median", values.map(_.calculation))
    def description: Description = Description(s"Median($origin)", values.map(_.description))
  }

  private def prefixDesc(s: String, desc: Description, suffix: Option[String]): Description =
    desc.copy(text= s + " " + desc.text + suffix.getOrElse(""))
  /**
   * Only the top-level text gets the prefix and suffix; the children are left unchanged.
   */
  private def prefixCalc(s: String, calc: Calculation, suffix: Option[String]): Calculation =
    calc.copy(text=s + " " + calc.text + suffix.getOrElse(""))

}
