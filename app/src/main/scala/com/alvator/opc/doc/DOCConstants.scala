package com.alvator.opc.doc

/** This object holds constant values required to construct a DOCX file.
 */
object DOCConstants {

   /** The embedded URI identifying the application relationship type.
    */
   def TypeApp	= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties"

   /** The embedded URI identifying the core properties type.
    */
   def TypeCore = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties"

   /** The URI identifying the type of the root office document.
    */
   def TypeOfficeDocument = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument"

   /** The URI identifying an embedded image.
    */
   def TypeImage = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"

   /** The URI identifying the type of a header.
    */
   def TypeHeader= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/header"

   /** The URI identifying the type of a footer.
    */
   def TypeFooter= "http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer"

   /** The content type of the app.xml file.
    */
   val CTypeApp = "application/vnd.openxmlformats-officedocument.extended-properties+xml"

   /** The content type of the core.xml file.
    */
   val CTypeCore= "application/vnd.openxmlformats-package.core-properties+xml"

   /** The content type of the fontTable.xml file.
    */
   val CTypeFontTable = "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml"
}
