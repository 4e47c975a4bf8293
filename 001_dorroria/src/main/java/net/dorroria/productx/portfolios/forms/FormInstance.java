/*
 * Holds one filled-in form as plain fields: the id is fixed by the constructor and everything else
 * is set afterwards through setters. Getters marked ScriptCallable expose the fields to scripts.
 * setJson is the only setter with that mark, so of the setters, scripts can reach only the one
 * that changes the form's data, not its name, description, revisor or date.
 */
package net.dorroria.productx.portfolios.forms;

import java.util.Date;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * One filled-in HTML form of a portfolio (a row of html_form_instance); json holds its data.
 */
public class FormInstance implements CCPSLoadable {

	private int id;

	private int formId;

	private String name;

	private String description;

	private int revisor;

	private Date dateModified;

	/**
	 * The form data is held as a raw string; nothing here parses or checks that it is valid JSON.
	 */
	private String json;

	/**
	 * Only the id is set; every other field starts unset.
	 */
	public FormInstance(int id) {
		this.id = id;
	}

	@ScriptCallable
	public int getId() {
		return id;
	}

	@ScriptCallable
	public int getFormId() {
		return formId;
	}

	public void setFormId(int formId) {
		this.formId = formId;
	}

	@ScriptCallable
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ScriptCallable
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Unlike every other getter in the class, this one carries no ScriptCallable mark.
	 */
	public int getRevisor() {
		return revisor;
	}

	public void setRevisor(int revisor) {
		this.revisor = revisor;
	}

	@ScriptCallable
	public Date getDateModified() {
		return dateModified;
	}

	public void setDateModified(Date dateModified) {
		this.dateModified = dateModified;
	}

	@ScriptCallable
	public String getJson() {
		return json;
	}

	@ScriptCallable
	public void setJson(String json) {
		this.json = json;
	}
}
