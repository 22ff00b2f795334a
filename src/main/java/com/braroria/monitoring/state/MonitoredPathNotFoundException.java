/*
 * Thrown when no registered child matches a requested path; the request handler answers it with a
 * 404.
 */
package com.braroria.monitoring.state;

public class MonitoredPathNotFoundException extends Exception {
}
