/*
 * Shares one Redis connection pool across all callers, created once when the class loads. A
 * connection taken with getJedisObject goes back to the pool only through recycleJedisObject.
 * Until then it stays checked out.
 */
package com.ys.acs.redis;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * One JedisPool, with host and port from redis.properties on the classpath.
 */
public class MyJedisPool {
	private static final Logger log = LoggerFactory.getLogger(MyJedisPool.class);

	private static final JedisPool pool;

	static {
		Properties p = new Properties();
		// When the file is missing, getResourceAsStream gives null and load throws
		// NullPointerException; the catch absorbs it, so the defaults below are used.
		try (InputStream in = MyJedisPool.class.getClassLoader().getResourceAsStream("redis.properties")) {
			p.load(in);
		} catch (IOException | NullPointerException e) {
			log.error("read redis.properties failed, using localhost:6379", e);
		}
		// A redis.port that is not a number makes parseInt throw during class initialization, and
		// the class then cannot be used at all.
		pool = new JedisPool(p.getProperty("redis.host", "127.0.0.1"),
				Integer.parseInt(p.getProperty("redis.port", "6379")));
	}

	/**
	 * Each call takes a connection out of the shared pool; callers pair it with
	 * recycleJedisObject.
	 */
	public static Jedis getJedisObject() {
		return pool.getResource();
	}

	/**
	 * Hands the connection back to the pool.
	 */
	public static void recycleJedisObject(Jedis jedis) {
		// Null is ignored, so a caller may pass a connection that was never obtained.
		if (jedis != null) {
			jedis.close();
		}
	}
}
