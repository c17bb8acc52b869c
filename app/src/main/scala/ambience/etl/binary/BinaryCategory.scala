package ambience
package etl
package binary

/** The binary steps: bytes to and from Base64 and strings, lengths, checksums, encryption. */
object BinaryCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(Base64ToBytes, BytesToBase64, BytesLength, BytesToString, BytesToStringField, ChecksumSHA256,
      EncryptBytes, DecryptBytes, SimpleEncryptBytes, SimpleDecryptBytes)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.binary", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
