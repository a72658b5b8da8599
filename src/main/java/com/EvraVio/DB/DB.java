/*
 * Holds the JDBC connection settings and pool sizing that DBMS reads. The DBMS constructor loads
 * the driver class named here, and setConectionDMBS copies the URL, credentials and the three pool
 * numbers into a BoneCP configuration. Fields that are never set keep the defaults declared below.
 */
package com.EvraVio.DB;

public class DB {
	private  String  username;
	private  String  password;
	private  String  sqlURL;
	 
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSqlURL() {
		return sqlURL;
	}
	public void setSqlURL(String sqlURL) {
		this.sqlURL = sqlURL;
	}
	public String getDiverClass() {
		return diverClass;
	}
	public void setDiverClass(String diverClass) {
		this.diverClass = diverClass;
	}




	/**
	 * This default driver is kept unless setDiverClass is called before DBMS is constructed,
	 * because the driver is loaded only in that constructor.
	 */
	private  String  diverClass="com.mysql.jdbc.Driver";
	private  int  MinConnectionsPerPartition=10;
	private int MaxConnectionsPerPartition=20;
	private int PartitionCount=1;
	public int getPartitionCount() {
		return PartitionCount;
	}
	public void setPartitionCount(int partitionCount) {
		PartitionCount = partitionCount;
	}
	public int getMinConnectionsPerPartition() {
		return MinConnectionsPerPartition;
	}
	public void setMinConnectionsPerPartition(int minConnectionsPerPartition) {
		MinConnectionsPerPartition = minConnectionsPerPartition;
	}
	public int getMaxConnectionsPerPartition() {
		return MaxConnectionsPerPartition;
	}
	public void setMaxConnectionsPerPartition(int maxConnectionsPerPartition) {
		MaxConnectionsPerPartition = maxConnectionsPerPartition;
	}
}
