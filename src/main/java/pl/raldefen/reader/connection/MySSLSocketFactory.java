/*
 * Passes each method it overrides straight to one delegate factory, the https default taken when
 * the instance is built, so the cipher suite lists and every socket it returns are the delegate's
 * own.
 */
package pl.raldefen.reader.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of the app's https connections. Every socket comes from the platform's
 * default https factory, so the usual certificate and host checks apply.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * Read once in the constructor; a default installed later through
     * HttpsURLConnection.setDefaultSSLSocketFactory does not reach an instance that already
     * exists.
     */
    private final SSLSocketFactory delegate;

    public MySSLSocketFactory() {
        delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Overridden so that unconnected sockets also come from the delegate; SocketFactory's own
     * version of this overload throws SocketException.
     */
    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    /**
     * Layers TLS over an already connected socket; autoClose tells the delegate whether closing
     * the new socket also closes that one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
