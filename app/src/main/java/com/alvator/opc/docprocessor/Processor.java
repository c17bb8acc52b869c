/*
 * Fills a Word (DOCX) template held as an OPC package. The constructor loads the zip and reads
 * configuration, comment texts and parameters. render then resolves parameters, evaluates
 * configured scripts, cleans the XML, rebuilds headers, footers and body, and passes the package
 * to AsposeExtensions to write the output. Rebuilding walks each source tree with a Backtrack
 * cursor and writes shallow copies into a new tree, substituting placeholders in text as it goes.
 * Word comments anchored in the document drive the walk: a comment naming a datasource loads a
 * table, /Elx/ comments mark headers, details, footers, ends, conditional ranges and images, and
 * loops jump back to cursors saved in the DocRenderContext.
 */
package com.alvator.opc.docprocessor;

import ambience.docxengine.aspose.AsposeExtensions;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeTypes;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataException;
import com.alvator.data2.DataTable;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.grouping.GroupDataSource2;
import com.alvator.data2.grouping.GroupDefinition;
import com.alvator.jdom.Attribute;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;
import com.alvator.jdom.filter.Filter;
import com.alvator.js.ScriptException;
import com.alvator.opc.ContentTypes;
import com.alvator.opc.Part;
import com.alvator.opc.RelationshipsPart;
import com.alvator.opc.XMLPart;
import com.alvator.opc.ZipReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one loaded package: rendering replaces the header, footer and body trees of
 * that package itself, and the drawing-id and altChunk counters live in fields across calls.
 */
public class Processor
{
    /**
     * Reads the whole DOCX from memory; a package without /word/document.xml is rejected with
     * FileFormatException before any other field is set.
     */
    public Processor(byte[] bytes, ResourceLoader pResourceLoader)
            throws
            IOException
    {
        m_Package = ZipReader.read(new ByteArrayInputStream(bytes));
        Part document = m_Package.getPart ("/word/document.xml");
        if (document == null)
            throw new ZipReader
                    .FileFormatException
                    ("This is not a valid DOCX file.");
        // The loader is assigned before init because readParameters loads parameter files through
        // it.
        m_ResourceLoader = pResourceLoader;
        init();
        m_Log.info ("Loaded docx from bytes");
    }

    public com.alvator.opc.Package getPackage()
    {
        return m_Package;
    }

    protected void init()
    {
        // Config and comment texts are read once per instance; readParameters runs last because it
        // reads its sources from m_Config.
        m_Config = new Config(m_Package);
        m_CommentHandler = new CommentHandler(m_Package);
        m_Log.debug ("Identified comments:");
        for (Comment comment : m_CommentHandler.getComments())
            m_Log.debug (comment.getText());
        readParameters();
    }

    /**
     * Adds or replaces a raw parameter; it is substituted only at render time, and a later call to
     * readParameters clears it.
     */
    public void setParameter (String pName, String pValue)
    {
        m_Parameters.put (pName, pValue);
    }

    /**
     * Stores the context first, because readScripts, cleanDocument and every comment handler use
     * m_Context; the private overloads assume it is set.
     */
    public void render (DocRenderContext pContext,
                        Map<String,String> pArgs,
                        OutputStream pStream)
            throws
            IOException,
            DataException
    {
        m_Context = pContext;
        render (pArgs, pStream);
    }

    private void render (Map<String,String> pArgs, OutputStream pStream)
            throws
            IOException,
            DataException
    {
        // This first Callback is built on the caller's arguments, so placeholders inside
        // configured parameter values are resolved against pArgs.
        Callback callback = new Callback
                (this, m_Context, m_Config, pArgs);

        // The same map instance is cleared rather than replaced, so it stays the object
        // readScripts declares to the script engine as the Parameters bean.
        m_AllParameters.clear();
        for (Map.Entry<String,String> entry : m_Parameters.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            value = ArgumentMap.substitute (value, callback);
            m_AllParameters.put (key, value);
        }
        // Put after the loop, so the mimeType from pArgs, or the DOCX type by default, overrides
        // any configured parameter with that name.
        String mimeType = pArgs
                .getOrDefault
                        ("mimeType", MimeTypes.DOCX().value());
        m_AllParameters.put("mimeType", mimeType);

        // Rendering uses a second Callback over the resolved parameters instead of the raw
        // arguments.
        callback = new Callback
                (this, m_Context, m_Config, m_AllParameters);

        // Scripts are evaluated in the context before rendering, so what they define is there when
        // RenderIf conditions are evaluated; cleaning comes before rendering so split placeholders
        // are merged before substitution.
        readScripts();
        cleanDocument();
        render (callback);

        // Added after rendering, so the content types are built from the package as it stands once
        // all parts have been rendered.
        m_Package.addPart(new ContentTypes (m_Package));

        AsposeExtensions.run
                (
                        m_ResourceLoader,
                        m_Config,
                        m_Package,
                        m_AllParameters,
                        pStream
                );
    }

    public CommentHandler getCommentHandler()
    {
        return m_CommentHandler;
    }

    /**
     * Read-only view of the raw, unsubstituted parameters; the substituted values are only in
     * m_AllParameters.
     */
    public Map<String,String> getParameters()
    {
        return Collections
                .unmodifiableMap (m_Parameters);
    }

    /**
     * Returns the raw value as configured or set, or null when the name is unknown.
     */
    public String getParameterValue (String pName)
    {
        return m_Parameters.get (pName);
    }

    /**
     * Uses the same configuration path as buildTable and prefixes a slash: a Name node with text
     * Sales under /Elx/DataSource/Orders gives /Sales, and an undefined datasource gives null.
     */
    public String getDataSource (String pName)
    {
        Node nameNode = m_Config.getNode
                ("/Elx/DataSource/" + pName + "/Name");
        if (nameNode == null)
            return null;
        return "/" + nameNode.getChildText();
    }

    /**
     * Rebuilds m_Parameters from parameter files listed under /Elx/ParameterFile, then from inline
     * children of /Elx/Parameter, so an inline value wins over a file value with the same key and
     * later files win over earlier ones.
     */
    public void readParameters()
    {
        m_Parameters.clear();

        Node parameterFiles = m_Config.getNode ("/Elx/ParameterFile");
        if (parameterFiles != null)
        {
            for (Node parameterFile : parameterFiles.children())
            {
                // Each child's full text is a resource name passed to the loader.
                String name = parameterFile.getFullText();
                m_Log.info ("Loading parameters " + name);
                String contents;
                try
                {
                    contents = m_ResourceLoader.getStringContents
                            (name);
                    BufferedReader reader = new BufferedReader
                            (new StringReader (contents));
                    for (;;)
                    {
                        String line = reader.readLine();
                        if (line == null)
                            break;
                        // Lines are trimmed first, so indented comment lines and lines of only
                        // spaces are skipped too.
                        line = line.trim();
                        if (line.length() == 0 || line.startsWith("#"))
                            continue;
                        // kv[0] is stored as the key and kv[1] as the value; a repeated key keeps
                        // the value of the last line.
                        String[] kv = StringUtil.keyAndValue (line);
                        m_Parameters.put (kv[0], kv[1]);
                    }
                }
                catch (Exception ex)
                {
                    // A failure while loading or reading one file is logged, and the remaining
                    // files and the inline parameters are still read.
                    m_Log.error ("Error loading "+ name, ex);
                }
            }
        }

        Node parameters = m_Config.getNode ("/Elx/Parameter");
        if (parameters != null)
        {
            for (Node parameter : parameters.children())
            {
                // The element name is the key and its text the value.
                String key = parameter.getName();
                String value = parameter.getChildText();
                m_Parameters.put (key, value);
            }
        }
    }

    /**
     * Exposes the substituted parameters to scripts as Parameters, then evaluates script files
     * from /Elx/ScriptFile and inline scripts from /Elx/Script in that order; a ScriptException,
     * or an IOException while loading a file, is logged and the remaining scripts still run.
     */
    public void readScripts()
    {
        m_Context.declareBean
                ("Parameters", m_AllParameters);

        Node scriptFiles = m_Config.getNode ("/Elx/ScriptFile");
        if (scriptFiles != null)
        {
            for (Node scriptFile : scriptFiles.children())
            {
                String name = scriptFile.getFullText();
                m_Log.info ("Loading script " + name);
                String contents;
                try
                {
                    contents = m_ResourceLoader.getStringContents
                            (name);
                    // Curly quotes are turned into straight ones before the text is evaluated as a
                    // script.
                    contents = removeSmartQuotes (contents);
                    m_Context.evaluate (name, contents);
                }
                catch (ScriptException ex)
                {
                    m_Log.error
                            ("Error evaluating script " +
                             name + ": " + ex);
                }
                catch (IOException ex)
                {
                    m_Log.error ("Unable to load script " + name +
                                 ": " + ex);
                }
            }
        }

        Node scripts = m_Config.getNode ("/Elx/Script");
        if (scripts != null)
        {
            for (Node parameter : scripts.children())
            {
                // Inline scripts are all evaluated under the name script, so the logged error
                // quotes the script text itself to identify it.
                String script = parameter.getFullText();
                script = removeSmartQuotes (script);
                try
                {
                    m_Context.evaluate ("script", script);
                }
                catch (ScriptException ex)
                {
                    m_Log.error
                            ("Error evaluating script " +
                             script + ": " + ex);
                }
            }
        }
}

    /**
     * Maps the left and right single curly quotes to an apostrophe and the left and right double
     * curly quotes to a straight double quote; all other characters are kept.
     */
    private static String removeSmartQuotes (String pString)
    {
        pString = pString.replace ('\u2018', '\'');
        pString = pString.replace ('\u2019', '\'');
        pString = pString.replace ('\u201c', '\"');
        pString = pString.replace ('\u201d', '\"');
        return pString;
    }

    /**
     * Cleans only the main document part; header and footer parts are cleaned in
     * renderHeaderOrFooter.
     */
    private void cleanDocument()
    {
        m_Log.debug ("cleanDocument");
        XMLPart xmlPart = (XMLPart)m_Package
                .getPart ("/word/document.xml");
        cleanDocument (m_Context, xmlPart);
    }

    public static void cleanDocument
            (DocRenderContext pContext, XMLPart pXmlPart)
    {
        // Relationships are filled in before the tree is edited; a part without a relationships
        // part skips this.
        RelationshipsPart rels = pXmlPart.getRelationships();
        if (rels != null)
            rels.fillRelationships();
        Element element = pXmlPart
                .getDocument().getRootElement();
        cleanElement (pContext, element);
    }

    /**
     * Removes proof-error and bookmark markers, then merges runs whose placeholder text is split.
     * The markers go first because mergeSubstitutions only joins a run with an immediately
     * following w:r sibling, so a marker between two runs would end the merge early.
     */
    public static void cleanElement
            (DocRenderContext pContext, Element pElement)
    {
        // Matches are gathered into a list before any removal, so the descendant iterator is never
        // advanced over a tree that is being changed.
        List<Element> proofErrs = new ArrayList<Element>();
        Iterator elements = pElement.getDescendants
                (new WProofErrFilter());
        while (elements.hasNext())
            proofErrs
                    .add ((Element)elements.next());
        for (Element proofErr : proofErrs)
            XMLUtil.remove (proofErr);

        // Same collect-then-remove pattern for both bookmarkStart and bookmarkEnd.
        List<Element> bookmarks = new ArrayList<Element>();
        elements = pElement.getDescendants
                (new WBookmarkFilter());
        while (elements.hasNext())
            bookmarks.add ((Element)elements.next());
        for (Element bookmark : bookmarks)
            XMLUtil.remove (bookmark);

        List<Element> texts = new ArrayList<Element>();
        elements = pElement.getDescendants (new WTextFilter());
        while (elements.hasNext())
        {
            Element w_t = (Element)elements.next();
            // Only w:t elements whose text SubstitutionChecker does not accept as complete are
            // candidates for merging.
            if (!SubstitutionChecker.isSubstitutionComplete
                    (w_t.getText()))
                texts.add (w_t);
        }
        // The count is an upper bound, since a candidate may not be followed by a run to merge.
        pContext.debug ("possibly " + texts.size() + " run merges");
        mergeSubstitutions (texts);
    }

    // A substitution may be split over several runs; pull the text of the following runs into the first one
    private static void mergeSubstitutions (List<Element> pTexts)
    {
        // Example: three runs in a row with texts ${cust, omer.Na and me}: the first w:t grows
        // until the checker accepts ${customer.Name}, and the two following runs are removed, so
        // the merged text keeps only the first run's formatting.
        for (Element w_t : pTexts)
        {
            // Only w:t elements are expected in the list; any other element throws.
            if (!"t".equals (w_t.getName()))
                throw new IllegalStateException();
            Element w_r = w_t.getParentElement();
            // w_r stays fixed, so after each removal its next sibling is the following run; the
            // loop stops at the end of the parent, at a sibling that is not a run, or at a run
            // without w:t, leaving the text incomplete.
            while (!SubstitutionChecker.isSubstitutionComplete (w_t.getText()))
            {
                Element next_r = XMLUtil.nextSibling (w_r);
                if (next_r == null)
                    break;
                if (!"r".equals (next_r.getName()))
                    break;
                Element nw_t = next_r.getChild
                        ("t", NS_W);
                if (nw_t != null)
                {
                    String nText = nw_t.getText();
                    w_t.setText (w_t.getText() + nText);
                    XMLUtil.remove (next_r);
                }
                else
                    break;
            }
        }
    }

    /**
     * Headers and footers are rendered before the body, so their drawings take the lowest docPr
     * ids.
     */
    private void render (Callback pCallback)
            throws
            DataException
    {
        renderHeadersAndFooters (pCallback);
        renderBody (pCallback);
    }

    /**
     * True for names such as /word/header1.xml or /word/footer2.xml.
     */
    private boolean isHeaderOrFooter (String pName)
    {
        if (pName.endsWith (".xml") &&
            (pName.startsWith ("/word/header") ||
             pName.startsWith ("/word/footer")))
            return true;
        return false;
    }

    /**
     * Each matching part is cast to XMLPart, so such parts are expected to be parsed XML.
     */
    private void renderHeadersAndFooters (Callback pCallback)
            throws
            DataException
    {
        m_Log.debug ("renderHeadersAndFooters");
        for (Part part: m_Package.getParts())
        {
            if (isHeaderOrFooter (part.getName()))
                renderHeaderOrFooter (pCallback, (XMLPart)part);
        }
    }

    private void renderHeaderOrFooter (Callback pCallback, XMLPart pXmlPart)
            throws
            DataException

    {
        m_Log.debug ("renderHeaderOrFooter " + pXmlPart.getName());
        cleanDocument (m_Context, pXmlPart);

        // The part is rebuilt into a fresh root copied from the old one; the copy loses its
        // markup-compatibility Ignorable attribute, and the rendered root then replaces the old
        // one.
        Element sourceBody = pXmlPart.getDocument().getRootElement();
        Element newBody = shallow (pCallback, sourceBody);
        newBody.removeAttribute("Ignorable", Namespace.getNamespace("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006"));
        process (pCallback, new Backtrack
                (sourceBody, newBody));
        // Newline markers inserted by shallow are expanded only once the whole tree has been
        // built.
        NewLineExpander.walk (newBody);
        pXmlPart.getDocument().setRootElement (newBody);
    }

    /**
     * Only w:body is rebuilt; other children of w:document are left as they are, and since the new
     * body is appended after the old one is removed, it becomes the root's last child.
     */
    private void renderBody (Callback pCallback)
            throws
            DataException
    {
        m_Log.debug ("renderBody");
        XMLPart mainPart =(XMLPart)m_Package
                .getPart ("/word/document.xml");
        Element mainDocument = mainPart.getDocument().getRootElement();

        Element sourceBody = mainDocument.getChild("body", NS_W);
        Element newBody = shallow (pCallback, sourceBody);
        process (pCallback, new Backtrack
                (sourceBody, newBody));
        mainDocument.removeContent (sourceBody);
        NewLineExpander.walk (newBody);
        mainDocument.addContent (newBody);
    }

    /**
     * Walks the source with the cursor until it becomes null. Comment range starts are never
     * copied, and their handlers may return a different cursor: a saved one to repeat a section,
     * one further on to skip content, or null to stop the walk. Range ends and comment references
     * are also left out of the output.
     */
    private void process
            (Callback pCallback, Backtrack pBacktrack)
            throws
            DataException
    {
        for (Backtrack backtrack = pBacktrack; backtrack != null;)
        {
            Element prop = backtrack.child;
            if (XMLUtil.equals (prop, "commentRangeStart", NS_W))
            {
                String id = prop.getAttributeValue ("id", NS_W);
                String comment = m_CommentHandler.getComment(id);
                m_Log.debug (comment + "(id=" + id + ")");
                // A comment that does not start with "/Elx/" is taken to be a datasource name; one
                // with no text in the comments part is skipped, as in advanceToEnd.
                if (comment == null)
                    m_Log.warn ("Comment without text (id=" + id + ")");
                else if (comment.startsWith("/Elx/"))
                {
                    // Prefixes are tested in this order; /Elx/RenderIf is not a prefix of
                    // /Elx/RenderBlockIf, so they cannot clash. Header and Detail keep the cursor
                    // and push a return point. substring(11) drops the 11 characters of
                    // /Elx/Image/, so /Elx/Image/logo stores logo for the next a:blip.
                    if (comment.startsWith ("/Elx/Header"))
                        elxHeader (comment, backtrack);
                    else if (comment.startsWith ("/Elx/Detail"))
                        elxDetail (comment, backtrack);
                    else if (comment.startsWith ("/Elx/Footer"))
                        backtrack = elxFooter (comment, backtrack);
                    else if (comment.startsWith ("/Elx/End"))
                        backtrack = elxEnd (comment, backtrack);
                    else if (comment.startsWith ("/Elx/RenderIf"))
                        backtrack = elxRenderIf (comment, backtrack);
                    else if (comment.startsWith ("/Elx/RenderBlockIf"))
                        backtrack = elxRenderBlockIf (comment, backtrack);
                    else if (comment.startsWith ("/Elx/Image/"))
                        m_CurrentImage = comment.substring (11);
                    else
                        throw new IllegalStateException
                                ("Unknown comment: " + comment);
                }
                else
                    backtrack = loadDataSource
                            (pCallback, backtrack, comment, id);
                // Steps past the comment marker the handler left the cursor on: the original
                // start, the saved start of a repeated Header or Detail, or the End or range end
                // reached by skipping; without this, a jump back would handle and push that start
                // again.
                if (backtrack != null)
                    backtrack = backtrack.next(false);
            }
            else if (XMLUtil.equals (prop, "commentRangeEnd", NS_W))
                backtrack = backtrack.next(false);
            else if (XMLUtil.equals (prop, "commentReference", NS_W))
                backtrack = backtrack.next(false);
            else if (XMLUtil.equals (prop, "blip", NS_A))
                backtrack = processPictureBlip (pCallback, backtrack);
            else if (XMLUtil.equals (prop, "docPr", NS_WP))
                backtrack = processDocPr (pCallback, backtrack);
            else
                backtrack = defaultProcess (pCallback, backtrack);
        }
    }

    /**
     * Only the first a:blip after an /Elx/Image/ comment is replaced: the pending name is cleared
     * before use, the image is registered through ImageHandler, and its relationship id becomes
     * r:embed on the copy; any other blip is copied as usual.
     */
    private Backtrack processPictureBlip (Callback pCallback, Backtrack pBacktrack) throws DataException {

        if (m_CurrentImage != null)
        {
            String comment = m_CurrentImage;
            m_CurrentImage = null;
            m_Log.info ("Picture with name: " + comment);
            String relationshipId = ImageHandler.handle
                    (this, m_Context, comment);
            Element newProp = shallow
                    (pCallback, pBacktrack.child);
            newProp.setAttribute ("embed", relationshipId, NS_R);
            pBacktrack.newParent.addContent (newProp);
            pBacktrack = pBacktrack.next(true);
        }
        else
            pBacktrack = defaultProcess (pCallback, pBacktrack);
        return pBacktrack;
    }

    /**
     * Counter for wp:docPr ids, shared by headers, footers and body and never reset, so ids run 1,
     * 2, 3 over every drawing written by this instance.
     */
    private int m_DocPrId = 0;

    /**
     * Each copied docPr gets the next id, so drawings repeated by looping sections do not share
     * the id they had in the template.
     */
    private Backtrack processDocPr (Callback pCallback, Backtrack pBacktrack)
    {
        Element newProp = shallow (pCallback, pBacktrack.child);
        newProp.setAttribute ("id", String.valueOf(++m_DocPrId));
        pBacktrack.newParent.addContent (newProp);
        return pBacktrack.next(false);
    }

    /**
     * shallow may return a w:altChunk in place of a copy of the element, and that element is what
     * gets added here.
     */
    private Backtrack defaultProcess (Callback pCallback, Backtrack pBacktrack) throws DataException {
        Element newProp = shallow (pCallback, pBacktrack.child);
        pBacktrack.newParent.addContent (newProp);
        pBacktrack = pBacktrack.next(true);
        return pBacktrack;
    }

    /**
     * Enters the next grouping level of the current table and saves the cursor labelled Header,
     * which elxFooter reads to tell a group loop from a record loop. A header beyond the table's
     * grouping depth throws; without a table it is only logged and nothing is pushed.
     */
    private void elxHeader
            (String pComment, Backtrack pBacktrack)
    {
        if (m_Context.hasTable())
        {
            TablePos tablePos = m_Context.getTablePos();
            if (tablePos.hasChildGroup())
                tablePos.pushGroup();
            else
                throw new IllegalStateException
                        ("More headers than groups");
            m_Context.pushBacktrack
                    (new BTInfo
                            (pBacktrack, "Header " + pComment));
        }
        else
        {
            m_Log.warn ("Found header when no datasource has been loaded");
        }
    }

    /**
     * Saves the cursor labelled Detail, so the closing footer can loop over records; without a
     * table it only logs.
     */
    private void elxDetail
            (String pComment, Backtrack pBacktrack)
    {
        if (m_Context.hasTable())
        {
            m_Context.pushBacktrack
                    (new BTInfo
                            (pBacktrack, "Detail " + pComment));
        }
        else
            m_Log.warn ("Found detail when no datasource has been loaded");
    }

    /**
     * Closes the innermost Header or Detail. For a Detail it advances the record and jumps back
     * while records remain; for a Header it advances the group and jumps back while groups remain,
     * else leaves the group level. Example: a Detail over three records is rendered three times,
     * and at the third footer the saved cursor is popped and the walk goes on after the footer.
     */
    private Backtrack elxFooter
            (String pComment, Backtrack pBacktrack)
    {
        if (m_Context.hasTable())
        {
            TablePos tablePos = m_Context.getTablePos();
            if (m_Context.peekBacktrackInfo().startsWith ("Detail "))
            {
                if (tablePos.hasNextRecord())
                {
                    tablePos.nextRecord();
                    return m_Context.peekBacktrack();
                }
            }
            else if (tablePos.hasNextGroup())
            {
                // With PageBreakAfter a break is added before each jump back and again after the
                // last group, so every group is followed by one.
                if ("/Elx/Footer/PageBreakAfter".equals (pComment))
                    elxPageBreak (pBacktrack);
                tablePos.nextGroup();
                return m_Context.peekBacktrack();
            }
            else
                tablePos.popGroup();

            // In the Detail case the break is added only once, after the last record, and no group
            // level is popped.
            if ("/Elx/Footer/PageBreakAfter".equals (pComment))
                elxPageBreak (pBacktrack);

            m_Context.popBacktrack();
            return pBacktrack;
        }
        else
        {
            m_Log.warn ("Found footer when no datasource has been loaded");
            return pBacktrack;
        }
    }

    /**
     * Loops first by record, then by group, back to the cursor returned by peekBacktrack; when
     * both are exhausted it pops that cursor and either leaves one group level or, at depth 0,
     * ends the table in the context.
     */
    private Backtrack elxEnd
            (String pComment, Backtrack pBacktrack)
    {
        if (m_Context.hasTable())
        {
            TablePos tablePos = m_Context.getTablePos();
            m_Log.debug ("elxEnd: " + tablePos);
            if (tablePos.hasNextRecord())
            {
                tablePos.nextRecord();
                return m_Context.peekBacktrack();
            }
            else if (tablePos.hasNextGroup())
            {
                tablePos.nextGroup();
                return m_Context.peekBacktrack();
            }
            else
            {
                m_Context.popBacktrack();
                if (tablePos.depth > 0)
                    tablePos.popGroup();
                else
                    m_Context.elxEnd();
                return pBacktrack;
            }
        }
        else
        {
            m_Log.warn ("Found end when no datasource has been loaded");
            return pBacktrack;
        }
    }

    /**
     * Evaluates the text after /Elx/RenderIf as a script; only a result equal to Boolean.FALSE
     * skips the commented range. An empty condition, any other result such as null or a string, or
     * a script error renders the content.
     */
    private Backtrack elxRenderIf
            (String pComment, Backtrack pBacktrack)
    {
        String condition = pComment.substring
                ("/Elx/RenderIf".length()).trim();
        if (condition.length() > 0)
        {
            try
            {
                condition = removeSmartQuotes (condition);
                Object result = m_Context
                        .evaluate("renderif", condition);
                m_Log.debug ("RenderIf " + condition + " returns " + result);
                if (Boolean.FALSE.equals (result))
                    pBacktrack = advanceToCommentEnd (pBacktrack);
            }
            catch (ScriptException ex)
            {
                m_Log.error ("Error testing " + pComment + ": " + ex, ex);
            }
        }
        return pBacktrack;
    }

    /**
     * Works like elxRenderIf apart from the prefix and the script name, so both skip the same
     * comment range here.
     */
    private Backtrack elxRenderBlockIf
            (String pComment, Backtrack pBacktrack)
    {
        String condition = pComment.substring
                ("/Elx/RenderBlockIf".length()).trim();
        if (condition.length() > 0)
        {
            try
            {
                condition = removeSmartQuotes (condition);
                Object result = m_Context
                        .evaluate ("renderblockif", condition);
                m_Log.debug ("RenderBlockIf " + condition + " returns " + result);
                if (Boolean.FALSE.equals (result))
                    pBacktrack = advanceToCommentEnd (pBacktrack);
            }
            catch (ScriptException ex)
            {
                m_Log.error ("Error testing " + pComment + ": " + ex, ex);
            }
        }
        return pBacktrack;
    }

    /**
     * Appends a w:p holding a w:r with a w:br of type page to the current output parent, where the
     * footer comment sits in the output.
     */
    private void elxPageBreak (Backtrack pBacktrack)
    {
        Element p = new Element ("p", NS_W);
        Element r = new Element ("r", NS_W);
        Element br = new Element ("br", NS_W);
        br.setAttribute ("type", "page", NS_W);
        p.addContent (r);
        r.addContent (br);
        pBacktrack.newParent.addContent (p);
    }

    /**
     * A table with no records skips the whole section by returning the matching /Elx/End start, or
     * null when there is none, which ends the walk; otherwise the table is registered with the
     * context under its name and rendering goes on inside the section.
     */
    protected Backtrack loadDataSource
            (Callback pCallback,
             Backtrack pBacktrack,
             String pName,
             String pId)
            throws
            DataException
    {
        m_Log.debug ("loadDataSource(" + pName + ") id=" + pId);
        DataTable table = buildTable (pCallback, pName);
        if (table.getRecordCount() == 0)
        {
            m_Log.info ("Advancing to end of section as no records found");
            return advanceToEnd (pBacktrack);
        }
        m_Context.elxTable (table.getName(), table);
        return pBacktrack;
    }

    /**
     * Reads the Name, Parameter and Group nodes under /Elx/DataSource/ plus pName; an unknown name
     * fails with a DataException whose message lists the configured datasources.
     */
    protected DataTable buildTable
            (Callback pCallback, String pName)
            throws
            DataException
    {
        m_Log.debug ("buildTable(" + pName + ")");
        Node nameNode = m_Config.getNode
                ("/Elx/DataSource/" + pName + "/Name");
        if (nameNode == null)
        {
            Node all = m_Config.getNode
                    ("/Elx/DataSource");
            String message = "Can't read datasource \"" + pName + "\"";
            if (all != null)
                message += "\nchoices are:\n" + all.toString();
            m_Log.error (message);
            throw new DataException (message);
        }

        String name = "/" + nameNode.getChildText();
        Node parameterNode = m_Config.getNode
                ("/Elx/DataSource/" + pName + "/Parameter");
        // Without a Parameter node a table already held by the context under pName is reused; with
        // parameters the data is generated again each time, from values substituted through the
        // current callback.
        if (parameterNode == null)
        {
            DataTable table = m_Context.getTable (pName);
            if (table != null)
                return table;
        }

        m_Log.info ("Reading datasource: \"" + name + "\"");
        Map<String,String> parameters = new HashMap<>();
        if (parameterNode != null)
        {
            for (Node parameter : parameterNode.children())
            {
                String key = parameter.getName();
                String value = substitute (pCallback, parameter.getChildText());
                parameters.put (key, value);
                m_Log.debug ("Table " + pName + " parameter " + key + "=" + value);
            }
        }

        // The generated data is grouped when configured and renamed to pName, so loadDataSource
        // registers it under the comment text.
        DataTable table = group (pName, m_ResourceLoader.generateData
                        (name, parameters));
        table.setName (pName);
        m_Log.info ("Table has " + table.getRecordCount() + " records");
        return table;
    }

    /**
     * Each child of the Group node adds one GroupDefinition, its element name as the order and its
     * text as the field, in document order; the grouped rows are built into a new DataTable.
     * Without children the table is returned unchanged.
     */
    private DataTable group (String pName, DataTable pTable)
            throws DataException
    {
        Node groupNode = m_Config.getNode
                ("/Elx/DataSource/" + pName + "/Group");
        if (groupNode != null && groupNode.hasChildren())
        {
            GroupDataSource2 gds = new GroupDataSource2
                    ("group", pTable);
            for (Node node : groupNode.children())
            {
                String order = node.getName();
                String name = node.getChildText();
                gds.group (new GroupDefinition (order, name));
            }
            pTable = DataTable.build
                    (new DefaultPushContext(), gds);
        }
        return pTable;
    }

    /**
     * Finds the /Elx/End matching the datasource start it begins on: level starts at -1 so that
     * start brings it to 0, a nested datasource start raises it and an End above 0 lowers it.
     * Example: Orders start 0, Lines start 1, Lines End back to 0, Orders End at 0 is returned.
     * Other /Elx comments and comments without text are ignored; null when none matches.
     */
    private Backtrack advanceToEnd (Backtrack pBacktrack)
    {
        int level = -1;
        for (Backtrack backtrack = pBacktrack; backtrack != null; )
        {
            Element prop = backtrack.child;
            if (XMLUtil.equals (prop, "commentRangeStart", NS_W))
            {
                String id = prop.getAttributeValue ("id", NS_W);
                String comment = m_CommentHandler.getComment(id);
                if (comment != null)
                {
                    if (!comment.startsWith ("/Elx"))
                    {
                        m_Log.debug ("skip over nested start " + comment + "(id=" + id + ")");
                        ++level;
                    }
                    else if (comment.startsWith ("/Elx/End"))
                    {
                        if (level == 0)
                        {
                            m_Log.debug ("advanceToEnd at " + comment + "(id=" + id + ")");
                            return backtrack;
                        }
                        else
                        {
                            m_Log.debug ("skip over nested end " + comment + "(id=" + id + ")");
                            --level;
                        }
                    }
                    else
                        m_Log.debug ("skip over comment " + comment + "(id=" + id + ")");
                }
            }
            backtrack = backtrack.next (true);
        }
        return null;
    }

    /**
     * Returns the range end that balances the range start it begins on, counting every
     * commentRangeStart and commentRangeEnd by position, not by id: start 1, nested start 2,
     * nested end 1, end 0 is returned. Nothing passed over is copied, so the range is left out of
     * the output; null when unbalanced.
     */
    private Backtrack advanceToCommentEnd
            (Backtrack pBacktrack)
    {
        int level = 0;
        for (Backtrack backtrack = pBacktrack; backtrack != null; )
        {
            Element prop = backtrack.child;
            if (XMLUtil.equals (prop, "commentRangeStart", NS_W))
                ++level;
            if (XMLUtil.equals (prop, "commentRangeEnd", NS_W))
            {
                --level;
                if (level == 0)
                    return backtrack;
            }
            backtrack = backtrack.next (true);
        }
        return null;
    }

    /**
     * Copies name, namespace, extra namespace declarations and attributes but no children, and
     * sets the element's own text after substitution and XML-safe cleaning.
     */
    private Element shallow
            (Callback pCallback, Element pElement)
    {
        Element newElement = new Element
                (pElement.getName(), pElement.getNamespace());
        for (Namespace declaredNamespace :
                (List<Namespace>)pElement.getAdditionalNamespaces())
        {
            newElement.addNamespaceDeclaration (declaredNamespace);
        }
        for (Attribute attribute : (List<Attribute>)pElement.getAttributes())
        {
            String name = attribute.getName();
            String value = attribute.getValue();
            // New Attribute objects are built, so the copy shares none with the source element.
            newElement.setAttribute (new Attribute
                    (name, value, attribute.getNamespace()));
        }
        String text = pElement.getText();
        text = substitute (pCallback, text);
        text = XMLValidator.safeXmlText (text);
        // Text that, once substituted and trimmed, starts with <html replaces the whole element
        // with a w:altChunk carrying that HTML.
        if (text.trim().startsWith ("<html"))
        {
            m_Log.info ("Including altChunk from " + pElement.getText());
            return altChunk (text.trim());
        }

        // Line breaks become markers for NewLineExpander: a\r\nb becomes a, the marker, b; a lone
        // \r is kept when the text holds no \n.
        if (text.contains("\n"))
        {
            text = text.replace("\r", "");
            text = text.replace("\n", NewLineExpander.NewLineMarker());
        }
        newElement.setText(text);
        return newElement;
    }

    /**
     * Empty text is returned untouched; text still holding ${ after substitution is logged and
     * returned as is, so the placeholder stays in the output.
     */
    private String substitute (Callback pCallback, String pText)
    {
        if (pText.length() == 0)
            return pText;
        String text = ArgumentMap
                .substitute (pText, pCallback);
        if (text.contains ("${"))
            m_Log.info ("Unable to substitute " + text);
        return text;
    }

    /**
     * Stores the HTML as UTF-8 bytes through MediaHandler and returns a w:altChunk that refers to
     * it by relationship id; the counter grows by one per call.
     */
    private Element altChunk (String pHtmlData)
    {
        String chunkName = "/word/altChunk" + m_NextAltChunkId + ".html";

        ++m_NextAltChunkId;

        MediaHandler mediaHandler = new MediaHandler (this);
        String relationshipId = mediaHandler.addHtml (getBytes (pHtmlData));

        Element chunk = new Element ("altChunk", NS_W);
        chunk.setAttribute ("id", relationshipId, NS_R);
        return chunk;
    }

    private byte[] getBytes (String pChars)
    {
        return pChars.getBytes (StandardCharsets.UTF_8);
    }

    private com.alvator.opc.Package m_Package;
    /**
     * Set by the public render and null until then.
     */
    private DocRenderContext m_Context;
    private final ResourceLoader m_ResourceLoader;
    private Config m_Config;
    /**
     * Raw parameters from configuration, parameter files and setParameter.
     */
    private Map<String,String> m_Parameters = new HashMap<>();
    /**
     * Substituted parameters plus mimeType; the same instance is exposed to scripts as Parameters
     * and passed on to AsposeExtensions.
     */
    private Map<String,String> m_AllParameters = new HashMap<>();
    private CommentHandler m_CommentHandler;
    /**
     * Image name from the last /Elx/Image/ comment, waiting for the next a:blip.
     */
    private String m_CurrentImage = null;
    private int m_NextAltChunkId = 1;

    /**
     * Namespaces used to match and create WordprocessingML, DrawingML, relationship, picture and
     * drawing-placement elements.
     */
    public static final Namespace NS_W = Namespace.getNamespace
            ("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final Namespace NS_A = Namespace.getNamespace
            ("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
    public static final Namespace NS_R = Namespace.getNamespace
            ("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    public static final Namespace NS_PIC = Namespace.getNamespace
            ("pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
    public static final Namespace NS_WP = Namespace.getNamespace
            ("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger
            (Processor.class);

    /**
     * Descendant filter for w:t; a match needs both the local name and the WordprocessingML
     * namespace.
     */
    private static class WTextFilter implements Filter
    {
        public boolean matches (Object pObject)
        {
            return ((pObject instanceof Element) && XMLUtil.equals ((Element)pObject, "t", NS_W));
        }
    }

    /**
     * Descendant filter for w:proofErr markers, removed by cleanElement.
     */
    private static class WProofErrFilter implements Filter
    {
        public boolean matches (Object pObject)
        {
            return ((pObject instanceof Element) && XMLUtil.equals ((Element)pObject, "proofErr", NS_W));
        }
    }

    /**
     * Descendant filter matching both bookmark start and end markers.
     */
    private static class WBookmarkFilter implements Filter
    {
        public boolean matches (Object pObject)
        {
            return ((pObject instanceof Element) && (XMLUtil.equals ((Element)pObject, "bookmarkStart", NS_W) ||
                                                     XMLUtil.equals ((Element)pObject, "bookmarkEnd", NS_W)));
        }
    }
}
