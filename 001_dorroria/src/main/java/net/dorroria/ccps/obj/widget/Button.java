/*
 * Abstract button widget that keeps its text, images and state flags, and forwards visible changes
 * to abstract hooks that a platform subclass implements. Setters tied to a hook store the value
 * first and then call the hook, so the hook can read the stored field. Several image setters only
 * store and render nothing. Blinking is left entirely to the subclass, and a blink-rate change
 * cancels before it restarts.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.image.Image;

public abstract class Button extends Widget {

    private Text text;
    private Image backgroundImage;
    private Image image;
    private Image normalImage; // non-blinking
    private Image pressedImage;
    private Image blinkImage;
    private Image blinkPressedImage;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean selected = false;
    private boolean highlighted = false;
    /**
     * This field is protected so subclasses can read the last text passed to setButtonText.
     */
    protected String buttonText;

    public Text getText() {
        return text;
    }

    public void setText(Text text) {
        this.text = text;
    }

    public Boolean isVisible() {
        return visible;
    }

    @ScriptCallable
    public void setVisible(Boolean visible) {
        this.visible = visible;
        _setVisible(visible);
    }
    
    protected abstract void _setVisible(boolean visible);

    @ScriptCallable
    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
        _setButtonText(buttonText);
    }
    
    protected abstract void _setButtonText(String buttonText);

    @ScriptCallable
    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
    public Image getBackgroundImage() {
		return backgroundImage;
	}
    @ScriptCallable
	public void setBackgroundImageResource(String image) {
		// Each call builds a new Image from a Resource with the given name, then pushes it to the
		// platform through _setBackgroundImage.
		this.backgroundImage = new Image(new Resource(image));
		_setBackgroundImage();
	}
    
    protected abstract void _setBackgroundImage();

    @ScriptCallable
    public void setImageExternalUrl(String imageExternalUrl) {
        // This only stores the image; this call renders nothing.
        this.image = new Image(new ExternalUrl(imageExternalUrl));
    }

    @ScriptCallable
    public Image getNormalImage() {
        return normalImage;
    }

    public void setNormalImage(Image normalImage) {
        this.normalImage = normalImage;
    }

    public Image getPressedImage() {
        return pressedImage;
    }

    @ScriptCallable
    public void setPressedImage(Image pressedImage) {
        this.pressedImage = pressedImage;
    }

    @ScriptCallable
    public void setNormalImageResource(String image) {
        this.normalImage = new Image(new Resource(image));
        // While the button is blinking the platform image is left alone, so the new normal image
        // is stored without being shown.
        if (!isBlinking())
        	_setNormalImage();
    }

    protected abstract void _setNormalImage();
    
    public Boolean isEnabled() {
        return enabled;
    }

    @ScriptCallable
    public void setEnabled(Boolean enabled) {
        // Null is treated as false, and the hook receives the normalised value.
        this.enabled = enabled == null ? false : enabled;
        _setEnabled(this.enabled);
    }
    
    protected abstract void _setEnabled(boolean enabled);

    @ScriptCallable
    public void setPressedImageResource(String image) {
        // The pressed and blink images are only stored here; the getters expose them.
        this.pressedImage = new Image(new Resource(image));
    }
    
    public Image getBlinkImage() {
        return blinkImage;
    }

    @ScriptCallable
    public void setBlinkImageResource(String image) {
        this.blinkImage = new Image(new Resource(image));
    }

    public Image getBlinkPressedImage() {
        return blinkPressedImage;
    }

    @ScriptCallable
    public void setBlinkPressedImageResource(String image) {
        this.blinkPressedImage = new Image(new Resource(image));
    }
    

    @ScriptCallable
    public void setBlinkRate(Long showTime, Long hideTime) {
         // Cancelling first stops any current blinking before startBlinking begins with the new
         // show and hide times.
         cancelBlinking();
         startBlinking(showTime, hideTime);
    }
    
    protected abstract void startBlinking(Long showTime, Long hideTime);
    
    @ScriptCallable
    public abstract void cancelBlinking();
    
    @ScriptCallable
    public abstract Boolean isBlinking();
    
    /**
     * Buttons do no work on reload at this level.
     */
    @Override
    protected void reloadWidget() {
    }
    
    @ScriptCallable
    public Boolean isSelected() {
    	return selected;
    }
    
    @ScriptCallable
    public void setSelected(Boolean selected) {
		this.selected = selected == null ? false : selected;
		renderSelection(this.selected);
    }
    
    @ScriptCallable
    public Boolean isHighlighted() {
    	return highlighted;
    }
    
    @ScriptCallable
    public void setHighlighted(Boolean selected) {
		this.highlighted = selected == null ? false : selected;
		// Highlighting shares renderSelection with selection, so whichever of setSelected or
		// setHighlighted runs last decides what is drawn.
		renderSelection(this.highlighted);
    }
    
    protected abstract void renderSelection(boolean selected);

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy comes from WidgetFactory, so it has the platform subclass. clonePopulate copies
        // the base widget state, then the four fields below are set by reference, so both buttons
        // share the same Text and Image objects.
        Button button = WidgetFactory.getButton();
        super.clonePopulate(button);
        button.setText(this.text);
        button.setImage(this.image);
        button.setNormalImage(this.normalImage);
        button.setPressedImage(this.pressedImage);
        return button;
    }
}
