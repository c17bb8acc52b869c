/*
 * Builds summary blocks with the shared BlockBuilder logic, changing only the extractor, which
 * gets this same XlsxContext.
 */
package ambience.adhocreport.`export`.xlsx.builder.summary

import ambience.adhocreport.`export`.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.`export`.xlsx.builder.block.{BlockBuilder, BlockExtractor}

class SummaryBuilder(override val xlsxCxt: XlsxContext) extends BlockBuilder(xlsxCxt) {
  override protected val Extractor: BlockExtractor = new SummaryExtractor(xlsxCxt)
}
