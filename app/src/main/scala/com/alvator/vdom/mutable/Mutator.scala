package com.alvator.vdom.mutable

object Mutator:
  def mutate(v: com.alvator.vdom.VNode): VNode = v match
    case e: com.alvator.vdom.VElement =>
      val n = VElement(e.tag, e.key)
      // Children are converted depth-first and appended in source order. A nested EmptyNode is
      // skipped because append, which sets its parent, would throw for it.
      e.children.filterNot(_.isInstanceOf[com.alvator.vdom.EmptyNode]).foreach(c => n.append(mutate(c)))
      e.attributes.foreach { (key, value) =>
        key.name match
          case "class" => value.split(" ").foreach(cls => n.addClass(cls))
          // each "name:value" entry of the style attribute becomes a css entry
          case "style" => value.split(";").filter(_.trim.nonEmpty).foreach { pair =>
            val kv = pair.split(":")
            // Each entry needs exactly one colon, so a value that itself contains ':' fails. Blank
            // entries, such as those after a trailing ';', are skipped.
            assert(kv.length == 2, "Expected length 2, got " + kv.mkString(","))
            n.css(kv(0).trim, kv(1).trim)
          }
          case _ => n.attr(key.name, value)
      }
      // addEvent prepends, but toVNode reverses, so the original event order survives.
      e.events.foreach(ev => n.addEvent(ev))
      n

    case t: com.alvator.vdom.VText =>
      VText(t.text)

    case _: com.alvator.vdom.EmptyNode =>
      new EmptyNode()
