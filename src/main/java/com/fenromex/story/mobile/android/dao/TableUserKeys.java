/*
 * Pairs a getter/setter row object with static column-name constants and two SQL statements built
 * from those constants, so the schema text and the column names cannot drift apart. The object
 * carries every column except ID, which SQLite assigns on insert.
 */
package com.fenromex.story.mobile.android.dao;

/**
 * Row model and schema for the userkeys table: the content keys a user owns, by key name and
 * version, with their creation and expiry times.
 */
public class TableUserKeys {
	private int owner;
	private String keyName;
	private String version;
	/**
	 * The column is declared "long", which SQLite maps to NUMERIC affinity, so whole numbers are
	 * stored and read back as integers.
	 */
	private long created;
	private long expired;
	private String publicKey;
	private String privateKey;
	private String state;

	public int getOwner() {
		return owner;
	}
	public void setOwner(int owner) {
		this.owner = owner;
	}
	public String getKeyName() {
		return keyName;
	}
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public long getCreated() {
		return created;
	}
	public void setCreated(long created) {
		this.created = created;
	}
	public long getExpired() {
		return expired;
	}
	public void setExpired(long expired) {
		this.expired = expired;
	}
	public String getPublicKey() {
		return publicKey;
	}
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
	public String getPrivateKey() {
		return privateKey;
	}
	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * These constants are not final and could be reassigned, but sqlCreateTable and createIndex
	 * are concatenated once at class initialisation and would not follow such a change.
	 */
	public static String TABLENAME = "userkeys";
	public static String ID = "ID";
	public static String OWNER = "owner";
	public static String KEYNAME = "keyname";
	public static String VERSION = "version";
	public static String CREATED = "created";
	public static String EXPIRED = "expired";
	public static String PUBLICKEY = "publickey";
	public static String PRIVATEKEY = "privatekey";
	public static String STATE = "state";

	/**
	 * ID is an AUTOINCREMENT primary key, so SQLite never reuses the ID of a deleted row; the
	 * varchar lengths are not enforced by SQLite.
	 */
	public static String sqlCreateTable = "create table " + TABLENAME + "("
			+ ID + " integer primary key AUTOINCREMENT, "
			+ OWNER + " integer, "
			+ KEYNAME + " varchar(60), "
			+ VERSION + " varchar(20), "
			+ CREATED + " long, "
			+ EXPIRED + " long, "
			+ PUBLICKEY + " text, "
			+ PRIVATEKEY + " text, "
			+ STATE + " varchar(20))";

	/**
	 * This composite index serves lookups by owner alone or by owner and key name together, but
	 * not by key name alone.
	 */
	public static String createIndex = "create index userkeys_owner_index ON "
			+ TABLENAME + "(" + OWNER + ", " + KEYNAME + ")";
}
