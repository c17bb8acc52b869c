package com.alvator.glint.midp;

import com.alvator.glint.IGlint;
import com.alvator.glint.IResourceManager;
import com.alvator.glint.Image;
import com.alvator.glint.ResourceManager;
import com.alvator.glint.ResourceManagerProxy;

/**
 * Resource manager of one page whose images are its own: fonts, colours, pens and strings go to the
 * shared manager, images to the page's local manager (written into the page itself).
 */
public class MIDPResourceManager extends ResourceManagerProxy {

   public MIDPResourceManager(IResourceManager shared, ResourceManager local) {
      super(shared);
      m_Local = local;
   }

   public IGlint.ImageId defineImage(Image image) {
      return m_Local.defineImage(image);
   }

   public Image getImage(IGlint.ImageId id) {
      return m_Local.getImage(id);
   }

   public int getImageCount() {
      return m_Local.getImageCount();
   }

   private final ResourceManager m_Local;
}
