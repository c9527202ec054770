/*
 * Serves a delivery file to a device over GET or POST, driven entirely by the sn, task_id, user
 * and pass request headers. The task is looked up through TransferService and its stored user and
 * pass are compared with the headers. Its file record then picks a base directory by file type.
 * The file is streamed only if its resolved path stays inside that directory; each failure after
 * the task is found marks the task failed with a reason, stores it, and replies with a JSON
 * failure using code 84001.
 */
package com.ys.acs.web.servlet;

import com.ys.acs.dao.domain.DeliveryFile;
import com.ys.acs.dao.domain.TransFileTask;
import com.ys.acs.exception.FinderException;
import com.ys.acs.web.service.TransferService;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download Servlet
 */
public class DownloadServlet extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(DownloadServlet.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Copy buffer size in bytes for streaming the file to the response.
	 */
	private final int ARBITRARY_SIZE = 2048;

	/**
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		log.debug("Download request: path={}, querystring={}, sess={}",
				request.getPathInfo(), request.getQueryString(),
				request.getSession(false));
		String sn = request.getHeader("sn");
		String taskId=request.getHeader("task_id");
		String user = request.getHeader("user");
		String pass = request.getHeader("pass");
		log.info("sn {}, task_id {}. user {}, pass {}",sn, taskId,user,"***");
		// Every header is logged, with the value of any header named pass, in any letter case,
		// masked.
		Enumeration<String> names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			String thisName = names.nextElement();
			String thisValue = request.getHeader(thisName);
			log.info("header: name {}. value {}", thisName,
					"pass".equalsIgnoreCase(thisName) ? "***" : thisValue);
		}
		// All four headers must be non-null and non-empty; otherwise nothing is looked up and a
		// parameter failure is returned.
		if(!StringUtils.isEmpty(sn)&& !StringUtils.isEmpty(taskId) && !StringUtils.isEmpty(user)&& !StringUtils.isEmpty(pass))
		{
			TransFileTask tft;
			try {
				tft = TransferService.getFileTaskById(Integer.parseInt(taskId));
			} catch (FinderException e) {
				String responseMsg = JsonMessageBuilder.failure(84001, "Invalid Task ID");
				log.error("download error: can not get task id {}",taskId);
				HttpMessageReply.JSON(response, responseMsg);
				return ;
			}
			log.info("task {}, sn {}, user {}, pass {}",tft.getTask(), tft.getSn(),tft.getUser(),"***");
			// Finish time is in whole seconds since the epoch. It and the terminable flag are set
			// on the task before the credentials are checked, so each failure branch that stores
			// the task records them too.
			long currentTime = System.currentTimeMillis()/1000;
			tft.setFinishTime(currentTime);
			tft.setTerminable("no");
		
			// Both comparisons are exact and case-sensitive, header value against stored task
			// value.
			if (pass.equals(tft.getPass())
					&& user.equals(tft.getUser())) {
				DeliveryFile df = null;
				try {
					df = TransferService.getDeliveryFile(tft.getFileId());
				} catch (FinderException e1) {
					log.error("can not find file {} in task {}",
							tft.getFileId(), e1.getMessage());
				}
				// df stays null both when the lookup throws and when it returns null, so both
				// cases end here.
				if (null == df) {
					tft.setStage("failed");
					tft.setReason("Invalid File ID");
					TransferService.updateTransFileTaskStage(tft);
					String responseMsg = JsonMessageBuilder.failure(
							84001, "Invalid File ID In Task");
					HttpMessageReply.JSON(response, responseMsg);
					return;
				}
				
				String baseDir;
				// Only these three file types map to a directory; any other value, compared
				// case-sensitively, fails the task.
				switch (df.getFileType()) {
				case "firmware":
					baseDir = TransferService.TRANSFER_DELIVER_FIRMWARE_DIR;
					break;
				case "config_file":
					baseDir = TransferService.TRANSFER_DELIVER_CONFIG_DIR;
					break;
				case "backup_file":
					baseDir = TransferService.TRANSFER_DELIVER_BACKUP_DIR;
					break;

				default:
					tft.setStage("failed");
					tft.setReason("Invalid File Type");
					TransferService.updateTransFileTaskStage(tft);
					String responseMsg = JsonMessageBuilder.failure(
							84001,
							"Invalid File Type In Task");
					HttpMessageReply.JSON(response, responseMsg);
					return;
				}

				// Plain string concatenation: no separator is inserted between the directory and
				// the stored file name.
				String filename = baseDir + df.getFileName();
				// A stored name such as ../x would otherwise resolve outside the chosen directory,
				// so this check runs before any header or byte is written.
				if (!isInsideDir(baseDir, filename)) {
					log.error("file {} of task {} is outside {}",
							df.getFileName(), taskId, baseDir);
					tft.setStage("failed");
					tft.setReason("Invalid File Name");
					TransferService.updateTransFileTaskStage(tft);
					String responseMsg = JsonMessageBuilder.failure(
							84001, "Invalid File Name In Task");
					HttpMessageReply.JSON(response, responseMsg);
					return;
				}

				// get the mimetype
				response.setContentType(getServletContext().getMimeType(filename));
				// modifies response
				response.setHeader("Content-Disposition","attachment;filename=" + df.getFileName());

				// force download
				OutputStream output;
				// Try-with-resources closes the input stream; the response output is closed
				// separately after the loop.
				try (InputStream input = new FileInputStream(filename)) {
					output = response.getOutputStream();
					byte[] buffer = new byte[ARBITRARY_SIZE];
					int numBytesRead;
				while ((numBytesRead = input.read(buffer)) > 0) {
					output.write(buffer, 0, numBytesRead);
					}
				}

				output.close();
			} 
			else {
				tft.setStage("failed");
				tft.setReason("Wrong username or password");
				TransferService.updateTransFileTaskStage(tft);
				log.error("can not get content type");
				String responseMsg = JsonMessageBuilder.failure(
						84001,
						"download error:user or pass invalid");
				HttpMessageReply.JSON(response, responseMsg);
				return;
			}
			
		} 
		else {
			String responseMsg = JsonMessageBuilder.failure(
					84001,
					"download error:lack of parameters");
			log.error("upload error:lack of sn or task_id or type");
			HttpMessageReply.JSON(response, responseMsg);
			return;
		}

	}

	/**
	 * Compares canonical paths, which resolves . and .. segments and, where the file system has
	 * them, symbolic links. A separator is appended to the base before the prefix test, so for
	 * base /srv/fw the target /srv/fw2/a is rejected while /srv/fw/a is accepted.
	 */
	private static boolean isInsideDir(String baseDir, String path)
			throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base
				: base + File.separator);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		processRequest(request, response);
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		processRequest(request, response);
	}

}
