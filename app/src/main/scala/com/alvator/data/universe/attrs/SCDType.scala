package com.alvator.data.universe.attrs

import com.alvator.arch.XMLUtil
import com.alvator.data.universe.TableAttribute
import com.alvator.data.universe.attrs.SCDType._

import scala.xml._

abstract class SCDType extends TableAttribute {
  override def id: String = Name
}

object SCDType {
  val Name = "SCDType"

  def apply(n: Node): SCDType = {
    require(n.label == "attribute")
    require(XMLUtil.textOrFail(n, "@name") == Name)
    val typeId = XMLUtil.textOrFail(n, "@type")
    val surrogate = XMLUtil.textOrFail(n, "@surrogate")
    typeId match {
      case "1" =>
        new SCDType1(surrogate)

      case "2" =>
        val validFrom = XMLUtil.textOrFail(n, "@validFrom")
        val validThrough = XMLUtil.textOrFail(n, "@validThrough")
        new SCDType2(surrogate, validFrom, validThrough)

      case _ =>
        throw new IllegalArgumentException(s"Unknown typeId: $typeId")
    }
  }
}

class SCDType1(val surrogateKeyField: String) extends SCDType {
  override def label: String = s"$Name 1"

  override def displayValue: String = surrogateKeyField

  override def xml: Elem = <attribute name={id} type="1" surrogate={surrogateKeyField} />
}

class SCDType2(
                val surrogateKeyField: String,
                val validFromField: String,
                val validThroughField: String) extends SCDType {
  override def label: String = s"$Name 2"

  override def displayValue: String = s"${surrogateKeyField}, ${validFromField}, ${validThroughField}"

  override def xml: Elem = <attribute name={id} type="2" surrogate={surrogateKeyField} validFrom={validFromField} validThrough={validThroughField} />
}
