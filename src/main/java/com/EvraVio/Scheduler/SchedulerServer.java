/*
 * Schedules Quartz jobs from rows of the scheduler_action table. runServer builds a DBMS, and
 * setServer_schedulers copies each row's class name, function name, cron expression and interval
 * into parallel static arrays that share one index, then closes the connection. Each index then
 * gets a job with either a cron trigger or a repeating interval trigger. All state is static, so
 * the arrays, size, scheduler and isStarted reflect the latest run.
 */
package com.EvraVio.Scheduler;

import com.EvraVio.DB.DB;
import com.EvraVio.DB.DBMS;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerServer{
	private static final Logger logger = Logger.getLogger(SchedulerServer.class);

   static DBMS dbms;
   private static String[] Name;
    private static  String[] ClassTB;
	public static String[] Function;
	public static HashSet<String> Fun = new HashSet<String>();
	/**
	 * Classes listed here are scheduled by interval even when their row has a cron expression.
	 */
	public static HashSet<String> cls = new HashSet<String>();
	
	private static String[] Expression;
	private static String[] Interval;
	private static int size=0;
	private static JobDetail[] job=null;
	private static Trigger []trigger = null;
	public static Scheduler scheduler = null;
	public static boolean isStarted = false;
	private static Properties prop=new Properties();
	public void runServer(DB db,String serviceID) throws ClassNotFoundException, SchedulerException
	{
		logger.debug("Scheduler starting");
		dbms=new DBMS(db);
		try {
			setServer_schedulers(serviceID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// size was set by setServer_schedulers; if reading failed it is 0, and no job is built.
		job = new JobDetail[size];
		trigger= new Trigger[size];
		for(int i=0;i<size;i++)
		{   
			if (Expression[i]!=null) {
				// A non-null expression made only of spaces falls through both branches, so that
				// row gets no job.
				if (!(Expression[i].trim()).equals(""))
				{   
					if(! cls.contains(ClassTB[i].trim()) )
					{
					runClassWdCronExpression(i);					
					}
					else{
						runClassWdInterval(i);
						
					}

				}
			}
			else
			{
				runClassWdInterval(i);
				
				logger.debug("Scheduler Started: for"+ClassTB[i]+size);
				
			}
		
		}
	
	}
	/**
	 * Reads the settings file named by args[0] (default scheduler.properties) and schedules its rows.
	 */
	public static void main(String[] args) throws Exception
	{
		try (FileInputStream in = new FileInputStream(args.length>0 ? args[0] : "scheduler.properties")) {
			prop.load(in);
		}
		DB db=new DB();
		db.setSqlURL(prop.getProperty("sqlURL"));
		db.setUsername(prop.getProperty("username"));
		db.setPassword(prop.getProperty("password"));
		new SchedulerServer().runServer(db, prop.getProperty("serviceID"));
	}
	public void runServer(DB db) throws ClassNotFoundException, SchedulerException
	{
		runServer(db,null);
	}
	
	private static  void runClassWdInterval(int i) throws SchedulerException, ClassNotFoundException
	{
		Class c= Class.forName(ClassTB[i].trim());
		// Appending the index to "group1" keeps identities distinct per row, e.g. row 2 gets
		// "group12"; the job data carries the function name under thisFunction.
		job[i]= JobBuilder.newJob(c)
				.withIdentity(Name[i], "group1"+i)
				.usingJobData("thisFunction", Function[i].trim())
				.build();
		// Interval must hold whole seconds, e.g. "30" fires every 30 seconds forever. A null value
		// throws at trim and a non-numeric one throws from parseInt, which ends the loop in
		// runServer for the remaining rows.
		trigger[i] = TriggerBuilder.newTrigger()
				.withSchedule(SimpleScheduleBuilder.simpleSchedule()
						.withIntervalInSeconds(Integer.parseInt(Interval[i].trim()))
						.repeatForever())
				.build();

		// Each call fetches the scheduler from a new factory and starts it before adding this job;
		// isStarted then records that a job was scheduled.
		scheduler = (new StdSchedulerFactory()).getScheduler();
		scheduler.start();

		 scheduler.scheduleJob(job[i], trigger[i]);
		 isStarted = true;                  
	}
	@SuppressWarnings("unchecked")
	private static  void runClassWdCronExpression(int i) throws ClassNotFoundException, SchedulerException
	{
 		System.out.println(ClassTB[i]);
		Class c=Class.forName(ClassTB[i].trim());
		   job[i] = JobBuilder.newJob(c)
				.withIdentity(Name[i], "group1"+i)
				.usingJobData("thisFunction", Function[i])
				.build();
			// The cron trigger shares the job's name and group, and an invalid expression makes
			// cronSchedule throw.
			trigger[i] = TriggerBuilder.newTrigger()
					.withIdentity(Name[i], "group1"+i)
					.withSchedule(CronScheduleBuilder.cronSchedule(Expression[i]))
					.build();
			scheduler = (new StdSchedulerFactory()).getScheduler();
			scheduler.start();
			 scheduler.scheduleJob(job[i], trigger[i]);
			 isStarted = true;

		
	}
	private static void setServer_schedulers(String serviceID) throws Exception {
		String query="";
		int i=0;
		ResultSet res;
	try {
		size=0;
		dbms.setConectionDMBS();
		// A null or empty serviceID reads every row; otherwise only rows with status 100 for that
		// server id are read.
		if (serviceID==null ||serviceID.length()==0){query="SELECT * From  scheduler_action";
			res=dbms.runQury(query);
		}else{
			query="SELECT * From  scheduler_action where status=100 and serverid=?";
			res=dbms.runQury(query, serviceID);
		}

			// The driver reads the whole result set into memory, so last and beforeFirst count its
			// rows and rewind it.
			if(res.last())
			{
					// e.g. three rows leave the cursor on row 3, so size is 3 and each array below
					// gets three slots; an empty result keeps size 0.
					size =res.getRow();
					res.beforeFirst();
			}
		Name=new String[size];
		ClassTB=new String[size];
		Function=new String[size];
		Expression=new String[size];
		Interval= new String[size];

		while (res.next())
		{
            ClassTB[i]=res.getString("class_name");
            System.out.println(ClassTB[i]);
            // The job name is the class name, so two rows with the same class share a name but get
            // different groups.
            Name[i]=res.getString("class_name");
            Function[i]=res.getString("function_name");
            Fun.add(Function[i]);
            Expression[i]=res.getString("expression");
            Interval[i]=res.getString("time_interval");

            i++;
		}
	}catch(SQLException e)
	{
		// Nothing is scheduled from rows that could not all be read.
		size=0;
		System.out.println("Reading scheduler rows error:"+e.getMessage());
		e.printStackTrace();
	}finally{
        // This runs after all rows are copied into the arrays, so scheduling needs no open
        // connection.
        dbms.closeConction();
	}

	}


}
