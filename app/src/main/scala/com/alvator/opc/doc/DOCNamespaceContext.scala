package com.alvator.opc.doc

import com.alvator.jaxen.NamespaceContext

/** A <tt>NamespaceContext</tt> prepopulated with the default
 *  namespaces for any DOC document.
 */
class DOCNamespaceContext extends NamespaceContext {
   /**
    * Prefix-to-URI table behind translateNamespacePrefixToUri. Any prefix not listed here comes
    * back as null rather than raising an error, so adding a prefix means adding an entry.
    */
   val map = Map(
      "o"   -> "urn:schemas-microsoft-com:office:office",
      "r"   -> "http://schemas.openxmlformats.org/officeDocument/2006/relationships",
      "v"   -> "urn:schemas-microsoft-com:vml",
      "w"   -> "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
      "w10" -> "urn:schemas-microsoft-com:office:word",
      "wp"  -> "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing"
   )

   /** Returns the URI for the given prefix
    *
    *  @param prefix the given prefix
    *  @return the mapped URI or <tt>null</tt> if one doesn't exist
    */
   def translateNamespacePrefixToUri (prefix : String) =  map.getOrElse(prefix,null)
}
