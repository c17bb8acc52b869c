/*
 * Holds the request parameters and result types for a regression exchange, with circe codecs that
 * write each single-value wrapper as a bare JSON number instead of an object.
 */
package ambience.dataExplorer

import io.circe.{Decoder, Encoder}

object RegressionAPI {
  case class RegressionParameters(
    dataset: String,
    independentVariable: String,
    dependentVariable: String,
    width: Int,
    height: Int
  )

  case class Estimate(value: Double)

  /**
   * Encoding unwraps the Double, so Estimate(1.5) becomes 1.5 in JSON; decoding wraps the number
   * again, and a non-numeric value fails as a decoding error. The other three codec pairs work the
   * same way.
   */
  implicit val encodeEstimate: Encoder[Estimate] = Encoder.encodeDouble.contramap(_.value)
  implicit val decodeEstimate: Decoder[Estimate] = Decoder.decodeDouble.map(Estimate(_))

  case class Coefficient(value: Double)

  implicit val encodeCoefficient: Encoder[Coefficient] = Encoder.encodeDouble.contramap(_.value)
  implicit val decodeCoefficient: Decoder[Coefficient] = Decoder.decodeDouble.map(Coefficient(_))

  case class TestStat(value: Double)

  implicit val encodeTestStat: Encoder[TestStat] = Encoder.encodeDouble.contramap(_.value)
  implicit val decodeTestStat: Decoder[TestStat] = Decoder.decodeDouble.map(TestStat(_))

  case class Residual(value: Double)

  implicit val encodeResidual: Encoder[Residual] = Encoder.encodeDouble.contramap(_.value)
  implicit val decodeResidual: Decoder[Residual] = Decoder.decodeDouble.map(Residual(_))

  /**
   * PrincipalComponent and RegressionLine have the same four fields, but they are distinct types,
   * so one cannot be passed where the other is expected.
   */
  case class PrincipalComponent(
                       estimate: Estimate,
                       coefficient: Coefficient,
                       testStat: TestStat,
                       residual: Residual
                     )

  case class RegressionLine(
                          estimate: Estimate,
                          coefficient: Coefficient,
                          testStat: TestStat,
                          residual: Residual
                        )

  case class StandardErrors(se: Vector[Residual])

  case class Coeffs(coeff: Vector[Coefficient])

  /**
   * Intercept wraps a Coefficient, so it reuses that Double-backed type.
   */
  case class Intercept(value: Coefficient)

}
