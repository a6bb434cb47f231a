/*
 * A plain holder for one host address and port, filled from the connector's answer.
 */
package unnamed;

/**
 * One entry of the host list that api/connector answers ("ip" and "tcp"). TcpConnection tries the
 * entries in order.
 */
public class ConnectionInfo {
    public String ip;
    public int port;
}
