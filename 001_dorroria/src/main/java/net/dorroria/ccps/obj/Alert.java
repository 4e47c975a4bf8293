package net.dorroria.ccps.obj;

import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.TextField;
import net.dorroria.ccps.obj.widget.WidgetFactory;

/**
 * Represents an alert dialog in the CCPS
 */
public class Alert extends Component {
	/**
	 * Alert user input field
	 */
	private TextField input;

	/**
	 * Alert positive button
	 */
	private Button positiveButton;

	/**
	 * Alert neutral button
	 */
	private Button neutralButton;

	/**
	 * Alert negative button
	 */
	private Button negativeButton;

	/**
	 * Alert text
	 */
	private Text text;

	/**
	 * Alert title
	 */
	private Text title;

	/**
	 * Alert type
	 */
	private String type;

	/**
	 * Alert panel
	 */
	private Panel panel;
	
	/**
	 * Constructor
	 */
	public Alert(){
		// The type starts as "default"; only setType changes the input field's text type.
		type = "default";
		// The input field is created here so that setType and getInput can use it without a null
		// check.
		input = WidgetFactory.getTextField();
	}
	
	/**
	 * @return the positiveButton
	 */
	public Button getPositiveButton() {
		return positiveButton;
	}

	/**
	 * @param positiveButton the positiveButton to set
	 */
	public void setPositiveButton(Button positiveButton) {
		this.positiveButton = positiveButton;
	}

	/**
	 * @return the neutralButton
	 */
	public Button getNeutralButton() {
		return neutralButton;
	}

	/**
	 * @param neutralButton the neutralButton to set
	 */
	public void setNeutralButton(Button neutralButton) {
		this.neutralButton = neutralButton;
	}

	/**
	 * @return the negativeButton
	 */
	public Button getNegativeButton() {
		return negativeButton;
	}

	/**
	 * @param negativeButton the negativeButton to set
	 */
	public void setNegativeButton(Button negativeButton) {
		this.negativeButton = negativeButton;
	}

	/**
	 * @return the text
	 */
	public Text getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(Text text) {
		this.text = text;
	}

	/**
	 * @return the title
	 */
	public Text getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(Text title) {
		this.title = title;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
		// Only "password" changes the text type, and a later call with another type does not
		// switch it back.
		if("password".equals(type)){
			this.input.setTextType(TextField.TextType.password);
		}
	}

	/**
	 * @return text input content
	 */
	public String getInput() {
		return input.getValue();
	}

	/**
	 * Does nothing for Alert
	 */
	@Override
	public void reload() {
		// Does nothing for Alert
	}

	/**
	 * @return generated panel
	 */
	public Panel getPanel() {
		return panel;
	}

	/**
	 * @param panel generated panel to set
	 */
	public void setPanel(Panel panel) {
		this.panel = panel;
	}
}
