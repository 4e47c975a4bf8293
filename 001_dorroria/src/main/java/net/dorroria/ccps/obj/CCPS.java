/*
 * Holds the whole parsed application definition: screens, menus, alerts, styles, skins, functions,
 * properties, a data model, localized strings, lifecycle actions and a layout. The constructor
 * gives every list and the string map an empty mutable instance, while the data model, layout and
 * the lifecycle actions start out null. Getters hand back the live collections and setters store
 * the given reference without copying, so a caller that adds to a returned list changes this
 * object, and a setter given null makes the matching getter return null.
 */
package net.dorroria.ccps.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnBackground;
import net.dorroria.ccps.obj.action.OnForeground;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.action.OnOffline;
import net.dorroria.ccps.obj.action.OnOnline;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.layout.AbstractLayout;
import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.property.Property;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.skin.Skin;
import net.dorroria.ccps.obj.style.Style;

public class CCPS {

	private List<ScreenType> screens;
	
	private List<Menu> menus;
	
	// For alert
	private List<Alert> alerts;
	
	private List<Style> styles;
	
	private List<Skin> skins;
	
	private List<Function> functions;

	private List<Property> properties;

	/**
	 * No default is created; this stays null until setDatamodel is called, so readers must check
	 * for null.
	 */
	private DataModel datamodel;
	
	/**
	 * Maps a key to its localized Text; the setter only accepts a HashMap, not any Map.
	 */
	private HashMap<String, Text> i18nStrings;
	
	/**
	 * The lifecycle actions below have no default and stay null until set; callers must check
	 * before running them.
	 */
	private OnLoad onLoadAction;
	
	private OnForeground onForegroundAction;
	
	private OnBackground onBackgroundAction;

	private OnOnline onOnlineAction;

	private OnOffline onOfflineAction;

	private AbstractLayout layout;
	
	public CCPS(){
		screens = new ArrayList<ScreenType>();
		menus = new ArrayList<Menu>();
		alerts = new ArrayList<Alert>();
		styles = new ArrayList<Style>();
		skins = new ArrayList<Skin>();
		functions = new ArrayList<Function>();
		i18nStrings = new HashMap<>();
		properties = new ArrayList<>();
		onLoadAction = null;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this definition's screens
	 * directly.
	 */
	public List<ScreenType> getScreens() {
		return screens;
	}

	public void setScreens(List<ScreenType> screens) {
		this.screens = screens;
	}

	public List<Menu> getMenus() {
		return menus;
	}

	public void setMenus(List<Menu> menus) {
		this.menus = menus;
	}
	
	public List<Style> getStyles() {
		return styles;
	}

	public void setStyles(List<Style> styles) {
		this.styles = styles;
	}

	public List<Skin> getSkins() {
		return skins;
	}

	public void setSkins(List<Skin> skins) {
		this.skins = skins;
	}

	public List<Function> getFunctions() {
		return functions;
	}

	public void setFunctions(List<Function> functions) {
		this.functions = functions;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}
	
	public DataModel getDatamodel() {
		return datamodel;
	}

	public void setDatamodel(DataModel datamodel) {
		this.datamodel = datamodel;
	}

	public List<Alert> getAlerts() {
		return alerts;
	}

	public void setAlerts(List<Alert> alerts) {
		this.alerts = alerts;
	}
	
	public HashMap<String, Text> getI18NStrings() {
		return i18nStrings;
	}

	public void setI18NStrings(HashMap<String, Text> i18nStrings) {
		this.i18nStrings = i18nStrings;
	}

	/**
	 * Takes any Action but stores it only when it is an OnLoad; any other type, and null, is
	 * ignored and the earlier value is kept, so this setter cannot clear the on-load action.
	 */
	public void setOnLoadAction(Action onLoadAction) {
		if(onLoadAction instanceof OnLoad) {
			this.onLoadAction = (OnLoad) onLoadAction;
		}
	}

	public OnLoad getOnLoadAction() {
		return onLoadAction;
	}
	
	public OnForeground getOnForegroundAction() {
		return onForegroundAction;
	}

	public void setOnForegroundAction(OnForeground onForegroundAction) {
		this.onForegroundAction = onForegroundAction;
	}

	public OnBackground getOnBackgroundAction() {
		return onBackgroundAction;
	}

	public void setOnBackgroundAction(OnBackground onBackgroundAction) {
		this.onBackgroundAction = onBackgroundAction;
	}

	/**
	 * @param layout
	 *            the layout to set
	 */
	public void setLayout(AbstractLayout layout) {
		this.layout = layout;
	}

	/**
	 * @return the layout
	 */
	public AbstractLayout getLayout() {
		return this.layout;	
	}

	public OnOnline getOnOnlineAction() {
		return onOnlineAction;
	}

	public void setOnOnlineAction(OnOnline onOnlineAction) {
		this.onOnlineAction = onOnlineAction;
	}

	public OnOffline getOnOfflineAction() {
		return onOfflineAction;
	}

	public void setOnOfflineAction(OnOffline onOfflineAction) {
		this.onOfflineAction = onOfflineAction;
	}
}
