/*
 * Base for widgets that show one Image object. The script-callable setters build a new Image from
 * a resource name or an external URL, then call the subclass's updateImage to redraw. Size getters
 * and setters forward to that Image. When no image exists, getters return -1 and setters do
 * nothing.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;

public abstract class ImageWidget extends Widget {

    private Image image;

    public Image getImage() {
        return image;
    }

    @ScriptCallable
    public void setImageResource(String imageResource) {
        this.image = new Image(new Resource(imageResource));
        this.updateImage();
    }

    @ScriptCallable
    public void setImageExternalUrl(String imageResource) {
        this.image = new Image(new ExternalUrl(imageResource));
        this.updateImage();
    }

    protected abstract void updateImage();

    /**
     * Only stores the reference; unlike the script setters it does not call updateImage.
     */
    public void setImage(Image image) {
        this.image = image;
    }
    
    /**
     * -1 means no image exists, not a measured width.
     */
    public Integer getWidth() {
        if( image != null) {
            return image.getWidth();
        }
        return -1;
    }
    @ScriptCallable
    public void setWidth(Integer width) {
        // A size set before any image exists is lost, because a later setImageResource or
        // setImageExternalUrl creates a fresh Image.
        if( image != null) {
            image.setWidth(width);
        }
    }
    @ScriptCallable
    public void setMaxWidth(Integer width) {
        if( image != null) {
            image.setMaxWidth(width);
        }
    }
    @ScriptCallable
    public void setMinWidth(Integer width) {
        if( image != null) {
            image.setMinWidth(width);
        }
    }
    public Integer getHeight() {
        if( image != null) {
            return image.getHeight();
        }
        return -1;
    }
    @ScriptCallable
    public void setHeight(Integer height) {
        if( image != null) {
            image.setHeight(height);
        }
    }
    @ScriptCallable
    public void setMaxHeight(Integer height) {
        if( image != null) {
            image.setMaxHeight(height);
        }
    }
    @ScriptCallable
    public void setMinHeight(Integer height) {
        if( image != null) {
            image.setMinHeight(height);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The copy comes from WidgetFactory, not Object.clone, so subclass state is whatever the
        // factory and clonePopulate provide.
        ImageWidget imageWidget = WidgetFactory.getImageWidget();
        clonePopulate(imageWidget);
        return imageWidget;
    }

    protected void clonePopulate(ImageWidget imageWidget) {
        super.clonePopulate(imageWidget);
        // The copy gets the same Image reference, so size changes made through either widget apply
        // to both.
        imageWidget.setImage(image);
    }

}
