/*
 * Starts and stops the ACS service along with the servlet context. On start it prepares the tunnel
 * database unless a marker file is present, loads the "cwmp" configuration for this server's IP,
 * passes it to Application, creates the transfer directories and schedules ClearExpireFileTask. On
 * shutdown it stops the shared worker threads, deregisters the JDBC drivers and stops its
 * scheduler.
 */
package com.ys.acs.web.listener;

import com.ys.acs.Application;
import com.ys.acs.ClearExpireFileTask;
import com.ys.acs.Version;
import com.ys.acs.web.service.TransferService;
import com.ys.config.Configuration;
import com.ys.util.ThreadFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet context that inits and destroys acs service.
 * 
 */
@WebListener
public class StartServerContextListener implements ServletContextListener {
	private final static Logger log = LoggerFactory.getLogger(StartServerContextListener.class);
	/**
	 * Single-thread scheduler owned by this listener; it runs only the expired-file cleanup and is
	 * shut down in contextDestroyed.
	 */
	private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);

	public void contextInitialized(ServletContextEvent contextEvent) {
		log.info("------- cwmpserver starting VERSION {} ---------", Version.getVersionNumber());
		
		// init ssh tunnel database
		initAcsIpInDb(Configuration.getServerIP());
		
		// getting properties
		Map<String, Object> map = getProperties();
		
		// init Application
		Application.init(map);
		
		// A failure to create the transfer directories is only logged, and startup carries on.
		try {
			TransferService.initTransferDir();
		} catch(IOException e) {
			log.error("create transfer dirs failed.");
		}
		
		// run clear expire file task every 30 minutes
		executor.scheduleAtFixedRate(new ClearExpireFileTask(), 0, 30, TimeUnit.MINUTES);
	}

	public void contextDestroyed(ServletContextEvent contextEvent) {
		log.info("------- cwmpserver shutdown VERSION {} ---------", Version.getVersionNumber());
		
		// Stops the worker threads shared through ThreadFactory before the JDBC drivers below are
		// removed.
		ThreadFactory.getThreadInstance().shutdown();

		// unregister drivers
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		// Deregisters every driver DriverManager returns here; a failure for one driver is logged
		// and the loop moves on to the next.
		while(drivers.hasMoreElements()) {
			Driver driver = drivers.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
			} catch (SQLException e) {
			    log.error("Error Unregistering driver {} {}", driver, e.getMessage());
			}
		}
		
		log.info(">>> Clean Expire Tunnel Task Stopping <<<");
		executor.shutdown();			
	}
	
	private void initAcsIpInDb(String localIp) {
		// When the marker file exists, database init is skipped and only a log line is written.
		if(isMilesightHosting()) {
			log.info("milesight hosted");
		} else {
			log.info("init ssh tunnel databases");
			Configuration.initDb(localIp);
		}
	}
	
	private boolean isMilesightHosting() {
		Path milesightMode = Paths.get("/clouddata/.milesight");
		return Files.exists(milesightMode);
	}
	
	private Map<String, Object> getProperties() {
		Map<String, Object> map = null;
		// On any exception the map stays null, and that null is what contextInitialized passes to
		// Application.init.
		try {
			map = Configuration.getConfig(Configuration.getServerIP(), "cwmp");
		} catch(Exception e) {
			log.error("start server failed.");
		}
		
		return map;
	}
}
