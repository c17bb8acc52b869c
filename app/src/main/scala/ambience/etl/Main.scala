/*
 * Produces source-text templates for a named number step. The outputs are a Scala step object, a
 * markdown documentation skeleton and a ScalaTest class, each built by string interpolation of the
 * name. The list l holds step names.
 */
package ambience.etl

object Main {

  /**
   * The generators below take names in this form; for example, "Add" would yield stepType
   * "number.Add" and test class Test_Add.
   */
  val l: List[String] = List(
    "Add", "AverageMerge", "AverageRetain", "Divide", "Max", "MaxMerge",
    "MaxRetain", "MedianMerge", "MedianRetain", "Min", "MinMerge", "MinRetain",
    "Multiply", "Percent", "ProductMerge", "ProductRetain", "Remainder",
    "RoundDown", "RoundHalfDown", "RoundHalfEven", "RoundHalfUp", "RoundUp",
    "StandardDeviationMerge", "StandardDeviationRetain", "Subtract", "SumMerge",
    "SumRetain", "ToCeiling", "ToFloor", "VarianceMerge", "VarianceRetain")

  def main(args: Array[String]): Unit = {
  }

  /**
   * The generated object extends SimpleFieldValueTransform, and its transform returns the field
   * value unchanged. stripMargin removes each line's leading whitespace up to and including the
   * "|".
   */
  def stepClass(name: String): String =
    s"""package ambience.etl.number
      |
      |import ambience.etl.ETLStepType
      |import org.mongodb.scala.bson.BsonNumber
      |
      |object $name extends SimpleFieldValueTransform {
      |
      |  val stepType: ETLStepType = ETLStepType("number.$name")
      |
      |  def transform(fieldValue: BsonNumber): BsonNumber = {
      |    fieldValue
      |  }
      |}
      |  """.stripMargin

  /**
   * The bracketed text in this skeleton marks placeholders meant to be filled in by hand.
   */
  def stepMD(name: String): String = {
    s"""## $name
      |
      |This step [summary]
      |
      |
      |$name [is typically followed by or precede by.]
      |
      |### Structure
      |[1 => 1  or  1 => 0..N  or  Once]
      |
      |### Input
      |[None required or detail of what's required
      |
      |### Parameters
      |* [parameter name] - [description]
      |
      |### Output
      |The input record with fields set:
      |
      |* `[field name]` - [description]
      |
      |* `[field name]` - [description]
      |
      |#### Notes
      |* [note]
      |
      |* [note]
      |
      |#### See Also
      |* [list similar or related steps]
      |""".stripMargin
  }

  /**
   * This template is not passed through stripMargin, so its lines come out exactly as written
   * here. The name is also interpolated inside its block comments.
   */
  def stepTestClass(name: String): String =
    s"""package ambience.etl.number
/*
import ambience.etl.ETLRecord
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable*/
import org.scalatest.funsuite.AnyFunSuite

class Test_$name extends AnyFunSuite {


  test("$name") {
   /*
    val docs = List(ETLRecord("test" -> 10))
    val expected = List(ETLRecord("test" -> 5))
    val resultsOb = $name.run($name.Info("test"))(Observable.fromIterable(docs))
    assert(results(resultsOb) === expected)
    */
   assert(true)
  }

 /* private def results(ob: Observable[ETLRecord]): List[ETLRecord] = {
    ob.toListL.runSyncUnsafe()
  }*/

}"""

}
