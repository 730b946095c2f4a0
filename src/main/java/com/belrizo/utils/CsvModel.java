package com.belrizo.utils;

/**
 * One csv row, one video frame: x, y, scale, rotation. A scale of 0 means no head on that frame.
 */
public class CsvModel {

	private float x;

	private float y;

	private float scale;

	private float rotaion;

	public CsvModel(float x, float y, float scale, float rotaion) {
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.rotaion = rotaion;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getScale() {
		return scale;
	}

	public float getRotaion() {
		return rotaion;
	}

}
