/*
 * Runnable that logs a start message and then runs the static TransferService.handleExpireTask
 * cleanup on the calling thread.
 */
package com.ys.acs;

import com.ys.acs.web.service.TransferService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* handle expire task runnable */
public class ClearExpireFileTask implements Runnable {
    private static final Logger log = LoggerFactory
        .getLogger(ClearExpireFileTask.class);

    @Override
    public void run() {
        log.info(">>> Clean Expire Tunnel Task Started <<<");
        TransferService.handleExpireTask();
    }
}
