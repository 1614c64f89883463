/*
 * The two transport protocols, TCP and UDP.
 */
package transport;

public enum TransportType {
    TCP,
    UDP
}
