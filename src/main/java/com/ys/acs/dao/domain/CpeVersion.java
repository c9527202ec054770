/*
 * Parses a dotted major.minor.revision string and records which features that version enables;
 * isHaveProperty answers queries against that set. A string without exactly three parts is logged
 * and leaves the set empty, so every query returns false. A non-numeric part throws
 * NumberFormatException.
 */
package com.ys.acs.dao.domain;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpeVersion {
	private static final Logger log = LoggerFactory.getLogger(CpeVersion.class);
	private final Set<String> propertySet;

	// cpe supported features
	public enum Feature {
		UPLOAD("upload");

		private final String feature;

		private Feature(String ft) {
			this.feature = ft;
		}
	}

	public CpeVersion() {
		// "0.0.0" parses cleanly but enables no features.
		this("0.0.0");
	}

	public CpeVersion(String ver) {
		propertySet = new HashSet<String>();
		String[] seg = ver.split("\\.");
		if (seg.length != 3) {
			log.error("invalid cpe Version {}", ver);
			return;
		}
		int majorVer = Integer.parseInt(seg[0]);
		int minorVer = Integer.parseInt(seg[1]);
		int revisionVer = Integer.parseInt(seg[2]);

		log.info("get cpe Version {},{},{}", majorVer, minorVer,
				revisionVer);

		// init cpe property
		if (majorVer >= 1 || minorVer >= 2) {
			// UPLOAD needs major >= 1 or minor >= 2: 0.2.0 and 1.0.0 qualify, 0.1.9 does not.
			this.propertySet.add(Feature.UPLOAD.feature);
		}
	}

	public boolean isHaveProperty(Feature ft) {
		if (propertySet.isEmpty()) {
			return false;
		}
		return propertySet.contains(ft.feature);
	}
}
