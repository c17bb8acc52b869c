package ambience
package workgroups

final case class SupplierLogMessages(supplier: String, logs: List[SupplierLogMessage])

final case class SupplierLogMessage(error: Boolean = false, message: String = "", artifactName: String) {
  // Merges two log entries: the error flag is or-ed and the messages are joined line by line
  def +(slm: SupplierLogMessage) =
    // The left artifactName is kept; an empty right message still adds a trailing newline.
    SupplierLogMessage(
      error || slm.error,
      if (message.nonEmpty) message ++ s"\n${slm.message}" else slm.message,
      artifactName)
}
