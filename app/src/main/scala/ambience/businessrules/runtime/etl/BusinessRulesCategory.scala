/*
 * Defines the business-rules ETL step category: register adds the Formula, FormulaField and
 * RunRules builders plus an i18n bundle, and definition lists their step types under one category
 * key. loadBusinessRules queries the BusinessRules collection through the user's access filter and
 * turns each projected document into an IdName.
 */
package ambience.businessrules.runtime.etl

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexFilter as CF, *}
import CodexFindOptions.{projections, Retain}
import com.alvator.mongodb.BsonUtils

import org.bson.BsonString
import monix.eval.Task

import ambience.etl.*
import ambience.etl.serverui.PanelBuilder
import ambience.module.UserDB.User
import ambience.codex.URFilter

object BusinessRulesCategory extends ETLNodeCategory:

  final case class IdName(id: String, name: String)

  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("BusinessRules")

  /**
   * Only _id and name are retained, which is all toIdName reads.
   */
  val loadOptions = projections(Retain("_id", "name"))

  // Enabled, named rules that the user is allowed to access
  def loadBusinessRules(user: User): Task[List[IdName]] =
    for
      filter <- URFilter.accessFilterT(user)
      cltn <- cltnT
      data <- cltn.findO(
        CF.And(filter, CF.Exists("name"), CF.Eq("enabled", BsonUtils.True)),
        loadOptions
      ).toListL
    yield data flatMap toIdName

  /**
   * Yields None when _id or name is missing or not a BsonString, so loadBusinessRules silently
   * drops such documents.
   */
  def toIdName(doc: ETLRecord): Option[IdName] =
    for
      id <- doc.get[BsonString]("_id") map (_.getValue)
      name <- doc.get[BsonString]("name") map (_.getValue)
    yield IdName(id, name)

  lazy private val all = List(Formula, FormulaField, RunRules)

  override def definition =
    ETLStepCategory(
      "Category.business-rules",
      all.map(pb => pb.stepType)
    )

  override def register(): Unit =
    all foreach StepBuilderRegistry.register
    StepBuilderRegistry.addI18N("business-rules-etl")
