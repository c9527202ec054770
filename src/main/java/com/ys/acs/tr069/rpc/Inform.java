/*
 * Turns a received CWMP Inform body into typed data: the device identity, the list of event codes,
 * the retry count, the envelope limit, the current time, and every reported parameter, both as a
 * list and as a name-to-value map. configureParse fills all of this, and the lazy getters then
 * look up well-known parameters under the detected data-model root and cache the first non-null
 * answer. getParameter and the lazy getters read the map, which stays null until configureParse
 * has run, so parsing must come first. Building an outgoing Inform body always throws.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;
import com.ys.acs.tr069.struct.DeviceIdStruct;
import com.ys.acs.tr069.struct.EventStruct;
import com.ys.acs.tr069.struct.ParameterValueStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @description Inform 请求
 */
public class Inform extends CwmpMessage {

  private static final long serialVersionUID = 1L;

  /**
   * 表示基站第一次开机初始化建链，需要向ACS注册。
   */
  public static final String EVENT_BOOT_STRAP = "0 BOOTSTRAP";
  /**
   * 表示设备重启，如命令导致重启或者自动重启。
   */
  public static final String EVENT_BOOT = "1 BOOT";
  /**
   * 表示周期性的向ACS发送Inform 消息。
   */
  public static final String EVENT_PERIODIC = "2 PERIODIC";
  /**
   * isEvent compares these codes exactly with each received EventCode, so the numeric prefix and
   * the single space are part of the value.
   */
  public static final String EVENT_SCHEDULED = "3 SCHEDULED";
  public static final String EVENT_VALUE_CHANGE = "4 VALUE CHANGE";
  public static final String EVENT_KICKED = "5 KICKED";
  /**
   * 表示ACS发起的连接导致的建链。
   */
  public static final String EVENT_CONNECTION_REQUEST = "6 CONNECTION REQUEST";
  /**
   * 用于文件下载或上传完成后，通知ACS文件传送的状态
   */
  public static final String EVENT_TRANSFER_COMPLETE = "7 TRANSFER COMPLETE";

  /**
   * Set to "Device" or "InternetGatewayDevice" from the first parameter name with either prefix.
   * If no name matches it stays null, and the lazy lookups then build keys such as
   * "null.DeviceInfo.Uptime".
   */
  private String root;
  private String serialNumber;
  /**
   * This field and the others down to uptime are caches filled by their getters. A null lookup
   * result is not remembered, so the next call looks again.
   */
  private String url;
  private String mac;
  private String conReqUser;
  private String conReqPass;
  private String authCode;
  private String softwareVersion;
  private String hardwareVersion;
  private String partNumber;
  private String appVersion;
  private String uptime;

  private DeviceIdStruct deviceIdStruct;
  private final List<EventStruct> eventStructs;
  private final List<ParameterValueStruct> parameterValueStructs;
  /**
   * Rebuilt from parameterValueStructs after parsing. When a parameter name appears twice, the
   * later value replaces the earlier one.
   */
  private Map<String, String> parameterValuePairs;

  private int retryCount;
  /**
   * Holds 1 until configureParse replaces it with the MaxEnvelopes value from the body.
   */
  private int maxEnvelopes = 1;
  private String currentTime;

  public Inform() {
    super("Inform");
    this.eventStructs = new ArrayList<>();
    this.parameterValueStructs = new ArrayList<>();
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
    // Always throws, so Inform objects are only filled by parsing and never serialized through
    // this method.
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
    // Device identity and events are read first, then the scalar fields, then the parameter list.
    // Integer.parseInt throws NumberFormatException if RetryCount or MaxEnvelopes is not a decimal
    // integer.
    configureDeviceId(messageBody);
    configureEvent(messageBody);
    retryCount = Integer.parseInt(messageBody.getChild("RetryCount").getValue());
    maxEnvelopes = Integer.parseInt(messageBody.getChild("MaxEnvelopes").getValue());
    currentTime = messageBody.getChild("CurrentTime").getValue();
    configureParameterValueStruct(messageBody);
  }

  private void configureDeviceId(MessageArgument argument) {
    MessageArgument deviceArg = argument.getChild("DeviceId");
    // Manufacturer, OUI, ProductClass, SerialNumber, ProductID and OemID are dereferenced without
    // a null check, unlike MAC and ConfigProtocolVersion.
    String manufacturer = deviceArg.getChild("Manufacturer").getValue();
    String oui = deviceArg.getChild("OUI").getValue();
    String productClass = deviceArg.getChild("ProductClass").getValue();
    serialNumber = deviceArg.getChild("SerialNumber").getValue();
    // A missing MAC becomes "", but a missing ConfigProtocolVersion below becomes null, so callers
    // see two different empty values.
    mac = deviceArg.getChild("MAC") != null ? deviceArg.getChild("MAC").getValue() : "";
    String productId = deviceArg.getChild("ProductID").getValue();
    String oemId = deviceArg.getChild("OemID").getValue();
    String configVersion =
        deviceArg.getChild("ConfigProtocolVersion") != null
            ? deviceArg.getChild("ConfigProtocolVersion").getValue()
            : null;
    deviceIdStruct = new DeviceIdStruct();
    deviceIdStruct.setManufacturer(manufacturer);
    deviceIdStruct.setOUI(oui);
    deviceIdStruct.setProductClass(productClass);
    deviceIdStruct.setProductId(productId);
    deviceIdStruct.setOemId(oemId);
    deviceIdStruct.setSerialNumber(serialNumber);
    deviceIdStruct.setMac(mac);
    deviceIdStruct.setConfigVersion(configVersion);

  }

  private void configureEvent(MessageArgument argument) {
    MessageArgument eventArg = argument.getChild("Event");
    Iterator<MessageArgument> events = eventArg.childIterator();
    // Each child of Event becomes one EventStruct, kept in arrival order. A missing CommandKey is
    // stored as "".
    while (events.hasNext()) {
      MessageArgument event = events.next();
      String eventCode = event.getChild("EventCode").getValue();
      String commandKey =
          event.getChild("CommandKey") != null ? event.getChild("CommandKey").getValue() : "";
      EventStruct eventStruct = new EventStruct(eventCode, commandKey);
      eventStructs.add(eventStruct);
    }
  }

  private void configureParameterValueStruct(MessageArgument arg) {
    MessageArgument argument = arg.getChild("ParameterList");
    Iterator<MessageArgument> params = argument.childIterator();
    while (params.hasNext()) {
      MessageArgument param = params.next();
      MessageArgument name = param.getChild("Name");
      MessageArgument value = param.getChild("Value");
      // A parameter without a Value child is stored with "", while Name is required.
      ParameterValueStruct struct =
          new ParameterValueStruct(name.getValue(), value == null ? "" : value.getValue());
      parameterValueStructs.add(struct);
      // The root is fixed by the first name that matches. For example, if the first name is
      // "Device.DeviceInfo.Uptime" the root becomes "Device" and later names are not checked.
      if (this.root == null) {
        configureRootName(name.getValue());
      }
    }
    // The map is built only after the whole list has been read, so it holds every parameter.
    convertParameterStructToPairs();
  }

  public boolean isEvent(String event) {
    // Linear scan with case-sensitive equals; isEvent("1 BOOT") is true only if some received
    // EventCode is exactly "1 BOOT".
    for (EventStruct e : eventStructs) {
      if (e.getEventCode().equals(event)) {
        return true;
      }
    }
    return false;
  }

  public String getUrl() {
    if (url == null) {
      // ConnectionRequestURL is preferred; the UDP address is used only when that key is absent.
      String tmpUrl = parameterValuePairs.get(getRoot() + ".ManagementServer.ConnectionRequestURL");
      if (tmpUrl != null) {
        url = tmpUrl;
      } else {
        tmpUrl = parameterValuePairs.get(getRoot() + ".ManagementServer.UDPConnectionRequestAddress");
        if (tmpUrl != null) {
          // 未带端口时默认使用 80
          tmpUrl = (tmpUrl.indexOf(':') == -1) ? "udp://" + tmpUrl + ":80" : "udp://" + tmpUrl;
          url = tmpUrl;
        }
      }
    }
    // Null when neither key was reported. That result is not cached, so the next call looks again.
    return url;
  }

  public String getConReqUser() {
    if (conReqUser == null) {
      conReqUser = getParameter(getRoot() + ".ManagementServer.ConnectionRequestUsername");
    }
    return conReqUser;
  }

  public String getConReqPass() {
    if (conReqPass == null) {
      conReqPass = getParameter(getRoot() + ".ManagementServer.ConnectionRequestPassword");
    }
    return conReqPass;
  }

  public String getAuthCode() {
    if (authCode == null) {
      authCode = getParameter(getRoot() + ".ManagementServer.AuthCode");
    }
    return authCode;
  }

  public String getSoftwareVersion() {
    if (softwareVersion == null) {
      softwareVersion = getParameter(getRoot() + ".DeviceInfo.SoftwareVersion");
    }
    return softwareVersion;
  }

  public String getHardwareVersion() {
    if (hardwareVersion == null) {
      hardwareVersion = getParameter(getRoot() + ".DeviceInfo.HardwareVersion");
    }
    return hardwareVersion;
  }

  public String getPartNumber() {
    if (partNumber == null) {
      partNumber = getParameter(getRoot() + ".DeviceInfo.PartNumber");
    }
    return partNumber;
  }

  public String getAppVersion() {
    if (appVersion == null) {
      appVersion = getParameter(getRoot() + ".ManagementServer.Version");
    }
    return appVersion;
  }

  public String getUptime() {
    if (uptime == null) {
      uptime = getParameter(getRoot() + ".DeviceInfo.Uptime");
    }
    return uptime;
  }

  public String getParameter(String target) {
    // Exact key match on the full dotted name. Returns null for a name the device did not report.
    return parameterValuePairs.get(target);
  }

  private void configureRootName(String name) {
    if (name.startsWith("Device.")) {
      // Any other prefix leaves root null, so the next parameter in the list gets a chance to set
      // it.
      this.root = "Device";
    } else if (name.startsWith("InternetGatewayDevice.")) {
      this.root = "InternetGatewayDevice";
    }
  }

  private void convertParameterStructToPairs() {
    // Each call makes a fresh map, and a later entry with the same name overwrites an earlier one.
    parameterValuePairs = new HashMap<>();
    for (ParameterValueStruct pvs : parameterValueStructs) {
      parameterValuePairs.put(pvs.getName(), pvs.getValue());
    }
  }

  public String getRoot() {
    return root;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getMac() {
    return mac;
  }

  public DeviceIdStruct getDeviceIdStruct() {
    return deviceIdStruct;
  }

  public List<EventStruct> getEventStructs() {
    // Returns the internal list itself, so changes made through it alter this message.
    return eventStructs;
  }

  public List<ParameterValueStruct> getParameterValueStructs() {
    return parameterValueStructs;
  }

  public Map<String, String> getParameterValuePairs() {
    return parameterValuePairs;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public int getMaxEnvelopes() {
    return maxEnvelopes;
  }

  public String getCurrentTime() {
    return currentTime;
  }
}
