/*
 * Tracks file transfers between the ACS and devices as TransFileTask rows and moves them through
 * TR-069 TransferComplete and MApply exchanges. Periodic configuration uploads are created here in
 * STAGE_WAIT. TransferComplete is accepted only for a task in STAGE_START. A verified upload then
 * goes straight to STAGE_SUCCESS, while a download goes to STAGE_EXECUTING and gets its final
 * stage only when MApply reports how applying went. Each DAO call builds a fresh implementation
 * object, so the class keeps no state beyond its constant tables and the files under the fixed
 * /clouddata/myacs directories.
 */
package com.ys.acs.web.service;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ys.acs.dao.IDeliveryFileDao;
import com.ys.acs.dao.IDeviceConfigFileDao;
import com.ys.acs.dao.ITransFileTaskDao;
import com.ys.acs.dao.domain.ApplyTaskStruct;
import com.ys.acs.dao.domain.DeliveryFile;
import com.ys.acs.dao.domain.DeviceConfigFile;
import com.ys.acs.dao.domain.DeviceInfo;
import com.ys.acs.dao.domain.TransFileTask;
import com.ys.acs.dao.impl.DeliveryFileImpl;
import com.ys.acs.dao.impl.DeviceConfigFileImpl;
import com.ys.acs.dao.impl.TransFileTaskImpl;
import com.ys.acs.exception.FinderException;
import com.ys.acs.tr069.rpc.MApply;
import com.ys.acs.tr069.rpc.MApplyResponse;
import com.ys.acs.tr069.rpc.TransferComplete;
import com.ys.acs.tr069.rpc.TransferCompleteResponse;
import com.ys.config.Configuration;
import com.ys.util.MyFileUtils;
import com.ys.util.MyStringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferService {
	private static final Logger log = LoggerFactory.getLogger(TransferService.class);
	
	/**
	 * Serves both as the file id of upload tasks, which point at no delivery file, and as the
	 * status value that the failure and stopped replies pass to TransferCompleteResponse; the
	 * success replies pass 1 instead.
	 */
	public static final int FILE_UPLOAD = 0;
	public static final String TERMINABLE_EN = "yes";
	public static final String TERMINABLE_DIS = "no";
	
	public static final String TASK_DELIVERY_CONFIG = "delivery_configuration";
	public static final String TASK_DELIVERY_BACKUP = "delivery_backup";
	public static final String TASK_DELIVERY_FIRMWARE = "delivery_upgrade_file";
	public static final String TASK_UPLOAD_CONFIG = "upload_configuration";
	public static final String TASK_UPLOAD_CONFIG_PERIOD = "upload_configuration_period";
	
	public static final String FILE_TYPE_FIRMWARE = "firmware";
	public static final String FILE_TYPE_CONFIG_FILE = "config_file";
	public static final String FILE_TYPE_BACKUP_FILE = "backup_file";
	
	public static final String FORCE_UPDATE_NO = "no";

	/**
	 * These are TR-069 FileType strings, in which the leading digit is the standard's type number,
	 * so a vendor configuration file has one number for upload and another for download.
	 */
	public static final String RPC_UPLOAD_CONFIG_FILE = "1 Vendor Configuration File";
	public static final Map<String, String> uploadTypeMap;
	public static final String RPC_DOWNLOAD_FIRMWARE = "1 Firmware Upgrade Image";
	public static final String RPC_DOWNLOAD_CONFIG_FILE = "3 Vendor Configuration File";
	public static final String RPC_DOWNLOAD_BACKUP_FILE = "4 Vendor Backup Package";
	public static final Map<String, String> downloadTypeMap;

	/**
	 * Maps a task name to the FileType used in its RPC. The one-off and the periodic configuration
	 * upload share one upload type, and a task name missing from the map gives null from
	 * getRpcFileType.
	 */
	public static final Map<String, String> taskTypeMap;
	static {
		uploadTypeMap = new HashMap<>();
		uploadTypeMap.put(FILE_TYPE_CONFIG_FILE, RPC_UPLOAD_CONFIG_FILE);
		
		downloadTypeMap = new HashMap<>();
		downloadTypeMap.put(FILE_TYPE_CONFIG_FILE, RPC_DOWNLOAD_CONFIG_FILE);
		downloadTypeMap.put(FILE_TYPE_BACKUP_FILE, RPC_DOWNLOAD_BACKUP_FILE);
		downloadTypeMap.put(FILE_TYPE_FIRMWARE, RPC_DOWNLOAD_FIRMWARE);

		taskTypeMap = new HashMap<>();
		taskTypeMap.put(TASK_DELIVERY_CONFIG, RPC_DOWNLOAD_CONFIG_FILE);
		taskTypeMap.put(TASK_DELIVERY_BACKUP, RPC_DOWNLOAD_BACKUP_FILE);
		taskTypeMap.put(TASK_DELIVERY_FIRMWARE, RPC_DOWNLOAD_FIRMWARE);
		taskTypeMap.put(TASK_UPLOAD_CONFIG, RPC_UPLOAD_CONFIG_FILE);
		taskTypeMap.put(TASK_UPLOAD_CONFIG_PERIOD, RPC_UPLOAD_CONFIG_FILE);
	}

	public static final String STAGE_WAIT = "wait_start";
	public static final String STAGE_START = "start_trans";
	public static final String STAGE_STOP = "stopped";
	public static final String STAGE_EXECUTING = "executing";
	public static final String STAGE_SUCCESS = "successed";
	public static final String STAGE_FAILED = "failed";
	public static final String ACTION_UPLOAD = "upload";
	public static final String ACTION_DOWNLOAD = "download";

	/**
	 * Uploads land in upload_file/configure under the task id and, once verified, are moved to
	 * device_file/configure under the device serial.
	 */
	public static final String TRANSFER_DELIVER_FILE_DIR = "/clouddata/myacs/delivery_file/";
	public static final String TRANSFER_DELIVER_CONFIG_DIR = "/clouddata/myacs/delivery_file/configure/";
	public static final String TRANSFER_DELIVER_BACKUP_DIR = "/clouddata/myacs/delivery_file/backup/";
	public static final String TRANSFER_DELIVER_FIRMWARE_DIR = "/clouddata/myacs/delivery_file/firmware/";
	public static final String TRANSFER_UPLOAD_FILE_DIR = "/clouddata/myacs/upload_file/";
	public static final String TRANSFER_UPLOAD_CONFIG_DIR = "/clouddata/myacs/upload_file/configure/";
	public static final String TRANSFER_DEVICE_FILE_DIR = "/clouddata/myacs/device_file/";
	public static final String TRANSFER_DEVICE_CONFIG_FILE_DIR = "/clouddata/myacs/device_file/configure/";
	
	
	/**
	 * Counted in seconds and compared with the epoch-second update time of a device's stored
	 * configuration; the expiry limits below are also in seconds and are handed to the DAO by
	 * handleExpireTask.
	 */
	private static final int UPLOAD_PERIOD = 1800; // 30 minutes
	public static final Long FIRMWARE_EXPIRE = 3600L; // 60 * 60 S
	
	public static final Long CONFIG_EXPIRE = 3600L; // 60 * 60 S  
	public static final Long BACKUP_EXPIRE = 3600L; // 60 * 60 S
	
	
	/**
	 * Files.createDirectories also creates missing parents and does not fail when a directory
	 * already exists, so this can run on every start; an IOException goes to the caller.
	 */
	public static void initTransferDir() throws IOException {
		Files.createDirectories(Paths.get(TRANSFER_DELIVER_CONFIG_DIR));
		Files.createDirectories(Paths.get(TRANSFER_DELIVER_BACKUP_DIR));
		Files.createDirectories(Paths.get(TRANSFER_DELIVER_FIRMWARE_DIR));
		Files.createDirectories(Paths.get(TRANSFER_UPLOAD_CONFIG_DIR));
		Files.createDirectories(Paths.get(TRANSFER_DEVICE_CONFIG_FILE_DIR));
	}
	
	public static String getRpcFileType(String task) {
		return taskTypeMap.get(task);
	}
	
	public static String getUploadUrl() {
		return "https://" + Configuration.getServerIP() + ":8443/upload";
	}
	
	public static String getDownloadUrl() {
		return "https://" + Configuration.getServerIP() + ":8443/download";
	}
	
	public static DeviceConfigFile getDeviceConfigFile(String sn) throws FinderException {
		IDeviceConfigFileDao deliveryFileDao = new DeviceConfigFileImpl();
		return deliveryFileDao.getDeviceConfigFile(sn);
	}
	
	public static DeliveryFile getDeliveryFile(int fileId) throws FinderException {
		IDeliveryFileDao deliveryFileDao = new DeliveryFileImpl();
		return deliveryFileDao.getDeliveryFile(fileId);
	}

	/**
	 * Returns true whenever the server copy cannot be taken as fresh: lookup error, no record, a
	 * non-positive update time, an update more than UPLOAD_PERIOD seconds old or in the future, an
	 * unusable serial, or a missing file. For example, an update time of 1000 at a current time of
	 * 2900 gives a difference of 1900, which exceeds 1800, so a new upload is needed.
	 */
	public static boolean isNeedUploadConfig(String sn) {
		DeviceConfigFile df;
		try {
			df = getDeviceConfigFile(sn);
		} catch (FinderException e) {
			log.error("find device {} config file failed.", sn, e);
			return true;
		}
		if (df == null || df.getUpdateTime() <= 0) {
			log.error("device {} config file not existed", sn);
			return true;
		}
		long currentTime = System.currentTimeMillis() / 1000; // seconds
		long diffTime = currentTime - df.getUpdateTime();
		if (diffTime > UPLOAD_PERIOD || diffTime < 0) {
			log.debug("device {} config diff time is {}", sn, diffTime);
			return true;
		}

		String filePath = TransferService.getUploadFilePath(sn, TransferService.RPC_UPLOAD_CONFIG_FILE);
		if (filePath == null) {
			log.error("device {} config file path is invalid", sn);
			return true;
		}
		File file = new File(filePath);
		return !file.exists();
	}

	public static TransFileTask getFileTaskById(int taskId) throws FinderException {
		ITransFileTaskDao tftDao = new TransFileTaskImpl();
		return tftDao.getTransFileTaskById(taskId);
	}

	public static List<TransFileTask> getDownloadTaskList(String sn, String stage) throws FinderException {
		ITransFileTaskDao tftDao = new TransFileTaskImpl();
		return tftDao.getTransFileTasks(sn, ACTION_DOWNLOAD, stage);
	}
	
	public static List<TransFileTask> getUploadTaskList(String sn, String stage) throws FinderException {
		ITransFileTaskDao tftDao = new TransFileTaskImpl();
		return tftDao.getTransFileTasks(sn, ACTION_UPLOAD, stage);
	}
	
	public static List<TransFileTask> getUploadTaskGroupList(String sn, String stage, String group) throws FinderException {
		ITransFileTaskDao tftDao = new TransFileTaskImpl();
		return tftDao.getUploadTaskGroupList(sn, ACTION_UPLOAD, stage, group);
	}

	/**
	 * Stores a cancellable periodic configuration upload task that waits to start and carries
	 * 16-character random upload credentials; its create and finish times start equal. The id
	 * returned by the insert is copied onto the object so callers can use it as the command key.
	 */
	public static TransFileTask deployUploadConfigTask(String sn) {
		long currentTime = System.currentTimeMillis() / 1000; // seconds
		ITransFileTaskDao tftDao = new TransFileTaskImpl();
		
		TransFileTask tft = new TransFileTask();
		tft.setFileId(FILE_UPLOAD);
		tft.setAction(ACTION_UPLOAD);
		tft.setTask(TASK_UPLOAD_CONFIG_PERIOD);
		tft.setTaskCommander(0L);
		tft.setTerminable(TERMINABLE_EN);
		tft.setCreateTime(currentTime);
		tft.setFinishTime(currentTime);
		tft.setStage(TransferService.STAGE_WAIT);
		tft.setUser(MyStringUtil.generateRandomString(16));
		tft.setPass(MyStringUtil.generateRandomString(16));
		tft.setSn(sn);
		
		int taskId = tftDao.insertTransFileTask(tft);
		tft.setTaskId(taskId);
		
		return tft;
	}
	
	public static void updateTransFileTaskStage(TransFileTask tft) {
		ITransFileTaskDao tftDao = new TransFileTaskImpl();
		tftDao.updateTransFileTaskStage(tft);
	}
	
	/**
	 * Returns a path only for the configuration upload type and only when the resolved file stays
	 * inside the device config directory. For instance, serial "../x" normalizes to
	 * /clouddata/myacs/device_file/x.conf, which lies outside that directory, so the result is
	 * null.
	 */
	public static String getUploadFilePath(String sn, String type) {
		String path = null;
		if (RPC_UPLOAD_CONFIG_FILE.equals(type)) {
			Path base = Paths.get(TransferService.TRANSFER_DEVICE_CONFIG_FILE_DIR).toAbsolutePath().normalize();
			Path candidate = base.resolve(sn + ".conf").normalize();
			if (candidate.startsWith(base) && !candidate.equals(base)) {
				path = candidate.toString();
			}
		}
		return path;
	}
	
	/**
	 * This is the staging path for a task's upload, named by the numeric task id; any type other
	 * than the configuration upload gives null.
	 */
	public static String getUploadFilePath(int taskId, String type) {
		String path = null;
		if (RPC_UPLOAD_CONFIG_FILE.equals(type)) {
			path = TransferService.TRANSFER_UPLOAD_CONFIG_DIR + taskId + ".conf";
		}
		return path;
	}
	
	/**
	 * Records the device's configuration as refreshed at the given epoch second, with forced
	 * updating set to "no", through the DAO's replace call.
	 */
	public static void uploadDeviceFileConfig(String sn, long currentTime) {
		DeviceConfigFile dcf = new DeviceConfigFile();
		IDeviceConfigFileDao dcfDao = new DeviceConfigFileImpl();
		
		dcf.setSn(sn);
		dcf.setUpdateTime(currentTime);
		dcf.setForceUpdating(FORCE_UPDATE_NO);
		dcfDao.replaceDeviceConfigFile(dcf);
	}
	
	public static void deleteAllPastUploadTask(TransFileTask tft) {
		ITransFileTaskDao tftDao = new TransFileTaskImpl();
		tftDao.deleteAllPastPendingUploadTask(tft);
	}
	
	public static void updateTransFileTaskPass(int taskId, String user, String pass) {
		ITransFileTaskDao tftDao = new TransFileTaskImpl();
		tftDao.updateTransFileTaskPass(taskId, user, pass);
	}
	
	/**
	 * Sets the failed stage and reason on the caller's own task object and persists them, then
	 * answers with status FILE_UPLOAD.
	 */
	private static TransferCompleteResponse respTCFailure(TransferComplete tc, TransFileTask tft, String reason) {
		TransferCompleteResponse response = new TransferCompleteResponse(tc.getCommandKey(), FILE_UPLOAD, tft.getAction(), 
				TransferService.getRpcFileType(tft.getTask()));
		tft.setStage(STAGE_FAILED);
		tft.setReason(reason);
		TransferService.updateTransFileTaskStage(tft);
		return response;
	}
	
	/**
	 * Gives the same status as a failure but leaves the stored task untouched, so a stop made by
	 * the user is kept.
	 */
	private static TransferCompleteResponse respTCStopped(TransferComplete tc, TransFileTask tft) {
		return new TransferCompleteResponse(tc.getCommandKey(), FILE_UPLOAD, tft.getAction(), 
				TransferService.getRpcFileType(tft.getTask()));
	}
	
	/**
	 * Answers with status 1 and stores STAGE_EXECUTING. handleTransComplete uses this for every
	 * action except upload, and for downloads handleMApply later sets the final stage.
	 */
	private static TransferCompleteResponse respTCSuccess(TransferComplete tc, TransFileTask tft) {
		TransferCompleteResponse response = new TransferCompleteResponse(tc.getCommandKey(), 1, tft.getAction(), 
				TransferService.getRpcFileType(tft.getTask()));
		tft.setStage(TransferService.STAGE_EXECUTING);
		TransferService.updateTransFileTaskStage(tft);
		return response;
	}
	
	/**
	 * Used for uploads, whose success stage is already saved; writing STAGE_EXECUTING here would
	 * overwrite it.
	 */
	private static TransferCompleteResponse respTCSuccessWithoutUpdate(TransferComplete tc, TransFileTask tft) {
		return new TransferCompleteResponse(tc.getCommandKey(), 1, tft.getAction(), 
				TransferService.getRpcFileType(tft.getTask()));
	}
	
	/**
	 * 文件上传或下载结束，更新任务，返回
	 * @param tc
	 * @return
	 */
	public static TransferCompleteResponse handleTransComplete(TransferComplete tc) {
		// This fallback reply has status 0 and no action or file type. It is returned when the
		// command key does not lead to a task.
		TransferCompleteResponse response = new TransferCompleteResponse(tc.getCommandKey(), 0);

		String md5 = tc.getMd5sum();
		String fc = tc.getFaultCode();
		String fs = tc.getFaultString();
		
		log.info("handling [TransComplete], md5 {}", md5);
		TransFileTask tft;
		try {
			// The command key carries the task id; one that is not an int gets the default response.
			tft = TransferService.getFileTaskById(Integer.parseInt(tc.getCommandKey()));
		} catch (FinderException | NumberFormatException e) {
			 log.error("transfer complete: can not find {} transfer task", tc.getCommandKey());
			return response;
		}

		log.info("=-------------- fc {}. fs {} .============", fc, fs);
		// Any fault code other than empty or "0" fails the task with the device's fault string,
		// even a stopped task, because this check runs before the stage checks.
		if (!StringUtils.isEmpty(fc) && !fc.equals("0")) {
			return respTCFailure(tc, tft, fs);
		}

		if (tft.getStage().equals(STAGE_STOP)) {
			log.info("the file task {} is stopped by user", tft.getTask());
			return respTCStopped(tc, tft);
		}
		
		// 如果任务不处于 开始传输 阶段
		if (!tft.getStage().equals(STAGE_START)) {
			log.info("the file task {} is stage {}", tft.getTask(), tft.getStage());
			return respTCFailure(tc, tft, "invalid stage");
		}
		
		// Finish time and the non-terminable flag are set only on tasks that passed the checks
		// above; they reach storage with whichever stage update follows.
		long currentTime = System.currentTimeMillis() / 1000;
		tft.setFinishTime(currentTime);
		tft.setTerminable(TERMINABLE_DIS);

		if (tft.getAction().equals(TransferService.ACTION_UPLOAD)) {
			String acsMd5 = null;
			// The device uploaded to a file named by the task id. Its MD5 is computed on the
			// server and must equal the reported sum exactly, so letter case matters.
			String taskConfig = TransferService.getUploadFilePath(tft.getTaskId(), TransferService.getRpcFileType(tft.getTask()));
			try {
				acsMd5 = MyFileUtils.md5File(taskConfig);
			} catch (IOException e) {
				log.error("can not get acsMd5", e);
			}
			
			if (StringUtils.isEmpty(acsMd5)) {
				log.error("acsMd5 is empty");
				return respTCFailure(tc, tft, "Can not Get File MD5");
			}
			
			if (StringUtils.isEmpty(md5) || !md5.equals(acsMd5)) {
				log.error("Incorrect MD5Sum!");
				return respTCFailure(tc, tft, "Incorrect MD5Sum");
			}

			// After verification the staged file is moved over the device's previous copy, so only
			// the newest verified configuration is kept. If the move fails, the staged file stays
			// where it is and the task fails.
			String dstFile = TransferService.getUploadFilePath(tft.getSn(), TransferService.getRpcFileType(tft.getTask()));
			if (dstFile == null) {
				log.error("invalid destination path for device {}", tft.getSn());
				return respTCFailure(tc, tft, "Copy Files Error");
			}
			try {
				Path srcPath = Paths.get(taskConfig);
				Path dstPath = Paths.get(dstFile);
				Files.move(srcPath, dstPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				log.error("copyFiles error", e);
				return respTCFailure(tc, tft, "Copy Files Error");
			}
			
			// The order is: device record first, then the task's success stage, then removal of
			// older pending upload tasks, which the DAO selects using this task.
			TransferService.uploadDeviceFileConfig(tft.getSn(), tft.getFinishTime());
			tft.setStage(TransferService.STAGE_SUCCESS);
			tft.setReason("");
			TransferService.updateTransFileTaskStage(tft);

			TransferService.deleteAllPastUploadTask(tft);
			return respTCSuccessWithoutUpdate(tc, tft);
		}
		
		if (tft.getAction().equals(TransferService.ACTION_DOWNLOAD)) {
			DeliveryFile df = null;
			try {
				df = TransferService.getDeliveryFile(tft.getFileId());
			} catch (FinderException e) {
				log.error("can not find DeliverFile {}", tft.getFileId());
			}
			
			if (null == df) {
				log.error("can not find DeliverFile in TransferComplete");
				return respTCFailure(tc, tft, "can not find DeliverFile in TransferComplete");
			}
			
			// A download is checked against the MD5 stored with its delivery file. A missing
			// delivery file or an empty reported sum fails the task.
			if (StringUtils.isEmpty(md5) || !df.getMd5().equals(md5)) {
				log.error("incorrect MD5 checkSum!");
				return respTCFailure(tc, tft, "incorrect MD5 checkSum");
			}
			
			// 这里基本校验完毕，将TransferComplete成功回响应，后续结果根据ApplyComplete的中的情况更新状态
		}
		
		return respTCSuccess(tc, tft);
	}
	
	/**
	 * Handles each applied task on its own. An unparsable or unknown command key, a missing
	 * delivery file or a missing device skips that task without a write, so its stored stage stays
	 * unchanged. A success flag of 0 fails the task at once; otherwise the stage depends on the
	 * task type. The reply is always empty.
	 */
	public static MApplyResponse handleMApply(MApply mapply) {
		DeliveryFile df = null;
		long currentTime = System.currentTimeMillis() / 1000;
		List<ApplyTaskStruct> applyTaskList = mapply.getApplyTaskList();
		for (ApplyTaskStruct app: applyTaskList) {
			log.info("--------apply tft {}, {}, {} ------", 
					app.getCommandKey(), app.getFinishTime(), app.getSuccessed());
			
			TransFileTask tft;
			try {
				tft = TransferService.getFileTaskById(Integer.parseInt(app.getCommandKey()));
			} catch (FinderException | NumberFormatException e) {
				 log.error("can not find task {} for apply finish", app.getCommandKey());
				continue;
			}
			
			tft.setFinishTime(currentTime);
			tft.setTerminable(TERMINABLE_DIS);
			if (app.getSuccessed() == 0) {
				tft.setStage(TransferService.STAGE_FAILED);
				tft.setReason("device failed when applying");
				TransferService.updateTransFileTaskStage(tft);
				continue;
			} 
			
			try {
				df = TransferService.getDeliveryFile(tft.getFileId());
			} catch (FinderException e) {
				log.error("can not get delivery file {}", tft.getFileId());
				df = null;
			}
			if (df == null) {
				log.error("can not get Delivery file {}", tft.getFileId());
				continue;
			}
			
			DeviceInfo di;
			try {
				di = DeviceService.findDevice(tft.getSn());
			} catch (FinderException e) {
				log.error("can not find deviceInfo {}", tft.getSn());
				continue;
			}
			if (di == null) {
				log.error("can not find deviceInfo {}", tft.getSn());
				continue;
			}
				
			switch (tft.getTask()) {
			case TASK_DELIVERY_FIRMWARE:
				// The delivery file's expect field is JSON, with upload_ver as the target version
				// and current_ver as the version before. Success means the device now reports
				// firmware that matches upload_ver; an empty entry only changes the failure
				// reason.
				JSONObject obj = JSON.parseObject(df.getExpect());
				String expectedFirmware, lastFirmware;
				expectedFirmware = obj.getString("upload_ver");
				lastFirmware = obj.getString("current_ver");
				
				if (isSameVersion(di.getFirmware(), expectedFirmware)) {
					log.info("=== {} successfully upgrade", df.getExpect());
					tft.setStage(TransferService.STAGE_SUCCESS);
				} else {
					log.error("=== {} failed upgrade, now is {} ===", df.getExpect(), di.getFirmware());
					tft.setStage(TransferService.STAGE_FAILED);
					if (StringUtils.isEmpty(expectedFirmware) || StringUtils.isEmpty(lastFirmware)) {
						tft.setReason("expected firmware is confused");
					} else {
						tft.setReason("the device's firmware is not in conformity with expectations");
					}
				}
				break;
			case TASK_DELIVERY_CONFIG:
			case TASK_DELIVERY_BACKUP:
				tft.setStage(TransferService.STAGE_SUCCESS);
				break;
			default:
				tft.setStage(TransferService.STAGE_FAILED);
				tft.setReason("unknown task");
				break;
			}

			TransferService.updateTransFileTaskStage(tft);	
		}
		
		return new MApplyResponse();
	}

	public static boolean isSameVersion(String current, String target) {
		if (current == null || target == null) {
			return false; // if device's firmware or target is missing, the device is upgrade failed.
		}
		String[] currentSplit = current.split("\\.");
		String[] targetSplit = target.split("\\.");
		if (currentSplit.length != targetSplit.length || currentSplit.length < 4) {
			return false; 
		} else {
			if (!StringUtils.equals(currentSplit[0], targetSplit[0])) {
				return false;
			}
			if (!StringUtils.equals(currentSplit[1], targetSplit[1])) {
				return false;
			}
			if (!StringUtils.equals(currentSplit[3], targetSplit[3])) {
				return false;
			}
		}
		return true;
	}
	
    /**
     * Passes the DAO each task type with the current epoch second and that type's limit. Both
     * configuration uploads and configuration delivery share CONFIG_EXPIRE.
     */
    public static void handleExpireTask() {
		long currentTime = System.currentTimeMillis() / 1000;
    	ITransFileTaskDao tftDao = new TransFileTaskImpl();
    	tftDao.updateTransFileTaskExpireStage(TASK_UPLOAD_CONFIG, currentTime, CONFIG_EXPIRE);
    	tftDao.updateTransFileTaskExpireStage(TASK_UPLOAD_CONFIG_PERIOD, currentTime, CONFIG_EXPIRE);
    	tftDao.updateTransFileTaskExpireStage(TASK_DELIVERY_CONFIG, currentTime, CONFIG_EXPIRE);
    	tftDao.updateTransFileTaskExpireStage(TASK_DELIVERY_BACKUP, currentTime, BACKUP_EXPIRE);
    	tftDao.updateTransFileTaskExpireStage(TASK_DELIVERY_FIRMWARE, currentTime, FIRMWARE_EXPIRE);
    }
}
