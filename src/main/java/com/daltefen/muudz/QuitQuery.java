/*
 * The base message: it writes version, command and query id, then reads back version, command,
 * query id, RC and RM. RC and RM keep their defaults unless a reply is read.
 */
package com.daltefen.muudz;

class QuitQuery extends MuudzProto {
	protected final static String TAG = "QuitQuery";

	@Override
	protected QuitQuery read() {
		super.read();
		Version = readByte();
		Cmd = readByte();
		QueryId = readInt();
		RC = readByte();
		RM = readString();
		return this;
	}

	@Override
	protected QuitQuery write() {
		super.write();
		writeByte(Version);
		writeByte(Cmd);
		writeInt(QueryId);
		return this;
	}

	public int Version = mMuudzVersion;
	public int Cmd = QUIT;
	public int QueryId = -1;
	public int RC = -1;
	public String RM = "unknown exception";
}
