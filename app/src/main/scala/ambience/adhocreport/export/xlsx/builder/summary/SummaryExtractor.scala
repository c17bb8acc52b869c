/*
 * Adds nothing to BlockExtractor, so summary blocks are extracted exactly as plain blocks are.
 */
package ambience.adhocreport.`export`.xlsx.builder.summary

import ambience.adhocreport.`export`.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.`export`.xlsx.builder.block.BlockExtractor

class SummaryExtractor(xContext: XlsxContext) extends BlockExtractor(xContext) {

}
