package ambience.etl

import org.mongodb.scala.bson.collection.immutable.Document

/** Transform: Take a BSON document and turn it into an optional ETLChainSet */
object BsonToOptChainSet:
  
  def apply(doc: Document): Option[ETLChainSet] = 
    // JSON conversion and ChainSet decode failures both give None, and the error is discarded.
    BsonToJson(doc).flatMap(ETLChainSet.fromJson(_).toOption)
