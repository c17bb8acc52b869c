package ambience.etl
package jdbc

/** The jdbc steps: queries and updates on the configured connection pools, inserts and updates of tables. */
object JDBCCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(JDBCDefinition, JDBCReader, JDBCSQLUpdater, JDBCInserter, JDBCBulkInserter, JDBCUpdater)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.jdbc", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  /** The definition with each "$path" in its parameters replaced by the value at that path in the record. */
  def substituteParams(doc: ETLRecord, jdbcDef: JDBCDefinition): JDBCDefinition =
    jdbcDef.copy(parameters =
      BsonToJson.toJson(JsonRestructure.derive(doc.toBsonDocument, jdbcDef.parameters)).getOrElse(jdbcDef.parameters))
}
