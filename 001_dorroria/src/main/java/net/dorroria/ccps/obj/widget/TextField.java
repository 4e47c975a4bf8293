/*
 * Abstract text-input widget that keeps a cached string value, a list of validators and
 * editable/enabled flags, while subclasses reach the real control through the underscore-prefixed
 * hooks. setValue caches the text and then pushes it to the control on the UI thread, running the
 * OnChange script if the control accepted it. getValue and the inner TextWatcher read or receive
 * control text and adopt it only when it passes validate. TextWatcher debounces user edits so the
 * OnChange script runs 500 ms after the last valid change. Scripts are given getSelf, which is the
 * delegate parent when one is set.
 */
package net.dorroria.ccps.obj.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.validation.IntegerValidator;
import net.dorroria.ccps.obj.validation.NumberValidator;
import net.dorroria.ccps.obj.validation.StringValidator;
import net.dorroria.ccps.obj.validation.Validator;
import net.dorroria.ccps.obj.validation.ValidatorResult;
import net.dorroria.ccps.script.ScriptRunner;

public abstract class TextField extends Widget {
	
	public enum TextType {
		email,
		number,
		signed_number,
		password,
		phone,
		decimal,
		signed_decimal,
		search,
		url
	}
	
	private Text emptyHint = null;
	private Integer lines = null;
	private TextType textType = null;
	private Text defaultValue = null;
	/**
	 * Null or empty means any non-null string passes validate.
	 */
	private List<Validator> validators = null;
	/**
	 * Holds the message of the first failing validator from the latest validate call, and is reset
	 * to null whenever a validate call passes.
	 */
	private String validationError = null;
	/**
	 * Last accepted value. setValue writes it directly, but getValue and TextWatcher.onChange
	 * overwrite it only with text that passes validate, so it can lag behind a control holding
	 * invalid input.
	 */
	protected String value = "";
	private Boolean editable = true;
	private Boolean enabled = true;
	private boolean isCompact;
	public boolean hasRequestedFocus = false;
	protected OnChange onChangeAction = null;
	/**
	 * When set, scripts triggered by this field receive this widget instead of the field, through
	 * getSelf.
	 */
	private Widget delegateParent;
	private TextWatcher textWatcher;
	private List<String> filters = new ArrayList<String>();
	
	
	public TextField() {
		textWatcher = new TextWatcher();
	}
	public abstract void requestFocus();

	public Text getEmptyHint() {
		return emptyHint;
	}

	@ScriptCallable
	public void setEmptyHint(Text emptyHint) {
		this.emptyHint = emptyHint;
	}

	public Integer getLines() {
		return lines;
	}

	public void setLines(Integer lines) {
		this.lines = lines;
	}
	
	public boolean isCompact() {
		return isCompact;
	}
	
	public void setCompact(boolean isCompact) {
		this.isCompact = isCompact;
	}
	
	
	public TextType getTextType() {
		return textType;
	}

	public void setTextType(TextType textType) {
		this.textType = textType;
	}

	public Text getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Text defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	@ScriptCallable
	public void setValue(String value) {
		// The cache changes at once on the calling thread, while the control changes later on the
		// UI thread. The OnChange script runs only if _setValue reports that the control took the
		// value.
		this.value = value;
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean valueSet = _setValue(value);
				if (valueSet && onChangeAction != null) {
					ScriptRunner.runScript(onChangeAction.getScript(), getSelf(), onChangeAction.isAsynchronous());
				}
			}
		});
	}
	
	/**
	 * Returns whether the control applied the value; true makes setValue run the OnChange script.
	 */
	protected abstract boolean _setValue(String value);
	
	@ScriptCallable
	public String getValue() {
		// Live control text is adopted only if valid, otherwise the last accepted value is
		// returned. For example, if a validator rejects "abc", an earlier "42" is still the
		// result. validationError is updated as a side effect.
		String val = _getValue();
		if (validate(val)) {
			value = val;
		}
		return value;
	}
	
	protected abstract String _getValue();

	@ScriptCallable
	public boolean isValid() {
		String val = _getValue();
		// A null reading from the control counts as valid here, although validate itself rejects
		// null.
		if(val != null) return validate(val);
		return true;
	}
	
	protected boolean validate(String value) {
		// A null value fails without touching validationError. Otherwise the loop stops at the
		// first invalid result, so only that validator's message is kept.
		if(value == null) return false;
		if (validators != null && validators.size() > 0) {
			for (Validator validator : validators) {
				ValidatorResult validatorResult = validator.validate(value);
				if (!validatorResult.isValid()) {
					validatorResult.getMessage();
					validationError = validatorResult.getMessage();
					return false;
				}
			}
		}
		validationError = null;
		return true;
	}

	public List<Validator> getValidators() {
		return validators;
	}

	public void setValidators(List<Validator> validators) {
		this.validators = validators;
	}
	
	protected void initValidators() {
		// Expects validators to have been set, since the list is iterated directly; each validator
		// is handed this field.
		for (Validator validator : validators) {
			validator.init(this);
		}
	}

	public boolean isEditable() {
		return editable;
	}
	
	@ScriptCallable
	public void setIsEditable(Boolean editable) {
		setEditable(editable);
	}

	@ScriptCallable	
	public void setEditable(Boolean editable) {
		this.editable = editable;
		_setEditable(editable);
	}
	
	protected abstract void _setEditable(Boolean editable);
	
	public boolean isEnabled() {
		return enabled;
	}
	@ScriptCallable
	public void setEnabled(Boolean enabled){
		this.enabled = enabled;
		_setEnabled(enabled);
	}
	protected abstract void _setEnabled(Boolean enabled);
	
	protected Object getSelf() {
		if (delegateParent != null) {
			return delegateParent;
		}
		else {
			return this;
		}
	}
	
	public void setDelegateParent(Widget delegateParent) {
		this.delegateParent = delegateParent;
	}
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The new field comes from WidgetFactory rather than Object.clone, and all state is then
		// copied into it by clonePopulate.
		TextField textField = WidgetFactory.getTextField();
		clonePopulate(textField);
		return textField;
	}

	protected void clonePopulate(TextField textField) {
		super.clonePopulate(textField);

		textField.setEmptyHint(getEmptyHint());
		textField.setLines(getLines());
		textField.setTextType(getTextType());
		textField.setDefaultValue(getDefaultValue());

		// StringValidator, NumberValidator and IntegerValidator get fresh instances with their
		// messages and limits copied, so the clone can change them independently. Any other
		// validator object is shared by both fields.
		ArrayList<Validator> validators = new ArrayList<Validator>();
		if (this.validators != null) {
			for (Validator validator : this.validators) {
				if(validator instanceof StringValidator){
					StringValidator orig = (StringValidator)validator;
					StringValidator clone = new StringValidator();
					clone.setInvalidTypeMessage(orig.getInvalidTypeMessage());
					clone.setRegex(orig.getRegex());
					validators.add(clone);
				} else if(validator instanceof NumberValidator){
					NumberValidator orig = (NumberValidator)validator;
					NumberValidator clone = new NumberValidator();
					clone.setMin(orig.getMinString());
					clone.setMax(orig.getMaxString());
					clone.setInvalidTypeMessage(orig.getInvalidTypeMessage());
					clone.setInvalidRangeMessage(orig.getInvalidRangeMessage());
					validators.add(clone);
				} else if(validator instanceof IntegerValidator){
					IntegerValidator orig = (IntegerValidator)validator;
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
		textField.setValidators(validators);
		// The value is read through getValue, so invalid text now in this control is not copied.
		// It goes through setValue, so the clone's control is filled later on the UI thread.
		textField.setValue(getValue());
		textField.setEditable(editable);
		textField.setEnabled(enabled);
		textField.isCompact = isCompact;
	}

	public TextWatcher getTextWatcher() {
		return textWatcher;
	}
	
	@ScriptCallable
	public abstract void animateTextFill();
	
	/**
	 * Receives edits from the subclass's control and debounces the OnChange script on a lazily
	 * created single-thread scheduler, with at most one pending task.
	 */
	class TextWatcher {
		private static final int SAVE_DELAY_MS = 500;
		private ScheduledExecutorService timer = null;
		private ScheduledFuture<?> timerTask = null;
		private Runnable runnable = null;
	
		public void onChange(final String newValue) {
			if (value != null && value.equals(newValue)) {
				// Do not proceed if the value hasn't really changed
				return;
			}
			if (validate(newValue) == false) {
				// Do not notify about changes if validation fails
				return;
			}
			// The cache updates immediately, even when no OnChange action exists.
			value = newValue;
	
			if (onChangeAction != null) {
				// Every valid change replaces the pending task. Typing "a", "ab", "abc" within 500
				// ms therefore runs the script once, 500 ms after "abc".
				if (timerTask != null) {
					timerTask.cancel(true);
					timerTask = null;
				}
				if (timer == null) {
					timer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("EditText OnTextChanged Delay"));
				}
				// After destroy the timer field is null, so a later change builds a new scheduler;
				// this check only avoids scheduling on one already shut down.
				if (!timer.isShutdown() && !timer.isTerminated()) {
					runnable = new Runnable() {
						@Override
						public void run() {
							ScriptRunner.runScript(onChangeAction.getScript(),getSelf(), onChangeAction.isAsynchronous());
						}
					};
					timerTask = timer.schedule(runnable, SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
				}
			}
		}
	
		public void destroy() {
			if (timerTask != null) {
				// cancel returns true only for a task still pending, which is then run
				// synchronously on the caller's thread so the last change still notifies. If the
				// task already ran, nothing is repeated.
				boolean cancelled = timerTask.cancel(true);
				timerTask = null;
				if (cancelled) {
					runnable.run(); // Just immediately execute it when canceled
				}
			}
			if (timer != null) {
				timer.shutdown();
				timer = null;
			}
		}
	}
	
	public String getValidationError(){
		return validationError;
	}
	
	public List<String> getFilters() {
		return filters;
	}
	
	@ScriptCallable
	public void setFilters(List<String> filters) {
		this.filters = filters;
	}
	
	@ScriptCallable
	public Validator getStringValidator(){
		if(validators != null){
			for(Validator validator: validators){
				if(validator instanceof StringValidator){
					StringValidator stringValidator = (StringValidator)validator;
					return stringValidator;
				}
			}
		}
		
		return null;
	}
}
