package com.alvator.odf

import scala.xml.Node

case class CurrencyStyle (currencyCode: String,
                          minIntegerDigits: Int,
                          decimalPlaces: Int,
                          grouping: Boolean,
                          symbol: String,
                          before: Boolean) extends AbstractDataStyle {

  def data (name: String): Node =
    <number:currency-style style:volatile="true" style:name={name}>
      { beforeNumber() }
      <number:number number:grouping={grouping.toString}
                     number:decimal-places={decimalPlaces.toString}
                     number:min-integer-digits={minIntegerDigits.toString}/>
      { afterNumber() }
    </number:currency-style>

  def beforeNumber(): List[Node] = if (before) currencyXml() :: Nil else Nil

  def afterNumber() : List[Node] = if (before) Nil else currencyXml() :: Nil

  def currencyXml(): Node = <number:currency-symbol>{symbol}</number:currency-symbol>
}

object CurrencyStyle {
  lazy val Default = fromPattern("#,##0.00", java.util.Currency.getInstance(java.util.Locale.getDefault).getCurrencyCode)

  def fromPattern (pattern: String, currencyCode: String) = {
    val idx = pattern.trim.indexOf("¤")

    val before = idx <= 0

    val rest = pattern.trim.replace("¤", "")
    val semiColon = rest.indexOf(";")
    val usable = if (semiColon >= 0) rest.substring(0, semiColon).trim else rest

    val currency = java.util.Currency.getInstance(currencyCode)
    val symbol = currency.getSymbol

    usable match {
      case "#,##0.0"  => CurrencyStyle(currencyCode, 1, 1, true,  symbol, before)
      case "#,##0.00" => CurrencyStyle(currencyCode, 1, 2, true,  symbol, before)
      case "#,##0.000"=> CurrencyStyle(currencyCode, 1, 3, true,  symbol, before)

      case "0"        => CurrencyStyle(currencyCode, 1, 0, false, symbol, before)
      case "0.0"      => CurrencyStyle(currencyCode, 1, 1, false, symbol, before)
      case "0.00"     => CurrencyStyle(currencyCode, 1, 2, false, symbol, before)
      case "0.000"    => CurrencyStyle(currencyCode, 1, 3, false, symbol, before)

      case "#,##0"    => CurrencyStyle(currencyCode, 1, 0, true,  symbol, before)

      case _          => CurrencyStyle(currencyCode, 1, 0, true,  symbol, before)
    }
  }
}
