package com.alvator.report2.util;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.arch.util.URLLoader;
import com.alvator.arch.util.URLUtil;
import com.alvator.report2.RenderContext;
import com.alvator.report2.raw.model.IResourceProvider;
import com.alvator.repository.RMLFileObject;
import com.alvator.repository.RMLFileUtil;
import com.alvator.repository.RMLRepository;
import com.alvator.util.FileUtil;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageLoader 
{
	/**
	 * The result is cached in the render context under "ImageLoader." plus the path. Failed loads
	 * are not cached, so they are retried on each call.
	 */
	public static Image loadFromPath(RenderContext rc, String path) {

		if (StringUtil.isEmpty(path))
			return null;
		String key = getKey(path);
		Image img = (Image) rc.getCache(key);
		if (img != null) 
			return img;

		img = loadFromPath(path);
		if (img != null) 
			rc.setCache(key, img);
		return img;
	} /* loadFromPath */

	public static byte[] loadBytesFromPath(RenderContext rc, String path) {

		byte[] data = null;
		if (StringUtil.isEmpty(path))
			return null;
		try {
            if (URLUtil.isURL(path)) {
			    data = URLLoader.load(path);
			    return data;
            }
            // Backslashes are normalised so that Windows-style paths resolve in the repository.
            path = path.replace('\\','/');//convert all backward slashes to forward slashes.
            RMLRepository repository = Elixir.get(RMLRepository.class);
            RMLFileObject rmlFile = repository.getFileJ(path);
			if (rmlFile != null) 
				data = RMLFileUtil.getBytes(rmlFile);
		}
		catch(IOException e) {
			m_Log.error("Unable to load bytes from path " + path);
		}
		return data;
	} /* loadBytesFromPath */

	private static Image getImageResource(final String source) {
		try {
			// If the resource is missing, getResource returns null and ImageIO.read throws. The
			// catch of Throwable turns this into a logged null.
			return ImageIO.read(Thread.currentThread().getContextClassLoader().getResource(source));
		}
		catch(Throwable x) {
			m_Log.error("getImageResource(" + source + ") " + x);
			return null;
		}
	} /* getImageResource */

	/**
	 * The lookup order is URL first, then repository file, then classpath resource at "/" plus the
	 * path. Only IOException is caught here.
	 */
	public static Image loadFromPath(String path) {	
		try {
            if (URLUtil.isURL(path)) {
		        InputStream in = null;
                Image img = null;
		        try {
			        in = URLLoader.getInputStream(path);
                    img = ImageIO.read(in);
                }
                finally {
			        FileUtil.close(in);
                }
                return img;                
            }
            path = path.replace('\\','/');//convert all backward slashes to forward slashes.
            RMLRepository repository = Elixir.get(RMLRepository.class);
            RMLFileObject rmlFile = repository.getFileJ(path);
			if (rmlFile != null) {
		        InputStream in = null;
                Image img = null;
                try {
				    in = rmlFile.getInputStream();
				    img = ImageIO.read(in);
                }
                finally {
			        FileUtil.close(in);
                }
				return img;
			}
			return getImageResource('/' + path);
		}
		catch(IOException e) {
			m_Log.error("Unable to load image " + path +
				" from Repository");
			return null;
		}
	} /* loadFromPath */

	/**
	 * This is a one-shot handoff: the image is removed from the cache when it is taken, so a
	 * second extract of the same name gives null.
	 */
	public static synchronized Image extractImage(String imageName) {
		Image img = m_ImageCache.get(imageName);

		if (img != null) m_ImageCache.remove(imageName);
		return img;

	} /* extractImage */

	/**
	 * The method is synchronized so that ids stay unique. extractImage is synchronized too, as it
	 * touches the same map. More than 5 pending images means images were added and never
	 * extracted, so a warning is logged.
	 */
	public static synchronized String addImage(Image img) {

		++m_ImageId;
		// The names follow the pattern "<Pickup>1", "<Pickup>2", and so on. LogicalImageLoader
		// recognises them by this prefix.
		String imageName = PREFIX + m_ImageId;
		m_ImageCache.put(imageName, img);
		if (m_ImageCache.size() > 5) {
			m_Log.warn("The image cache holds " + 
				m_ImageCache.size() + " images");
		}
		return imageName;
	} /* addImage */


    public static class Descriptor {
	    public Descriptor(String name, Image img) {
            // At least one of name or image is expected to be set.
            assert (name != null) || (img != null);
	        this.name = name;
            this.image = img;
        } /* constructor */

        public String   name; // name of resource
            // may be a URL or resource name or some repository path
        public Image    image; // image object
    } /* Descriptor */

	protected static String PREFIX = "<Pickup>";
	protected static Map<String, Image> m_ImageCache = new HashMap<String, Image>();
	protected static int m_ImageId = 0;
	protected static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ImageLoader.class);
    private static String IML = "ImageLoader.";
	
	/**
	 * The prefix keeps these keys apart from other entries in the render context cache.
	 */
	public static String getKey(String path) {
		StringBuffer key = new StringBuffer();
		key.append(IML);
		key.append(path);
		return key.toString();
	}

    public static Image getImage(IResourceProvider resourceProvider, String name) {
        if (name == null) return null;

        InputStream in = null;
        Image img = null;
        try {
            // A plain name becomes a URL in one of two forms. It becomes "repository:<path>" when
            // the provider finds the file, and "resource:<name>" otherwise, unless it names an
            // existing local file, which stays a file URL.
            if (!URLUtil.isURL(name)) {
                File file = new File(name);
                if (file.exists()) name = FileUtil.asURL(file);
                RMLFileObject rmlFile = resourceProvider.getFile(name);
                if (rmlFile != null) name = "repository:" + rmlFile.getPath();
                else if (!URLUtil.isURL(name)) name = "resource:" + name;
            }

            in = URLLoader.getInputStream(name);
            if (in != null) img = ImageIO.read(in);
            else img = null;
        }
        catch (final IOException ex) {
            m_Log.error("Unable to load image " + name + " " + ex);
            img = null;
        }
        finally {
            FileUtil.close(in);
        }
        return img;
    } /* getImage */
	
} /* ImageLoader */
