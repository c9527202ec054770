/*
 * Holds one alarm as strings (device serial, alarm type id, detail text, time) plus an integer
 * message type, with accessors, constructors and a builder generated by Lombok.
 */
package com.ys.acs.redis.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 告警消息
 */

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class AlarmMessage {

    private int msgType;
    private String sn;
    private String alarmTypeId;
    private String msgDetail;
    private String time;

    /**
     * This constructor always sets msgType to 0; the builder and the all-arguments constructor let
     * callers set it instead.
     */
    public AlarmMessage(String sn, String alarmTypeId, String msgDetail, String time) {
        this.sn = sn;
        this.msgType = 0;
        this.alarmTypeId = alarmTypeId;
        this.msgDetail = msgDetail;
        this.time = time;
    }
}
