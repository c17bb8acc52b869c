/*
 * Chains a list of transforms into one, whose output schema is the input schema folded through
 * each member in order. The builder reads nested transform elements from XML, and xml writes them
 * back under a composite type attribute. At run time, transformer builds each member's transformer
 * on the schema of the one before it and links them into nested Transformation objects, which get
 * the start, record and end events.
 */
package com.alvator.data

    import com.alvator.arch.ARM
    import com.alvator.arch.param.ParameterSet
    import com.alvator.data2._

    import scala.xml._
    
    object CompositeTransform extends TransformBuilder {
      val TypeName = "composite"
      
      def apply(xml: Node): CompositeTransform =
        new CompositeTransform((xml \ "transform").map(Transform(_)).toList)
    }
    
    class CompositeTransform(val seq: List[Transform]) 
    extends Transform {
      import CompositeTransform._

      val field = ""
      val typeName = TypeName
      val description = ""
      val destination = ""

      def xml: Elem = {
        val md = new UnprefixedAttribute("type", TypeName, Null)
        Elem(null, "transform", md, TopScope, false, seq.map(_.xml): _*)
      }

// members declared in com.alvator.data.Transform
      def label: String = TypeName
      
      def schema(in: DataSchema): DataSchema = buildSchema(in)
        
      /**
       * The new instance shares the same member list.
       */
      def copy(): CompositeTransform = new CompositeTransform(seq)
        
      def isEmpty(): Boolean = seq.isEmpty
      
      override def canWorkWith(s: DataSchema) = 
        (((true, s) /: seq) {case ((b, s), tm) =>
          // Once a member rejects its input, b stays false and later members are not asked; an
          // empty list gives true.
          val ok = b && tm.canWorkWith(s)
          (ok,(if (ok) tm.schema(s) else s))
        })._1
        
      override def parameters =
        (ParameterSet.Empty /: seq) {_ + _.parameters}
      
      def transformer(
        arm: ARM,
        s: DataSchema, 
        cxt: PushContext
      ): Transformer = {
        new Transformer {
          // chain of transformations, each fed by the schema of the previous one
          val tfs = {
            // Prepending reverses the list: for members A and B it becomes List(tB, tA, tEmpty).
            val trs = ((List(EmptyTransform.transformer(arm, s, cxt))) /: seq){
              (ltr, tm) =>
                tm.transformer(arm, ltr.head.schema, cxt) :: ltr
            }
            ((None: Option[Transformation]) /: trs) {(tf, tr) =>
              Some(new Transformation(tr, tf))
            } flatMap {_.next}
          }
          val schema: DataSchema = buildSchema(s)
          
          def startData(): TransformOut = tfs map {_.startData()} getOrElse(NothingOut)
          
          // Without a chain, the record passes through unchanged.
          def processRecord(dm: DataMap): TransformOut = tfs map {
            _.processRecord(dm)
          } getOrElse(DataMapOut(dm))
          
          def endData(): TransformOut = tfs map {_.endData()} getOrElse(NothingOut)
        }
      }
        
//==============================================================================
      
      private def buildSchema(in: DataSchema): DataSchema = {
        (in /: seq) {(s, t) => t schema s}
      }
    }
