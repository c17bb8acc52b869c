/*
 * Manages MongoDB indexes as monix Tasks that mostly end in Gravity responses. It can create an
 * index from a request, drop one, list indexes as JSON, test whether a name exists, edit an index
 * by dropping and recreating it, and copy an index definition under a new name into another
 * collection. Driver publishers are wrapped in Observables and reduced with completedL or toListL.
 * The creation paths turn failures into bad-request replies carrying only the driver's errmsg
 * text.
 */
package ambience.developer

import ambience.developer.DBUtils.getCollection;
import com.alvator.arch.LoggingHelper2;
import com.alvator.gravity.{Gravity, GravityResponse};
import com.mongodb.client.model.IndexOptions;
import io.circe.Json;
import io.circe.parser.parse;
import monix.eval.Task;
import monix.execution.Scheduler;
import monix.reactive.Observable;
import org.bson.{
  BsonBoolean,
  BsonNumber
}
import org.mongodb.scala.MongoCollection;
import org.mongodb.scala.bson.{BsonDocument, BsonString, Document};

import scala.concurrent.duration.SECONDS;

object IndexManagement extends LoggingHelper2 {
  final case class IndexRow(dbName: String, cltnName: String, json: Json);
  final case class IndexDrop(dbName: String, cltnName: String, indexName: String);
  final case class IndexCopy(oldDBName: String,
                             newDBName: String,
                             oldCltnName: String,
                             newCltnName: String,
                             oldIdxName: String,
                             newIdxName: String);

  /**
   * Needed by runToFuture in editIndex, the one place here where a Task is started rather than
   * returned.
   */
  implicit val scheduler: Scheduler = monix.execution.Scheduler.global;

  /**
   * Only the target name is checked, not the key, so a copy onto an existing name is refused
   * before the source collection is read.
   */
  def copyIndex(indexCopy: IndexCopy): Task[GravityResponse] = {
    testIndexExist(indexCopy.newDBName, indexCopy.newCltnName, indexCopy.newIdxName).flatMap((exist) =>
      if (!exist)
        doCopyIndex(indexCopy)
      else
        Gravity.BadRequestResponseT("Target index name already exists")
    )
  }

  /**
   * The old index is dropped before the new one is created. On any failure, restoreIndex is
   * started without waiting, and its outcome is ignored, so the reply can arrive before the old
   * index is back.
   */
  def editIndex(newCI: CreateIndexRequest, oldCI: CreateIndexRequest): Task[GravityResponse] = {
    (for {
      cltn  <- Task(getCollection(newCI.dbName, newCI.cltnName));
      _     <- dropIndex(IndexDrop(oldCI.dbName, oldCI.cltnName, oldCI.name));
      ok    <- createIndex(cltn, IndexStructure(newCI));
      reply <- if (ok) Gravity.OkResponseT else Gravity.BadRequestResponseT("Create Index failed")
    } yield reply).onErrorHandle { (ex) =>
      restoreIndex(oldCI).runToFuture;
      // For a message like `... "errmsg": "Index exists", "code": 85 ...`, the reply below keeps
      // only `Index exists`. A message with neither pattern passes through unchanged.
      log.error(s"Create index error: ${ex.getMessage}");
      // keep only the errmsg value from the driver's error text
      Gravity.BadRequestResponse(ex.getMessage.replaceAll("""(.*)"errmsg": """", "").replaceAll("""", "(.*)""", ""))
    }
  }

  /**
   * Recreates the old definition in its own collection. The boolean is discarded, and a creation
   * error fails the Task.
   */
  def restoreIndex(oldCI: CreateIndexRequest): Task[Unit] = {
    for {
      cltn  <- Task(getCollection(oldCI.dbName, oldCI.cltnName));
      ok    <- createIndex(cltn, IndexStructure(oldCI))
    } yield ()
  }

  /**
   * The same flow as editIndex without the drop or the restore.
   */
  def createIndex(ci: CreateIndexRequest): Task[GravityResponse] = {
    (for {
      cltn  <- Task(getCollection(ci.dbName, ci.cltnName));
      ok    <- createIndex(cltn, IndexStructure(ci));
      reply <- if (ok) Gravity.OkResponseT else Gravity.BadRequestResponseT("Create Index failed")
    } yield reply).onErrorHandle { (ex) =>
      log.error(s"Create index error: ${ex.getMessage}");
      // keep only the errmsg value from the driver's error text
      Gravity.BadRequestResponse(ex.getMessage.replaceAll("""(.*)"errmsg": """", "").replaceAll("""", "(.*)""", ""))
    }
  }

  /**
   * Yields true only once the driver publisher completes. Driver errors fail the Task instead of
   * giving false.
   */
  def createIndex(cltn: MongoCollection[Document], index: IndexStructure): Task[Boolean] = {
    val options = buildIndexOptions(index);
    val key = buildIndexKey(index);
    Task(log.info(s"Creating index from IndexStructure ${cltn.namespace}:${index.name}")).flatMap { _ =>
      Observable.fromReactivePublisher(cltn.createIndex(key, options)).completedL.map(_ => true);
    }
  }

  /**
   * Both the options and the key are required. If either is missing, no call reaches the database
   * and the result is false.
   */
  def createIndexCopy(cltn: MongoCollection[Document], doc: Document): Task[Boolean] = {
    for {
      options <- extractIndexOptions(doc);
      key     <- extractIndexKey(doc)
    } yield (options, key)
  } match {
    case Some((options, key)) =>
      Task(log.info(s"Creating index from Document ${cltn.namespace}:${options.getName}")).flatMap { _ =>
        Observable.fromReactivePublisher(cltn.createIndex(key, options)).completedL.map(_ => true);
      }
    case None =>
      Task.now(false);
  }

  /**
   * None only when there is no string "name". Absent flags become false, and the language and
   * expiry are set only when present. Other index properties in the document are not read.
   */
  def extractIndexOptions(doc: Document): Option[IndexOptions] = {
    for( name   <- doc.get[BsonString]("name").map(_.getValue)) yield {
      val background = doc.get[BsonBoolean]("background").exists(_.getValue);
      val sparse = doc.get[BsonBoolean]("sparse").exists(_.getValue);
      val unique = doc.get[BsonBoolean]("unique").exists(_.getValue);
      val options = new IndexOptions().name(name).background(background).sparse(sparse).unique(unique);
      val extraOptions1 = doc.get[BsonString]("default_language").map(_.getValue) match {
        case Some(lang) => options.defaultLanguage(lang);
        case None => options;
      }
      // Any numeric BSON value is read here; a value stored with a non-numeric type leaves
      // expiry unset.
      doc.get[BsonNumber]("expireAfterSeconds").map(_.longValue) match {
        case Some(value) => extraOptions1.expireAfter(value, SECONDS);
        case None => extraOptions1;
      }
    }
  }

  def extractIndexKey(doc: Document): Option[BsonDocument] = {
    doc.get[BsonDocument]("key")
  }

  /**
   * The expiry is given in seconds. A language is set only when Utils.opts returns Some for the
   * field.
   */
  def buildIndexOptions(struct: IndexStructure): IndexOptions = {
    val options = new IndexOptions().name(struct.name).background(struct.background).sparse(struct.sparse).unique(struct.unique);
    val options2 = struct.expireAfter.map(exp => options.expireAfter(exp.toLong, SECONDS)).getOrElse(options);
    Utils.opts(struct.default_language) match {
      case Some(lang) => options2.defaultLanguage(lang);
      case None       => options2;
    }
  }

  /**
   * The circe Json is printed compactly and reparsed as BSON. For example, {"a":1,"b":-1} gives a
   * compound key with a ascending and b descending.
   */
  def buildIndexKey(struct: IndexStructure): BsonDocument = {
    org.mongodb.scala.bson.Document(struct.key.noSpaces).toBsonDocument;
  }

  def doCopyIndex(indexCopy: IndexCopy): Task[GravityResponse] = {
    val cltn       = getCollection(indexCopy.oldDBName, indexCopy.oldCltnName);
    // Takes the first listed index whose string name equals the old name exactly.
    val foundIndex = getIndexes(cltn).find(_.get[BsonString]("name").map(_.getValue).contains(indexCopy.oldIdxName)).firstOptionL;
    foundIndex.flatMap {
      case Some(index) =>
        val cltn2 = getCollection(indexCopy.newDBName, indexCopy.newCltnName);
        // Document is immutable, so `+` returns a copy whose "name" replaces the old one.
        // extractIndexOptions then reads the new name.
        val result: Task[GravityResponse] = createIndexCopy(cltn2, index + ("name" -> BsonString(indexCopy.newIdxName))).map { ok =>
          if (ok)
            Gravity.OkResponse;
          else
            Gravity.BadRequestResponse("doCopyIndex failed");
        }
        // Only creation errors are turned into replies here. Errors while listing the source
        // indexes still fail the Task.
        result.onErrorHandle { (ex) =>
          log.error(s"Create index error: ${ex.getMessage}");
          // keep only the errmsg value from the driver's error text
          Gravity.BadRequestResponse(ex.getMessage.replaceAll("""(.*)"errmsg": """", "").replaceAll("""", "(.*)""", ""))
        }
      case None =>
        Gravity.BadRequestResponseT(s"Did not find index ${indexCopy.oldIdxName} in ${indexCopy.oldDBName}/${indexCopy.oldCltnName}");
    }
  }

  /**
   * Returns Ok once the drop completes. A driver error, such as an unknown index name, fails the
   * Task with no bad-request reply.
   */
  def dropIndex (indexDrop: IndexDrop): Task[GravityResponse] = {
    dropIndex(getCollection(indexDrop.dbName, indexDrop.cltnName), indexDrop.indexName).map { _ =>
      Gravity.OkResponse;
    }
  }

  def dropIndex(cltn: MongoCollection[Document], indexName: String): Task[Unit] = {
    Task(log.info(s"Dropping index ${cltn.namespace}:${indexName}")).flatMap { _ =>
      Observable.fromReactivePublisher(cltn.dropIndex(indexName)).completedL.map(_ => ());
    }
  }

  def getIndexes(cltn: MongoCollection[Document]): Observable[Document] = {
    Observable.fromReactivePublisher(cltn.listIndexes());
  }

  /**
   * Listing entries without a string "name" are skipped instead of failing.
   */
  def getIndexNames(cltn: MongoCollection[Document]): Observable[String] = {
    getIndexes(cltn).flatMap(index => index.get[BsonString]("name") match {
      case Some(name) => Observable[String](name.asString().getValue);
      case None       => Observable.empty[String];
    });
  }

  def loadIndexes(dbName: String, cltnName: String): Task[Json] = {
    val cltn = getCollection(dbName, cltnName);
    loadIndexes(cltn);
  }

  /**
   * Each index document is rendered with toJson and parsed by circe. Entries that fail to parse
   * are dropped, and the rest form an array in listing order.
   */
  def loadIndexes(cltn: MongoCollection[Document]): Task[Json] = {
    getIndexes(cltn).
      flatMap(index => Observable.fromIterable(parse(index.toJson()).toOption)).
      toListL.
      map(values => Json.fromValues(values));
  }

  /**
   * Collects every name before the check. The match is exact and case-sensitive.
   */
  def testIndexExist(dbName: String, cltnName: String, indexName: String): Task[Boolean] = {
    val cltn = getCollection(dbName, cltnName);
    getIndexNames(cltn).toListL.map(_.contains(indexName));
  }
}
