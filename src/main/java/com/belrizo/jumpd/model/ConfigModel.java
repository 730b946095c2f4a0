/*
 * Holds the app configuration parsed from JSON and answers lookups over it. Categories are split
 * by a numeric type: type 0 feeds the video lists and type 1 the head lists. Items are picked by
 * matching their category field to a category id, and the default lists take the first category of
 * that type.
 */
package com.belrizo.jumpd.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConfigModel {

	/**
	 * Boxed, so it stays null when the JSON leaves it out, while the int fields default to 0.
	 */
	private Integer processBarTime;

	private String serverHost;

	private int updateCycleDay;

	private Date lastUpdateDate;

	private int defaultPlayVideoId;

	private CategoryModel[] categories;

	private ItemModel[] videos;

	private ItemModel[] heads;

	public Integer getProcessBarTime() {
		return processBarTime;
	}

	public void setProcessBarTime(Integer processBarTime) {
		this.processBarTime = processBarTime;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public int getUpdateCycleDay() {
		return updateCycleDay;
	}

	public void setUpdateCycleDay(int updateCycleDay) {
		this.updateCycleDay = updateCycleDay;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public int getDefaultPlayVideoId() {
		return defaultPlayVideoId;
	}

	/**
	 * Scans videos in order and returns the first whose id equals defaultPlayVideoId, or null if
	 * none matches.
	 */
	public ItemModel getDefaultPlayItem(){
		for(ItemModel video:videos){
			if(video.getId()==defaultPlayVideoId){
				return video;
			}
		}
		return null;
	}

	public void setDefaultPlayVideoId(int defaultPlayVideoId) {
		this.defaultPlayVideoId = defaultPlayVideoId;
	}

	public CategoryModel[] getCategories() {
		return categories;
	}

	public void setCategories(CategoryModel[] categories) {
		this.categories = categories;
	}

	public ItemModel[] getVideos() {
		return videos;
	}

	public List<ItemModel> getVideosByDefault(){
		// get(0) throws IndexOutOfBoundsException when no category has type 0; with type-0 ids [5,
		// 7] in that order, this lists the videos of category 5.
		int def = getVideoCategories().get(0).getId();
		return getVideosByCategory(def);
	}

	public List<ItemModel> getVideosByCategory(int category){
		List<ItemModel> items = new ArrayList<ItemModel>();
		for(ItemModel item:videos){
			if(item.getCategory() == category){
				items.add(item);
			}
		}
		return items;
	}

	public List<CategoryModel> getVideoCategories(){
		return getCategories(0);
	}

	public void setVideos(ItemModel[] videos) {
		this.videos = videos;
	}

	/**
	 * Prefix match, so "abc" finds a video named "abcd"; the first match in array order wins, and
	 * null is returned when none matches.
	 */
	public ItemModel getVideoByName(String name){
		for(ItemModel video:videos){
			if(video.getName().startsWith(name)){
				return video;
			}
		}
		return null;
	}

	public ItemModel[] getHeads() {
		return heads;
	}

	public List<ItemModel> getHeadsByDefault(){
		int def = getHeadCategories().get(0).getId();
		return getHeadsByCategory(def);
	}

	public List<ItemModel> getHeadsByCategory(int category){
		List<ItemModel> items = new ArrayList<ItemModel>();
		for(ItemModel item:heads){
			if(item.getCategory() == category){
				items.add(item);
			}
		}
		return items;
	}

	public List<CategoryModel> getHeadCategories(){
		return getCategories(1);
	}

	public void setHeads(ItemModel[] heads) {
		this.heads = heads;
	}

	/**
	 * Keeps array order and returns an empty list when no category has the given type.
	 */
	public List<CategoryModel> getCategories(int type){
		List<CategoryModel> cms = new ArrayList<CategoryModel>();
		for(CategoryModel cm:categories){
			if(cm.getType()==type){
				cms.add(cm);
			}
		}
		return cms;
	}

}
