package ambience.etl
package json

/** The json steps: records from JSON bytes, strings and literals, JSON text from values, JWT claims and tokens. */
object JsonCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(JsonReader, JsonRecord, JsonStringReader, JsonStringWriter, JWTDecoder, JWTEncoder)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.json", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
