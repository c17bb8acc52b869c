package com.alvator.coredata

import io.circe.{CursorOp, Json, JsonObject}

/**
 * Small edits of a JSON document, run in order: add or replace a field, add a field only where
 * it is missing, extend a field (objects merged, arrays appended), remove a field. A path names
 * the object the field lives in (None for the top level); objects missing on the way are created.
 */
object JsonProcessor {
  val EmptyArray: Json = Json.fromValues(Nil)

  /** One step of a path: a field of an object or an element (by index) of an array. */
  sealed trait PathPart
  final case class Field(name: String) extends PathPart
  final case class Index(idx: Int) extends PathPart

  final case class JsonPath(parent: Option[JsonPath], field: PathPart) {
    def /(name: String): JsonPath = JsonPath(Some(this), Field(name))

    def /(idx: Int): JsonPath = JsonPath(Some(this), Index(idx))

    def fields: List[String] = parent.map(_.fields).getOrElse(Nil) :+ (field match {
      case Field(name) => name
      case Index(idx)  => idx.toString
    })

    /** The cursor moves from the root to this path, last move first, as `ACursor.replay` takes them. */
    def revOps: List[CursorOp] = (field match {
      case Field(name) => CursorOp.DownField(name)
      case Index(idx)  => CursorOp.DownN(idx)
    }) :: parent.map(_.revOps).getOrElse(Nil)
  }

  object JsonPath {
    /** A dotted path, e.g. "access.roles". */
    def apply(path: String): JsonPath = path.split('.').toList match {
      case head :: tail => tail.foldLeft(JsonPath(None, Field(head)))(_ / _)
      case Nil          => JsonPath(None, Field(path))
    }
  }

  sealed trait JsonAction
  type Action  = JsonAction
  type Actions = List[JsonAction]

  /** Sets `name` in the object at `path`, replacing any value there. */
  final case class Add(path: Option[JsonPath], name: String, value: Json) extends JsonAction

  /** Sets `name` in the object at `path` only if it has no such field yet. */
  final case class Default(path: Option[JsonPath] = None, name: String, value: Json) extends JsonAction

  /** Merges into `name` in the object at `path`: objects deep-merged, arrays appended, else set. */
  final case class Extend(path: Option[JsonPath], name: String, value: Json) extends JsonAction

  /** Removes the field the path names. */
  final case class Remove(path: JsonPath) extends JsonAction

  def run(actions: Seq[JsonAction], json: Json): Json = actions.foldLeft(json)((j, a) => runOne(a, j))

  def run(actions: List[JsonAction])(json: Json): Json = run(actions, json)

  def run(action: JsonAction)(json: Json): Json = runOne(action, json)

  def runOne(action: JsonAction, json: Json): Json = action match {
    case Add(path, name, value) =>
      modifyObject(json, path.map(_.fields).getOrElse(Nil))(_.add(name, value))
    case Default(path, name, value) =>
      modifyObject(json, path.map(_.fields).getOrElse(Nil))(obj => if (obj.contains(name)) obj else obj.add(name, value))
    case Extend(path, name, value) =>
      modifyObject(json, path.map(_.fields).getOrElse(Nil)) { obj =>
        obj.add(name, obj(name).map(extend(_, value)).getOrElse(value))
      }
    case Remove(path) =>
      val fields = path.fields
      removeField(json, fields.init, fields.last)
  }

  def extend(old: Json, value: Json): Json =
    (old.asArray, value.asArray) match {
      case (Some(a), Some(b)) => Json.fromValues(a ++ b)
      case _ if old.isObject && value.isObject => old.deepMerge(value)
      case _ => value
    }

  /** Applies fn to the object at the path, creating empty objects where the path has none. */
  private def modifyObject(json: Json, fields: List[String])(fn: JsonObject => JsonObject): Json = {
    val obj = json.asObject.getOrElse(JsonObject.empty)
    fields match {
      case Nil => Json.fromJsonObject(fn(obj))
      case head :: tail =>
        val child = obj(head).filter(_.isObject).getOrElse(Json.obj())
        Json.fromJsonObject(obj.add(head, modifyObject(child, tail)(fn)))
    }
  }

  private def removeField(json: Json, fields: List[String], name: String): Json =
    json.asObject match {
      case None => json
      case Some(obj) => fields match {
        case Nil => Json.fromJsonObject(obj.remove(name))
        case head :: tail =>
          obj(head) match {
            case Some(child) => Json.fromJsonObject(obj.add(head, removeField(child, tail, name)))
            case None        => json
          }
      }
    }
}
