/*
 * Builds CSS text from typed values through a small DSL. Each value is an anonymous instance of a
 * sealed trait whose toString is its CSS text, and property helpers copy that text into an Attr
 * name/value pair. A Rule collects Attrs and nested child Rules, and a Stylesheet collects Rules;
 * both prepend on every addition, so their lists hold the newest item first. The render methods
 * walk each list in reverse, so output follows the order items were added. Child rules are
 * rendered as separate blocks whose selector joins the parent's selector to the child's.
 */
package com.alvator.css

import com.alvator.css.attrs._

object CSS {
  
  /**
   * Sealed, so every NumericValue comes from this object; the helpers below read only its
   * toString.
   */
  sealed trait NumericValue
  
  def rem(v: Double): NumericValue = new NumericValue {
    override def toString = s"${v.toString}rem"
  }
  
  /**
   * The Int overload keeps whole values free of a decimal point: rem(4) gives "4rem", while
   * rem(4.0) would give "4.0rem".
   */
  def rem(v: Int): NumericValue = new NumericValue {
    override def toString = s"${v.toString}rem"
  }
  
  def px(v: Int): NumericValue = new NumericValue {
    override def toString = s"${v.toString}px"
  }
  
  def pt(v: Int): NumericValue = new NumericValue {
    override def toString = s"${v.toString}pt"
  }
  
  def vw(v: Int): NumericValue = new NumericValue {
    override def toString = s"${v.toString}vw"
  }
  
  def vh(v: Int): NumericValue = new NumericValue {
    override def toString = s"${v.toString}vh"
  }
  
  /**
   * Appends a percent sign, so %%(50) renders as "50%".
   */
  def %%(v: Int): NumericValue = new NumericValue {
    override def toString = s"${v.toString}%"
  }
  
  val auto: NumericValue =  new NumericValue {
    override def toString = "auto"
  }
    
  val Rem4 = rem(4)
  val Rem3 = rem(3)
  val Rem2 = rem(2)
  /**
   * 1.5 is a Double, so this picks the Double overload and renders "1.5rem".
   */
  val Rem1_5 = rem(1.5)
  val Rem1 = rem(1)
  val Rem0_5 = rem(0.5)
  val Rem0_4 = rem(0.4)
  val Rem0_3 = rem(0.3)
  val Rem0_2 = rem(0.2)
  val Rem0_1 = rem(0.1)
  val Rem0 = rem(0)
  
  val Px5 = px(5)
  val Px4 = px(4)
  val Px3 = px(3)
  val Px2 = px(2)
  val Px1 = px(1)
  val Px0 = px(0)
  
  sealed trait ColorValue
  
  /**
   * Both hex and rgb return the string unchanged, so the caller must pass the complete CSS text,
   * such as the leading "#".
   */
  def hex(s: String): ColorValue = new ColorValue {
    override def toString = s
  }
  
  def rgb(s: String): ColorValue = new ColorValue {
    override def toString = s
  }
  
  /**
   * The name is given without dashes: varColor("edge") renders "var(--edge)". varNumber and
   * varAngle build the same text under their own traits, so a custom property fits wherever that
   * trait is expected.
   */
  def varColor(value: String): ColorValue = new ColorValue {
    override def toString = s"var(--$value)"
  }
  
  def varNumber(value: String): NumericValue = new NumericValue {
    override def toString = s"var(--$value)"
  }
  
  def varAngle(value: String): AngleValue = new AngleValue {
    override def toString = s"var(--$value)"
  }
  
  val edgeColor = varColor("edge")
  val surfaceBGColor = varColor("surface-bg")
  val primaryColor = varColor("primary")
  val importantBGColor = varColor("important-bg")

  val white = new ColorValue {
    override def toString = "white"
  }
  
  val black = new ColorValue {
    override def toString = "black"
  }
  
  val red = new ColorValue {
    override def toString = "red"
  }
  
  val green = new ColorValue {
    override def toString = "green"
  }
  
  val orange = new ColorValue {
    override def toString = "orange"
  }
  
  val grey1 = new ColorValue {
    override def toString = "#111"
  }
  
  val grey2 = new ColorValue {
    override def toString = "#222"
  }
  
  val grey3 = new ColorValue {
    override def toString = "#333"
  }
  
  val grey4 = new ColorValue {
    override def toString = "#444"
  }
  
  val grey5 = new ColorValue {
    override def toString = "#555"
  }
  
  val grey6 = new ColorValue {
    override def toString = "#666"
  }
  
  val grey7 = new ColorValue {
    override def toString = "#777"
  }
  
  val grey8 = new ColorValue {
    override def toString = "#888"
  }
  
  val grey9 = new ColorValue {
    override def toString = "#999"
  }
  
  val greyA = new ColorValue {
    override def toString = "#AAA"
  }
  
  val greyB = new ColorValue {
    override def toString = "#BBB"
  }
  
  val greyC = new ColorValue {
    override def toString = "#CCC"
  }
  
  val greyD = new ColorValue {
    override def toString = "#DDD"
  }
  
  val greyE = new ColorValue {
    override def toString = "#EEE"
  }
  
  sealed trait AngleValue
  
  def degrees(i: Int): AngleValue = new AngleValue {
    override def toString = s"${i}deg"
  }
  
  val Deg0 = degrees(0)
  val Deg90 = degrees(90)
  val Deg180 = degrees(180)
  val Deg270 = degrees(270)
  
  sealed trait BorderStyle

  val solid: BorderStyle = new BorderStyle {
    override def toString = "solid"
  }
  
  val dashed: BorderStyle = new BorderStyle {
    override def toString = "dashed"
  }
  
  val dotted: BorderStyle = new BorderStyle {
    override def toString = "dotted"
  }
   
  def mediaMaxWidth(px: Int) = s"@media only screen and (max-width: ${px}px)"

  def mediaMinWidth(px: Int) = s"@media only screen and (min-width: ${px}px)"

   
  /**
   * Each helper here renders its typed argument through toString, so width(Px5) is Attr("width",
   * "5px").
   */
  def width(nv: NumericValue) = Attr("width", nv.toString)
  
  def height(nv: NumericValue) = Attr("height", nv.toString)
  
  def top(nv: NumericValue) = Attr("top", nv.toString)
  
  def left(nv: NumericValue) = Attr("left", nv.toString)
  
  def bottom(nv: NumericValue) = Attr("bottom", nv.toString)
  
  def right(nv: NumericValue) = Attr("right", nv.toString)
  
  def borderStyle(bs: BorderStyle) = Attr("border-style", bs.toString)
  
  def minWidth(nv: NumericValue) = Attr("min-width", nv.toString)
  
  def minHeight(nv: NumericValue) = Attr("min-height", nv.toString)
  
  def maxWidth(nv: NumericValue) = Attr("max-width", nv.toString)
  
  def maxHeight(nv: NumericValue) = Attr("max-height", nv.toString)
  
  /**
   * Uses Double.toString, so opacity(1) renders "1.0".
   */
  def opacity(d: Double) = Attr("opacity", d.toString)
  
  def zIndex(n: Int) = Attr("z-index", n.toString)
  
  def borderRadius(nv: NumericValue) = Attr("border-radius", nv.toString)
  
  def fontSize(nv: NumericValue) = Attr("font-size", nv.toString)
  
  def color(c: ColorValue) = Attr("color", c.toString)
  
  def backgroundColor(c: ColorValue) = Attr("background-color", c.toString)
  
  /**
   * backgroundGradient(Deg90, red, white) renders "linear-gradient(90deg, red 0%, white 100%)".
   */
  def backgroundGradient(angle: AngleValue, from: ColorValue, to: ColorValue) = Attr("background", s"linear-gradient($angle, $from 0%, $to 100%)")
  
  def fontFamily(names: String) = Attr("font-family", names)
  
  final case class Attr(name: String, value: String) {
    /**
     * Only the value changes: color(red).important renders "color: red !Important;".
     */
    def important: Attr = copy(name, value + " !Important")
  }
  
  def transform(value: String) = Attr("transform", value)
    
  def transition(value: String) = Attr("transition", value)
    
  /**
   * The parameters are Doubles, so flex() renders "1.0 0.0 auto"; flex0 and flex1 below are
   * literal strings instead.
   */
  def flex(grow: Double = 1, shrink: Double = 0, basis: String = "auto") = 
    Attr("flex", s"$grow $shrink $basis")

  val flex0 = Attr("flex", "0 0 auto")
  val flex1 = Attr("flex", "1 1 auto")

  def rowGap(nv: NumericValue) = Attr("row-gap", nv.toString)

  def columnGap(nv: NumericValue) = Attr("column-gap", nv.toString)
  
  /**
   * gap(Rem1, Rem0_5) renders "1rem 0.5rem", row first.
   */
  def gap(row: NumericValue, col: NumericValue) = Attr("gap", s"${row.toString} ${col.toString}")
  
  def gridColumn(s: String) = Attr("grid-column", s)
  
  def gridColumnStart(s: String) = Attr("grid-column-start", s)
  
  def gridColumnEnd(s: String) = Attr("grid-column-end", s)
  
  /**
   * The Int overloads turn the number into text and delegate to the String versions.
   */
  def gridColumnStart(i: Int): Attr = gridColumnStart(String.valueOf(i))
  
  def gridColumnEnd(i: Int): Attr = gridColumnEnd(String.valueOf(i))
  
  /**
   * gridColumnEndSpan(2) sets grid-column-end to "span 2".
   */
  def gridColumnEndSpan(i: Int) = gridColumnEnd(s"span $i")

  def gridRow(s: String) = Attr("grid-row", s)

  def gridRowStart(s: String) = Attr("grid-row-start", s)

  def gridRowEnd(s: String) = Attr("grid-row-end", s)
  
  def gridRowStart(i: Int): Attr = gridRowStart(String.valueOf(i))
  
  def gridRowEnd(i: Int): Attr = gridRowEnd(String.valueOf(i))
  
  def gridRowEndSpan(i: Int) = gridRowEnd(s"span $i")

  def gridArea(s: String) = Attr("grid-area", s)

  def fill(c: ColorValue) = Attr("fill", c.toString)

  def stroke(c: ColorValue) = Attr("stroke", c.toString)

  def strokeWidth(nv: NumericValue) = Attr("stroke-width", nv.toString)

  def rx(nv: NumericValue) = Attr("rx", nv.toString)

  def ry(nv: NumericValue) = Attr("ry", nv.toString)

  /**
   * Groups attributes for Rule.++; the auxiliary constructor takes them as varargs.
   */
  final case class Attrs(values: List[Attr]) {
    def this(as: Attr*) = this(as.toList)
  }
  
  final case class Rule(selector: String, attrs: List[Attr] = Nil, children: List[Rule] = Nil) {
    /**
     * Prepends, so attrs are stored newest first; render reverses them back.
     */
    def +(attr: Attr): Rule =
      copy(attrs = attr :: attrs)

    def ++(as: Attrs): Rule = 
      // The batch is reversed before it is prepended so that, after render reverses again, it
      // keeps its given order. Example: rule + a ++ Attrs(List(b, c)) stores List(c, b, a) and
      // renders a, b, c.
      copy(attrs = as.values.reverse ::: attrs )

    /**
     * Adds a nested rule whose selector is relative to this one; like attrs, children are stored
     * newest first.
     */
    def &(r: Rule): Rule =
      copy(children = r :: children)
      
    /**
     * Applies fn to this rule, so a helper can be chained onto a rule expression.
     */
    def map[T](fn: Rule => T): T = fn(this)
  }

  final case class Stylesheet(rules: List[Rule] = Nil) {
    def +(r: Rule): Stylesheet =
      copy(rules = r :: rules)

    def ++(rs: List[Rule]): Stylesheet =
      copy(rules = rs.reverse ::: rules)
      
    /**
     * Concatenates both newest-first lists as stored, so after render's reversal the rules of ss
     * come out before this sheet's own rules.
     */
    def +(ss: Stylesheet): Stylesheet = Stylesheet(rules ++ ss.rules)
  }

  def render(s: Stylesheet): String =
    // Rule blocks are joined by single newlines; an empty stylesheet renders as an empty string.
    s.rules.reverseIterator.map(r => render(r)).mkString("\n")
    
  def renderMedia(media: String, s: Stylesheet): String =
    // Wraps the blocks in the media prefix and braces; an empty stylesheet still yields the prefix
    // with an empty body.
    s.rules.reverseIterator.map(r => render(r)).mkString(s"$media{\n", "\n", "\n}")

  /**
   * A rule with no attrs still renders "selector {\n\n}". Children render after the parent block
   * as their own blocks: Rule(".a") & Rule(":hover") & Rule("b") gives ".a {...}", then ".a:hover
   * {...}", then ".a b {...}".
   */
  def render(r: Rule): String = {
    val main = s"${r.selector} {\n${r.attrs.reverseIterator.map(render).mkString("\n")}\n}"
    if (r.children.nonEmpty) {
      val children = r.children.reverseIterator.map { c =>
        // The copy carries the full joined selector, so grandchildren recursively get the whole
        // path as prefix.
        render(c.copy(selector = r.selector + spaceSelector(c.selector)))
      }.mkString("\n")
      s"${main}\n${children}"
    } else {
      main
    }
  }

  def render(a: Attr): String =
    s"${a.name}: ${a.value};"

  // Pseudo-class selectors attach directly; others become descendant selectors
  private def spaceSelector(s: String): String = if (s.startsWith(":")) {
    s
  } else {
    // "b" becomes " b", so under ".a" it yields ".a b"; "::before" also starts with ":" and
    // attaches directly.
    s" $s"
  }
    
  /**
   * Lowercase aliases for the objects imported from the attrs package, so callers write display
   * rather than Display.
   */
  val alignContent = AlignContent
  val alignItems = AlignItems
  val alignSelf = AlignSelf
  val border = Border
  val borderCollapse = BorderCollapse
  val boxSizing = BoxSizing
  val cursor = Cursor
  val display = Display
  val flexDirection = FlexDirection
  val flexWrap = FlexWrap
  val float = Float
  val fontWeight = FontWeight
  val inset = Inset
  val justifyContent = JustifyContent
  val justifyItems = JustifyItems
  val justifySelf = JustifySelf
  val lineHeight = LineHeight
  val margin = Margin
  val outline = Outline
  val overflow = Overflow
  val overflowWrap = OverflowWrap
  val overflowX = OverflowX
  val overflowY = OverflowY
  val padding = Padding
  val pointerEvents = PointerEvents
  val position = Position
  val resize = Resize
  val textAlign = TextAlign
  val textDecoration = TextDecoration
  val textOverflow = TextOverflow
  val verticalAlign = VerticalAlign
  val visibility = Visibility
  val whiteSpace = WhiteSpace
  /**
   * Points at the same OverflowWrap object as overflowWrap.
   */
  val wordWrap = OverflowWrap
}
