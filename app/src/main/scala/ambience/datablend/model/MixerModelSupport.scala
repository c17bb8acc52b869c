/*
 * Defines the nested immutable records of a mixer model, each with a circe encoder and decoder
 * derived from the same default configuration, so JSON keys equal field names. A DataSource nests
 * dataset metadata, which carries up to three chosen column names, and a record selection. A
 * MixerObject nests a MixerSet of three MixerColumn value pairs, two integer settings and two
 * PatchLists. Every field has a default, so each no-argument constructor builds a complete value.
 * ChosenCols.toList and of turn the three column slots into a list of the non-blank names.
 */
package ambience.datablend.model

import io.circe.{Decoder, Encoder}
import io.circe.derivation._

object MixerModelSupport {

  case class DataSource(
    dataset: DatasetMeta = DatasetMeta(),
    definitions: String = "",
    selection: RecordSelection = RecordSelection()
  )

  object DataSource {
    implicit val encoder: Encoder[DataSource] = ConfiguredEncoder.derived[DataSource](using Configuration.default)
    implicit val decoder: Decoder[DataSource] = ConfiguredDecoder.derived[DataSource](using Configuration.default)
  }

  case class DatasetMeta(
    dataset: String = "",
    columns: List[String] = List.empty,
    chosenCols: ChosenCols = ChosenCols()
  )

  object DatasetMeta {
    implicit val encoder: Encoder[DatasetMeta] = ConfiguredEncoder.derived[DatasetMeta](using Configuration.default)
    implicit val decoder: Decoder[DatasetMeta] = ConfiguredDecoder.derived[DatasetMeta](using Configuration.default)
  }

  case class ChosenCols(
    first: String = "",
    second: String = "",
    third: String = ""
  )

  object ChosenCols {
    implicit val encoder: Encoder[ChosenCols] = ConfiguredEncoder.derived[ChosenCols](using Configuration.default)
    implicit val decoder: Decoder[ChosenCols] = ConfiguredDecoder.derived[ChosenCols](using Configuration.default)

    /**
     * Keeps slot order first, second, third, trims each name and drops blank ones, so ChosenCols("
     * a ", "", "b") gives List("a", "b"); duplicates stay, and the result holds at most three
     * names.
     */
    def toList(c: ChosenCols): List[String] = {
      List(c.first, c.second, c.third)
        .map(_.trim)
        .filter(_.nonEmpty)
    }

    /**
     * Reads the column slots of the DataSource's dataset metadata through toList, so a default
     * DataSource gives an empty list.
     */
    def of(ds: DataSource): List[String] = {
      toList(ds.dataset.chosenCols)
    }
  }

  case class RecordSelection(
    selectedColumn: String = "",
    selectedWord: String = ""
  )

  object RecordSelection {
    implicit val encoder: Encoder[RecordSelection] = ConfiguredEncoder.derived[RecordSelection](using Configuration.default)
    implicit val decoder: Decoder[RecordSelection] = ConfiguredDecoder.derived[RecordSelection](using Configuration.default)
  }

  case class MixerSet(
    first: MixerColumn = MixerColumn(),
    second: MixerColumn = MixerColumn(),
    third: MixerColumn = MixerColumn()
  )

  object MixerSet {
    implicit val encoder: Encoder[MixerSet] = ConfiguredEncoder.derived[MixerSet](using Configuration.default)
    implicit val decoder: Decoder[MixerSet] = ConfiguredDecoder.derived[MixerSet](using Configuration.default)
  }

  /**
   * Defaults to 1, 2 and 3 in slot order; MixerObject keeps one PatchList for the source side and
   * one for the target side.
   */
  case class PatchList(
    first: Int = 1,
    second: Int = 2,
    third: Int = 3
  )

  object PatchList {
    implicit val encoder: Encoder[PatchList] = ConfiguredEncoder.derived[PatchList](using Configuration.default)
    implicit val decoder: Decoder[PatchList] = ConfiguredDecoder.derived[PatchList](using Configuration.default)
  }

  /**
   * Defaults to bad 0 and good 100; a MixerSet holds three of these, one per slot.
   */
  case class MixerColumn(
    bad: Int = 0,
    good: Int = 100
  )

  object MixerColumn {
    implicit val encoder: Encoder[MixerColumn] = ConfiguredEncoder.derived[MixerColumn](using Configuration.default)
    implicit val decoder: Decoder[MixerColumn] = ConfiguredDecoder.derived[MixerColumn](using Configuration.default)
  }

  /**
   * A default value has cutoff 100, sample 50, three default MixerColumns, and a 1, 2, 3 PatchList
   * on each side.
   */
  case class MixerObject(
    columns: MixerSet = MixerSet(),
    cutoff: Int = 100,
    sample: Int = 50,
    sourcePatches: PatchList = PatchList(),
    targetPatches: PatchList = PatchList()
  )

  object MixerObject {
    implicit val encoder: Encoder[MixerObject] = ConfiguredEncoder.derived[MixerObject](using Configuration.default)
    implicit val decoder: Decoder[MixerObject] = ConfiguredDecoder.derived[MixerObject](using Configuration.default)
  }

}
