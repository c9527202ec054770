/*
 * Declares persistence operations for file-transfer tasks, mostly keyed by device serial number.
 * They cover lookups filtered by action, stage and group, insertion, updates to stage and
 * credentials, and bulk handling of earlier pending upload tasks. The lookups declare
 * FinderException as a checked failure.
 */
package com.ys.acs.dao;

import com.ys.acs.dao.domain.TransFileTask;
import com.ys.acs.exception.FinderException;

import java.util.List;

public interface ITransFileTaskDao {

    List<TransFileTask> getTransFileTasks(String sn) throws FinderException;

    List<TransFileTask> getTransFileTasks(String sn, String action,
        String stage) throws FinderException;

    List<TransFileTask> getUploadTaskGroupList(String sn, String action,
        String stage, String group) throws FinderException;

    List<TransFileTask> getStageTaskList(String sn, String stage)
        throws FinderException;

    List<TransFileTask> getStageTaskList(String stage) throws FinderException;

    TransFileTask getTransFileTaskById(int id) throws FinderException;

    int insertTransFileTask(TransFileTask transFileTask);

    void updateTransFileTaskStage(TransFileTask transFileTask);

    void updateTransFileTaskPass(int taskId, String user, String pass);

    /**
     * Reports its outcome as a boolean, while the delete counterpart below returns nothing.
     */
    boolean updateAllPastPendingUploadTask(TransFileTask task);

    void deleteAllPastPendingUploadTask(TransFileTask task);

    /**
     * The boxed Long parameters accept null.
     */
    void updateTransFileTaskExpireStage(String task, Long curTime,
        Long diff);

}
