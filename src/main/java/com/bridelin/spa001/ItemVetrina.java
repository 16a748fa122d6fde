/*
 * Holds one row's image url, title, HTML description, id and speciale text. The constructor sets
 * every field once and nothing changes them afterwards. ExpandibleListAdapter reads them through
 * the getters to draw a shop row.
 */
package com.bridelin.spa001;

/**
 * One row of the news list or of the shop list.
 */
public class ItemVetrina {

	private String url;
	private String titolo;
	private String descr;
	private String id;
	private String speciale;
	private boolean nuovo;

	public ItemVetrina(String url, String titolo, String descr, String id, String speciale, boolean nuovo) {
		this.url = url;
		this.titolo = titolo;
		this.descr = descr;
		// The id travels as the "id" extra when the shop row is tapped.
		this.id = id;
		this.speciale = speciale;
		this.nuovo = nuovo;
	}

	public String getUrl() {
		return url;
	}

	public String getTitolo() {
		return titolo;
	}

	public String getDescr() {
		return descr;
	}

	public String getId() {
		return id;
	}

	public String getSpeciale() {
		return speciale;
	}
}
