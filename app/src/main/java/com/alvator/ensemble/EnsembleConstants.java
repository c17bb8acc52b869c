/*
 * Collects the string literals used as keys and values by the ensemble code, so each has a single
 * definition. As interface fields they are implicitly public static final, and an implementing
 * class can use them unqualified. Values are exact, case-sensitive text, so changing one changes
 * what any code using it writes or matches.
 */
package com.alvator.ensemble;

public interface EnsembleConstants {

    /**
     * All lowercase or camel case, unlike the capitalised names below: the constant DATA is "data"
     * while DATASOURCE is "DataSource".
     */
    String SELECT               = "select";
    String CLICK                = "click";
    String DOUBLE_CLICK         = "doubleClick";
    String EXPAND               = "expand";
    String HIERARCHY            = "hierarchy";
    String FIELD                = "field";
    String MEASURE              = "measure";
    String FN                   = "fn";
    /**
     * Typed as String rather than char, so they concatenate and compare with equals like the other
     * keys.
     */
    String STAR                 = "*";
    String SLASH                = "/";
    String COMMA                = ",";
    /**
     * Capitalised names; matching them with a lowercase value such as "name" would fail.
     */
    String NAME                 = "Name";
    String TYPE                 = "Type";
    String DATATYPE             = "DataType";
    String PATH                 = "Path";
    String VALUE                = "Value";
    String WHEN                 = "When";
    String SET_ID               = "SetId";
    String SANS_SERIF           = "SansSerif";
    String MEMENTO              = "Memento";
    /**
     * Underscore-prefixed setting names. YES and NO are capitalised while TRUE and FALSE are
     * lowercase, so a test must use the pair that was written.
     */
    String CACHE_EXPIRY         = "Cache_Expiry";
    String CACHE_MODE           = "Cache_Mode";
    String CACHE                = "Cache";
    String CACHE_FILENAME       = "Cache_Filename";
    String CONCAT_TYPE          = "Concat_Type";
    String UNION                = "Union";
    String YES                  = "Yes";
    String NO                   = "No";
    String START                = "start";
    String STOP                 = "stop";
    String TRUE                 = "true";
    String FALSE                = "false";

    /**
     * The first key has no underscore, unlike the other Cube_ keys, so a prefix test on "Cube_"
     * does not match it.
     */
    String CUBE_SELECTION                       = "CubeSelection";
    String CUBE_COLLAPSE_ROWS                   = "Cube_CollapseRows";
    String CUBE_COLLAPSE_COLUMNS                = "Cube_CollapseColumns";
    String CUBE_KEEP_ROW_TOTALS                 = "Cube_KeepRowTotals";
    String CUBE_KEEP_COLUMN_TOTALS              = "Cube_KeepColumnTotals";
    String CUBE_SHOW_COLUMN_TOTALS_AFTER_DETAILS= "Cube_ShowColumnTotalsAfterDetails";
    String CUBE_SHOW_ROW_TOTALS_AFTER_DETAILS   = "Cube_ShowRowTotalsAfterDetails";
    String CUBE_ROW_TITLE                       = "Cube_RowTitle";
    String CUBE_COLUMN_TITLE                    = "Cube_ColumnTitle";

    /**
     * Lowercase role names; IN and OUT, like START and STOP above, are paired.
     */
    String INPUT                = "input";
    String PRIMARY              = "primary";
    String SECONDARY            = "secondary";
    String ALL                  = "all";
    String BASE                 = "base";
    String IN                   = "in";
    String OUT                  = "out";
    String PARAMS               = "params";
    String RESULT               = "result";
    String DATA                 = "data";
    String FILTER               = "filter";
    String SAVE                 = "save";

    /**
     * Each key begins with the name of what it applies to, such as DataSource_Discard or
     * Filter_JavaScript.
     */
    String DATASOURCE_DISCARD   = "DataSource_Discard";
    String DATASTORE_DISCARD    = "DataStore_Discard";
    String DATASTORE_ORDER      = "DataStore_Order";
    String DERIVATIVE_DISCARD   = "Derivative_Discard";
    String DERIVATIVE_JAVASCRIPT= "Derivative_JavaScript";
    String FILTER_JAVASCRIPT    = "Filter_JavaScript";
    String INPUT_TEST           = "Input_Test";
    String JAVA_CLASSNAME       = "Java_ClassName";
    String OUTPUT_DISCARD       = "Output_Discard";
    String PARAMETER_ITERATE    = "Parameter_Iterate";
    String RESULT_DISCARD       = "Result_Discard";

    /**
     * Capitalised kind names; DATASOURCE here equals the prefix of DATASOURCE_DISCARD above.
     */
    String ENSEMBLE             = "Ensemble";
    String SUB_ENSEMBLE         = "SubEnsemble";
    String DATASOURCE           = "DataSource";

    /**
     * Dotted keys of the form component.property, such as Tree.font.
     */
    String LIST_BACKGROUND              = "List.background";
    String LIST_SELECTION_BACKGROUND    = "List.selectionBackground";
    String TREE_COLLAPSED_ICON          = "Tree.collapsedIcon";
    String TREE_EXPANDED_ICON           = "Tree.expandedIcon";
    String TREE_FONT                    = "Tree.font";
    String TABLE_FONT                   = "Table.font";
    String TABLE_SCROLLPANE_BORDER      = "Table.scrollPaneBorder";
}
