/*
 * Defines named Monocle optics that read and write fields of CMS JSON documents, mostly one field
 * path each, built from the `root` path selector. Callers use `getOption` to read a field and
 * `replace` or `modify` to write one; the write rebuilds the enclosing JSON and leaves it
 * unchanged when the path does not match. A few optics chain an array field through
 * `JsonArrayToString`, so a list of JSON strings can be edited as newline-separated text. The
 * nested `Resource` object and the list helpers at the end bundle common reads with fallbacks and
 * empty defaults.
 */
package ambience.cms

import com.alvator.json.JsonLens.root
import io.circe.{Json, JsonObject}
import monocle.Lens
import monocle.Optional
import monocle.POptional

object Lenses {

  /**
   * Reads an array as text by keeping only its string elements, untrimmed, joined with newlines;
   * numbers, objects and nulls are dropped, so ["a", 1, " b "] reads as "a\n b ".
   */
  val JsonArrayToStringGet: Vector[Json] => String = _.flatMap(_.asString).mkString("\n")

  // Setting replaces the whole array with the non-blank trimmed lines of the string
  val jsonArrayToStringSet =
    (s: String) => (_: Vector[Json]) =>
      s.split("\n")
        .map(_.trim)
        .filter(_.nonEmpty)
        .map(Json.fromString)
        .toVector

  /**
   * Pairs the getter and setter above into a Lens; a read followed by a write can still change the
   * array, since reading drops non-strings and writing trims and removes blank lines.
   */
  val JsonArrayToString = Lens[Vector[Json], String](JsonArrayToStringGet)(jsonArrayToStringSet)

  /**
   * Each optic below targets the field path spelled by its selectors, ending in a typed focus
   * (string, int, boolean, arr, obj or raw json); getOption yields None when a key is missing or
   * its value has another JSON type.
   */
  val HTMLTemplates: Optional[Json, Json]                      = root.htmlTemplates.json
  /**
   * Nested selectors such as access.pagePrivileges descend through intermediate objects, so the
   * optic matches only when every level along the path is present.
   */
  val PagePrivileges: Optional[Json, Vector[Json]]             = root.access.pagePrivileges.arr
  val PageCSPs: Optional[Json, Vector[Json]]                   = root.pageCSPs.arr
  val Alignment: Optional[Json, String]                        = root.alignment.string
  val Append: Optional[Json, JsonObject]                       = root.append.obj
  val Autocomplete: Optional[Json, Boolean]                    = root.autocomplete.boolean
  val Button: Optional[Json, String]                           = root.button.string
  val Buttons: Optional[Json, Vector[Json]]                    = root.buttons.arr
  /**
   * Composed optic: it matches only when buttons exists and is an array, and replacing the text
   * rewrites the whole array through jsonArrayToStringSet.
   */
  val ButtonsStrings: POptional[Json, Json, String, String]    = Buttons.andThen(JsonArrayToString)
  /**
   * Left unrefined so callers can pick the focus; getCSSList below narrows it with .arr, and
   * ExternalCSS, ExternalJS, JS and JSBody work the same way.
   */
  val CSS                                                      = root.resources.css
  val CSSClass: Optional[Json, String]                         = root.cssClass.string
  val Tooltip: Optional[Json, String]                          = root.tooltip.string
  val IsItemTemplate: Optional[Json, Boolean]                  = root.isItemTemplate.boolean
  val Cache: Optional[Json, Boolean]                           = root.cache.boolean
  val Cascade: Optional[Json, Boolean]                         = root.cascade.boolean
  val Category: Optional[Json, String]                         = root.category.string
  val Choices: Optional[Json, Vector[Json]]                    = root.choices.arr
  /**
   * Same composition as ButtonsStrings, applied to the choices array.
   */
  val ChoicesStrings: POptional[Json, Json, String, String]    = Choices.andThen(JsonArrayToString)
  val Columns: Optional[Json, Vector[Json]]                    = root.columns.arr
  /**
   * Same composition as ButtonsStrings, applied to the columns array.
   */
  val ColumnsStrings: POptional[Json, Json, String, String]    = Columns.andThen(JsonArrayToString)
  val Content: Optional[Json, String]                          = root.content.string
  val ContentId: Optional[Json, String]                        = root.contentId.string
  val ContentType: Optional[Json, String]                      = root.contentType.string
  /**
   * Matches only when contentVersion is a JSON number that fits an Int; other numbers or strings
   * give None.
   */
  val ContentVersion: Optional[Json, Int]                      = root.contentVersion.int
  val CSP: Optional[Json, String]                              = root.csp.string
  val Dataset: Optional[Json, String]                          = root.dataset.string
  val DefaultValueInt: Optional[Json, Int]                     = root.defaultValue.int
  val DisplayInline: Optional[Json, Boolean]                   = root.displayInline.boolean
  val Direction: Optional[Json, String]                        = root.direction.string
  val DocX: Optional[Json, String]                             = root.docx.string
  val ErrorExtendedText: Optional[Json, String]                = root.errorExtendedText.string
  val ErrorText: Optional[Json, String]                        = root.errorText.string
  val ExternalCSS                                              = root.resources.externalCss
  val ExternalJS                                               = root.resources.externalJs
  val Field: Optional[Json, String]                            = root.field.string
  val Filename: Optional[Json, String]                         = root.filename.string
  val FontWeight: Optional[Json, String]                       = root.font.weight.string
  val FontStyle: Optional[Json, String]                        = root.font.style.string
  val FontHeading: Optional[Json, String]                      = root.font.heading.string
  val FontSize: Optional[Json, String]                         = root.font.size.string
  val FontFamily: Optional[Json, String]                       = root.font.family.string
  val Flex: Optional[Json, String]                             = root.flex.string
  /**
   * Addresses the same direction key as Direction, so a write through either optic changes the
   * value both read.
   */
  val FlexDirection: Optional[Json, String]                    = root.direction.string
  val FlexJustifyContent: Optional[Json, String]               = root.justifyContent.string
  val FlexAlignItems: Optional[Json, String]                   = root.alignItems.string
  val FlexColumnGapString: Optional[Json, String]              = root.columnGap.string
  val FlexRowGapString: Optional[Json, String]                 = root.rowGap.string
  val FlexWrao: Optional[Json, String]                         = root.wrap.string
  val Format: Optional[Json, String]                           = root.format.string
  val Group: Optional[Json, String]                            = root.group.string
  val ImageAlignX: Optional[Json, String]                      = root.imageAlign.string
  val GroupId: Optional[Json, String]                          = root.groupId.string
  /**
   * Shares the group key with Group; this version matches any JSON value there, while Group
   * matches only a string.
   */
  val GroupJson: Optional[Json, Json]                          = root.group.json
  /**
   * GroupURLPrefix, SiteUrlPrefix and URLPrefix all address the top-level urlPrefix key.
   */
  val GroupURLPrefix: Optional[Json, String]                   = root.urlPrefix.string
  val HREF: Optional[Json, String]                             = root.href.string
  val HTML: Optional[Json, String]                             = root.html.string
  val HeightString: Optional[Json, String]                     = root.height.string
  val HelpText: Optional[Json, String]                         = root.helpText.string
  val Id: Optional[Json, String]                               = root.id.string
  val I18nCategory: Optional[Json, String]                     = root.i18nCategory.string
  val I18nList: Optional[Json, String]                         = root.i18nList.string
  val I18nProperties: Optional[Json, Json]                     = root.i18nProperties.json
  val Index: Optional[Json, Int]                               = root.index.int
  val InputType: Optional[Json, String]                        = root.inputType.string
  val ItemType: Optional[Json, String]                         = root.itemType.string
  val Items: Optional[Json, Vector[Json]]                      = root.items.arr
  val JS                                                       = root.resources.js
  val JSBody                                                   = root.resources.jsBody
  val Label: Optional[Json, String]                            = root.label.string
  val LabelField: Optional[Json, String]                       = root.labelField.string
  val LabelMode: Optional[Json, String]                        = root.labelMode.string
  val MatchingField: Optional[Json, String]                    = root.matchingField.string
  val MaxWidthString: Optional[Json, String]                   = root.maxWidth.string
  val MimeType: Optional[Json, String]                         = root.mimeType.string
  val MinWidthString: Optional[Json, String]                   = root.minWidth.string
  val MaxHeightString: Optional[Json, String]                  = root.maxHeight.string
  val NoItemText: Optional[Json, String]                       = root.noItemTxt.string
  val Overflow: Optional[Json, String]                         = root.overflow.string
  val MinHeightString: Optional[Json, String]                  = root.minHeight.string
  val PaddingTopString: Optional[Json, String]                 = root.paddingTop.string
  val PaddingRightString: Optional[Json, String]               = root.paddingRight.string
  val PaddingBottomString: Optional[Json, String]              = root.paddingBottom.string
  val PaddingLeftString: Optional[Json, String]                = root.paddingLeft.string
  val Name: Optional[Json, String]                             = root.name.string
  val NextIndex: Optional[Json, Int]                           = root.nextIndex.int
  val OnLoadScript: Optional[Json, String]                     = root.onloadScript.string
  val OnLoadScript2: Optional[Json, String]                    = root.onloadScript2.string
  /**
   * Lens over the json field of a PageItem; setting calls copy with only json given, so the other
   * constructor arguments keep their current values.
   */
  val PageItemToJson: Lens[PageItem, Json]                     = Lens[PageItem, Json](_.json)(json => fi => fi.copy(json = json))
  /**
   * Pages, PageVersions and TemplateVersions expose whole arrays; editing one element needs a
   * further step on the returned Vector.
   */
  val Pages: Optional[Json, Vector[Json]]                      = root.pages.arr
  val PageVersions: Optional[Json, Vector[Json]]               = root.pageVersions.arr
  val TemplateVersions: Optional[Json, Vector[Json]]           = root.templateVersions.arr
  val Placeholder: Optional[Json, String]                      = root.placeholder.string
  val Privilege: Optional[Json, String]                        = root.privilege.string
  val Prepend: Optional[Json, JsonObject]                      = root.prepend.obj
  val Public: Optional[Json, Boolean]                          = root.public.boolean
  val Publish: Optional[Json, Boolean]                         = root.publish.boolean
  val Published: Optional[Json, Boolean]                       = root.published.boolean
  val PublishedDate: Optional[Json, Json]                      = root.publishedDate.json
  val RML: Optional[Json, String]                              = root.rml.string
  val Resources: Optional[Json, Vector[Json]]                  = root.resources.arr
  val ShowIf: Optional[Json, Json]                             = root.showIf.json
  val Site: Optional[Json, String]                             = root.site.string
  val SiteUrlPrefix: Optional[Json, String]                    = root.urlPrefix.string
  val ShowNums: Optional[Json, Boolean]                        = root.showNums.boolean
  val ShowLines: Optional[Json, Boolean]                       = root.showLines.boolean
  val ShowButtons: Optional[Json, Boolean]                     = root.showButtons.boolean
  /**
   * The key is matched exactly as written, with a leading capital letter, as are the next two
   * keys.
   */
  val ShowMessageCount: Optional[Json, Boolean]                = root.ShowMessageCount.boolean
  val ShowServices: Optional[Json, Boolean]                    = root.ShowServices.boolean
  val ShowBannerSnooze: Optional[Json, Boolean]                = root.ShowBannerSnooze.boolean
  val Style: Optional[Json, String]                            = root.style.string
  val Style2: Optional[Json, String]                           = root.style2.string
  val BackLabel: Optional[Json, String]                        = root.backLabel.string
  val NextLabel: Optional[Json, String]                        = root.nextLabel.string
  val AnchorId: Optional[Json, String]                         = root.anchorId.string
  val Position: Optional[Json, String]                         = root.position.string
  val SnapshotId: Optional[Json, String]                       = root.snapshotId.string
  val SnapshotName: Optional[Json, String]                     = root.snapshotName.string
  val SortAscending: Optional[Json, Boolean]                   = root.sortAscending.boolean
  val SortBy: Optional[Json, String]                           = root.sortBy.string
  val Source: Optional[Json, String]                           = root.source.string
  val StartPage: Optional[Json, String]                        = root.startPage.string
  val SubmitOnChange: Optional[Json, Boolean]                  = root.submitOnChange.boolean
  val Target: Optional[Json, String]                           = root.target.string
  val Template: Optional[Json, String]                         = root.template.string
  val Templates: Optional[Json, Vector[Json]]                  = root.templates.arr
  val Text: Optional[Json, String]                             = root.text.string
  val TextAlign: Optional[Json, String]                        = root.textAlign.string
  val HyperlinkLabel: Optional[Json, String]                   = root.hyperlink.label.string
  val HyperlinkHref: Optional[Json, String]                    = root.hyperlink.href.string
  val HyperlinkFrom: Optional[Json, String]                    = root.hyperlink.from.string
  val Icon: Optional[Json, String]                             = root.icon.string
  val VerticalAlign: Optional[Json, String]                    = root.verticalAlign.string
  val Title: Optional[Json, String]                            = root.title.string
  /**
   * Backticks are needed because type is a reserved word in Scala.
   */
  val Type: Optional[Json, String]                             = root.`type`.string
  val UUID: Optional[Json, String]                             = root.uuid.string
  val URLPrefix: Optional[Json, String]                        = root.urlPrefix.string
  val UniqueKey: Optional[Json, String]                        = root.uniqueKey.string
  val UrlMapping: Optional[Json, String]                       = root.urlMapping.string
  val UrlPageName: Optional[Json, String]                      = root.urlPageName.string
  val Value: Optional[Json, String]                            = root.value.string
  /**
   * Shares the value key with Value; each matches only when the stored JSON type fits its focus,
   * so at most one of the two matches a given document.
   */
  val ValueInt: Optional[Json, Int]                            = root.value.int
  val Values: Optional[Json, Vector[Json]]                     = root.values.arr
  /**
   * Same composition as ButtonsStrings, applied to the values array.
   */
  val ValuesStrings: POptional[Json, Json, String, String]     = Values.andThen(JsonArrayToString)
  val WidthString: Optional[Json, String]                      = root.width.string
  /**
   * The selector _id names a key with a leading underscore, which is distinct from id used by Id.
   */
  val _Id: Optional[Json, String]                              = root._id.string
  val Text1: Optional[Json, String]                            = root.text1.string
  val Text2: Optional[Json, String]                            = root.text2.string
  /**
   * The heading, description and image optics reach into nested objects; a write leaves the
   * document unchanged unless the nested object already exists.
   */
  val HeadingText: Optional[Json, String]                      = root.heading.text.string
  val HeadingCssClasses: Optional[Json, String]                = root.heading.cssClasses.string
  val HeadingTextAlign: Optional[Json, String]                 = root.heading.textAlign.string
  val DescriptionText: Optional[Json, String]                  = root.description.text.string
  val DescriptionCssClasses: Optional[Json, String]            = root.description.cssClasses.string
  val DescriptionTextAlign: Optional[Json, String]             = root.description.textAlign.string
  val ImageWidthStr: Optional[Json, String]                    = root.image.width.string
  val ImageHeightStr: Optional[Json, String]                   = root.image.height.string
  val ImageAlign: Optional[Json, String]                       = root.image.imageAlign.string
  val ImageVerticalAlign: Optional[Json, String]               = root.image.verticalAlign.string
  val Store: Optional[Json, String]                            = root.store.string
  val StoreCategoryName: Optional[Json, String]                = root.storeCategoryName.string
  val ImageTooltip: Optional[Json, String]                     = root.image.tooltip.string
  val URL: Optional[Json, String]                              = root.url.string

  /**
   * Optics for resource references stored under jsonOptions, either at the top level or inside an
   * image object, plus lookups that combine the two locations.
   */
  object Resource {
    val StoreCategoryNameJsonOptions: Optional[Json, String] =
      root.jsonOptions.storeCategoryName.string

    val StoreJsonOptions: Optional[Json, String] =
      root.jsonOptions.store.string

    val CategoryJsonOptions: Optional[Json, String] =
      root.jsonOptions.category.string

    val NameJsonOptions: Optional[Json, String] =
      root.jsonOptions.name.string

    val URLJsonOptions: Optional[Json, String] =
      root.jsonOptions.url.string

    /**
     * The image-scoped variants are checked first by name, category and store below.
     */
    val ImageResourceStore: Optional[Json, String] =
      root.image.jsonOptions.store.string

    val ImageResourceCategory: Optional[Json, String] =
      root.image.jsonOptions.category.string

    val ImageResourceName: Optional[Json, String] =
      root.image.jsonOptions.name.string

    /**
     * Prefers image.jsonOptions.name and falls back to jsonOptions.name; for example, with both
     * present the image value wins, and with neither present the result is None.
     */
    def name(json: Json): Option[String] =
      ImageResourceName.getOption(json).orElse(NameJsonOptions.getOption(json))

    /**
     * Same fallback order as name, applied to category.
     */
    def category(json: Json): Option[String] =
      ImageResourceCategory.getOption(json).orElse(CategoryJsonOptions.getOption(json))

    /**
     * Same fallback order as name, applied to store.
     */
    def store(json: Json): Option[String] =
      ImageResourceStore.getOption(json).orElse(StoreJsonOptions.getOption(json))
  }

  /**
   * Splits the i18nList string into trimmed lines; blank lines inside the text are kept as empty
   * strings, and trailing empty lines are dropped by split, so "a\n b\n" gives List("a", "b").
   */
  def getI18NPropertyList(json: Json): List[String] =
    // A missing or non-string i18nList falls back to an empty string, which splits into one
    // element, so the result is List("") rather than an empty list.
    I18nList.getOption(json)
      .getOrElse("")
      .split('\n')
      .map(_.trim)
      .toList

  /**
   * Narrows resources.css to an array; a missing path or a non-array value gives an empty list
   * instead of None.
   */
  def getCSSList(json: Json): List[Json] =
    CSS.arr.getOption(json)
      .getOrElse(Vector.empty)
      .toList

  /**
   * Same defaulting as getCSSList, for resources.js.
   */
  def getJSList(json: Json): List[Json] =
    JS.arr.getOption(json)
      .getOrElse(Vector.empty)
      .toList

  /**
   * Same defaulting as getCSSList, for resources.jsBody.
   */
  def getJSBodyList(json: Json): List[Json] =
    JSBody.arr.getOption(json)
      .getOrElse(Vector.empty)
      .toList
}
