package net.dorroria.ccps.obj.panel.listpanel;

import java.io.File;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.LocalPath;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.action.OnAdd;
import net.dorroria.ccps.obj.action.OnDelete;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

/**
 * This class encapsulates attributes of a list item.
 */
public class ListItem extends ListBase {

	/** Name of the list item. */
	private Text name;

	/** Description of the list item. */
	private Text description;

	/** Image of the list item. */
	private Image image;
	
	/** Fallback image to be used if image not found. */
	private Image fallbackImage;

	/** Object with the drawable of the list item. */
	private Object imageDrawable;

	/** Flag defining whether list item is in "editable mode". */
	private Boolean isEditing;

	/** Flag defining whether list item is enabled or not. */
    protected boolean enabled = true;

    /** Defines indentation level of this list item. */
    private int indentationLevel = 0;

    /** String to be shown on the right of the item. */
    private String rightTextString;

    /** Defines image width */
    private Integer imageWidth;

    /** Defines image height */
    private Integer imageHeight;

    /** Used to pass a specific font family to render in title. */
    private String titleFontFamily;

    /** Defines if the list item is rendered in compact mode. */
    protected boolean isCompact;

    protected boolean controlsVisible;

    protected boolean hasSubItems;

    protected boolean subMenuOpen = false;
    
    /** Group this item belongs to */
    private ListGroup listGroup;

	/** Platform dependent "renderable" of this list item. */
	protected ListItemRenderable listItemRenderable;

    /**
     * Constructor.
     */
    public ListItem() {
        this.isEditing = false;
        this.controlsVisible = true;
		// ListPanelFactory.IMPL must be set before any ListItem is built, or this throws
		// NullPointerException.
		this.listItemRenderable = createListItemRenderable();
    }

	/**
	 * Subclasses override this to get their own renderable. It runs inside the ListItem
	 * constructor, before a subclass's field initializers, so an override must not read subclass
	 * fields.
	 */
	protected ListItemRenderable createListItemRenderable() {
		return ListPanelFactory.createListItemRenderable(this);
	}

	@Override
	public ListItemRenderable getRenderable() {
		return listItemRenderable;
	}

	/**
	 * Returns the name of the list item.
	 *
	 * @return name of the list item.
	 */
    @ScriptCallable
    public Text getName() {
        return name;
    }

    @ScriptCallable
    public String getNameString() {
        // Throws NullPointerException if no name has been set.
        return name.getValue(this);
    }

    /**
	 * Sets the name of the list item.
	 *
	 * @param name name of the item.
	 */
    @ScriptCallable
    public void setName(Text name) {
        this.name = name;
    }

    /**
     * Returns the description of the list item.
     *
     * @return description of the list item.
     */
    public Text getDescription() {
        return description;
    }

    /**
     * Sets the description of the list item.
     *
     * @param description of the list item.
     */
    @ScriptCallable
    public void setDescription(Text description) {
        this.description = description;
        // Only description changes are pushed to the renderable here; setName, setImage and the
        // other setters just store the value.
        listItemRenderable.descriptionChanged();
    }

    /**
     * Returns the image of the list item.
     *
     * @return image of the list item.
     */
    @ScriptCallable
    public Image getImage() {
        return image;
    }

    /**
     * Sets the image of the list item.
     *
     * @param image of the list item.
     */
    @ScriptCallable
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Sets if the list item should be rendered in compact mode.
     * @param isCompact
     */
    @ScriptCallable
    public void setCompact(boolean isCompact) {
        this.isCompact = isCompact;
    }

    /**
     * Returns true if list item is rendered in compact mode.
     */
    @ScriptCallable
    public boolean isCompact() {
        return isCompact;
    }

    /**
     * Sets the enabled state of this item.
     *
     * @param enabled  item enabled state.
     */
    @ScriptCallable
    public void setEnabled(Boolean enabled) {
        // Stores the flag and pushes it to the renderable. The argument is unboxed, so it must not
        // be null.
        this.enabled = enabled;
        listItemRenderable.setEnabled(enabled);
    }

    /**
	 * Returns whether list item is enabled.
	 *
	 * @return <code>true</code> in case list item is enabled, <code>false</code> otherwise.
	 */
    @ScriptCallable
    public boolean isEnabled() {
        return enabled;
    }

	/**
     * Sets whether the controls of this list item are visible or not.
     *
     * @param controlsVisible true if they are, false otherwise.
	 */
    @ScriptCallable
    public void setControlsVisible(Boolean controlsVisible) {
        this.controlsVisible = controlsVisible;
    }

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    /**
     * Sets a resource name to the image of the list item.
     *
     * @param image name to set to the item's image.
     */
    @ScriptCallable
    public void setImageResource(String image) {
        // All image setters write the same field, so the last call wins.
        this.image = new Image(new Resource(image));
    }

    /**
     * Sets a resource name to the image that will be shown in case list item's image fails to load.
     *
     * @param image name to set to the item's image.
     */
    @ScriptCallable
    public void setFallbackImageResource(String image) {
        this.fallbackImage = new Image(new Resource(image));
    }

    /**
     * Gets the fallback image to be used if the main image fails to load.
     *
     * @return the fallback image
     */
    public Image getFallbackImage() {
        return fallbackImage;
    }

    /**
	 * Sets URL to get the image of the list item from external resource.
	 *
	 * @param imageExternalUrl URL to image on external resource.
	 * @param panelName        name of the panel (not used).
	 */
    @ScriptCallable
    public void setImageExternalUrl(String imageExternalUrl, String panelName) {
        this.image = new Image(new ExternalUrl(imageExternalUrl));
    }

    /**
     * Sets URL to get the image of the list item from external resource.
     *
     * @param imageExternalUrl URL to image on external resource.
     */
    @ScriptCallable
    public void setImageExternalUrl(String imageExternalUrl) {
        this.image = new Image(new ExternalUrl(imageExternalUrl));
    }

    /**
	 * Sets image bytes and background color to get the image of the list item.
	 *
	 * @param image byte array of the image to be set as list item's image.
	 * @param backgroundColor background color of the image.
	 */
    @ScriptCallable
    public void setImageBytes(byte[] image, String backgroundColor) {
        Image img = new Image(image);
        img.setBackgroundColor(backgroundColor);
        this.image = img;
    }

    /**
     * Sets image of the list item from filesystem, if the file exists.
     *
     * @param imageInternalUrl path to the image on the filesystem.
     */
    @ScriptCallable
    public void setImageInternalUrl(String imageInternalUrl) {

    	// If the file is missing at call time, the current image is left unchanged rather than
    	// cleared.
    	File localFile = new File(imageInternalUrl);
    	if(localFile.exists())
    		this.image = new Image(new LocalPath(imageInternalUrl));
    }

    /**
	 * Sets icon drawable to get the image of the list item.
	 *
	 * @param drawable Drawable.
	 */
    @ScriptCallable
    public void setIconDrawable(Object drawable) {
        // Kept apart from image; setting one does not clear the other.
        this.imageDrawable = drawable;
    }

	/**
	 * Returns the drawable of the image of the list item.
	 *
	 * @return drawable.
	 */
    public Object getIconDrawable() {
        return imageDrawable;
    }

    /**
     * @param indentationLevel the indentationLevel to set
     */
    @ScriptCallable
    public void setIndentationLevel(int indentationLevel) {
        this.indentationLevel = indentationLevel;
    }

    /**
     * @return the indentationLevel
     */
    public int getIndentationLevel() {
        return indentationLevel;
    }

    /**
     * Sets a right text to the item.
     *
     * @param rightTextString right text to set to the item.
     */
    @ScriptCallable
    public void setRightTextString(String rightTextString) {
        this.rightTextString = rightTextString;
    }

    /**
     * Gets the string that will be shown on the right of the item.
     *
     * @return right text string to be shown.
     */
    public String getRightTextString() {
        return rightTextString;
    }

    /**
     * Sets image width for the image of the list item.
     *
     * @param imageWidth width of the image.
     */
    @ScriptCallable
    public void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    /**
     * Returns image width of the image of the list item.
     *
     * @return image width of the list item's image.
     */
    public Integer getImageWidth() {
        return imageWidth;
    }

    /**
     * Sets image height for the image of the list item.
     *
     * @param imageHeight height of the image.
     */
    @ScriptCallable
    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * Returns image height of the image of the list item.
     *
     * @return image height of the list item's image.
     */
    public Integer getImageHeight() {
        return imageHeight;
    }

    /**
     * Sets the description string of the list item.
     *
     * @param description of the list item.
     */
    @ScriptCallable
    public void setDescriptionString(String description) {
        setDescription(stringAsText(description));
    }

    /**
     * Sets the description HTML string of the list item.
     *
     * @param descriptionHTML description of the list item.
     */
    @ScriptCallable
    public void setDescriptionHTML(String descriptionHTML) {
        // The HTML flag is set before setDescription so the renderable is notified with the
        // finished Text.
        Text text = stringAsText(descriptionHTML);
        text.setRenderAsHTML(true);
        setDescription(text);
    }

	/**
	 * Sets the name of the list item.
	 *
	 * @param name name of the item.
	 */
    @ScriptCallable
    public void setNameString(String name) {
        setName(stringAsText(name));
    }

    /**
     * Builds a new Text that holds the string for the default locale only.
     */
    private Text stringAsText(String string) {
        Text desc = new Text();
        desc.setValueInDefaultLocal(string);
        return desc;
    }

	/**
	 * Clears description.
	 */
	public void clearDescription() {
		// Unlike setDescription, this does not notify the renderable.
		this.description = null;
	}

	/**
     * Sets the font family to be used to render the title of the list item.
     *
     * @param titleFontFamily font family for title.
     */
    @ScriptCallable
    public void setTitleFontFamily(String titleFontFamily) {
        this.titleFontFamily = titleFontFamily;
    }

    /**
     * Returns the font family to be used to render the title of the list item, if any.
     *
     * @return font family for title.
     */
    public String getTitleFontFamily() {
        return titleFontFamily;
    }

    public ListGroup getListGroup() {
        return this.listGroup;
    }

    public void setListGroup(ListGroup listGroup) {
        this.listGroup = listGroup;
    }
    

	/**
	 * Returns whether list item is in "editable mode".
	 *
	 * @return <code>true</code> in case list item is in "editable mode", <code>false</code> otherwise.
	 */
    @Override
	public Boolean isEditing() {
        return isEditing;
    }

    /**
	 * Sets whether list item is in "editable mode".
	 *
	 * @param isEditing <code>true</code> in case list item is in "editable mode", <code>false</code> otherwise.
	 */
    @Override
	public void setEditing(Boolean isEditing) {
        this.isEditing = isEditing;
    }

	/**
	 * Returns list position.
	 *
	 * @return list position.
	 */
    @ScriptCallable
    public int getListPosition() {
    	// The position is held by the renderable, not stored on the item.
    	return listItemRenderable.getListPosition();
    }

	@Override
	protected void reloadWidget() {
		listItemRenderable.reload();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Always builds a plain ListItem; subclasses override clone to keep their own type and
        // renderable.
        ListItem listItem = new ListItem();
        clonePopulate(listItem);
        return listItem;
    }

    /**
     * Copies references to the name, description and image, so the clone shares those Text and
     * Image objects with this item.
     */
    protected void clonePopulate(ListItem listItem) {
        super.clonePopulate(listItem);
        // setDescription also notifies the new item's renderable.
        listItem.setDescription(getDescription());
        listItem.setEditing(isEditing());
        listItem.setName(getName());
        listItem.setImage(getImage());
		// Called after the model fields are copied, so they are already on the target when the
		// renderable sees it.
		listItemRenderable.clonePopulate(listItem);
        listItem.setListGroup(this.listGroup);
    }

	@Override
	public Object getView() {
		return listItemRenderable.getView();
	}

	@Override
	public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		return listItemRenderable.render(styles, parentView, parent, renderState);
	}

	public Object render(StylesWrapper styles, Renderable parent, boolean handleClicks, RenderState renderState) {
		return listItemRenderable.render(styles, parent, handleClicks, renderState);
	}

	@Override
	public void destroy() {
		listItemRenderable.destroy();
	}

	/**
	 * Each of these checks reports whether an action of that type is attached to this item.
	 */
	public boolean hasDeleteAction() {
		return findAction(OnDelete.class) != null;
	}

	public boolean hasOnPressAction() {
		return findAction(OnPress.class) != null;
	}

	public boolean hasAddAction() {
		return findAction(OnAdd.class) != null;
	}

	/**
	 * The mode comes from this item's editing flag, but the actions are looked up on the given
	 * item. While editing, only OnEdit is tried, with no fallback to OnPress. Returns true only
	 * when a script was handed to ScriptRunner.
	 */
	protected boolean handleOnPressAction(ListItem listItem) {
		if (isEditing()) {
			OnEdit onEdit = findOnEditAction(listItem);
			if (onEdit != null) {
				ScriptRunner.runScript(onEdit.getScript(), listItem, onEdit.isAsynchronous());
				return true;
			}
		} else {
			OnPress onPress = findOnPressAction(listItem);
			if (onPress != null) {
				ScriptRunner.runScript(onPress.getScript(), listItem, onPress.isAsynchronous());
				return true;
			}
		}
		return false;
	}

	public void handleOnAddAction() {
		OnAdd onAdd = findAction(OnAdd.class);
		if (onAdd != null) {
			ScriptRunner.runScript(onAdd.getScript(), this, onAdd.isAsynchronous());
			// The parent reloads only when an OnAdd action exists, right after the script is
			// handed to ScriptRunner.
			if (parent != null) {
				parent.reload();
			}
		}
	}

    public OnEdit findOnEditAction(ListItem listItem) {
		return listItem.findAction(OnEdit.class);
    }

    public OnPress findOnPressAction(ListItem listItem) {
		return listItem.findAction(OnPress.class);
    }

    @ScriptCallable
    public void setHasSubItems(boolean hasItems) {
        this.hasSubItems = hasItems;
    }

    @ScriptCallable
    public void setSubMenuOpen(boolean isOpen) {
        this.subMenuOpen = isOpen;
    }

    @ScriptCallable
    public boolean isSubMenuOpen() { return this.subMenuOpen; }

    @ScriptCallable
    public void requestFocus() {
        // Ignored unless the item is focusable.
        if (isFocusable())
            listItemRenderable.requestFocus();
    }
}
