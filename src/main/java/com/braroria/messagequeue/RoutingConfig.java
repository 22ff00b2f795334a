package com.braroria.messagequeue;

public class RoutingConfig {

    /**
     * Polling delay in seconds
     */
    public final int poll_sec;

    /**
     * Destination port
     */
    public final int port;

    public RoutingConfig(int poll_sec, int port) {
        this.poll_sec = poll_sec;
        this.port = port;
    }

    public RoutingConfig() {
        // Defaults: poll every 600 seconds (10 minutes), destination port 443.
        this(600, 443); // 10 minutes, SSL port
    }
}
