/*
 * Pairs a completion flag with a list of PairData records.
 */
package ambience.datablend.model

import ambience.datablend.proc.Model.PairData

case class MixStatusCheckResponse(complete: Boolean,
                                  records: List[PairData])
