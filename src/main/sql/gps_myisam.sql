-- GPS tables of the MyISAM mode (/clouddata/myacs/myisamsupport): DeviceGpsImpl creates a
-- tbl_acs_device_gps_yyyy_MM table like the model for each month and adds it to the MERGE union.
DROP TABLE IF EXISTS `tbl_acs_device_gps`;

CREATE TABLE IF NOT EXISTS `tbl_acs_device_gps_model` (
  `device_id` INT NOT NULL,
  `lat` FLOAT NOT NULL DEFAULT 0,
  `lng` FLOAT NOT NULL DEFAULT 0,
  `time` BIGINT NOT NULL DEFAULT 0,
  `speed` FLOAT NOT NULL DEFAULT 0,
  KEY `idx_device_gps` (`device_id`, `time`)
) ENGINE=MyISAM DEFAULT CHARSET=utf8mb4;

CREATE TABLE `tbl_acs_device_gps` (
  `device_id` INT NOT NULL,
  `lat` FLOAT NOT NULL DEFAULT 0,
  `lng` FLOAT NOT NULL DEFAULT 0,
  `time` BIGINT NOT NULL DEFAULT 0,
  `speed` FLOAT NOT NULL DEFAULT 0,
  KEY `idx_device_gps` (`device_id`, `time`)
) ENGINE=MERGE UNION=(`tbl_acs_device_gps_model`) INSERT_METHOD=LAST DEFAULT CHARSET=utf8mb4;
