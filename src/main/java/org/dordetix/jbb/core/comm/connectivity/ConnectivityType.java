/*
 * Names three connectivity implementations: Grizzly NIO, Grizzly HTTP and Jetty HTTP.
 */
package org.dordetix.jbb.core.comm.connectivity;

public enum ConnectivityType {
    NIO_GRIZZLY,
    HTTP_GRIZZLY,
    HTTP_JETTY
}
