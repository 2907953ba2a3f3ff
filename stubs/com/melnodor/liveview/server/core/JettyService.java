// Stand-in for the server's web services API (the server is not here): it only logs what it is asked to do.
package com.melnodor.liveview.server.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyService {
    private static final JettyService SERVICE = new JettyService();
    private final Logger logger = LoggerFactory.getLogger(JettyService.class);

    public static JettyService getService() {
        return SERVICE;
    }

    public void start() {
        logger.info("web services API starting");
    }

    public void stop() {
        logger.info("web services API stopped");
    }

    public void setStateToStarted() {
        logger.info("web services API started");
    }
}
