/*
 * A QUERY message: it sends the base header followed by the artist, album and title strings. On
 * reply it reads MuuId and FP as hex after the base reply header.
 */
package com.daltefen.muudz;

class QueryQuery extends QuitQuery {
	protected final static String TAG = "QueryQuery";

	QueryQuery() {
		Cmd = QUERY;
	}

	@Override
	protected QueryQuery read() {
		super.read();
		MuuId = readHex();
		FP = readHex();
		return this;
	}

	@Override
	protected QueryQuery write() {
		super.write();
		writeString(Artist);
		writeString(Album );
		writeString(Title);
		return this;
	}
	public String MuuId;
	public String FP;
	public String Artist;
	public String Album;
	public String Title;

}
