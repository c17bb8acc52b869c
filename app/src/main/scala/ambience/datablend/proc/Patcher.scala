/*
 * Routes each position of a record description, or of a word-frequency list, into one of three
 * channels chosen by the patches vector; an entry gives the channel for that position and 0
 * discards it. Both patch methods need inputs as long as the patches and return three channels,
 * empty ones included.
 */
package ambience.datablend.proc

import scala.collection.mutable

class Patcher(patches: Vector[Int]){

    /**
      * Merge the word sets of a description into 3 channels, as given by the patches.
      * @param source Description of a record, one word set per patch.
      * @return Description with 3 word sets
      */
    def patch(source: Model.Desc): Model.Desc = {
        // An entry outside 0 to 3 throws a MatchError. Example: patches (1,0,1,3) merge words 0
        // and 2 into channel 1, drop word 1 and leave channel 2 empty.
        require(source.words.length == patches.length, s"Source words length wrong (${source.words.length} != ${patches.length})")

        val channel1 = new mutable.HashSet[Token]()
        val channel2 = new mutable.HashSet[Token]()
        val channel3 = new mutable.HashSet[Token]()
        source.words.zip(patches).foreach({
            case (words, p) =>
                p match{
                    case 0 =>

                    case 1 =>
                        channel1 ++= words

                    case 2 =>
                        channel2 ++= words

                    case 3 =>
                        channel3 ++= words
                }
        })

        val channels: Vector[Set[Token]] = Vector(channel1.toSet, channel2.toSet, channel3.toSet)

        Model.Desc(source.original, channels)
    }


    /**
     * Called with 0, tells whether any position is discarded.
     */
    def hasChannel(i: Int): Boolean = patches contains i

    def patch(wfs: Vector[WordFrequency]): Array[WordFrequency] = {
        require(wfs.length == patches.length, "WFs length wrong")

        var channel1 = new WordFrequency()
        var channel2 = new WordFrequency()
        var channel3 = new WordFrequency()
        wfs.zip(patches).foreach({
            case (wf, p) =>
                p match{
                    case 0 =>

                    case 1 =>
                        channel1 = channel1 + wf

                    case 2 =>
                        channel2 = channel2 + wf

                    case 3 =>
                        channel3 = channel3 + wf
                }
        })

        // Unrouted channels stay freshly constructed.
        Array(channel1, channel2, channel3)
    }

}
