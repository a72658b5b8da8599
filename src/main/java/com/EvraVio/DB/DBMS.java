/*
 * Wraps one BoneCP pool and a single connection taken from it, keeping the statement, prepared
 * statement and result set in fields between calls. A caller constructs it with a DB, which loads
 * the driver, then calls setConectionDMBS to open the pool and connection. It then runs queries
 * with either runQury overload and reads the returned ResultSet. Finally it calls closeConction.
 * Both query methods store their result in the shared resultset field, so each result should be
 * read before the next query replaces it.
 */
package com.EvraVio.DB;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DBMS {
	private static final Logger logger = Logger.getLogger(DBMS.class);

	/**
	 * Created once in setConectionDMBS and reused by the one-argument runQury; executing it again
	 * closes the result set it produced before.
	 */
	private  Statement Statment;
	private  PreparedStatement preparedStatement;
	private  ResultSet resultset;
	private Connection con = null;
	BoneCP connectionPool = null;
	public final String MYSQL="com.mysql.jdbc.Driver";

	public final String Oracle="oracle.jdbc.driver.OracleDriver";
	 DB db=null;  
	 public DBMS(DB db)
	 {
		 this.db=db;
		try 
		 {
			// loadDriver catches and prints its own exceptions, so a missing driver does not stop
			// the constructor.
			loadDriver(db.getDiverClass());
			logger.info("scheduler db Driver Loaded for:"+db.getDiverClass());
		 
		}catch(Exception e)
		{
			
			System.out.println("Driver Loading error:" +e.getMessage());
			logger.error("Driver Loaded error"+e.getMessage());
			e.printStackTrace();
		}
	 }
	  
	// it set the connection with database
	public  void setConectionDMBS()throws Exception{

	 	try{
	 		BoneCPConfig config = new BoneCPConfig();
			config.setJdbcUrl(db.getSqlURL());
			config.setUsername(db.getUsername());
			config.setPassword(db.getPassword());
			config.setMinConnectionsPerPartition(db.getMinConnectionsPerPartition());
			config.setMaxConnectionsPerPartition(db.getMaxConnectionsPerPartition());
			config.setPartitionCount(db.getPartitionCount());
			// The pool is built from the DB settings; if this throws, the error is printed and
			// thrown on to the caller.
			connectionPool = new BoneCP(config); 
			// The query methods run only on this connection; while it is null they skip execution
			// and return the resultset field as it stands.
			con =connectionPool.getConnection();
		
			
	 	}
		catch(Exception E){
			System.out.println("Opning conection error:"+E.getMessage());
			E.printStackTrace();
			throw E;
			
			
		}
		try
		{
			// A failure here is only printed, which leaves Statment null for the one-argument
			// runQury.
			Statment=con.createStatement();
			
		}catch(SQLException e1)
		{
			e1.printStackTrace();
			System.out.println("Statment error:"+e1.getMessage());
			
		}
		
	}
	/**
	 * 
	 * @throws Exception
	 *  load the Driver class
	 */
	  void loadDriver(String driverClass)throws Exception { 
	  try { 
	  
		  Class.forName(driverClass); 
		  System.out.println("driver loaded");
	  
	  } catch (ClassNotFoundException cnfe) { 
		  System.out.println("Error loading driver: " + cnfe);
	  }catch (Exception E) { 
	  
		  System.err.println("Unable to load driver."); 
		  E.printStackTrace();
	  
	  	}
	  }
	  
	 /**
	 * close all the Database Objects 
	 */
	  
public void closeConction()
{
	try{  
          // Closes from the result set up to the pool; an SQLException stops the sequence, so the
          // objects after the failing one are not closed.
          if (resultset!= null)resultset.close();
	      if (Statment!=null)Statment.close();
	      if (preparedStatement!=null)preparedStatement.close();
		 if (con!=null)con.close();
        if(connectionPool!=null) connectionPool.close();
      }catch(SQLException e){
    	  System.out.println("Closing Error"+e.getMessage());
    	  e.printStackTrace();
      }
}
/**
 * 
 * @param sql
 * @return Resultset
 * @throws SQLException
 * 
 * this method responsible for execution the query 
 */
public synchronized 	ResultSet runQury(String sql)throws SQLException{
	 logger.info("Before Excuted Query:"+sql);

	 try 
      {
		if (con!=null) {
			
          // execute accepts any statement; for an update, getResultSet returns null, and that null
          // is what the caller receives.
          Statment.execute(sql);
          resultset = Statment.getResultSet();
          
             if(resultset!=null)
             {
            	 logger.info("Query Excuted successfully:"+sql);
             }
		}
	}catch(Exception e)
	{
		System.out.println("Run Qury method error:"+e.getMessage());
		  e.printStackTrace();
		  throw e;
		
	}

	// Errors are printed and thrown on to the caller.
	return 	resultset;

}

/**
 * 
 * @param sql query with a single ? placeholder
 * @param param value bound to the placeholder
 * @return Resultset
 * @throws SQLException
 */
public synchronized 	ResultSet runQury(String sql, String param)throws SQLException{
	 logger.info("Before Excuted Query:"+sql);

	 try 
      {
		if (con!=null) {
			
          // The previous prepared statement is closed before a new one replaces the field, which
          // also closes the result set it had returned.
          if (preparedStatement!=null)preparedStatement.close();
          preparedStatement = con.prepareStatement(sql);
          // The parameter is bound as a string at index 1, so the SQL needs exactly one
          // placeholder, e.g. serverid=? bound to "7".
          preparedStatement.setString(1, param);
          resultset = preparedStatement.executeQuery();
          
             if(resultset!=null)
             {
            	 logger.info("Query Excuted successfully:"+sql);
             }
		}
	}catch(Exception e)
	{
		System.out.println("Run Qury method error:"+e.getMessage());
		  e.printStackTrace();
		  throw e;
		
	}

	return 	resultset;

}



}
