/*
 * Runs one TR-069 session for a device on its own thread, starting from the Inform that opened the
 * session. It loads the device record, reacts to the Inform's events, and keeps remote-access
 * tunnels, alarms, periodic interval, GPS, device status and file transfers in step with the
 * server. Every RPC to the device goes through invoke, which pairs with receiveRequest and
 * sendResponse on the two single-slot queues, so exactly one request is outstanding at a time.
 * tr069Ending is queued last so the caller pulling requests knows the session is over.
 */
package com.ys.acs.web.service;

import com.alibaba.fastjson.JSON;
import com.ys.acs.Application;
import com.ys.acs.dao.domain.AlarmMessageStruct;
import com.ys.acs.dao.domain.CpeVersion;
import com.ys.acs.dao.domain.DeviceGpsInfo;
import com.ys.acs.dao.domain.DeviceInfo;
import com.ys.acs.dao.domain.TransFileTask;
import com.ys.acs.exception.FinderException;
import com.ys.acs.redis.MyJedisPool;
import com.ys.acs.redis.bean.AlarmMessage;
import com.ys.acs.tr069.Message;
import com.ys.acs.tr069.rpc.Download;
import com.ys.acs.tr069.rpc.DownloadResponse;
import com.ys.acs.tr069.rpc.Fault;
import com.ys.acs.tr069.rpc.GetParameterValues;
import com.ys.acs.tr069.rpc.GetParameterValuesResponse;
import com.ys.acs.tr069.rpc.Inform;
import com.ys.acs.tr069.rpc.SetParameterValues;
import com.ys.acs.tr069.rpc.SetParameterValuesResponse;
import com.ys.acs.tr069.rpc.TR069ServiceEnding;
import com.ys.acs.tr069.rpc.Upload;
import com.ys.acs.tr069.rpc.UploadResponse;
import com.ys.acs.tr069.rpc.X_Yeastar_GetAlarm;
import com.ys.acs.tr069.rpc.X_Yeastar_GetAlarmResponse;
import com.ys.acs.tr069.struct.EventStruct;
import com.ys.acs.tr069.struct.ParameterValueStruct;
import com.ys.acs.web.ResponseMessage;
import com.ys.config.Configuration;
import com.ys.util.MyStringUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class TR069Service extends Thread {
    private static final Logger log = LoggerFactory.getLogger(TR069Service.class);

    /**
     * Serial number from the Inform; used as the key for every device, tunnel and transfer lookup
     * and in each log line.
     */
    private final String deviceKey;        // 设备SN
    private final Inform lastInform;        //最后一个上报消息
    /**
     * Stays null when the Inform carries no app version, and then handleTransferEvents does
     * nothing.
     */
    private CpeVersion version;            //固件版本
    /**
     * Null when the lookup throws or finds nothing; run stops before any step that reads it in
     * that case.
     */
    private DeviceInfo host;                //设备
    private final List<EventStruct> events;

    /**
     * Carries RPCs from this thread to the session side, and finally the TR069ServiceEnding
     * marker; receiveRequest drains it.
     */
    private final BlockingQueue<Message> reqQueue;
    /**
     * Carries the device's reply to the request last taken from reqQueue; filled by sendResponse
     * and drained by invoke.
     */
    private final BlockingQueue<Message> respQueue;

    public TR069Service(Inform inform) {
        this.lastInform = inform;
        this.deviceKey = lastInform.getSerialNumber();
        this.events = lastInform.getEventStructs();
        // Capacity 1 on both queues keeps the exchange in lock-step: a second request can't be
        // queued until the first has been taken.
        this.reqQueue = new LinkedBlockingQueue<Message>(1);
        this.respQueue = new LinkedBlockingQueue<Message>(1);
    }

    @Override
    public void run() {
        // The steps below run in a fixed order, each using the same session, and tr069Ending is
        // queued on both the early-return path and the normal path.
        log.info("## {} tr069 service task starting ##", deviceKey);

        //检查固件版本
        if (null != this.lastInform.getAppVersion()) {
            this.version = new CpeVersion(lastInform.getAppVersion());
        }

        //查询设备信息
        try {
            // A FinderException is only logged and leaves host null, so the next check ends the
            // session.
            this.host = DeviceService.findDevice(deviceKey);
        } catch (FinderException e) {
            log.warn("{} db query error", deviceKey);
        }

        // Devices with no record or with abandon set to 1 get no RPCs at all; only the ending
        // marker is sent.
        if (null == host || host.getAbandon() == 1) {
            log.warn("{} device does not belong to anyone", deviceKey);
            tr069Ending();
            return;
        }

        //设备请求事件处理
        handleHostEvents();

        //设备配置参数校对
        checkParameters();

        //gps信息处理
        getGpsInfo();

        //更新设备状态信息
        updateHostStatusInfo();

        //设备下发/上传配置文件处理
        handleTransferEvents();

        //本次tr069请求处理完毕
        tr069Ending();
    }

    /**
     * 设备请求事件处理
     */
    protected void handleHostEvents() {
        // Marks the device active, then picks one branch by event: BOOTSTRAP and BOOT each return
        // early, PERIODIC and CONNECTION REQUEST refresh the tunnel, VALUE CHANGE applies switch
        // changes. A pending protocol change is then applied to any existing tunnel.
        log.info("-- {} Handling event: {} --", deviceKey, events);

        //更新设备为激活状态
        host.setState("active");

        // A BOOTSTRAP Inform removes the server-side tunnel and returns, so no alarm, tunnel-state
        // or protocol-change step runs for it.
        if (lastInform.isEvent("0 BOOTSTRAP")) {   //重置事件
            AbstractTunnel tunnel = TunnelService.getTunnelBySn(deviceKey);
            if (null != tunnel) {
                cleanupTunnel(tunnel);
            }
            return;
        }

        // On BOOT the tunnel is re-sent if connected (boot flag 1), the trigger event is cleared,
        // and the method returns before any later branch.
        if (lastInform.isEvent("1 BOOT")) {    //启动
            checkTunnelState(1);
            host.setTriggerEvent(0);
            return;
        }

        if (lastInform.isEvent("2 PERIODIC") || lastInform.isEvent("1 BOOT")) {    //获取告警
            // 读取DM节点"Device.Yeastar.Alarm.AlarmCounts"值来判断未读告警消息的数量，当数量不为空且大于0时才向该节点发送请求，读取未读警告内容。
            String alarmCountStr = lastInform.getParameter("Device.Yeastar.Alarm.AlarmCounts");
            // parseInt throws NumberFormatException on a non-numeric count; with a count of "3"
            // one alarm RPC is sent, with "0" or a missing parameter none is.
            if (null != alarmCountStr &&
                    Integer.parseInt(alarmCountStr) > 0) { //当前节点有未读消息。
                log.debug("alarmCount : {}", Integer.parseInt(alarmCountStr));
                Message m_ga = new X_Yeastar_GetAlarm();
                Message m_gar = invoke(m_ga);
                // A Fault or a null reply after the invoke timeout fails this check, and the
                // alarms are skipped for this session.
                if (m_gar instanceof X_Yeastar_GetAlarmResponse) {
                    X_Yeastar_GetAlarmResponse resp = (X_Yeastar_GetAlarmResponse) m_gar;
                    List<AlarmMessageStruct> alarmMessageStructs = resp.getAlarmMessage();
                    if (!alarmMessageStructs.isEmpty()) {
                        log.debug("alarm messages is {}", alarmMessageStructs);
                        String[] alarmJsonArray = alarmMsgr2JsonStrArray(lastInform.getSerialNumber(), alarmMessageStructs);
                        pushAlarmJson2Queue(alarmJsonArray);  //将告警推送到告警队列
                    }
                }
            }
        }

        // Heartbeat and page-triggered requests take the non-boot path of checkTunnelState, which
        // syncs remaining time instead of re-punching a connected tunnel.
        if (lastInform.isEvent("2 PERIODIC") ||
                lastInform.isEvent("6 CONNECTION REQUEST")) {  //心跳,页面触发
            checkTunnelState(0);
            host.setTriggerEvent(0);
        } else if (lastInform.isEvent("4 VALUE CHANGE")) {
            // remain time
            String remainTime = lastInform.getParameter("Device.Yeastar.Tunnel.RemainTime");
            // tunnel remote switch
            String opening = lastInform.getParameter("Device.Yeastar.Tunnel.Opening");
            // CWMP switch
            String enableCWMP = lastInform.getParameter("Device.ManagementServer.EnableCWMP");
            // web proxy protocol type
            String webProtocol = lastInform.getParameter("Device.Yeastar.Tunnel.WebProtocol");

            AbstractTunnel tunnel = TunnelService.getTunnelBySn(deviceKey);
            // Any one of remain time, remote switch or CWMP switch reported as "0" tears down the
            // server-side tunnel; parameters absent from the Inform read as null and don't trigger
            // it.
            if ("0".equals(remainTime) || "0".equals(opening) || "0".equals(enableCWMP)) {
                log.debug("{} remainTime: {}, opening: {}, enable cwmp: {}, web protocol: {}",
                        deviceKey, remainTime, opening, enableCWMP, webProtocol);
                // clean tunnel
                if (null != tunnel) {
                    cleanupTunnel(tunnel);
                }
            }

            // Turning CWMP off disables the device record unless its state is already "abandon";
            // the change reaches the database in updateHostStatusInfo.
            if ("0".equals(enableCWMP) && !"abandon".equals(host.getState())) {
                // disable device
                log.info("{} disable client!", deviceKey);
                host.setState("disable");
            }

            // The proxy config is re-applied only when the Inform reports a web protocol;
            // changeNginxConfig further limits it to http or https.
            if (null != webProtocol) {
                changeNginxConfig(webProtocol);
            }
            checkDeviceOuterIP();
        }

        // A ProtocolChanging value of "1" with an existing tunnel rebuilds its mapping ports
        // around a freshly read protocol and persists the tunnel.
        String protocolChange = lastInform.getParameter("Device.Yeastar.Tunnel.ProtocolChanging");
        log.info("=======protocolChange {}=======", protocolChange );
        final AbstractTunnel tunnel  = TunnelService.getTunnelBySn(deviceKey);
        if (protocolChange != null && protocolChange.equals("1") && tunnel != null) {
            tunnel.clearMappingPort();
            getTunnelProtocol(tunnel);
            tunnel.buildMappingPort();
            tunnel.update();
        }
    }

    /**
     * Transfers need the UPLOAD feature in the reported version; pending downloads are sent before
     * uploads are checked.
     */
    protected void handleTransferEvents() {
        if (null != version && version.isHaveProperty(CpeVersion.Feature.UPLOAD)) {
            handleDownloadEvents();
            handleUploadEvents();
        }
    }

    protected void handleDownloadEvents() {
        log.info("{} check download events", deviceKey);

        List<TransFileTask> list;
        try {
            // A FinderException is read as "no pending downloads" and ends the check.
            list = TransferService.getDownloadTaskList(this.deviceKey, "wait_start");
        } catch (FinderException e) {
            log.info("{} no download events", deviceKey);
            return;
        }

        // Adds a 30-second grace so near-future tasks start now: at 1000 s, now is 1030, so a task
        // created at 1020 is sent and one created at 1040 waits for a later session.
        long now = System.currentTimeMillis() / 1000 + 30;
        for (TransFileTask tft : list) {
            if (tft.getCreateTime() < now) {
                sendDownloadRpc(tft);
            } else {
                log.info("{} task time not ready, will start at {}", deviceKey, new Timestamp(tft.getCreateTime() * 1000));
            }
        }
    }

    /**
     * Each send gets new 16-character credentials, and finishTime is stamped with the send time in
     * epoch seconds.
     */
    protected void sendDownloadRpc(TransFileTask tft) {
        long currentTime = System.currentTimeMillis() / 1000;
        String user = MyStringUtil.generateRandomString(16);
        String pass = MyStringUtil.generateRandomString(16);
        tft.setUser(user);
        tft.setPass(pass);
        tft.setFinishTime(currentTime);

        int status;
        Download dl = new Download();
        dl.setDelaySeconds(0);
        dl.setFileType(TransferService.getRpcFileType(tft.getTask()));
        // An empty task URL falls back to the server's download URL; otherwise the task's own URL
        // is used.
        if (StringUtils.isEmpty(tft.getUrl())) {
            dl.setUrl(TransferService.getDownloadUrl());
        } else {
            dl.setUrl(tft.getUrl());
        }
        // The task id is used as the command key, tying the device's transfer to this task row.
        dl.setCommandKey(tft.getTaskId().toString());
        dl.setUserName(tft.getUser());
        dl.setPassword(tft.getPass());

        // A null reply after the invoke timeout falls into the last branch and yields status -2.
        Message m_tr = invoke(dl);
        if (m_tr instanceof DownloadResponse) {
            DownloadResponse dlResponse = (DownloadResponse) m_tr;
            status = dlResponse.getStatus();
        } else if (m_tr instanceof Fault) {
            status = -1;
            Fault f = (Fault) m_tr;
            log.error("{} Download response fault, code: {} {}, detail: {}", deviceKey,
                    f.getFaultCode(), f.getFaultString(), f.getDetailFault());
        } else {
            status = -2;
            log.error("{} Download response is not expect.", deviceKey);
        }

        log.info("Download response status {}", status);
        // Only status 1 moves the task to start_trans and stores the new credentials; any other
        // value, including the -1 and -2 sentinels, marks it failed. The stage is written in both
        // cases.
        if (status == 1) {
            tft.setStage("start_trans");
            TransferService.updateTransFileTaskPass(tft.getTaskId(), tft.getUser(), tft.getPass());
        } else {
            tft.setStage("failed");
            tft.setReason("Rpc Communication Failed");
        }
        TransferService.updateTransFileTaskStage(tft);
    }

    /**
     * On-demand "task" uploads take priority and return early. Otherwise a boot creates a "period"
     * config upload, and a periodic Inform creates one only if none is in start_trans and the
     * service says a config upload is due.
     */
    protected void handleUploadEvents() {
        // 首先检查是否有 "task" 分组的上传任务
        List<TransFileTask> list = null;
        try {
            list = TransferService.getUploadTaskGroupList(this.deviceKey, "wait_start", "task");
        } catch (FinderException e) {
            log.info("FinderException {} no waiting_start upload events", deviceKey);
            return;
        }

        // Each waiting task gets its own Upload RPC, one round trip at a time.
        if (null != list && !list.isEmpty()) {
            for (TransFileTask tft : list) {
                sendUploadRpc(tft);
            }
            return;
        }

        // 若没有 "task" 分组的上传任务，在设备上报事件"0 BOOTSTRAP"或者"1 BOOT"的时候，创建"period"组的上传任务
        log.info("{} no waiting upload task", deviceKey);
        // Boot events always deploy a period upload, without the in-progress check done for
        // PERIODIC.
        if (lastInform.isEvent("0 BOOTSTRAP") || lastInform.isEvent("1 BOOT")) {
            log.info("{} deploy upload task for device booting", deviceKey);
            deployPeriodUploadEvents();
        } else {
            // If the start_trans query throws, list keeps the empty or null result of the first
            // query, so the flow continues to the due check.
            if (lastInform.isEvent("2 PERIODIC")) {
                try {
                    list = TransferService.getUploadTaskList(this.deviceKey, "start_trans");
                } catch (FinderException e) {
                    log.info("FinderException {} no start_trans upload events", deviceKey);
                }
                if (null != list && !list.isEmpty()) {
                    // 如果有正在进行的上传任务，不再创建上传任务
                    return;
                }

                // Only when the service reports a config upload as due is a new task created and
                // sent.
                if (TransferService.isNeedUploadConfig(deviceKey)) {
                    log.info("{} deploy upload task for period", deviceKey);
                    deployPeriodUploadEvents();
                }
            }
        }
    }

    /**
     * deployUploadConfigTask returns a negative task id when the insert fails; no RPC is sent
     * then.
     */
    protected void deployPeriodUploadEvents() {
        if (isSupportDevices(deviceKey)) {
            TransFileTask tft = TransferService.deployUploadConfigTask(deviceKey);
            if (tft.getTaskId() < 0) {
                log.error("~~ insert upload task failed");
                return;
            }
            sendUploadRpc(tft);
        }
    }

    /*
     * 支持deploy config的设备
     * */
    private boolean isSupportDevices(String sn) {
        // Support is decided by the first four characters of the serial: "6216xxxx" returns false
        // and other prefixes return true. A serial shorter than four characters throws
        // StringIndexOutOfBoundsException.
        boolean isSupported = true;

        String productClass = sn.substring(0,4);
        switch (productClass) {
            case "6216":
            case "6217":
            case "6221":
            case "6222":
            case "6614":
                isSupported = false;
                break;
            default:
                break;
        }

        return isSupported;
    }

    /**
     * Mirrors sendDownloadRpc, but the file type is fixed to a vendor configuration file, the URL
     * is always the server upload URL, and the terminable flag is set with the stage.
     */
    protected void sendUploadRpc(TransFileTask tft) {
        Upload ul = new Upload();
        tft.setUser(MyStringUtil.generateRandomString(16));
        tft.setPass(MyStringUtil.generateRandomString(16));

        ul.setDelaySeconds(0);
        ul.setFileType("1 Vendor Configuration File");
        ul.setUrl(TransferService.getUploadUrl());
        ul.setCommandKey(tft.getTaskId().toString());
        ul.setUsername(tft.getUser());
        ul.setPassword(tft.getPass());

        Message m_tr = invoke(ul);
        int status;
        if (m_tr instanceof UploadResponse) {
            UploadResponse ulResponse = (UploadResponse) m_tr;
            status = ulResponse.getStatus();
        } else if (m_tr instanceof Fault) {
            status = -1;
            Fault f = (Fault) m_tr;
            log.error("{} Upload response fault, code: {} {}, detail: {}", deviceKey,
                    f.getFaultCode(), f.getFaultString(), f.getDetailFault());
        } else {
            status = -2;
            log.error("{} Upload response is not expect.", deviceKey);
        }

        log.info("Upload response status {}", status);
        if (status == 1) {
            tft.setStage("start_trans");
            // An upload in progress is marked non-terminable, and a failed one terminable;
            // credentials are stored only on success.
            tft.setTerminable("no");
            TransferService.updateTransFileTaskPass(tft.getTaskId(), tft.getUser(), tft.getPass());
        } else {
            tft.setStage("failed");
            tft.setTerminable("yes");
            tft.setReason("Rpc Communication Failed");
        }
        TransferService.updateTransFileTaskStage(tft);
    }

    /**
     * All alarms go to the Redis list "alarm" in one LPUSH; the pooled connection is returned in
     * finally even when the push throws.
     */
    private void pushAlarmJson2Queue(String[] alarmJsonArray) {
        Jedis jedis = MyJedisPool.getJedisObject();
        try {
            jedis.lpush("alarm", alarmJsonArray);
        } finally {
            MyJedisPool.recycleJedisObject(jedis);
        }
    }

    /**
     * Each alarm becomes one JSON string holding the serial, event id, params as JSON and the
     * current epoch seconds; the array has one entry per alarm, in list order.
     */
    private static String[] alarmMsgr2JsonStrArray(String sn,List<AlarmMessageStruct> alarmMessageStructs) {
        List<String> alarmMsgList = new ArrayList<>();
        for (AlarmMessageStruct ams: alarmMessageStructs) {
            AlarmMessage tempMsg = new AlarmMessage(sn, ams.getEventId(),MyStringUtil.params2JsonStr(ams.getParams()),Long.toString(System.currentTimeMillis() / 1000));
            log.debug("push tempMsg to alarm queue : {}", tempMsg);
            alarmMsgList.add(JSON.toJSONString(tempMsg));
        }
        String[] alarmJsonArray = new String[alarmMsgList.size()];
        return alarmMsgList.toArray(alarmJsonArray);
    }

    /**
     * First resolves a server port left in close_wait, then acts on the stored tunnel state. boot
     * is 1 only for BOOT Informs, where a connected tunnel has to be re-sent because the device
     * restarted.
     */
    protected void checkTunnelState(int boot) {
        log.debug("{} server check, whether to re-establish tunnel", deviceKey);

        // For a port in close_wait: if the device still reports its tunnel running, its remain
        // time is set to 0 so it stops; otherwise the port is released on the server.
        if (TunnelService.portIsWait(deviceKey)) {
            log.info("{} tunnel is close_wait", deviceKey);
            if (deviceTunnelIsRunning()) {
                setTunnelRemainTime(0L);
            } else {
                TunnelService.setPortUnused(deviceKey);
            }
        }

        AbstractTunnel tunnel = TunnelService.getTunnelBySn(deviceKey);
        // With no tunnel record there is nothing to build; trigger event 2 marks a tunnel that
        // expired while the device still holds it.
        if (null == tunnel) {
            // tunnel instance == null
            if (host.getTriggerEvent() == 2) {
                // expired tunnel still needs cleaning on the device
                log.info("{} expire tunnel need clean on device", deviceKey);
                // Expires the tunnel on the device and removes the server proxy config; failures
                // are only logged.
                setTunnelRemainTime(0L);
                try {
                    ResponseMessage msg = TunnelService.forceQuit(deviceKey);
                    if (!msg.getSuccess()) {
                        log.error("{} remove nginx config failed. msg: {}", deviceKey, msg);
                    }
                } catch (IOException e) {
                    log.error("{} remove nginx config failed. network failed.", deviceKey);
                }
            }

            log.info("{} do not need to establish a tunnel", deviceKey);
            return;
        }

        String tunnelState = tunnel.getState();
        log.info("{} need to establish a tunnel, db tunnel state {}", deviceKey, tunnelState);
        // punch and failed are retried, closing is expired on the device and deleted, and any
        // other state needs no action.
        switch (tunnelState) {
            case "punch":
            case "failed": {
                establishTunnel(tunnel);
                break;
            }
            // On boot the whole tunnel is re-sent; otherwise only the device's remaining time is
            // brought in line with the database.
            case "connected": {
                // device reset, re-send tunnel CMD
                if (boot == 1) {
                    establishTunnel(tunnel);
                } else {
                    modifyTunnelRemainingTime(tunnel);
                }
                break;
            }
            case "closing": {
                // expire tunnel
                setTunnelRemainTime(0L);
                cleanupTunnel(tunnel);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only the periodic Inform interval is reconciled at present.
     */
    protected void checkParameters() {
        checkPeriodicInformInterval();
    }

    /**
     * 检查设备对外网url地址是否有变化
     */
    protected void checkDeviceOuterIP() {
        String currentDeviceOuterAddress = this.lastInform.getUrl();
        if (null != currentDeviceOuterAddress) {
            String lastDeviceOuterAddress = this.host.getUrl();
            if (StringUtils.isEmpty(lastDeviceOuterAddress)) {  //上次的对外网络地址不存在，不再比较
                return;
            }

            //去掉端口再比较ip
            String lastDeviceOuterIP = lastDeviceOuterAddress.substring(0, lastDeviceOuterAddress.lastIndexOf(':'));
            String currentDeviceOuterIP = currentDeviceOuterAddress.substring(0, currentDeviceOuterAddress.lastIndexOf(':'));
            // A changed host part with the same scheme is logged and triggers a fresh tunnel
            // lookup; an empty stored address ends the check earlier.
            if (lastDeviceOuterAddress.startsWith("udp://") && !lastDeviceOuterIP.equals(currentDeviceOuterIP)) {
                log.info("{} udp reconnect ip changed {} -> {}", deviceKey, lastDeviceOuterIP, currentDeviceOuterIP);
                TunnelService.getTunnelBySn(this.deviceKey);
            }
        }
    }

    /**
     * Parses "yyyyMMdd HH:mm:ss" as UTC and returns epoch seconds; an unparseable string is logged
     * and gives -1.
     */
    public static Long gpsDateStringToLong(String dateStr) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd' 'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        long timeLong = -1;
        try {
            date = sdf.parse(dateStr);
            timeLong = date.getTime() / 1000;
        } catch (ParseException e) {
            log.error("Date parse error:", e);
        }
        return timeLong;
    }

    /**
     * Keeps the text before the first space, so "12.5 units" gives 12.5; a non-numeric first token
     * throws NumberFormatException.
     */
    public static Float gpsSpeedStringToFloat(String speedStr) {
        String[] sub = speedStr.split(" ");
        float speed = Float.parseFloat(sub[0]);
        return speed;
    }

    /**
     * Reads the whole GpsInfo subtree in one RPC and fills the four fields by exact name. A
     * present but empty value, a Fault or no reply returns false; parameters missing from the
     * reply just leave fields unset and still return true.
     */
    private Boolean getGpsInfoDetail(DeviceGpsInfo deviceGpsInfo) {
        log.debug("{} get gps detail", deviceKey);
        String gpsRoot = lastInform.getRoot() + ".Yeastar.GpsInfo.";
        String lat = gpsRoot + "Latitude";
        String lng = gpsRoot + "Longtitude";
        String time = gpsRoot + "Time";
        String speed = gpsRoot + "Speed";

        GetParameterValues gpv = new GetParameterValues(gpsRoot);
        Message m_gpvr = invoke(gpv);
        if (m_gpvr instanceof GetParameterValuesResponse) {
            GetParameterValuesResponse resp = (GetParameterValuesResponse) m_gpvr;
            List<ParameterValueStruct> params = resp.getParameterValueStructs();
            for (ParameterValueStruct p : params) {
                log.info("gpv {} {}", p.getName(), p.getValue());
                if (p.getName().equals(lat)) {
                    if (p.getValue().isEmpty()) {
                        log.error("{} is empty", lat);
                        return false;
                    }
                    // parseFloat throws NumberFormatException on a non-numeric value, which ends
                    // the thread before tr069Ending.
                    deviceGpsInfo.setLat(Float.parseFloat(p.getValue()));
                } else if (p.getName().equals(lng)) {
                    if (p.getValue().isEmpty()) {
                        log.error("{} is empty", lng);
                        return false;
                    }
                    deviceGpsInfo.setLng(Float.parseFloat(p.getValue()));
                } else if (p.getName().equals(time)) {
                    if (p.getValue().isEmpty()) {
                        log.error("{} is empty", time);
                        return false;
                    }
                    deviceGpsInfo.setTime(gpsDateStringToLong(p.getValue()));

                } else if (p.getName().equals(speed)) {
                    if (p.getValue().isEmpty()) {
                        log.error("{} is empty", speed);
                        return false;
                    }
                    deviceGpsInfo.setSpeed(gpsSpeedStringToFloat(p.getValue()));
                }
            }
        } else {
            log.error("get gps info failed!!!");
            return false;
        }
        return true;
    }

    /**
     * The enable flag comes from the Inform, and "0", empty or absent all mean disabled. The gps
     * flag set here reaches the database only through updateHostStatusInfo, which run calls next.
     */
    protected void getGpsInfo() {
        String gpsEnable = lastInform.getParameter("Device.Yeastar.GpsInfo.Enable");
        Integer deviceId = host.getId();
        if ((null == gpsEnable || "0".equals(gpsEnable) || gpsEnable.isEmpty())) {
            log.info("device {} gps function is disabled", deviceKey);
            host.setGps("0");
        } else {
            log.info("now try to get device {} gps information", deviceKey);
            host.setGps("1");
            DeviceGpsInfo deviceGpsInfo = new DeviceGpsInfo();
            deviceGpsInfo.setDeviceId(deviceId);
            // A GPS row is stored only when getGpsInfoDetail returns true.
            if (getGpsInfoDetail(deviceGpsInfo)) {
                DeviceGpsService.add(deviceGpsInfo);
            }
        }
    }

    /**
     * Copies identity and version fields from the Inform into host and writes everything in one
     * update, including state, trigger event and gps changes made by earlier steps.
     */
    protected void updateHostStatusInfo() {
        host.setFirmware(lastInform.getSoftwareVersion());
        host.setHardware(lastInform.getHardwareVersion());
        host.setPn(lastInform.getPartNumber());
        host.setProductId(lastInform.getDeviceIdStruct().getProductId());
        host.setOemId(lastInform.getDeviceIdStruct().getOemId());
        host.setAppVersion(lastInform.getAppVersion());
        host.setEvent(lastInform.getEventStructs().toString());
        host.setModel(lastInform.getDeviceIdStruct().getProductClass());
        host.setGmtLast(System.currentTimeMillis() / 1000);
        host.setConfigVersion(lastInform.getDeviceIdStruct().getConfigVersion());

        // The Inform's uptime is used first; the device query below overrides it only with a
        // positive value.
        if (!StringUtils.isEmpty(lastInform.getUptime())) {
            host.setUptime(lastInform.getUptime());
        }

        // An empty URL keeps the stored one, so checkDeviceOuterIP in a later session still has an
        // address to compare.
        if (!StringUtils.isEmpty(lastInform.getUrl())) {
            host.setUrl(lastInform.getUrl());
        }

        // getDeviceUptime returns -3 or -2 when it can't read a value, and those are skipped here.
        long uptime = getDeviceUptime();
        if (uptime > 0) {
            String uptimeStr = convertToReadableTime(uptime);
            host.setUptime(uptimeStr);
        }

        boolean isUpdated = DeviceService.updateDevice(host);
        log.info("{}: update device status {}", deviceKey, isUpdated ? "success" : "failed");
    }

    /**
     * Waits up to WAIT_TIMEOUT seconds for room in the single-slot queue; the session side stops
     * pulling RPCs when it sees this marker.
     */
    protected void tr069Ending() {
        log.info("## {} tr069 service task ending ##", deviceKey);

        try {
            reqQueue.offer(new TR069ServiceEnding(), Application.WAIT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("{} offer tr069Ending Event to reqQueue failed.", deviceKey);
        }
    }

    /**
     * Reads the device's periodic interval and writes the server's value whenever the two differ.
     */
    protected void checkPeriodicInformInterval() {
        log.debug("{} check periodic time", deviceKey);

        String pii = lastInform.getRoot() + ".ManagementServer.PeriodicInformInterval";
        GetParameterValues gpv = new GetParameterValues(pii);
        Message m_gpvr = invoke(gpv);
        // Sentinels: -3 means no usable reply or the parameter wasn't found, -2 a null value; both
        // differ from any configured interval and so force a write.
        int periodicTime = -3;
        if (m_gpvr instanceof GetParameterValuesResponse) {
            GetParameterValuesResponse resp = (GetParameterValuesResponse) m_gpvr;
            List<ParameterValueStruct> params = resp.getParameterValueStructs();
            for (ParameterValueStruct p : params) {
                if (p.getName().equals(pii)) {
                    String periodicTimeStr = p.getValue();
                    periodicTime = (periodicTimeStr != null) ? Integer.parseInt(periodicTimeStr) : -2;
                    break;
                }
            }
        }

        int serverPeriodicTime = Configuration.getPeriodicTime();
        // For example, device 300 and server 600 sends a SetParameterValues with "600"; equal
        // values only log.
        if (periodicTime != serverPeriodicTime) {
            SetParameterValues spv = new SetParameterValues();
            spv.addParameterValueStruct(new ParameterValueStruct(pii, Integer.toString(serverPeriodicTime)));
            Message m_spvr = invoke(spv);
            if (m_spvr instanceof SetParameterValuesResponse) {
                log.info("{} sync periodic time to {} seconds", deviceKey, serverPeriodicTime);
            } else {
                log.error("{} sync periodic time to {} seconds failed", deviceKey, serverPeriodicTime);
            }
        } else {
            log.info("{} periodic time is {} seconds", deviceKey, serverPeriodicTime);
        }
    }

    /**
     * Allocates a server port when none is set (0), punches the tunnel, and if it comes back
     * connected reads the device's protocol, loads the proxy config and builds mapping ports. The
     * tunnel is persisted in every case after the null check.
     */
    protected void establishTunnel(AbstractTunnel tunnel) {
        if (null == tunnel) {
            log.warn("ARGS SSHTunnelInfo is NULL");
            return;
        }

        // The free-port reply's data map must hold "ip" as a String and "port" as an Integer; a
        // failed or unreachable request aborts without punching.
        if (tunnel.getWebMappingPort() == 0) {
            try {
                ResponseMessage msg = TunnelService.getFreePort(deviceKey);
                if (!msg.getSuccess()) {
                    log.error("{} get free port failed. msg: {}", deviceKey, msg);
                    return;
                }

                Map<String, Object> map = msg.getData();
                tunnel.setLocalIp((String) map.get("ip"));
                tunnel.setWebMappingPort((Integer) map.get("port"));
                log.info("{} get ip {} and port {}", deviceKey, tunnel.getDeviceIp(), tunnel.getWebMappingPort());
            } catch (IOException e) {
                log.error("{} get free port failed. network failed. ", deviceKey);
                return;
            }
        }

        log.info("ready to punch {} tunnel", tunnel.typeOut());
        punchTunnel(tunnel); //x_tunnel

        log.info("{} tunnel : {}, state {}", tunnel.typeOut(), tunnel, tunnel.getState());
        String state = tunnel.getState();
        // Only a connected tunnel gets proxy config and mapping ports; any other state after
        // punching is just persisted.
        if ("connected".equals(state)) {
            // Get device web protocol
            getTunnelProtocol(tunnel);

            // load nginx config
            try {
                // On success the domain returned by the service is stored on the tunnel; failures
                // are only logged and mapping ports are still built.
                ResponseMessage msg = TunnelService.establishTunnel(deviceKey, tunnel.getDeviceWebProtocol());
                if (msg.getSuccess()) {
                    tunnel.setDomain((String) msg.getData().get("domain"));
                } else {
                    log.error("{} load tunnel config failed. msg: {}", deviceKey, msg);
                }
            } catch (IOException e) {
                log.error("{} load tunnel config failed. network request failed.", deviceKey);
            }

            tunnel.buildMappingPort();
        }
        tunnel.update();
    }

    /**
     * Compares the device's remaining time with the database expiry. It re-punches when the device
     * shows 0 and over 30 s remain, or pushes the database value when they differ by more than 5
     * s. The tunnel is persisted only if the helper-process state changed.
     */
    protected void modifyTunnelRemainingTime(AbstractTunnel tunnel) {
        if (null == tunnel) {
            log.warn("ARGS N2NTunnelInfo is NULL");
            return;
        }

        // Get tunnel remain time set in Device
        long deviceRemainingTime = getTunnelRemainTime();
        // If device remain time is 0, re-establish a tunnel
        long remainingTimeInDB = tunnel.getGmtExpire() - Calendar.getInstance().getTimeInMillis() / 1000;
        // An already-past expiry is clamped to 0 so the later comparisons never see a negative
        // database value.
        remainingTimeInDB = remainingTimeInDB > 0 ? remainingTimeInDB : 0;

        // With the device at 0: 600 s left in the database re-punches, 20 s left does nothing.
        if (deviceRemainingTime == 0) {
            if (remainingTimeInDB > 30) { // 重新下发tunnel指令条件: db剩余时间必须大于30秒
                log.info("{} tunnel remaining time in db has {}, so re-establish a tunnel", deviceKey, remainingTimeInDB);
                punchTunnel(tunnel);
            } else { // 不重新下发tunnel指令条件: 1) 数据库剩余时间小于30秒
                log.info("{} tunnel remaining time is less than 30 seconds and not re-establish a tunnel", deviceKey);
            }
        } else {
            // With expiry in 600 s and the device reporting 590, the 10 s gap pushes 600. A failed
            // read of -3 also differs and pushes the database value.
            if (Math.abs(deviceRemainingTime - remainingTimeInDB) > 5) {  //更新设备tunnel剩余时间，使其与数据库一致
                // reset device tunnel remain time
                log.info("{} set tunnel expire time in {} seconds(={} minutes)", tunnel.getSn(),
                        remainingTimeInDB, remainingTimeInDB / 60);
                setTunnelRemainTime(remainingTimeInDB);
            }
        }

        // get PythonRunning and set to Tunnel
        if (getPythonRunning(tunnel)) {
            // getPythonRunning returns true only when the stored yes/no value changes.
            tunnel.update();
        }
    }

    /**
     * Builds the tunnel RPC from the tunnel object, clears the server port, then sends the RPC and
     * hands the reply to the tunnel.
     */
    protected void punchTunnel(AbstractTunnel tunnel) {
        log.info("In punch {} Tunnel", tunnel.typeOut());
        Message x_tunnel = tunnel.generate_x_tunnel_msg();

        try {
            // The port is cleaned before punching; a failure is logged and the punch goes ahead
            // anyway.
            ResponseMessage msg = TunnelService.cleanPort(deviceKey);
            if (!msg.getSuccess()) {
                log.error("{} clean port failed. msg {}", deviceKey, msg);
            }
        } catch (IOException e) {
            log.error("{} clean port failed. network request failed.", deviceKey);
        }
        log.info("{} clear SSH port on server {}:{}", deviceKey, tunnel.getLocalIp(), tunnel.getWebMappingPort());

        Message m_tr = invoke(x_tunnel);
        // The reply may be a Fault or null after the invoke timeout; the tunnel object decides its
        // new state from it.
        tunnel.handle_x_tunnel_msgrsp(m_tr, deviceKey);
    }

    /**
     * Removes the server proxy config, then deletes the tunnel record even when that removal
     * fails.
     */
    protected void cleanupTunnel(AbstractTunnel tunnel) {
        if (null == tunnel) {
            return;
        }

        log.info("{} cleanup tunnel", deviceKey);
        // remove nginx config
        try {
            ResponseMessage msg = TunnelService.forceQuit(deviceKey);
            if (!msg.getSuccess()) {
                log.error("{} remove nginx config failed. msg: {}", deviceKey, msg);
            }
        } catch (IOException e) {
            log.error("{} remove nginx config failed. network request failed.", deviceKey);
        }

        tunnel.delete();
    }

    /**
     * Re-applies the proxy config only for http or https, case-insensitive, and only when a tunnel
     * exists; other values are logged and ignored.
     */
    private void changeNginxConfig(String webProtocol) {
        log.info("{} change nginx proxy type to {}", deviceKey, webProtocol);
        if (null != webProtocol && (webProtocol.equalsIgnoreCase("http") || webProtocol.equalsIgnoreCase("https"))) {
            AbstractTunnel tunnel = TunnelService.getTunnelBySn(deviceKey);
            if (null != tunnel) {
                try {
                    ResponseMessage msg = TunnelService.establishTunnel(deviceKey, webProtocol);
                    if (!msg.getSuccess()) {
                        log.error("{} change nginx proxy failed. msg: {}", deviceKey, msg);
                    }
                } catch (IOException e) {
                    log.error("{} change nginx proxy failed. network request failed.", deviceKey);
                }
            }
        }
    }

    /**
     * Callers pass 0 to make the device expire its tunnel, or the database's remaining seconds to
     * sync it.
     */
    protected void setTunnelRemainTime(long remainingTime) {
        log.debug("{} set tunnel remainTime: {}", deviceKey, remainingTime);

        String rt = lastInform.getRoot() + ".Yeastar.Tunnel.RemainTime";
        SetParameterValues spv = new SetParameterValues();
        spv.addParameterValueStruct(new ParameterValueStruct(rt, Long.toString(remainingTime)));
        Message m_spvr = invoke(spv);
        if (m_spvr instanceof SetParameterValuesResponse) {
            SetParameterValuesResponse spvr = (SetParameterValuesResponse) m_spvr;
            // The boolean logged is true when the response status is 0.
            log.info("{} set device remainTime {}, {}", deviceKey, (spvr.getStatus() == 0), remainingTime);
        } else if (m_spvr instanceof Fault) {
            Fault f = (Fault) m_spvr;
            log.error("{} SetParameterValues {} response fault, code: {} {}, detail: {}", deviceKey, rt,
                    f.getFaultCode(), f.getFaultString(), f.getDetailFault());
        } else {
            log.error("{} SetParameterValues {} response is not expect.", deviceKey, rt);
        }
    }

    /**
     * Returns true only when the device replies with the TunnelRunning parameter and
     * Boolean.parseBoolean accepts it, which means "true" in any case; a Fault, no reply or a
     * missing parameter gives false.
     */
    protected boolean deviceTunnelIsRunning() {
        String tr = lastInform.getRoot() + ".Yeastar.Tunnel.TunnelRunning";
        GetParameterValues gpv = new GetParameterValues(tr);
        Message m_gpvr = invoke(gpv);
        boolean running = false;
        if (m_gpvr instanceof GetParameterValuesResponse) {
            GetParameterValuesResponse gpvr = (GetParameterValuesResponse) m_gpvr;
            List<ParameterValueStruct> parameterValueStructs = gpvr.getParameterValueStructs();
            for (ParameterValueStruct p : parameterValueStructs) {
                if (p.getName().equals(tr)) {
                    running = Boolean.parseBoolean(p.getValue());
                    log.info("{} get tunnel running {}", deviceKey, p.getValue());
                    break;
                }
            }
        } else if (m_gpvr instanceof Fault) {
            Fault f = (Fault) m_gpvr;
            log.error("{} GetParameterValues {} response fault, code: {} {}, detail: {}", deviceKey, tr,
                    f.getFaultCode(), f.getFaultString(), f.getDetailFault());
        }
        return running;
    }

    /**
     * 从device中获取python服务状态，并与tunnel中的状态比较，设置到tunnel对象中
     * 当发生状态改变时，返回true通知调用方修改数据库中状态
     */
    protected boolean getPythonRunning(AbstractTunnel tunnel) {
        // The stored "yes" becomes 1 and anything else, or null, becomes 0. The Inform value "1"
        // sets "yes" and returns true only if the stored state was 0. A missing, empty or "0"
        // value sets "no" and returns true only if the stored state was 1.
        int running;
        if (tunnel.getPythonRunning() != null)
            running = tunnel.getPythonRunning().equals("yes") ? 1 : 0;
        else
            running = 0;
        String pr = lastInform.getParameter("Device.Yeastar.Tunnel.PythonRunning");
        if (null == pr || "0".equals(pr) || pr.isEmpty()) {
            tunnel.setPythonRunning("no");
            return 1 == running;
        }
        tunnel.setPythonRunning(pr.equals("1") ? "yes" : "no");
        // The helper port is the web port plus 10000, so 20000 gives 30000.
        tunnel.setPythonMappingPort(tunnel.getWebMappingPort() + 10000);
        return 0 == running;
    }

    /**
     * Takes the SSH switch and helper state from the Inform, then fills web protocol, web port and
     * SSH port from one RPC on the Tunnel subtree.
     */
    protected void getTunnelProtocol(AbstractTunnel tunnel) {
        log.info("{} get {} tunnel protocol", deviceKey, tunnel.typeOut());

        String rq = lastInform.getRoot() + ".Yeastar.Tunnel.";
        String webProtocol = lastInform.getRoot() + ".Yeastar.Tunnel.WebProtocol";
        String webPort = lastInform.getRoot() + ".Yeastar.Tunnel.WebPort";
        String sport = lastInform.getRoot() + ".Yeastar.Tunnel.SshdPort";

        // A missing, empty or "0" value disables SSH; only "1" enables it.
        String sen = lastInform.getParameter("Device.Yeastar.Tunnel.SshdEnable");
        if (null == sen || "0".equals(sen) || sen.isEmpty()) {
            tunnel.setSshdEnable("disable");
        } else {
            tunnel.setSshdEnable(sen.equals("1") ? "enable" : "disable");
            // The SSH mapping port sits right after the web port, so 20000 gives 20001.
            tunnel.setSshdMappingPort(tunnel.getWebMappingPort() + 1);
        }

        //get PythonRunning and set to Tunnel
        getPythonRunning(tunnel);

        // Asks for the whole Tunnel subtree and matches the three wanted names in the reply; other
        // parameters are only logged.
        GetParameterValues gpv = new GetParameterValues(rq);
        Message m_gpvr = invoke(gpv);
        if (m_gpvr instanceof GetParameterValuesResponse) {
            GetParameterValuesResponse gpvr = (GetParameterValuesResponse) m_gpvr;
            List<ParameterValueStruct> parameterValueStructs = gpvr.getParameterValueStructs();
            for (ParameterValueStruct p : parameterValueStructs) {
                log.info("get {} : {}", p.getName(), p.getValue());
                if (p.getName().equals(webProtocol)) {
                    tunnel.setDeviceWebProtocol(p.getValue());
                } else if (p.getName().equals(webPort)) {
                    // parseInt throws NumberFormatException on a non-numeric port value.
                    tunnel.setDeviceWebPort(Integer.parseInt(p.getValue()));
                } else if (p.getName().equals(sport)) {
                    tunnel.setDeviceSshdPort(Integer.parseInt(p.getValue()));
                }
            }
        } else if (m_gpvr instanceof Fault) {
            Fault f = (Fault) m_gpvr;
            log.error("{} GetParameterValues {} response fault, code: {} {}, detail: {}", deviceKey, rq,
                    f.getFaultCode(), f.getFaultString(), f.getDetailFault());
        } else {
            log.error("{} GetParameterValues {} response is not expect.", deviceKey, rq);
        }
    }

    /**
     * Returns the device's uptime in seconds, -2 for a null value, or -3 when there is no usable
     * reply or the parameter is missing.
     */
    protected long getDeviceUptime() {
        log.debug("{} get device uptime", deviceKey);

        String ut = lastInform.getRoot() + ".DeviceInfo.UpTime";
        GetParameterValues gpv = new GetParameterValues(ut);
        Message m_gpvr = invoke(gpv);
        long uptime = -3;
        if (m_gpvr instanceof GetParameterValuesResponse) {
            GetParameterValuesResponse gpvr = (GetParameterValuesResponse) m_gpvr;
            List<ParameterValueStruct> parameterValueStructs = gpvr.getParameterValueStructs();
            for (ParameterValueStruct p : parameterValueStructs) {
                if (p.getName().equals(ut)) {
                    String uptimeStr = p.getValue();
                    uptime = (uptimeStr != null) ? Long.parseLong(uptimeStr) : -2;
                    break;
                }
            }
            // The readable form is logged even when uptime is still a negative sentinel.
            log.info("{} device uptime {} ({})", deviceKey, uptime, convertToReadableTime(uptime));
        } else if (m_gpvr instanceof Fault) {
            Fault f = (Fault) m_gpvr;
            log.error("{} GetParameterValues {} response fault, code: {} {}, detail: {}", deviceKey, ut,
                    f.getFaultCode(), f.getFaultString(), f.getDetailFault());
        } else {
            log.error("{} GetParameterValues {} response is not expect {}.", deviceKey, ut, m_gpvr);
        }
        return uptime;
    }

    /**
     * Same sentinels as getDeviceUptime; modifyTunnelRemainingTime only treats 0 as "expired on
     * the device".
     */
    protected long getTunnelRemainTime() {
        log.debug("{} get tunnel remainTime", deviceKey);

        String rt = lastInform.getRoot() + ".Yeastar.Tunnel.RemainTime";
        GetParameterValues gpv = new GetParameterValues(rt);
        Message m_gpvr = invoke(gpv);
        long remainTime = -3;
        if (m_gpvr instanceof GetParameterValuesResponse) {
            GetParameterValuesResponse gpvr = (GetParameterValuesResponse) m_gpvr;
            List<ParameterValueStruct> parameterValueStructs = gpvr.getParameterValueStructs();
            for (ParameterValueStruct p : parameterValueStructs) {
                if (p.getName().equals(rt)) {
                    String remainTimeStr = p.getValue();
                    remainTime = (remainTimeStr != null) ? Long.parseLong(p.getValue()) : -2;
                    break;
                }
            }
            log.info("{} device tunnel remainTime {} seconds(={} minutes)", deviceKey, remainTime, remainTime / 60);
        } else if (m_gpvr instanceof Fault) {
            Fault f = (Fault) m_gpvr;
            log.error("{} GetParameterValues {} response fault, code: {} {}, detail: {}", deviceKey, rt,
                    f.getFaultCode(), f.getFaultString(), f.getDetailFault());
        } else {
            log.error("{} GetParameterValues {} response is not expect.", deviceKey, rt);
        }
        return remainTime;
    }

    /**
     * 把秒转换成时间： 天，时，分，秒
     */
    private String convertToReadableTime(long uptime) {
        // 90061 s splits into 1 day, 1 h, 1 m and 1 s, giving "1 day(s), 01:01:01"; 59 s gives
        // "00:59", with hours omitted when zero.
        StringBuilder builder = new StringBuilder();
        long s = uptime % 60;
        long m = uptime / 60 % 60;
        long h = uptime / 60 / 60 % 24;
        // Days wrap at 365, so the day count never reaches 365.
        long d = uptime / 60 / 60 / 24 % 365;
        if (d > 0) {
            builder.append(d).append(" day(s), ");
        }
        if (h > 0) {
            builder.append(String.format("%02d:", h));
        }
        builder.append(String.format("%02d:%02d", m, s));
        return builder.toString();
    }

    /**
     * The session side calls this to get the next RPC to send to the device. It returns null if
     * none is queued within timeout seconds, and a TR069ServiceEnding when the session is done.
     */
    public synchronized Message receiveRequest(long timeout) {
        Message msg = null;
        try {
            msg = reqQueue.poll(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error(e.getMessage());
        }

        return msg;
    }

    /**
     * Hands the device's reply to the waiting invoke; a null message is dropped, and put blocks
     * while an earlier reply is still unread.
     */
    public synchronized void sendResponse(Message msg) {
        if (null != msg) {
            try {
                respQueue.put(msg);
            } catch (InterruptedException e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Performs one round trip: it queues msg, then waits for the matching reply. It returns null
     * when msg is null or no reply arrives within WAIT_TIMEOUT seconds, and callers treat null
     * like any unexpected reply.
     */
    protected Message invoke(Message msg) {
        Message msgr = null;

        if (null != msg) {
            try {
                // If the queue stays full for WAIT_TIMEOUT seconds, offer returns false and the
                // request is not queued; the poll below still waits its full timeout.
                reqQueue.offer(msg, Application.WAIT_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.error("{} offer invoke {} Event to reqQueue failed", deviceKey, msg.getId());
            }

            try {
                // Relies on the session side answering each request taken from reqQueue with
                // exactly one sendResponse, in order.
                msgr = respQueue.poll(Application.WAIT_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.error(e.getMessage());
            }
        }
        return msgr;
    }
}
