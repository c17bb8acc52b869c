/*
 * Turns an image control source into a Descriptor holding either a resolved name or an Image.
 * "Script" sources are evaluated, "URL" sources are rewritten into a URL form, and any other type
 * is read as data; failure is logged and gives null.
 */
package com.alvator.report2.util;

import com.alvator.arch.util.URLUtil;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.script.ScriptEngine;
import com.alvator.repository.RMLFileObject;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class LogicalImageLoader extends ImageLoader
{
    public static Descriptor resolve(final LogicalRenderContext renderContext, final ControlSource source) {
        if ("Script".equals(source.getType())) {
            final ScriptEngine scriptEngine = RenderStack.current().getScriptEngine();
            String script = source.getText();
            // One leading "=" is removed before the text reaches ScriptEngine.evaluate.
            if (script.startsWith("=")) {
                script = script.substring(1);
            }
            final Object result = scriptEngine.evaluate(script);
            if (result instanceof Image) {
                return new Descriptor(null, (Image) result);
            }
            else if (result instanceof String) {
                final String fileName = (String) result;
                // A string starting with PREFIX names an image parked by ImageLoader.addImage;
                // extractImage takes it out of that map, so the same name yields its image only
                // once and a later lookup gets a null image.
                if (fileName.startsWith(PREFIX)) {
                    final Image img = ImageLoader.extractImage(fileName);
                    return new Descriptor(null, img);
                } else return new Descriptor(fileName, null);
            }
            else {
                m_Log.error("Image Script does not evaluate to an image or a string: "+ script);
                return null;
            }
        } else if ("URL".equals(source.getType())) {
            String fileName = source.getURL();
            // A bare name becomes "repository:<path>" when the current render can find the file
            // and "resource:<name>" otherwise, so "logo.png" turns into "resource:logo.png" when
            // no file is found.
            if (!URLUtil.isURL(fileName)) {
                final RMLFileObject resource = RenderStack.current().getFile(fileName);
                if (resource != null) {
                    fileName = "repository:" + resource.getPath();
                } else {
                    fileName = "resource:" + fileName;
                }
            } else if (fileName.startsWith("repository:") && !fileName.startsWith("repository:/")) {
                final String fileNameRel = fileName.substring("repository:".length());
                final RMLFileObject resource = RenderStack.current().getFile(fileNameRel);
                if (resource != null) {
                    fileName = "repository:" + resource.getPath();
                }
            }
            return new Descriptor(fileName, null);
        }
        else {
            Image image = null;
            final Object obj = ControlSourceProcessor.getData(source);
            if (obj instanceof Image) {
                image = (Image) obj;
            }
            else if (obj instanceof byte[]) {
                final byte[] buf = (byte[])obj;
                try {
                    image = ImageIO.read(new ByteArrayInputStream(buf));
                    // ImageIO.read returns null when no installed reader understands the bytes,
                    // which is logged separately from an IOException.
                    if (image == null) {
                        m_Log.error("Java ImageIO can't determine or process this image format"); 
                    }
                }
                catch (final IOException ex) {
                    m_Log.warn("Can't convert bytes to image: " + ex); 
                }
            }
            else if (obj instanceof String) {
                String imageUrl = (String)obj;
                // A string that is not a URL falls through to the final error.
                if (URLUtil.isURL(imageUrl))
                    return new Descriptor(imageUrl, null);
            }
            if (image != null) {
                return new Descriptor(null, image);
            }
        }
        // Reached only from the data branch when neither an image nor a URL was obtained; the
        // Script and URL branches return earlier.
        m_Log.error("Can't read image");
        return null;
    } /* resolve */

} /* LogicalImageLoader */
