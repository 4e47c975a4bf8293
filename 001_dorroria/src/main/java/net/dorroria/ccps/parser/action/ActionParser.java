/*
 * Builds one Action from the action element the pull parser currently sits on. handleActionElement
 * reads the asynchronous and condition attributes from that start tag, then advances event by
 * event to an action end tag. On the way it creates the Action subclass matching each action start
 * tag and attaches a Script child's text as a CacheableScript. isActionElement recognizes the
 * twenty action element names: ActionsParser uses it to decide when to dispatch here, and the loop
 * uses it to decide where to stop.
 */
package net.dorroria.ccps.parser.action;

import java.io.IOException;

import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnAdd;
import net.dorroria.ccps.obj.action.OnBackground;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnDelete;
import net.dorroria.ccps.obj.action.OnDeselect;
import net.dorroria.ccps.obj.action.OnDismiss;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnForeground;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.action.OnLongPress;
import net.dorroria.ccps.obj.action.OnMove;
import net.dorroria.ccps.obj.action.OnOffline;
import net.dorroria.ccps.obj.action.OnOnline;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.action.OnRightClick;
import net.dorroria.ccps.obj.action.OnRotate;
import net.dorroria.ccps.obj.action.OnSelect;
import net.dorroria.ccps.obj.action.OnSubmit;
import net.dorroria.ccps.obj.action.OnTouch;
import net.dorroria.ccps.obj.action.OnUnload;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.script.lua.CacheableScript;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionParser {

	private static final String ASYNCHRONOUS_ATTRIBUTE = "asynchronous";
	private static final String CONDITION_ATTRIBUTE = "condition";

	/**
	 * True when the name equals one of the action element names; the name must not be null,
	 * because several of the checks call equals on it.
	 */
	public static boolean isActionElement(String elementName) {
		return OnOnlineParser.isOnOnlineElement(elementName)
				||	OnOfflineParser.isOnOfflineElement(elementName)
				||	OnAddParser.isOnAddElement(elementName)
				||	OnChangeParser.isOnChangeElement(elementName) 
				||	OnLoadParser.isOnLoadElement(elementName)
				||	OnUnloadParser.isOnUnloadElement(elementName)
				||	OnPressParser.isOnPressElement(elementName)
				||	OnLongPressParser.isOnLongPressElement(elementName)
				||	OnRotateParser.isOnRotateElement(elementName)
				||	OnTouchParser.isOnTouchElement(elementName)
				||	OnDeleteParser.isOnDeleteElement(elementName)
				||	OnEditParser.isOnEditElement(elementName)
				||	OnSubmitParser.isOnSubmitElement(elementName)
				||	OnDismissParser.isOnDismissElement(elementName)
				||	OnMoveParser.isOnMoveElement(elementName)
				||	OnBackgroundParser.isOnBackgroundElement(elementName)
				||	OnForegroundParser.isOnForegroundElement(elementName)
				||	OnSelectParser.isOnSelectElement(elementName)
				||	OnDeselectParser.isOnDeselectElement(elementName)
				||	OnRightClickParser.isOnRightClickElement(elementName)
				;
	}
	
	public static Action handleActionElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		// Setup remaining variables
		Action action = null;
		boolean asynchronous = false;
		String condition = null;

		// Attributes are read before the loop because they belong to the current start tag; once
		// next() moves on, attribute lookups refer to other events. A negative index means the
		// attribute is absent.
		int index = Util.getAttributeIndex(xmlPullParser, ASYNCHRONOUS_ATTRIBUTE);
		// Only "true", in any letter case, gives true; a value such as "yes" leaves it false.
		if(index >= 0)
			asynchronous = Boolean.parseBoolean(xmlPullParser.getAttributeValue(index));

		index = Util.getAttributeIndex(xmlPullParser, CONDITION_ATTRIBUTE);
		if(index >= 0)
			condition = xmlPullParser.getAttributeValue(index);
		

		// Handle tags
		int eventType = xmlPullParser.getEventType();
		// Ends at the first end tag whose name is any action element, not necessarily the one that
		// opened this call.
		while(eventType != XmlPullParser.END_TAG || !isActionElement(xmlPullParser.getName())) {
			switch(eventType) {
			case XmlPullParser.START_TAG:
				// The first iteration is the action's own start tag, so the Action is created
				// there; e.g. for <OnPress><Script>x</Script></OnPress> an OnPress is made, then
				// the Script is attached.
				if(OnChangeParser.isOnChangeElement(xmlPullParser.getName())) {
					action = new OnChange();
				} else if(OnLoadParser.isOnLoadElement(xmlPullParser.getName())) {
					action = new OnLoad();
				} else if(OnUnloadParser.isOnUnloadElement(xmlPullParser.getName())) {
					action = new OnUnload();
				} else if(OnPressParser.isOnPressElement(xmlPullParser.getName())) {
					action = new OnPress();
				} else if(OnLongPressParser.isOnLongPressElement(xmlPullParser.getName())) {
					action = new OnLongPress();
				} else if(OnRotateParser.isOnRotateElement(xmlPullParser.getName())) {
					action = new OnRotate();
				} else if(OnTouchParser.isOnTouchElement(xmlPullParser.getName())) {
					action = new OnTouch();
				} else if(OnDeleteParser.isOnDeleteElement(xmlPullParser.getName())) {
					action = new OnDelete();
				} else if(OnEditParser.isOnEditElement(xmlPullParser.getName())) {
					action = new OnEdit();
				} else if(OnSubmitParser.isOnSubmitElement(xmlPullParser.getName())) {
					action = new OnSubmit();
				} else if(ScriptParser.isScriptElement(xmlPullParser.getName()) && action != null) {
					action.setScript(new CacheableScript(ScriptParser.handleScriptElement(xmlPullParser)));
				} else if(OnDismissParser.isOnDismissElement(xmlPullParser.getName())) {
					action = new OnDismiss();
				} else if(OnMoveParser.isOnMoveElement(xmlPullParser.getName())) {
					action = new OnMove();
				} else if(OnBackgroundParser.isOnBackgroundElement(xmlPullParser.getName())) {
					action = new OnBackground();
				} else if(OnForegroundParser.isOnForegroundElement(xmlPullParser.getName())) {
					action = new OnForeground();
				} else if(OnAddParser.isOnAddElement(xmlPullParser.getName())) {
					action = new OnAdd();
				} else if(OnSelectParser.isOnSelectElement(xmlPullParser.getName())) {
					action = new OnSelect();
				} else if(OnDeselectParser.isOnDeselectElement(xmlPullParser.getName())) {
					action = new OnDeselect();
				} else if(OnOnlineParser.isOnOnlineElement(xmlPullParser.getName())) {
					action = new OnOnline();
				} else if(OnOfflineParser.isOnOfflineElement(xmlPullParser.getName())) {
					action = new OnOffline();
				} else if(OnRightClickParser.isOnRightClickElement(xmlPullParser.getName())) {
					action = new OnRightClick();
				}
				// Text, end tags of other elements and unrecognized start tags are skipped.
				break;
			}
			
			// Next tag
			eventType = xmlPullParser.next();
		}

		// Check result
		if(action != null) {
			// Set known attributes
			action.setAsynchronous(asynchronous);
			// The attributes are applied only when an action was built; if no action start tag was
			// met, nothing is set.
			action.setCondition(condition);
		}
		
		// Null when no action element name was seen; the parser is left on the action end tag.
		return action;
	}
	
}
