-- The settings row that the listener loads at start (server_ip is rewritten from ip.conf).
INSERT INTO `tbl_acs_config` (`server_ip`, `server_type`, `stun_port`, `ssh_user`, `ssh_pwd`, `ssh_host`,
  `ssh_port`, `tunnel_sub_domain`, `tunnel_http_srv`, `cpe_req_user`, `cpe_req_pwd`)
SELECT '127.0.0.1', 'cwmp', '3478', 'tunnel', 'tunnelpass', '127.0.0.1', 22, 'tunnel.localhost',
  'http://127.0.0.1:8090', 'cpe', 'cpepass'
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM `tbl_acs_config` WHERE `server_type` = 'cwmp');
