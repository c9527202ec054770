/*
 * Reads a device's X_Yeastar_GetAlarmResponse into alarm entries, one for each child of the
 * AlarmMessage element.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.dao.domain.AlarmMessageStruct;
import com.ys.acs.tr069.MessageArgument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

/**
 * @description X_Yeastar_GetAlarmResponse 响应: an AlarmMessage list whose items hold EventId,
 * HappenTime and Params
 */
public class X_Yeastar_GetAlarmResponse extends CwmpMessage {
  private static final long serialVersionUID = 1L;

  /**
   * Filled in document order and returned as this same list.
   */
  private final List<AlarmMessageStruct> alarmMessage = new ArrayList<>();

  public X_Yeastar_GetAlarmResponse() {
    super("X_Yeastar_GetAlarmResponse");
  }

  @Override
  protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {
  }

  @Override
  protected void configureParse(MessageBody messageBody) {
    MessageArgument list = messageBody.getChild("AlarmMessage");
    // A missing AlarmMessage element gives an empty alarm list instead of an exception.
    Iterator<MessageArgument> items = list == null ? new ArrayList<MessageArgument>().iterator() : list.childIterator();
    while (items.hasNext()) {
      MessageArgument item = items.next();
      alarmMessage.add(new AlarmMessageStruct(valueOf(item, "EventId"), valueOf(item, "HappenTime"),
          valueOf(item, "Params")));
    }
  }

  /**
   * Returns null for a missing child, so any of an entry's three fields may be null.
   */
  private static String valueOf(MessageArgument item, String name) {
    MessageArgument child = item.getChild(name);
    return child == null ? null : child.getValue();
  }

  public List<AlarmMessageStruct> getAlarmMessage() {
    return alarmMessage;
  }
}
