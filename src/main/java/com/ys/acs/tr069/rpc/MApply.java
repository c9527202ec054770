/*
 * Parses an MApply body: each child of ApplyTaskList becomes an ApplyTaskStruct holding its
 * command key, a long finish time and an integer success value, added in arrival order.
 * configureBody adds nothing, so an outgoing MApply carries an empty body.
 */
package com.ys.acs.tr069.rpc;

import com.ys.acs.dao.domain.ApplyTaskStruct;
import com.ys.acs.tr069.MessageArgument;
import com.ys.acs.tr069.MessageBody;
import com.ys.acs.tr069.cwmp.ArgumentFactory;
import com.ys.acs.tr069.cwmp.CwmpMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @description MApply 请求
 */

public class MApply extends CwmpMessage {

    private static final long serialVersionUID = 7202338234676217961L;

    private List<ApplyTaskStruct> applyTaskList;

    public MApply() {
        super("MApply");
        this.applyTaskList = new ArrayList<>();
    }

    @Override
    protected void configureBody(MessageBody bodyPart, ArgumentFactory argumentFactory) {

    }

    @Override
    protected void configureParse(MessageBody messageBody) {
        MessageArgument argument = messageBody.getChild("ApplyTaskList");
        Iterator<MessageArgument> params = argument.childIterator();
        while (params.hasNext()) {
            MessageArgument param = params.next();
            MessageArgument commandKey = param.getChild("CommandKey");
            MessageArgument finishTime = param.getChild("FinishTime");
            // The element name "Successed" must match the incoming XML exactly.
            MessageArgument succeed = param.getChild("Successed");
            ApplyTaskStruct struct = new ApplyTaskStruct();
            struct.setCommandKey(commandKey.getValue());
            // Long.parseLong and Integer.parseInt throw NumberFormatException on non-numeric text,
            // which aborts the parse partway through the list.
            struct.setFinishTime(Long.parseLong(finishTime.getValue()));
            struct.setSuccessed(Integer.parseInt(succeed.getValue()));
            applyTaskList.add(struct);
        }
    }

    public List<ApplyTaskStruct> getApplyTaskList() {
        return applyTaskList;
    }

    /**
     * Replaces the whole list, including any tasks added by an earlier parse.
     */
    public void setApplyTaskList(List<ApplyTaskStruct> applyTaskList) {
        this.applyTaskList = applyTaskList;
    }
}
