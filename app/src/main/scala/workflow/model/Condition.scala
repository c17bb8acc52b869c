/*
 * Models the condition attached to a workflow step as a closed set of four cases: an ETL chain
 * name, a workflow state machine node, a script, or no condition. The companion derives circe JSON
 * codecs for the whole hierarchy and for each case class with fields.
 */
package workflow.model

import brarotra.NodeId
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

sealed trait Condition extends Product with Serializable

object Condition {
  /**
   * The derived codecs below pick up this given; the default configuration leaves constructor and
   * field names unchanged.
   */
  given Configuration = Configuration.default
  /**
   * The codec for the sealed trait tells the four cases apart by constructor name.
   */
  implicit val decode: Decoder[Condition] = ConfiguredDecoder.derived
  implicit val encode: Encoder[Condition] = ConfiguredEncoder.derived

  /**
   * These per-case codecs serve values whose static type is a single case class, such as a field
   * declared as ETLChainCondition.
   */
  implicit val decodeEC: Decoder[ETLChainCondition] = ConfiguredDecoder.derived
  implicit val encodeEC: Encoder[ETLChainCondition] = ConfiguredEncoder.derived

  implicit val decodeSM: Decoder[WorkflowStateCondition] = ConfiguredDecoder.derived
  implicit val encodeSM: Encoder[WorkflowStateCondition] = ConfiguredEncoder.derived

  implicit val decodeSC: Decoder[ScriptCondition] = ConfiguredDecoder.derived
  implicit val encodeSC: Encoder[ScriptCondition] = ConfiguredEncoder.derived
}

final case class ETLChainCondition(chainName: String) extends Condition

final case class WorkflowStateCondition(id: StateMachineId, name: StateMachineName, nodeId: NodeId, nodeLabel: String) extends Condition

final case class ScriptCondition(script: String) extends Condition

/**
 * Stands for the absence of a condition and carries no fields.
 */
case object NoCondition extends Condition
