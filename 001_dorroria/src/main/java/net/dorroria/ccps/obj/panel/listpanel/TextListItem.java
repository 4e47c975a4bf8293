package net.dorroria.ccps.obj.panel.listpanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.validation.IntegerValidator;
import net.dorroria.ccps.obj.validation.NumberValidator;
import net.dorroria.ccps.obj.validation.StringValidator;
import net.dorroria.ccps.obj.validation.Validator;
import net.dorroria.ccps.obj.widget.TextField;
import net.dorroria.ccps.obj.widget.WidgetFactory;

/**
 * Text list item in a list panel.
 */
public class TextListItem extends ListItem {

    /**
     * The text to display when the list item is empty.
     */
    private Text emptyHint = null;
    /**
     * The text type of the element.
     */
    private TextField.TextType textType = null;
    /**
     * The default value.
     */
    private Text defaultValue = null;
    /**
     * The validator.
     */
    private List<Validator> validators = null;
    /**
     * The value.
     */
    protected String textValue = "";
    /**
     * The number of lines.
     */
    protected Integer lines;
    /**
     * The editable state.
     */
    private Boolean editable = true;
    /**
     * Keep track of whether value was set during onload, to prevent default
     * value from recalculating.
     */
    protected Boolean valueSetDuringOnLoad = false;

    /**
     * While true, setValue flags valueSetDuringOnLoad, so handleDelegate keeps that value instead
     * of clearing it.
     */
    protected Boolean loading = false;

    /**
     * The reference text field.
     */
    protected TextField delegateTextfield;

    /**
     * List of filters for input value
     */
    private List<String> filters = new ArrayList<>();

    @Override
    protected TextListItemRenderable createListItemRenderable() {
        return ListPanelFactory.createTextListItemRenderable(this);
    }

    /**
     * Gets the text to display when the list item is empty.
     *
     * @return the text to display when the list item is empty
     */
    public Text getEmptyHint() {
        return emptyHint;
    }

    /**
     * Sets the text to display when the list item is empty.
     *
     * @param emptyHint the text to display when the list item is empty
     */
    public void setEmptyHint(Text emptyHint) {
        this.emptyHint = emptyHint;
    }

    /**
     * Gets the text type.
     *
     * @return the text type of the element
     */
    public TextField.TextType getTextType() {
        return textType;
    }

    @ScriptCallable
    public void setTextTypeString(String textType) {
        // Enum valueOf needs an exact, case-sensitive constant name. Any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.textType = TextField.TextType.valueOf(textType);
    }

    /**
     * Sets the text type.
     *
     * @param textType the text type of the element to set.
     */
    public void setTextType(TextField.TextType textType) {
        this.textType = textType;
    }

    /**
     * Gets the default value.
     *
     * @return the default value
     */
    public Text getDefaultValue() {
        return defaultValue;
    }

    /**
     * Gets the string validator. Returns a <code>StringValidator</code> if such
     * exists in this list item. If not then return null
     *
     * @return the string validator
     */
    @ScriptCallable
    public StringValidator getStringValidator() {
        // The first StringValidator in list order wins. Returns null when no validators are set or
        // none match.
        if (validators != null) {
            for (Validator validator : validators) {
                if (validator instanceof StringValidator) {
                    StringValidator stringValidator = (StringValidator) validator;
                    return stringValidator;
                }
            }
        }
        return null;
    }

    /**
     * Gets the number validator. Returns a <code>NumberValidator</code> if such
     * exists in this list item. If not then return null
     *
     * @return the number validator
     */
    @ScriptCallable
    public NumberValidator getNumberValidator() {
        if (validators != null) {
            for (Validator validator : validators) {
                if (validator instanceof NumberValidator) {
                    return (NumberValidator) validator;
                }
            }
        }
        return null;
    }

    /**
     * Gets the integer validator. Returns a <code>IntegerValidator</code> if such
     * exists in this list item. If not then return null
     *
     * @return the integer validator
     */
    @ScriptCallable
    public IntegerValidator getIntegerValidator() {
        if (validators != null) {
            for (Validator validator : validators) {
                if (validator instanceof IntegerValidator) {
                    return (IntegerValidator) validator;
                }
            }
        }
        return null;
    }

    /**
     * Sets the default value
     *
     * @param defaultValue the default value to set
     */
    public void setDefaultValue(Text defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Get the list of validators.
     *
     * @return the list of validators
     */
    public List<Validator> getValidators() {
        return validators;
    }

    /**
     * Set the list of validators.
     *
     * @param validators the list of validators to set
     */
    public void setValidators(List<Validator> validators) {
        this.validators = validators;
    }

    /**
     * Sets the value of this text list item.
     *
     * @param value the value to set
     */
    @ScriptCallable
    public void setValue(String value) {
        // Always stored locally, so a value set before the delegate exists is copied into it by
        // handleDelegate.
        textValue = value;
        if (delegateTextfield != null) {
            delegateTextfield.setValue(value);
        }
        // Only the loading phase marks the value, which stops the later render from discarding it.
        if (loading) {
            valueSetDuringOnLoad = true;
        }
    }

    /**
     * Gets the value from the text field.
     *
     * @return the value
     */
    @ScriptCallable
    public String getValue() {
        // Once the delegate exists, its value takes precedence over textValue.
        if (delegateTextfield != null) {
            return delegateTextfield.getValue();
        } else if (textValue != null) {
            return textValue;
        }
        return null;
    }

    /**
     * Gets the string validation error.
     *
     * @return the validation error, or null if there is no text field
     */
    @ScriptCallable
    public String getValidationError() {
        return delegateTextfield == null ? null : delegateTextfield.getValidationError();
    }

    /**
     * Returns true if the field is valid (based on the validator / regex)
     * <p>
     * May return null if there is a problem.
     */
    @ScriptCallable
    public Boolean isValid() {
        // With no delegate there is nothing to validate, so the item counts as valid.
        if (delegateTextfield != null) {
            return delegateTextfield.isValid();
        }
        return true;
    }

    /**
     * Gets the number of lines in the field.
     *
     * @return the number of lines
     */
    public Integer getLines() {
        return lines;
    }

    /**
     * Sets the number of lines in the field.
     *
     * @param lines the number of lines
     */
    public void setLines(Integer lines) {
        this.lines = lines;
    }

    /**
     * Sets the editable state.
     *
     * @param editable {@code true} if the TextField is editable;
     * {@code false} otherwise
     */
    @ScriptCallable
    public void setEditable(Boolean editable) {
        // Stored as well, so handleDelegate applies it to a delegate created later.
        this.editable = editable;
        if (delegateTextfield != null) {
            delegateTextfield.setEnabled(editable);
        }
    }

    /**
     * Returns the editable state.
     *
     * @return {@code true} if the TextField is editable; {@code false}
     * otherwise
     */
    public Boolean isEditable() {
        return editable;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // A fresh instance is built instead of calling super.clone, so the clone never shares this
        // item's delegateTextfield. It gets its own on render.
        TextListItem textListItem = new TextListItem();
        clonePopulate(textListItem);
        return textListItem;
    }

    protected void clonePopulate(TextListItem listItem) {
        super.clonePopulate(listItem);
        listItem.setEmptyHint(getEmptyHint());
        listItem.setLines(getLines());
        listItem.setTextType(getTextType());
        listItem.setDefaultValue(getDefaultValue());
        // getValue reads the delegate when present, so the clone receives the currently displayed
        // text.
        listItem.setValue(getValue());
        // The clone always gets a non-null list, empty when this item has none. The three known
        // validator types are rebuilt field by field so they are not shared. Any other validator
        // is shared by reference.
        ArrayList<Validator> validators = new ArrayList<>();
        if (this.validators != null) {
            for (Validator validator : this.validators) {
                if (validator instanceof StringValidator) {
                    StringValidator orig = (StringValidator) validator;
                    StringValidator clone = new StringValidator();
                    clone.setInvalidTypeMessage(orig.getInvalidTypeMessage());
                    clone.setRegex(orig.getRegex());
                    validators.add(clone);
                } else if (validator instanceof NumberValidator) {
                    NumberValidator orig = (NumberValidator) validator;
                    NumberValidator clone = new NumberValidator();
                    clone.setMin(orig.getMinString());
                    clone.setMax(orig.getMaxString());
                    clone.setInvalidTypeMessage(orig.getInvalidTypeMessage());
                    clone.setInvalidRangeMessage(orig.getInvalidRangeMessage());
                    validators.add(clone);
                } else if (validator instanceof IntegerValidator) {
                    IntegerValidator orig = (IntegerValidator) validator;
                    IntegerValidator clone = new IntegerValidator();
                    clone.setMin(orig.getMinString());
                    clone.setMax(orig.getMaxString());
                    clone.setInvalidRangeMessage(orig.getInvalidRangeMessage());
                    clone.setInvalidTypeMessage(orig.getInvalidTypeMessage());
                    validators.add(clone);
                } else {
                    validators.add(validator);
                }
            }
        }
        listItem.setValidators(validators);
    }

    public void handleDelegate(RenderState renderState) {
        // The delegate is built once. Later calls do nothing, so changes made afterwards through
        // setters without delegate forwarding do not reach it.
        if (delegateTextfield == null) {
            delegateTextfield = WidgetFactory.getTextField();
            delegateTextfield.setDelegateParent(this);
            if (lines != null) {
                delegateTextfield.setLines(lines);
            }
            delegateTextfield.setStyleClass(getStyleClass());
            // remove the first onload event from the delegate's actions
            List<Action> actions = getActions() != null ? new ArrayList<>(getActions()) : null;
            if (actions != null) {
                for (Iterator<Action> actionIter = actions.iterator(); actionIter.hasNext(); ) {
                    if (actionIter.next() instanceof OnLoad) {
                        actionIter.remove();
                        break;
                    }
                }
            }
            delegateTextfield.setActions(actions);
            delegateTextfield.setFilters(getFilters());
            delegateTextfield.setTextType(getTextType());
            delegateTextfield.setDefaultValue(getDefaultValue());
            delegateTextfield.setValidators(getValidators());
            delegateTextfield.setEnabled(isEditable());
            delegateTextfield.setDynamicData(getDynamicData());
            delegateTextfield.setEmptyHint(getEmptyHint());
            delegateTextfield.setCompact(isCompact());
            // The stored value is restored when going back, re-rendering the same state, or when
            // it was set during onload. Otherwise textValue is reset to "" and the delegate keeps
            // its own value and default. The flag is cleared so it applies to one render only.
            if (renderState.equals(RenderState.BACK) || renderState.equals(RenderState.SAME) || valueSetDuringOnLoad) {
                delegateTextfield.setValue(textValue);
                valueSetDuringOnLoad = false;
            } else {
                textValue = "";
            }
        }
    }

    /**
     * after rendering, lets animated the fill.
     */
    @ScriptCallable
    public void animateTextFill() {
        // Only valid after handleDelegate has run, because delegateTextfield is null before that.
        delegateTextfield.animateTextFill();
    }

    public List<String> getFilters() {
        return filters;
    }

    @ScriptCallable
    public void setFilters(List<String> filters) {
        // Stores the list reference only. An existing delegate keeps the filters it was given at
        // creation.
        this.filters = filters;
    }
}
