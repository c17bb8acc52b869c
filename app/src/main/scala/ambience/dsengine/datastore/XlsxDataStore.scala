/*
 * Turns pushed data records into an Apache POI XLSX workbook and writes it to the given output
 * stream once the data ends. The data source calls startData, which captures the schema, then
 * startGroup, processRecord and endGroup, then endData. A worksheet is opened either when a group
 * at level groupedSheetsLevel minus one starts, or lazily at the first record; its name comes from
 * a template whose placeholders Lookup resolves against the current group stack. Rows beyond
 * MaxRows spill into a fresh sheet. When a password is set, the finished workbook is encrypted
 * through temporary files before it is copied out.
 */
package ambience
package dsengine.datastore

import java.io._
import java.nio.file._
import java.util.Date

import scala.collection.mutable

import com.typesafe.config.Config

import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFCellStyle

import org.apache.poi.poifs.crypt.EncryptionInfo
import org.apache.poi.poifs.crypt.EncryptionMode
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.openxml4j.opc.PackageAccess

import com.alvator.arch.{ Elixir, LoggingHelper }
import com.alvator.arch.richWrapper
import com.alvator.arch.ARM.{ run => arm }
import com.alvator.arch.job.JobLogging
import com.alvator.arch.param.Template
import com.alvator.data2._
import com.alvator.data.RichSchema._
import com.alvator.data2.attributes.Format
import com.alvator.opc.DateTimeUtil

class XlsxDataStore( outputStream: OutputStream )
    extends DataListener with LoggingHelper {
  val config = Elixir.get[Config]
  private val workbook = new XSSFWorkbook
  val MaxRows = config.getInt( "ambience.ds-engine.store.xlsx.max-rows" )

  val DoubleFormatString = config.getString( "ambience.ds-engine.store.xlsx" +
    ".format.double" )
  val TimestampFormatString = config.getString( "ambience.ds-engine.store" +
    ".xlsx.format.timestamp" )

  /**
   * These styles are built at construction, so they rely on workbook being initialised above; the
   * numeric variants pass built-in format indexes straight to setDataFormat.
   */
  val DefaultDoubleFormat = buildStyle( DoubleFormatString )
  val DefaultLongFormat = buildStyle( 1 )
  val DefaultDateFormat = buildStyle( 14 )
  val DefaultTimeFormat = buildStyle( 20 )
  val DefaultTimestampFormat = buildStyle( TimestampFormatString )

  private var context: Option[PushContext] = None
  private var schema: DataSchema = null
  private var sheetName = Template( "Sheet1" )
  private var optSheet: Option[XSSFSheet] = None
  private val sheetNames = new mutable.HashSet[ String ]
  /**
   * Zero-based index of the next row in the current sheet; it is reset to 0 whenever a new sheet
   * is created.
   */
  private var row = 0
  private var groupedSheetsLevel = 1
  private var firstRowHeader = false
  private val groupStack = new mutable.Stack[ DataGroup ]
  private var optPassword: Option[String] = None
  /**
   * Caches one style per format string, so columns sharing a Format attribute reuse a single style
   * instead of creating one per cell.
   */
  private val formatStyles = new mutable.HashMap[ String, XSSFCellStyle ]

  def setContext( cxt: PushContext ): Unit = context = Some( cxt )

  def setPassword( p: String ): Unit = optPassword = Option( p )
  def getPassword(): String = optPassword.getOrElse( "" )

  def setSheetName( sn: String ): Unit = sheetName = Template( sn )

  def getSheetGroupLevel(): Int = groupedSheetsLevel
  def setSheetGroupLevel( level: Int ): Unit =
    groupedSheetsLevel = level

  def isFirstRowHeader(): Boolean = firstRowHeader

  def setFirstRowHeader( b: Boolean ): Unit = firstRowHeader = b

  override
  def startData( src: IDataSource ): Unit = {
    schema = src.getSchema
  }

  override
  def startGroup( group: DataGroup ): Unit = {
    groupStack.push( group )
    // When incoming data is grouped, create a new worksheet per group
    if( group.getLevel == ( groupedSheetsLevel - 1 ) ) {
      // The template is resolved through Lookup, cleaned, made unique and recorded in sheetNames,
      // so later sheets cannot reuse the name.
      val sn = ensureUnique( ensureValidChars(
          sheetName.substitute( Lookup.lift ) ) )
      sheetNames.add( sn )
      val sheet = workbook.createSheet( sn )
      optSheet = Some( sheet )
      row = 0
      outputHeader( sheet )
    }
  }

  override
  def processRecord( record: DataRecord ): Boolean = {
    val sheet = optSheet match {
    case Some( s ) => s
    // If we aren't processing groupings of data, we still have to
    // create a worksheet
    case None =>
      val sn = ensureUnique( ensureValidChars(
          sheetName.substitute( Lookup.lift ) ) )
      sheetNames.add( sn )
      val s = workbook.createSheet( sn )
      optSheet = Some( s )
      row = 0
      outputHeader( s )
      s
    }

    try {
      output( sheet, record.getData )
      // Return false if the context is aborted
      context match {
      // Returning false tells the pusher to stop sending records.
      case Some( cxt ) => !cxt.isAborted
      case None => true
      }
    }
    catch {
    case ex: Exception =>
      error( s"Error processing record $row: $ex", ex )
      false
    }
  }

  override
  def endGroup( group: DataGroup ): Unit = {
    groupStack.pop
  }

  override
  def endData( src: IDataSource ): Unit = {
    // The workbook is only serialised here, so nothing reaches the stream before endData; a
    // missing context throws at this point.
    outputToOs( outputStream )
  }

  def outputHeader( sheet: XSSFSheet ): Unit = {
    if( firstRowHeader )
      // Needs startData to have set the schema first; the header occupies a row and counts toward
      // MaxRows.
      output( sheet, schema.items.map( _.name ).toArray )
  }

  def output( sheet: XSSFSheet, data: Array[ Object ] ): Unit = {
    if( row < MaxRows ) {
      val newRow = sheet.createRow( row )

      data.zipWithIndex.foreach{ case( field, i ) =>
        val cell = newRow.createCell( i )
        field match {
        case s: String => cell.setCellValue( s )
        case n: Number =>
          val d = n.doubleValue
          // NaN is written as an empty text cell, with no style.
          if( d.isNaN ) cell.setCellValue( "" )
          else {
            cell.setCellValue( d )
            val dt = schema.getColumnType( i )

            // A column's own Format attribute wins; otherwise DOUBLE and DECIMAL columns get the
            // configured double format and every other numeric column gets the long default.
            val style = if( ( dt == DataType.DOUBLE )
            || ( dt == DataType.DECIMAL ) )
              buildStyle( schema.getColumn( i ) ) getOrElse
                DefaultDoubleFormat
            else buildStyle( schema.getColumn( i ) ) getOrElse DefaultLongFormat

            cell.setCellStyle( style )
          }
        case d: Date =>
          val dt = schema.getColumnType( i )
          if( DataType.DATE == dt ) {
            // Dates are stored as a day count with a date style, so the cell shows as a date
            // rather than a raw number.
            val days = DateTimeUtil.getDaysSince1900( d )
            cell.setCellValue( days )
            val style = buildStyle( schema.getColumn( i ) ) getOrElse
              DefaultDateFormat
            cell.setCellStyle( style )
          }
          else if( DataType.TIME == dt ) {
            val secs = DateTimeUtil.getTimeSinceMidnight( d )
            cell.setCellValue( secs )
            val style = buildStyle( schema.getColumn( i ) ) getOrElse
              DefaultTimeFormat
            cell.setCellStyle( style )
          }
          else if( DataType.TIMESTAMP == dt ) {
            val ts = DateTimeUtil.getTimestamp( d )
            cell.setCellValue( ts )
            val style = buildStyle( schema.getColumn( i ) ) getOrElse
              DefaultTimestampFormat
            cell.setCellStyle( style )
          }
          else cell.setCellValue( s"Unexpected date: $d" )
        case b: java.lang.Boolean => cell.setCellValue( b )
        case _ =>
          // Any other value, null included, is handed to the schema to be formatted as text.
          val s = schema.format( schema.getColumnType( i ), field )
          cell.setCellValue( s )
        }
      }

      row += 1
    }
    // If we go over the max number of rows per worksheet, create another
    // worksheet
    else {
      // Clearing optSheet makes processRecord open a new, uniquely named sheet (with a header if
      // enabled); the overflowing row is written there, and the abort flag it returns is
      // discarded.
      optSheet = None
      row = 0
      val rec = new DataRecord( schema, data )
      processRecord( rec )
    }
  }

  private def ensureUnique( s: String ): String =
    if( sheetNames.contains( s ) ) {
      // A name already used loses one trailing "1" and gets the first free numeric suffix: with
      // "Sales" taken, it becomes "Sales1", then "Sales2"; if "Sales1" itself is taken, it becomes
      // "Sales2".
      val buff = if( s.endsWith( "1" ) ) s.substring( 0, s.length - 1 ) else s
      var idx = 1
      // The def is re-evaluated on every loop pass, and take(31 - digits) keeps the suffixed name
      // within 31 characters.
      def candidate = s"${buff.take( 31 - idx.toString.length )}$idx"
      while( sheetNames.contains( candidate ) ) idx += 1
      candidate
    }
    else s

  private def ensureValidChars( name: String ): String = {
    // Some characters are prohibited in Excel sheet names, which are also
    // limited to 31 characters.
    val ret = name.replace( '/', '_' ).replace( '\\', '_' ).replace( '?', '_' )
      .replace('*', '_').replace( '[', '_' ).replace( ']', '_' )
      .replace(':', '_').replace( '{', '_' )
    if( ret.length > 31 ) ret.substring( 0, 31 )
    else ret
  }

  // *, 1, 2, etc. are used to map to groups
  object Lookup extends PartialFunction[ String, String ] {
    /**
     * Only "*" or integer keys are accepted; other placeholders are left for the template to
     * handle.
     */
    def isDefinedAt( key: String ): Boolean = key match {
    case "*" => true
    case s if( s.toOptInt.isDefined ) => true
    case _ => false
    }

    def apply( key: String ): String = key match {
    case "*" =>
      // All groups
      val sz = groupStack.size
      ( 1 to sz )  flatMap{ getGroup( _ ) } mkString "_"
    case s =>
      // Particular group level
      s.toOptInt.flatMap( getGroup( _ ) ) getOrElse s
    }

    protected def getGroup( idx: Int ): Option[ String ] =
      if( ( idx > 0 ) && ( idx <= groupStack.size ) ) {
        val g = groupStack( idx - 1 )
        val name = g.getName
        // Takes the text after the first "=", so "Region = East" gives "East"; a name with no "="
        // is used whole, because indexOf returns -1.
        val test = name.substring( name.indexOf( "=" ) + 1 ).trim
        if( "Null" == test ) None else Some( test )
      }
      // Top level group has no name
      else Some( String.valueOf( idx ) )
  }

  private def buildStyle( s: String ): XSSFCellStyle = {
    val cellStyle = workbook.createCellStyle
    cellStyle.setDataFormat( workbook.getCreationHelper.createDataFormat.
      getFormat( s ) )
    cellStyle
  }

  private def buildStyle( id: Int ): XSSFCellStyle = {
    val cellStyle = workbook.createCellStyle
    cellStyle.setDataFormat( id )
    cellStyle
  }

  private def buildStyle( si: com.alvator.data2.SchemaItem ): Option[ XSSFCellStyle ] =
    // Columns without a Format attribute yield None, letting callers pick a type default.
    Option( si.attrs.getAttribute( classOf[ Format ] ) ).map( fa =>
      formatStyles.getOrElseUpdate( fa.getFormat, buildStyle( fa.getFormat ) ) )

  private def outputToOs( os: OutputStream ): Unit = context match {
  case Some( cxt ) =>
    // The password may contain context placeholders; after substitution and trimming, an empty
    // result means the workbook is written unencrypted.
    val password: String = optPassword.map( cxt.substitute( _ ).trim )
      .getOrElse( "" )

    if( password != "" ) {
      // The workbook goes to a temp file first, because encryptFile reopens it as an OPC package
      // from disk.
      val tempFile = File.createTempFile( "tmp-", ".xlsx" )
      arm{ arm =>
        val out = arm manage(
          new BufferedOutputStream( new FileOutputStream( tempFile ) ) )

        workbook.write( out )
      }

      encryptFile( tempFile, password )
      arm{ _ => Files.copy( tempFile.toPath, os ) }
      // The temp file is removed once its encrypted contents have been copied out.
      tempFile.delete()
    }
    else workbook.write( os )
  case None =>
    throw new IllegalStateException( "Context undefined" )
  }

  def encryptFile( file: File, password: String ): Unit = {
    JobLogging.info( "XLSX", s"Encrypting file from source ${ file.length } bytes" )

    try {
      val fs = new POIFSFileSystem
      // Agile mode is used; confirmPassword derives the key before any data is encrypted.
      val info = new EncryptionInfo( EncryptionMode.agile )
      val enc = info.getEncryptor
      enc confirmPassword password

      arm{ arm =>
        val opc = arm manage(
          OPCPackage.open( file, PackageAccess.READ_WRITE ) )
        val os = arm manage( enc.getDataStream( fs ) )

        // Saving the package into the encryptor's data stream stores the encrypted package inside
        // the POIFS filesystem fs.
        opc.save( os )
      }

      val temp2 = File.createTempFile( "tmp-", ".xlsx" )
      arm{ arm =>
        val fos = arm manage( new FileOutputStream( temp2 ) )
        fs.writeFilesystem( fos )
      }

      // The plain file is swapped for the encrypted container, so the caller copies the encrypted
      // bytes from the same path.
      file.delete()
      temp2.renameTo( file )
      JobLogging.info( "XLSX", "Encryption complete." )
    }
    catch {
    case ex: Exception =>
      JobLogging.error( "XLSX", s"Encryption error: $ex", ex )
      // The exception is rethrown after logging, so outputToOs stops before copying anything.
      throw ex
    }
  }
}
