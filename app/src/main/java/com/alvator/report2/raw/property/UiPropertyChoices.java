/*
 * Supplies the choice lists shown for report properties in the designer, one static
 * ChoicePropertyType singleton per property kind, all created when the class is initialised. Most
 * are fixed lists that extend I18NChoicePropertyType with an array of stored ids and a matching
 * array of resource keys in I18N.ERD or I18N.ENSEMBLE. Others override getChoices, read only the
 * first bean in the given list, and derive the entries from the report that bean belongs to: style
 * names, other sections, page setups, data source names or schema columns. An empty bean list
 * never reaches the report and yields either an empty array or a single blank entry, depending on
 * the type.
 */
package com.alvator.report2.raw.property;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.grouping.GrouperFactory;
import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GlyphOrientation;
import com.alvator.graphics.WritingMode;
import com.alvator.i18n.I18NName;
import com.alvator.i18n.Name;
import com.alvator.property.ChoicePropertyType;
import com.alvator.property.PropertyHolder;
import com.alvator.report2.raw.model.DataSource;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.raw.model.SubReport;
import com.alvator.ui.property.I18N;
import com.alvator.ui.property.I18NChoicePropertyType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Choice property types used by the report designer UI.
 */
public class UiPropertyChoices {
    /**
     * Each public field is backed by one private nested class below; orientation is the only fixed
     * list that has no resource keys.
     */
    public static final ChoicePropertyType STYLE = new StylePropertyType();
    public static final ChoicePropertyType ARROW_END_STYLE = new ArrowEndPropertyType();
    public static final ChoicePropertyType BORDER_STYLE = new BorderStylePropertyType();
    public static final ChoicePropertyType LINE_STYLE = new LineStylePropertyType();
    public static final ChoicePropertyType BACKGROUND_STYLE = new BackgroundStylePropertyType();

    public static final ChoicePropertyType RECTANGLE_ALIGNMENT = new RectangleAlignmentPropertyType();
    public static final ChoicePropertyType RECTANGLE_SIZE = new RectangleSizePropertyType();

    public static final ChoicePropertyType TEXT_ALIGNMENT = new TextAlignmentPropertyType();
    public static final ChoicePropertyType ORIENTATION = new OrientationPropertyType();
    public static final ChoicePropertyType WRITING_MODE = new WritingModePropertyType();
    public static final ChoicePropertyType GRID_MODE = new GridModePropertyType();
    public static final ChoicePropertyType GLYPH_ORIENTATION = new GlyphOrientationPropertyType();
    public static final ChoicePropertyType HORIZONTAL_ALIGNMENT = new HorizontalAlignmentPropertyType();
    public static final ChoicePropertyType LEFT_RIGHT_ALIGNMENT = new LeftRightAlignmentPropertyType();
    public static final ChoicePropertyType VERTICAL_ALIGNMENT = new VerticalAlignmentPropertyType();

    public static final ChoicePropertyType SORT = new SortPropertyType();
    public static final ChoicePropertyType GROUP_ON = new GroupOnPropertyType();
    public static final ChoicePropertyType SECTION = new SectionPropertyType();
    public static final ChoicePropertyType FORCE_PAGE_BREAK = new ForcePageBreakPropertyType();
    public static final ChoicePropertyType PAGE_HEADER_FOOTER = new ShowPageHeaderFooterPropertyType();
    public static final ChoicePropertyType PAGE_SETUP = new PageSetupPropertyType();

    public static final ChoicePropertyType DATASOURCE = new DataSourcePropertyType();
    public static final ChoicePropertyType DATA_FIELD = new DataFieldPropertyType();
    public static final ChoicePropertyType METER_DISPLAY_STYLE = new MeterDisplayStylePropertyType();
    public static final ChoicePropertyType DATA_RANGE = new DataRangePropertyType();

    public static final ChoicePropertyType WIDTH_OVERRIDE = new WidthOverridePropertyType();
    public static final ChoicePropertyType URL_TARGET = new URLTargetPropertyType();

    public static final ChoicePropertyType GRAPH_LAYOUT = new GraphLayoutPropertyType();

    /**
     * Only DataFieldPropertyType writes to this logger, when a data source cannot be resolved or
     * reading its schema throws.
     */
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(UiPropertyChoices.class);

    private static class StylePropertyType extends ChoicePropertyType {

        public StylePropertyType() {
            super("Choice.Style");
        }

        /**
         * The bean is cast first to RawModelElement and then its resource provider to RawReport. A
         * null provider gives an empty array, while an empty bean list gives one blank entry.
         */
        public Object[] getChoices(List<? extends PropertyHolder> beans) {
            if (beans.size() == 0) return (new String[]{""});
            PropertyHolder bean = beans.get(0);
            RawReport rpt = (RawReport) ((RawModelElement) bean).getResourceProvider();
            if (rpt == null) return new Object[0];
            return rpt.getStyleNames();
        }
    }    // StylePropertyType

    private static final class BorderStylePropertyType extends I18NChoicePropertyType {

        /**
         * The two arrays hold 12 entries each in the same order, so every stored id sits at the
         * same index as its key.
         */
        private static final String[] IDS = {BorderStyle.NONE.NAME, BorderStyle.SOLID.NAME, BorderStyle.DASHED.NAME, BorderStyle.DOTTED.NAME, BorderStyle.DOUBLE.NAME, BorderStyle.GROOVE.NAME, BorderStyle.RIDGE.NAME, BorderStyle.INSET.NAME, BorderStyle.OUTSET.NAME, BorderStyle.DOTDASH.NAME, BorderStyle.DOTDOTDASH.NAME, BorderStyle.WAVE.NAME,};
        private static final String[] KEYS = {"BorderStyle.None", "BorderStyle.Solid", "BorderStyle.Dashed", "BorderStyle.Dotted", "BorderStyle.Double", "BorderStyle.Groove", "BorderStyle.Ridge", "BorderStyle.Inset", "BorderStyle.Outset", "BorderStyle.DotDash", "BorderStyle.DotDotDash", "BorderStyle.Wave",};

        public BorderStylePropertyType() {
            super("Choice.BorderStyle", IDS, I18N.ERD, KEYS);
        }

    }    // BorderStylePropertyType

    private static final class GraphLayoutPropertyType extends I18NChoicePropertyType {

        /**
         * The stored ids are lowercase and hyphenated, and they differ from the camel-case key
         * suffixes.
         */
        private static final String[] IDS = {"fast-organic", "hierarchical"};
        private static final String[] KEYS = {"GraphLayout.FastOrganic", "GraphLayout.Hierarchical"};

        public GraphLayoutPropertyType() {
            super("Choice.GraphLayout", IDS, I18N.ERD, KEYS);
        }

    }    // GraphLayoutPropertyType

    private static final class LineStylePropertyType extends I18NChoicePropertyType {

        /**
         * Same as the border list minus Groove, Ridge, Inset and Outset, leaving 8 ids and 8 keys
         * in matching order.
         */
        private static final String[] IDS = {BorderStyle.NONE.NAME, BorderStyle.SOLID.NAME, BorderStyle.DASHED.NAME, BorderStyle.DOTTED.NAME, BorderStyle.DOUBLE.NAME, BorderStyle.DOTDASH.NAME, BorderStyle.DOTDOTDASH.NAME, BorderStyle.WAVE.NAME,};
        private static final String[] KEYS = {"BorderStyle.None", "BorderStyle.Solid", "BorderStyle.Dashed", "BorderStyle.Dotted", "BorderStyle.Double", "BorderStyle.DotDash", "BorderStyle.DotDotDash", "BorderStyle.Wave",};

        public LineStylePropertyType() {
            super("Choice.LineStyle", IDS, I18N.ERD, KEYS);
        }

    }    // LineStylePropertyType

    private static final class BackgroundStylePropertyType extends I18NChoicePropertyType {

        private static final String[] IDS = {"Solid", "Transparent"};
        private static final String[] KEYS = {"BackgroundStyle.Solid", "BackgroundStyle.Transparent"};

        public BackgroundStylePropertyType() {
            super("Choice.BackgroundStyle", IDS, I18N.ERD, KEYS);
        }

    }    // BackgroundStylePropertyType

    private static final class ArrowEndPropertyType extends I18NChoicePropertyType {

        /**
         * The hyphens in the ids are dropped from the keys; for example, "Open-Arrow" pairs with
         * "ArrowEnd.OpenArrow".
         */
        private static final String[] IDS = {"None", "Arrow", "Diamond", "Open-Arrow", "Round", "Square", "Symmetric-Arrow",};
        private static final String[] KEYS = {"ArrowEnd.None", "ArrowEnd.Arrow", "ArrowEnd.Diamond", "ArrowEnd.OpenArrow", "ArrowEnd.Round", "ArrowEnd.Square", "ArrowEnd.SymmetricArrow",};

        public ArrowEndPropertyType() {
            super("Choice.ArrowEndStyle", IDS, I18N.ERD, KEYS);
        }

    }    // ArrowEndPropertyType

    private static final class RectangleAlignmentPropertyType extends I18NChoicePropertyType {

        /**
         * These ids contain spaces ("Top Left"), while the keys join the words
         * ("Alignment.TopLeft").
         */
        private static final String[] IDS = {"Top Left", "Top Right", "Bottom Left", "Bottom Right", "Center"};
        private static final String[] KEYS = {"Alignment.TopLeft", "Alignment.TopRight", "Alignment.BottomLeft", "Alignment.BottomRight", "Alignment.Center"};

        public RectangleAlignmentPropertyType() {
            super("Choice.RectangleAlignment", IDS, I18N.ERD, KEYS);
        }

    }    // RectangleAlignmentPropertyType

    private static final class RectangleSizePropertyType extends I18NChoicePropertyType {

        private static final String[] IDS = {"Clip", "Stretch", "Zoom"};
        private static final String[] KEYS = {"Size.Clip", "Size.Stretch", "Size.Zoom"};

        public RectangleSizePropertyType() {
            super("Choice.RectangleSize", IDS, I18N.ERD, KEYS);
        }

    }    // RectangleSizePropertyType

    private static final class TextAlignmentPropertyType extends I18NChoicePropertyType {

        private static final String[] IDS = {"Left", "Right", "Center", "Justify"};
        private static final String[] KEYS = {"TextAlignment.Left", "TextAlignment.Right", "TextAlignment.Center", "TextAlignment.Justify"};

        public TextAlignmentPropertyType() {
            super("Choice.TextAlignment", IDS, I18N.ERD, KEYS);
        }
    }

    private static class OrientationPropertyType extends ChoicePropertyType {

        public OrientationPropertyType() {
            // The choices are Integer objects rather than strings, and no resource keys are given,
            // so the four angles 0, 90, 180 and 270 are offered as they are.
            super("Choice.Orientation", new Integer[]{new Integer(0), new Integer(90), new Integer(180), new Integer(270),});
        }
    }    // OrientationPropertyType

    private static final class WritingModePropertyType extends I18NChoicePropertyType {

        /**
         * Ids come from the WritingMode constants' getName(), so they match whatever names the
         * graphics layer uses; the keys carry a "Grid." prefix.
         */
        private static final String[] IDS = {WritingMode.LR_TB.getName(), WritingMode.TB_RL.getName(), WritingMode.RL_TB.getName(), WritingMode.TB_LR.getName(),};
        private static final String[] KEYS = {"Grid.WritingMode.LR_TB", "Grid.WritingMode.TB_RL", "Grid.WritingMode.RL_TB", "Grid.WritingMode.TB_LR",};

        public WritingModePropertyType() {
            super("Choice.WritingMode", IDS, I18N.ERD, KEYS);
        }

    }    // WritingModePropertyType

    private static final class GridModePropertyType extends I18NChoicePropertyType {

        private static final String[] IDS = {"All", "Ideograph"};
        private static final String[] KEYS = {"GridMode.All", "GridMode.Ideograph"};

        public GridModePropertyType() {
            super("Choice.GridMode", IDS, I18N.ERD, KEYS);
        }

    }    // GridModePropertyType

    private static final class GlyphOrientationPropertyType extends I18NChoicePropertyType {

        /**
         * Ids are taken from GlyphOrientation names in the order auto, inline, upright, and the
         * keys follow that same order.
         */
        private static final String[] IDS = {GlyphOrientation.AUTO.getName(), GlyphOrientation.INLINE.getName(), GlyphOrientation.UPRIGHT.getName()};
        private static final String[] KEYS = {"GlyphOrientation.Auto", "GlyphOrientation.Inline", "GlyphOrientation.Upright"};

        public GlyphOrientationPropertyType() {
            super("Choice.GlyphOrientation", IDS, I18N.ERD, KEYS);
        }

    }    // GlyphOrientationPropertyType

    private static class HorizontalAlignmentPropertyType extends I18NChoicePropertyType {

        /**
         * Unlike TextAlignment, this list has no Justify and puts Center in the middle; the keys
         * use their own "HorizontalAlignment." prefix.
         */
        private final static String[] IDS = {"Left", "Center", "Right"};
        private static final String[] KEYS =
                {"HorizontalAlignment.Left", "HorizontalAlignment.Center", "HorizontalAlignment.Right"};

        /**
         * Instantiates a new HorizontalAlignmentPropertyType
         */
        public HorizontalAlignmentPropertyType() {
            super("Choice.HorizontalAlignment", IDS, I18N.ERD, KEYS);
        }

    }

    private static class LeftRightAlignmentPropertyType extends I18NChoicePropertyType {

        private final static String[] IDS = {"Left", "Right"};
        /**
         * Shares the "Alignment." key prefix with the rectangle alignments, but with only the two
         * side values.
         */
        private static final String[] KEYS = {"Alignment.Left", "Alignment.Right"};

        /**
         * Instantiates a new LeftRightAlignmentPropertyType
         */
        public LeftRightAlignmentPropertyType() {
            super("Choice.LeftRightAlignment", IDS, I18N.ERD, KEYS);
        }

    }

    /**
     * Similar with LeftRightAlignmentPropertyType, but is top-bottom instead of left-right
     */
    private static class VerticalAlignmentPropertyType extends I18NChoicePropertyType {

        /**
         * Keys use the "VAlignment." prefix, so they cannot collide with the horizontal
         * "Alignment." keys.
         */
        private final static String[] IDS = {"Top", "Center", "Bottom"};
        private static final String[] KEYS = {"VAlignment.Top", "VAlignment.Center", "VAlignment.Bottom"};

        /**
         * Instantiates a new VerticalAlignmentPropertyType
         */
        public VerticalAlignmentPropertyType() {
            super("Choice.VerticalAlignment", IDS, I18N.ERD, KEYS);
        }

    }

    private static class SortPropertyType extends I18NChoicePropertyType {

        private static final String[] IDS = {
                "None",
                "Ascending",
                "Ascending-Lexicographic",
                "Descending",
                "Descending-Lexicographic"};
        /**
         * These keys are looked up in I18N.ENSEMBLE, not I18N.ERD, so they must exist in that
         * bundle.
         */
        private static final String[] KEYS = {
                "Sort.NONE",
                "Sort.ASCENDING",
                "Sort.ASCENDING_LEXICOGRAPHIC",
                "Sort.DESCENDING",
                "Sort.DESCENDING_LEXICOGRAPHIC"};

        /**
         * Creates a new SortPropertyType
         */
        public SortPropertyType() {
            super("Choice.Sort", IDS, I18N.ENSEMBLE, KEYS);
        }

    }    // SortPropertyType

    private static class GroupOnPropertyType extends I18NChoicePropertyType {

        /**
         * Creates a new GroupOnPropertyType
         */
        public GroupOnPropertyType() {
            // buildNames has to be static because it runs inside the super(...) call, before the
            // instance exists.
            super("Choice.GroupOn", buildNames());
        }

        /**
         * Builds one localized name per grouping id from GrouperFactory, in the factory's order.
         * Each key is "Group." followed by the id with spaces turned into underscores and
         * upper-cased in English, so an id such as "By Week" becomes "Group.BY_WEEK" regardless of
         * the default locale.
         */
        private static Name[] buildNames() {
            String[] ids = GrouperFactory.getGroupOnNames();
            Name[] choices = new Name[ids.length];
            for (int ii = 0; ii < choices.length; ii++) {
                String key = "Group." + ids[ii].replace(' ', '_').toUpperCase(Locale.ENGLISH);
                choices[ii] = I18NName.apply(ids[ii], I18N.ENSEMBLE, key);
            }
            return choices;
        }

    }    // GroupOnPropertyType

    private static class SectionPropertyType extends ChoicePropertyType {

        /**
         * Creates a new SectionPropertyType
         */
        public SectionPropertyType() {
            super("Choice.Section");
        }

        /**
         * For a Section, the list is a blank entry followed by the names of every other section in
         * its report; the section itself is left out so it cannot pick itself. For a SubReport,
         * all sections of its resource provider are listed with no blank entry. Any other bean, or
         * an empty bean list, yields an empty array.
         */
        public Object[] getChoices(List<? extends PropertyHolder> beans) {
            if (beans.size() == 0) return (new String[]{});
            PropertyHolder bean = beans.get(0);
            List<String> choices = new ArrayList<String>();
            if (bean instanceof Section) {
                choices.add("");    // add blank entry
                Section mysec = (Section) bean;
                RawReport rpt = (RawReport) mysec.getRawReport();
                for (Iterator<Section> it = rpt.getSectionList().iterator(); it.hasNext(); ) {
                    Section sec = it.next();
                    // The comparison is by reference, so only this exact section object is
                    // skipped, even if another section has the same name.
                    if (sec != mysec) {
                        choices.add(sec.getName());
                    }
                }
            } else if (bean instanceof SubReport) {
                SubReport subrpt = (SubReport) bean;
                RawReport rpt = (RawReport) subrpt.getResourceProvider();
                for (Iterator<Section> it = rpt.getSectionList().iterator(); it.hasNext(); ) {
                    Section sec = it.next();
                    choices.add(sec.getName());
                }
            }
            String[] result = new String[choices.size()];
            choices.toArray(result);
            return result;
        }
    }    // SectionPropertyType

    private static final class ForcePageBreakPropertyType extends I18NChoicePropertyType {

        /**
         * The fourth id, "Before and After", contains spaces, and its key joins the words as
         * "ForcePageBreak.BeforeAndAfter".
         */
        private static final String[] IDS = {"None", "Before", "After", "Before and After"};
        private static final String[] KEYS = {"ForcePageBreak.None", "ForcePageBreak.Before", "ForcePageBreak.After", "ForcePageBreak.BeforeAndAfter"};

        /**
         * Creates a new ForcePageBreakPropertyType
         */
        public ForcePageBreakPropertyType() {
            super("Choice.ForcePageBreak", IDS, I18N.ERD, KEYS);
        }

    }    // ForcePageBreakPropertyType

    private static final class ShowPageHeaderFooterPropertyType extends I18NChoicePropertyType {

        /**
         * Ids are the display phrases with spaces, and each key abbreviates the prefix to
         * "ShowPHF.".
         */
        private static final String[] IDS = {"Always", "Not with Section Header", "Not with Section Footer", "Never"};
        private static final String[] KEYS = {"ShowPHF.Always", "ShowPHF.NotWithSectionHeader", "ShowPHF.NotWithSectionFooter", "ShowPHF.Never"};

        public ShowPageHeaderFooterPropertyType() {
            super("Choice.ShowPageHeaderFooter", IDS, I18N.ERD, KEYS);
        }

    }    // ShowPageHeaderFooterPropertyType

    private static final class PageSetupPropertyType extends ChoicePropertyType {

        public PageSetupPropertyType() {
            super("Choice.PageSetup");
        }

        /**
         * Only a Section bean gets choices: the names of all page setups in its report, in list
         * order and with no blank entry. Any other bean, or an empty bean list, gives an empty
         * array.
         */
        public Object[] getChoices(List<? extends PropertyHolder> beans) {
            if (beans.size() == 0) return (new String[]{});
            PropertyHolder bean = beans.get(0);
            List<String> choices = new ArrayList<String>();
            if (bean instanceof Section) {
                Section mysec = (Section) bean;
                RawReport rpt = (RawReport) mysec.getRawReport();
                for (Iterator<PageSetup> it = rpt.getPageSetupList().iterator(); it.hasNext(); ) {
                    PageSetup ps = it.next();
                    choices.add(ps.getName());
                }
            }

            String[] result = new String[choices.size()];
            choices.toArray(result);
            return result;
        }
    }

    private static final class URLTargetPropertyType extends ChoicePropertyType {

        public URLTargetPropertyType() {
            super("Choice.URLTarget");
        }

        public Object[] getChoices(List<? extends PropertyHolder> beans) {
            // The beans are ignored, so every selection gets the same five entries, with a blank
            // one first.
            return new String[]{"", "_blank", "_parent", "_self", "_top"};
        }

        public boolean isEditable() {
            return true;
        }
    }

    private static class DataSourcePropertyType extends ChoicePropertyType {

        public DataSourcePropertyType() {
            super("Choice.DataSource");
        }

        /**
         * A blank entry always comes first, so the data source can be left unset. Section beans
         * reach their report through getRawReport, while SubReport beans use getResourceProvider.
         * Any other bean gets only the blank entry.
         */
        public Object[] getChoices(List<? extends PropertyHolder> beans) {
            if (beans.size() == 0) return (new String[]{""});
            PropertyHolder bean = beans.get(0);
            List<String> choices = new ArrayList<String>();
            choices.add("");
            if (bean instanceof Section) {
                Section mysec = (Section) bean;
                RawReport rpt = (RawReport) mysec.getRawReport();
                for (Iterator<DataSource> it = rpt.getDataSourceList().iterator(); it.hasNext(); ) {
                    DataSource ds = it.next();
                    choices.add(ds.getName());
                }
            } else if (bean instanceof SubReport) {
                SubReport sub = (SubReport) bean;
                RawReport rpt = (RawReport) sub.getResourceProvider();
                for (Iterator<DataSource> it = rpt.getDataSourceList().iterator(); it.hasNext(); ) {
                    DataSource ds = it.next();
                    choices.add(ds.getName());
                }
            }
            String[] result = new String[choices.size()];
            choices.toArray(result);
            return result;
        }
    }

    private static class DataFieldPropertyType extends ChoicePropertyType {

        public DataFieldPropertyType() {
            super("Choice.DataField");
        }

        /**
         * The section's data source name is resolved in three steps: to a report DataSource, then
         * through its getDataSourceName to an IDataSource from the DataSourceManager, and finally
         * to that source's schema. Column names are listed in schema order, from 0 to
         * getColumnCount() - 1. There is no blank entry here, but an empty bean list still yields
         * one blank string.
         */
        public Object[] getChoices(List<? extends PropertyHolder> beans) {
            if (beans.size() == 0) return (new String[]{""});
            PropertyHolder bean = beans.get(0);
            List<String> choices = new ArrayList<String>();
            if (bean instanceof Section) {
                Section mysec = (Section) bean;
                RawReport rpt = (RawReport) mysec.getRawReport();
                DataSource ds = rpt.getDataSource(mysec.getDataSource());
                if (ds != null) {
                    // The manager is fetched from Elixir by its class and is then passed back into
                    // its own getDataSource call.
                    DataSourceManager mgr = (DataSourceManager) Elixir.get(DataSourceManager.class);
                    try {
                        String dsname = ds.getDataSourceName();
                        // A null underlying name is skipped silently, leaving the list empty
                        // without logging anything.
                        if (dsname != null) {
                            IDataSource idb = mgr.getDataSource(mgr, dsname);
                            if (idb != null) {
                                DataSchema schema = idb.getSchema();
                                int ncols = schema.getColumnCount();
                                for (int ii = 0; ii < ncols; ++ii) {
                                    choices.add(schema.getColumnName(ii));
                                }
                            } else {
                                m_Log.error("No datasource " + ds.getDataSourceName() + " found");
                            }
                        }
                    } catch (Exception ex) {
                        m_Log.error("Exception populating DataFieldPropertyType : " + ex, ex);
                    }
                } else {
                    // Reached when the section names a data source that the report does not
                    // define, including when the section's own data source name matches nothing.
                    m_Log.error("No DataSource " + mysec.getDataSource() + " defined in report");
                }
            } else if (bean instanceof Map) {
                // no data fields are offered for maps
            }
            String[] result = new String[choices.size()];
            choices.toArray(result);
            return result;
        }
    }

    private static class MeterDisplayStylePropertyType extends I18NChoicePropertyType {

        /**
         * Three display styles whose keys follow the "Meter." prefix in the same order.
         */
        private static final String[] IDS = {"Pie", "Circle", "Chord",};
        private static final String[] KEYS = {"Meter.Pie", "Meter.Circle", "Meter.Chord"};

        public MeterDisplayStylePropertyType() {
            super("Choice.MeterDisplayStyle", IDS, I18N.ERD, KEYS);
        }

    }    // MeterDisplayStylePropertyType

    private static final class DataRangePropertyType extends I18NChoicePropertyType {

        /**
         * The ids All, Group and Record are paired position by position with the "DataRange."
         * keys.
         */
        private static final String[] IDS = {"All", "Group", "Record",};
        private static final String[] KEYS = {"DataRange.All", "DataRange.Group", "DataRange.Record",};

        public DataRangePropertyType() {
            super("Choice.DataRange", IDS, I18N.ERD, KEYS);
        }

    }    // DataRangePropertyType

    private static final class WidthOverridePropertyType
            extends I18NChoicePropertyType {

        /**
         * The four ids and their "WidthOverride." keys appear in the same order, with BestFit
         * first.
         */
        private static final String[] IDS = {"BestFit", "Fixed", "Maximum", "Minimum",};
        private static final String[] KEYS = {"WidthOverride.BestFit", "WidthOverride.Fixed", "WidthOverride.Maximum", "WidthOverride.Minimum",};

        public WidthOverridePropertyType() {
            super("Choice.WidthOverride", IDS, I18N.ERD, KEYS);
        }

    }    // WidthOverridePropertyType

}
