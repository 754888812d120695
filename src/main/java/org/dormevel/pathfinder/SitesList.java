/*
 * Stores parsed site records column by column: each field is a list, and every setter appends
 * rather than replaces, so the values at one index across the lists form one record. MyXMLHandler
 * creates one instance per result element and calls a setter as each matching end tag closes.
 * Indexes line up only while each record supplies each field exactly once. Path points go in x and
 * y as one inner list per record, added when the id tag ends.
 */
package org.dormevel.pathfinder;

import java.util.ArrayList;
import java.util.List;

public class SitesList {
	private ArrayList<String> name;
	private ArrayList<String> bearing;
	private ArrayList<String> distance;
	private ArrayList<String> height;
	private ArrayList<String> lat;
	private ArrayList<String> lon;
	/**
	 * The handler keeps appending to an inner list after handing it over, so points added after
	 * setX still land in that record's list.
	 */
	private ArrayList<List<String>> x;
	private ArrayList<List<String>> y;
	private ArrayList<String> ref;
	private ArrayList<String> id;
	private ArrayList<String> surface;
	private ArrayList<String> type;

	public SitesList() {
		name = new ArrayList<String>();
		bearing = new ArrayList<String>();
		distance = new ArrayList<String>();
		height = new ArrayList<String>();
		lat = new ArrayList<String>();
		lon = new ArrayList<String>();
		x = new ArrayList<List<String>>();
		y = new ArrayList<List<String>>();
		ref = new ArrayList<String>();
		id = new ArrayList<String>();
		surface = new ArrayList<String>();
		type = new ArrayList<String>();
	}

	/**
	 * Getters return the stored list itself, so a caller's changes alter this object's data.
	 */
	public ArrayList<String> getName() {
		return name;
	}

	/**
	 * Appends. A second call for the same record shifts every later name one index off its other
	 * fields.
	 */
	public void setName(String name) {
		this.name.add(name);
	}

	public ArrayList<String> getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat.add(lat);
	}

	public ArrayList<String> getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon.add(lon);
	}

	public ArrayList<String> getBearing() {
		return bearing;
	}

	public void setBearing(String bearing) {
		this.bearing.add(bearing);
	}

	public ArrayList<String> getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance.add(distance);
	}

	public ArrayList<String> getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height.add(height);
	}

	public ArrayList<List<String>> getX() {
		return x;
	}

	public void setX(List x) {
		this.x.add(x);
	}

	public ArrayList<List<String>> getY() {
		return y;
	}

	public void setY(List y) {
		this.y.add(y);
	}

	public ArrayList<String> getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref.add(ref);
	}

	public ArrayList<String> getId() {
		return id;
	}

	public void setId(String id) {
		this.id.add(id);
	}

	public ArrayList<String> getSurface() {
		return surface;
	}

	public void setSurface(String surface) {
		this.surface.add(surface);
	}

	public ArrayList<String> getType() {
		return type;
	}

	public void setType(String type) {
		this.type.add(type);
	}
}
