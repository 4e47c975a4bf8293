/*
 * Turns a CCPS XML file, together with the files it imports, into one CCPS object. parse opens a
 * parser for the file, records the file name in a set of imported resources and finds each CCPS
 * start tag. handleCCPSElement then walks that element's children, hands each start tag to the
 * matching element parser and adds the result to the shared CCPS. Import elements go through
 * handleImport, which opens the named file and runs handleCCPSElement on it with the same CCPS and
 * set, so a file already in the set is never opened again and import cycles end. Any failure
 * becomes a CCPSParseException, and each parser that was opened is reset and closed in a finally
 * block.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;
import java.util.HashSet;

import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.action.OnBackground;
import net.dorroria.ccps.obj.action.OnForeground;
import net.dorroria.ccps.obj.action.OnOffline;
import net.dorroria.ccps.obj.action.OnOnline;
import net.dorroria.ccps.obj.imports.Import;
import net.dorroria.ccps.parser.action.ActionParser;
import net.dorroria.ccps.parser.action.OnBackgroundParser;
import net.dorroria.ccps.parser.action.OnForegroundParser;
import net.dorroria.ccps.parser.action.OnLoadParser;
import net.dorroria.ccps.parser.action.OnOfflineParser;
import net.dorroria.ccps.parser.action.OnOnlineParser;
import net.dorroria.ccps.parser.datamodel.DatamodelParser;
import net.dorroria.ccps.parser.imports.ImportParser;
import net.dorroria.ccps.parser.menu.MenuParser;
import net.dorroria.ccps.parser.property.PropertyParser;
import net.dorroria.ccps.parser.screen.ScreenTypeParser;
import net.dorroria.ccps.parser.skin.SkinParser;
import net.dorroria.ccps.parser.style.StyleParser;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses CCPS files.
 * 
 */
public class CCPSParser {

	// *****************************************************************************
	// CCPS
	// *****************************************************************************
	public static final String CCPS_ELEMENT = "CCPS";
		
	/**
	 * Parses a CCPS file returning a CCPS object.
	 * 
	 * @param xmlFile the xml file to parse.
	 * @return the parsed CCPS object.
	 * @throws CCPSParseException if the file or one of its imports can't be parsed.
	 */
	public static CCPS parse(String xmlFile) throws CCPSParseException {
		CCPS ccps = new CCPS();
	    // Holds the names of files already opened. It is shared down through every nested import.
	    HashSet<String> importedResources = new HashSet<>();
		XmlPullParser xmlPullParser = null;
		try {
			xmlPullParser = XmlPullParserFactory.getXmlPullParser(xmlFile);
			// The root file is recorded before parsing, so an import that names the root file is
			// skipped.
			importedResources.add(xmlFile);
			int eventType = xmlPullParser.next();
			eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Each top-level CCPS element is merged into the same CCPS object.
				if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals(CCPS_ELEMENT)) {
					handleCCPSElement(xmlPullParser,ccps,importedResources);
				}
				eventType = xmlPullParser.next();
			}      
		} catch (Exception e) {
			// The catch covers every Exception, including a CCPSParseException from an import,
			// which therefore arrives wrapped a second time with this message.
			throw new CCPSParseException("Failed to parse CCPS.", e);
		} finally {
			if (xmlPullParser != null) {
				// An exception from the reset is swallowed so that close still runs.
				try { xmlPullParser.setInput(null); } catch (XmlPullParserException e) { }
				xmlPullParser.close();
			}
		}
		return ccps;
	}
	
	private static void handleCCPSElement(XmlPullParser xmlPullParser, CCPS ccps, HashSet<String> importedResources) throws XmlPullParserException, IOException, CCPSParseException {
	    // Steps off the current event before scanning. The same method serves the root file, where
	    // the parser sits on the CCPS start tag, and imported files, where the parser comes fresh
	    // from the factory.
	    xmlPullParser.next();
		int eventType = xmlPullParser.getEventType();
		// A start tag that no branch recognises is not skipped as a whole: the loop goes on into
		// its children, so a known element nested inside an unknown one is still handled.
		while (!(eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals(CCPS_ELEMENT))) {
			if (eventType == XmlPullParser.START_TAG) {
				
				if(ImportParser.isImportElement(xmlPullParser.getName())) {
					Import xmlImport = ImportParser.handleImportElement(xmlPullParser);
					// The import is processed on the spot, so its screens, menus and other entries
					// are added to the lists before those that follow in this file.
					handleImport(xmlImport,xmlPullParser,ccps,importedResources);
				} else if (ScreenTypeParser.isScreenTypeElement(xmlPullParser.getName())) {
					// Screens, menus, styles, skins, functions, alerts and properties build up
					// across the root file and all its imports.
					ccps.getScreens().add(ScreenTypeParser.handleScreenTypeElement(xmlPullParser));
				} else if (MenuParser.isMenuElement(xmlPullParser.getName())) {
					ccps.getMenus().add(MenuParser.handleMenuElement(xmlPullParser));
				} else if (StyleParser.isStyleElement(xmlPullParser.getName())) {
					ccps.getStyles().add(StyleParser.handleStyleElement(xmlPullParser));
				} else if (SkinParser.isSkinElement(xmlPullParser.getName())) {
					ccps.getSkins().add(SkinParser.handleSkinElement(xmlPullParser));
				} else if (FunctionParser.isFunctionElement(xmlPullParser.getName())) {
					ccps.getFunctions().add(FunctionParser.handleFunctionElement(xmlPullParser));
				} else if(DatamodelParser.isDatamodelElement(xmlPullParser.getName())) {
					// The setter replaces any earlier value, so the last datamodel read wins. The
					// same holds for each of the OnLoad, OnBackground, OnForeground, OnOnline and
					// OnOffline actions.
					ccps.setDatamodel(DatamodelParser.handleDatamodelElement(xmlPullParser));
				} else if (AlertParser.isAlertElement(xmlPullParser.getName())) {
					ccps.getAlerts().add(AlertParser.handleAlertElement(xmlPullParser));
				} else if (I18NParser.isI18NElement(xmlPullParser.getName())) {
					// The I18N and layout parsers write into the CCPS themselves instead of
					// returning a value.
					I18NParser.handleI18NElement(ccps,xmlPullParser);
				} else if (ApplicationLayoutParser.isApplicationLayoutElement(xmlPullParser.getName())) {
					ApplicationLayoutParser.handleApplicationLayoutElement(ccps,xmlPullParser);
				} else if (OnLoadParser.isOnLoadElement(xmlPullParser.getName())) {
					ccps.setOnLoadAction(ActionParser.handleActionElement(xmlPullParser));
				} else if (OnBackgroundParser.isOnBackgroundElement(xmlPullParser.getName())) {
					// If handleActionElement returns a different action type, the cast throws
					// ClassCastException. parse catches it and reports it as a CCPSParseException.
					ccps.setOnBackgroundAction((OnBackground) ActionParser.handleActionElement(xmlPullParser));
				} else if (OnForegroundParser.isOnForegroundElement(xmlPullParser.getName())) {
					ccps.setOnForegroundAction((OnForeground) ActionParser.handleActionElement(xmlPullParser));
				} else if (OnOnlineParser.isOnOnlineElement(xmlPullParser.getName())) {
					ccps.setOnOnlineAction((OnOnline) ActionParser.handleActionElement(xmlPullParser));
				} else if (OnOfflineParser.isOnOfflineElement(xmlPullParser.getName())) {
					ccps.setOnOfflineAction((OnOffline) ActionParser.handleActionElement(xmlPullParser));
				} else if (PropertyParser.isPropertyElement(xmlPullParser.getName())) {
					ccps.getProperties().add(PropertyParser.handlePropertyElement(xmlPullParser));
				} 
			}
			
			eventType = xmlPullParser.next();
		}
	}
	
	private static void handleImport(Import xmlImport, XmlPullParser xmlPullParser, CCPS ccps, HashSet<String> importedResources) throws CCPSParseException {
		// A null import is ignored without error.
		if (xmlImport != null) {
			XmlPullParser importedxmlPullParser = null;
			try {
				String xmlFile = xmlImport.getSrc();
				// File names are compared as plain strings. If A imports B and B imports A, then B
				// is opened, but B's import of A is skipped because A is already in the set.
				if(!importedResources.contains(xmlFile)) {
					importedxmlPullParser = XmlPullParserFactory.getXmlPullParser(xmlFile);
					// The name is added before the imported file is parsed, so a cycle back to it
					// stops here.
					importedResources.add(xmlFile);
					handleCCPSElement(importedxmlPullParser,ccps,importedResources);
				}
			} catch (Exception e) {
				// The message names the failing source. Nested imports produce a chain of causes,
				// one per level.
				throw new CCPSParseException("Failed to import " + xmlImport.getSrc(), e);
			} finally {
				if (importedxmlPullParser != null) {
					// The reset and close run whether the import succeeded or failed, and a reset
					// error does not prevent the close.
					try { importedxmlPullParser.setInput(null); } catch (XmlPullParserException e) { }
					importedxmlPullParser.close();
				}
			}
		}
	}
}
