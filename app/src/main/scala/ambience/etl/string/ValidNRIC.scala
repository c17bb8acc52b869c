package ambience.etl.string

/**
 * The check letter of a Singapore NRIC/FIN: the seven digits weighted 2,7,6,5,4,3,2, plus 4 for the
 * T and G series (3 for M), modulo 11, picks the letter from the series' table.
 */
object ValidNRIC {
  private val Weights = List(2, 7, 6, 5, 4, 3, 2)
  private val STLetters = "JZIHGFEDCBA"
  private val FGLetters = "XWUTRQPNMLK"
  private val MLetters  = "XWUTRQPNJLK"

  def isValidNRIC(nric: String): Boolean =
    nric.length == 9 && nric.substring(1, 8).forall(_.isDigit) && {
      val sum = nric.substring(1, 8).map(_.asDigit).zip(Weights).map(_ * _).sum
      val check = nric.charAt(8)
      nric.charAt(0) match {
        case 'S' => STLetters.charAt(sum % 11) == check
        case 'T' => STLetters.charAt((sum + 4) % 11) == check
        case 'F' => FGLetters.charAt(sum % 11) == check
        case 'G' => FGLetters.charAt((sum + 4) % 11) == check
        case 'M' => MLetters.charAt((sum + 3) % 11) == check
        case _   => false
      }
    }
}
