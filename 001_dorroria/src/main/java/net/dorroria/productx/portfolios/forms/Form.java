/*
 * Holds a form's English and French names and descriptions, table names, HTML, JSON and
 * translation strings, plus a creation date. The constructor sets only the id, so every other
 * field is null until its setter runs. Of the accessors, only getName and getTitle are
 * script-callable, and both read the English fields alone.
 */
package net.dorroria.productx.portfolios.forms;

import java.util.Date;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Form metadata
 * 
 */
public class Form implements CCPSLoadable {

	private int id;

	private String nameEn;

	private String nameFr;

	private String descriptionEn;

	private String descriptionFr;

	private String dataTable;

	private String dataSubTables;

	private String htmlFile;

	private String json;

	/**
	 * Kept as a string rather than a boolean; no value is checked or converted here.
	 */
	private String enabled;

	private String printingHtml;

	private Date dateCreated;

	private String translations;

	/**
	 * Only the id is set here, so calling getTitle before setNameEn yields the text "null" because
	 * string concatenation renders a null reference that way.
	 */
	public Form(int id) {
		this.id = id;
	}

	/**
	 * Always the English name; nameFr is never consulted on this path.
	 */
	@ScriptCallable
	public String getName() {
		return nameEn;
	}

	/**
	 * Joins the English name and description with " - ", for example name "Survey" and description
	 * "Roads" give "Survey - Roads"; a null description yields the name alone.
	 */
	@ScriptCallable
	public String getTitle() {
		return nameEn + (descriptionEn != null ? " - " + descriptionEn : "");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getNameFr() {
		return nameFr;
	}

	public void setNameFr(String nameFr) {
		this.nameFr = nameFr;
	}

	public String getDescriptionEn() {
		return descriptionEn;
	}

	public void setDescriptionEn(String descriptionEn) {
		this.descriptionEn = descriptionEn;
	}

	public String getDescriptionFr() {
		return descriptionFr;
	}

	public void setDescriptionFr(String descriptionFr) {
		this.descriptionFr = descriptionFr;
	}

	public String getDataTable() {
		return dataTable;
	}

	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}

	public String getDataSubTables() {
		return dataSubTables;
	}

	public void setDataSubTables(String dataSubTables) {
		this.dataSubTables = dataSubTables;
	}

	public String getHtmlFile() {
		return htmlFile;
	}

	public void setHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getPrintingHtml() {
		return printingHtml;
	}

	public void setPrintingHtml(String printingHtml) {
		this.printingHtml = printingHtml;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getTranslations() {
		return translations;
	}

	public void setTranslations(String translations) {
		this.translations = translations;
	}

}
