-- GPS tables of the MyISAM mode (/clouddata/myacs/myisamsupport), loaded after schema.sql:
-- DeviceGpsImpl creates a tbl_acs_device_gps_yyyy_MM table like the model for each month and
-- adds it to the union of the MERGE table tbl_acs_device_gps.
CREATE TABLE IF NOT EXISTS `tbl_acs_device_gps_model` LIKE `tbl_acs_device_gps`;
ALTER TABLE `tbl_acs_device_gps_model` ENGINE=MyISAM;
DROP TABLE `tbl_acs_device_gps`;
CREATE TABLE `tbl_acs_device_gps` LIKE `tbl_acs_device_gps_model`;
ALTER TABLE `tbl_acs_device_gps` ENGINE=MERGE UNION=(`tbl_acs_device_gps_model`) INSERT_METHOD=LAST;
