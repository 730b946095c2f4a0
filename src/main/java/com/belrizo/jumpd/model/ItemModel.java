/*
 * Plain data holder for one config entry, a video or a head, with a getter and setter per field
 * and no logic of its own; VideoAdapterModel extends it with a picture and a view.
 */
package com.belrizo.jumpd.model;

/**
 * A video or a head of the config.
 */
public class ItemModel {

	private int id;

	// Volatile, as a loader thread sets it last and a waiting thread reads it.
	private volatile String name;

	/**
	 * Display name; in the tests' config it is the upper-cased name, which the head list shows,
	 * e.g. CAT for cat.
	 */
	private String cnName;

	/**
	 * In the tests' config this is a CategoryModel id, such as 1 for happy.
	 */
	private int category;

	private int locked;

	private int ready;

	private String note;

	private boolean isForceUpdate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCnName() {
		return cnName;
	}

	public void setCnName(String cnName) {
		this.cnName = cnName;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public int getReady() {
		return ready;
	}

	public void setReady(int ready) {
		this.ready = ready;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean getIsForceUpdate() {
		return isForceUpdate;
	}

	public void setIsForceUpdate(boolean isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	}

}
