package com.belrizo.jumpd.model;

/**
 * type 0 is a video category, 1 a head category.
 */
public class CategoryModel {

	private int id;

	private int type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
