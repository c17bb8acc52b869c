/*
 * Streams the documents of an export aggregate through discardFn into a temporary file as
 * back-to-back binary BSON documents. It logs the count and returns file info on success, or an
 * error message as Left on failure.
 */
package ambience.ie.exportdata

import java.io.{BufferedOutputStream, FileOutputStream, OutputStream}

import com.alvator.arch.LoggingHelper2

import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.bson._
import org.bson.codecs._

import org.bson.io.BasicOutputBuffer

import ambience.exportdata.ExportInfo

class ExportBSON (uuid: String, discardFn: Document => Document) extends ExportBuilder with LoggingHelper2 { 
  /*
   * Declarations
   */
  val ext = "bson"
  
  private val documentCodec = new BsonDocumentCodec ()
  /**
   * With collectible encoding on, the codec writes the _id field first in each document.
   */
  private val context       = EncoderContext.builder.isEncodingCollectibleDocument (true).build

  /**
   * Public Methods
   */
  def run (info: ExportInfo):Task[Either[String, ExportHandler.ExportFileInfo]] = {
    val path = createTempFile (ext)
    
    // Starts as null so the catch block can tell whether the stream was opened before closing it.
    var out: BufferedOutputStream = null

    try {
      out = new BufferedOutputStream (new FileOutputStream (path.toFile))

      log.info (s"[$uuid] ExportBSON running")
      log.info (s"[$uuid] Writing to temp file ${path.toAbsolutePath}")
      
      // Counted inside the stream's map, so it holds the full count only once completedL finishes.
      var total = 0
      
      // The returned Task is lazy, so the try/catch only covers building it; errors while
      // streaming reach onErrorRecover instead.
      exportDB.getAggregate(info)
              .map  (doc => {total += 1; toOutputStream(out, discardFn (doc).toBsonDocument)})
              .completedL
              .map  (_ => {
                log.info (s"[$uuid] $total records written")
                out.flush
                out.close

                Right (buildFileInfo(info.exportId, path))
              }).onErrorRecover {
                case ex: Exception =>
                  log.error (ex)
                  out.close
                
                  // getMessage can be null, so the exception's toString is used as a fallback.
                  Left (Option (ex.getMessage).getOrElse (ex.toString))
              }
    } catch {
      case ex: Exception =>
      if (out != null) out.close
      Task.now (Left (Option (ex.getMessage).getOrElse(ex.toString)))
    }
  }

  /**
   * Encodes the document into a fresh buffer, then copies the bytes to the stream. Each BSON
   * document carries its own length prefix, so appended documents can be read back one by one.
   */
  def toOutputStream (os: OutputStream, doc: BsonDocument): Unit = {
    val outputBuffer = new BasicOutputBuffer
    val writer       = new BsonBinaryWriter (outputBuffer)
    
    documentCodec.encode (writer, doc, context)
    
    outputBuffer.pipe (os)
  }
}
