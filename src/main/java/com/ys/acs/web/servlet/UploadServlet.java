/*
 * Takes a device's upload body over PUT or POST and writes it to the upload path of the task named
 * in its headers. processRequest first requires all four headers, then loads the task through
 * TransferService, then compares the user and pass headers with the task's stored credentials and
 * the task's file type with the known upload types. A missing header or an unknown task id gets a
 * JSON failure with code 84001 and leaves the task untouched. A wrong credential or an unknown
 * file type also marks the task failed with a reason before replying.
 */
package com.ys.acs.web.servlet;

import com.ys.acs.dao.domain.TransFileTask;
import com.ys.acs.exception.FinderException;
import com.ys.acs.web.service.TransferService;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upload Servlet: the device puts the file of an upload task here, with the same headers (sn,
 * task_id, user, pass) that DownloadServlet checks. The body is kept at the task's upload path
 * until TransferComplete checks its MD5.
 */
public class UploadServlet extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(UploadServlet.class);

	private static final long serialVersionUID = 1L;

	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String sn = request.getHeader("sn");
		String taskId = request.getHeader("task_id");
		String user = request.getHeader("user");
		String pass = request.getHeader("pass");
		// The password is always logged as a mask, never as received.
		log.info("upload sn {}, task_id {}. user {}, pass {}", sn, taskId, user, "***");
		if (StringUtils.isEmpty(sn) || StringUtils.isEmpty(taskId) || StringUtils.isEmpty(user)
				|| StringUtils.isEmpty(pass)) {
			log.error("upload error:lack of sn or task_id or type");
			HttpMessageReply.JSON(response, JsonMessageBuilder.failure(84001, "upload error:lack of parameters"));
			return;
		}

		TransFileTask tft;
		try {
			tft = TransferService.getFileTaskById(Integer.parseInt(taskId));
		} catch (FinderException e) {
			log.error("upload error: can not get task id {}", taskId);
			HttpMessageReply.JSON(response, JsonMessageBuilder.failure(84001, "Invalid Task ID"));
			return;
		}
		// Finish time is in epoch seconds. Only the failure branch below writes these two settings
		// back through updateTransFileTaskStage.
		tft.setFinishTime(System.currentTimeMillis() / 1000);
		tft.setTerminable("no");

		// A null path means the task's file type has no upload location; it is turned into the
		// "Invalid File Type" failure below.
		String path = TransferService.getUploadFilePath(tft.getTaskId(), TransferService.getRpcFileType(tft.getTask()));
		String reason = null;
		String responseMsg = null;
		// Credentials are checked before the path, so a wrong password is reported even when the
		// file type is also invalid.
		if (!pass.equals(tft.getPass()) || !user.equals(tft.getUser())) {
			reason = "Wrong username or password";
			responseMsg = "upload error:user or pass invalid";
		} else if (path == null) {
			reason = "Invalid File Type";
			responseMsg = "Invalid File Type In Task";
		}
		if (reason != null) {
			tft.setStage("failed");
			tft.setReason(reason);
			TransferService.updateTransFileTaskStage(tft);
			HttpMessageReply.JSON(response, JsonMessageBuilder.failure(84001, responseMsg));
			return;
		}

		try (InputStream in = request.getInputStream()) {
			// REPLACE_EXISTING makes a repeated upload for the same task overwrite the earlier
			// file. A successful upload writes no reply body.
			long size = Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
			log.info("task {} of {} uploaded {} bytes to {}", taskId, sn, size, path);
		}
	}

	/**
	 * PUT and POST are handled the same way.
	 */
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		processRequest(request, response);
	}
}
