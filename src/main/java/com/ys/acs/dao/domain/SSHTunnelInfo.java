/*
 * Holds one device's SSH tunnel record, with Lombok generating accessors, a builder and both
 * constructors. When written out with fastjson, id, ip, port and description are left out of the
 * JSON.
 */
package com.ys.acs.dao.domain;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok's builder needs the all-args constructor, and because a no-args constructor is also
 * declared, the all-args one has to be declared explicitly.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SSHTunnelInfo {

    /**
     * 隧道端ID
     */
    @JSONField(serialize = false)
    private int id;
    /**
     * 设备序列号
     */
    private String sn;
    /**
     * 隧道端IP
     */
    @JSONField(serialize = false)
    private String ip;
    /**
     * 隧道端口
     */
    @JSONField(serialize = false)
    private int port;

    /**
     * 管理系统域名
     */
    private String domain;

    /**
     * 隧道状态
     */
    private String state;

    /**
     * SSH是否开启
     */
    private String sshEnable;

    /**
     * SSH隧道端口
     */
    private int sshPort;

    /**
     * 备注
     */
    @JSONField(serialize = false)
    private String description;

    /**
     * 开通时间
     */
    private Long gmtCreate;

    /**
     * 到期时间
     */
    private Long gmtExpire;

    /**
     * Python进程是否运行
     */
    private String pythonRunning;

    /**
     * Python端口
     */
    private int pythonPort;

}
