/*
 * Jetty socket connector that accepts plain connections and can switch any of them to TLS in
 * place, serving later requests on that socket encrypted. accept hands each socket to an
 * SslProxyConnection run on the thread pool, whose loop calls startSSLHandshake before every
 * handle(). A request handler marks its connection with setNeedSSLHandshake(true); on the next
 * loop pass the socket is wrapped in a server-mode SSL socket built from the configured keystore,
 * the streams and HttpConnection are replaced, and customize then labels further requests https.
 * The connector's _connections set is shared by all worker threads and guarded by locking on it.
 */
package eu.dalderex.security.shibboleth.shibproxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.io.Buffer;
import org.mortbay.io.EndPoint;
import org.mortbay.jetty.EofException;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.HttpException;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.bio.SocketConnector;

public class SSLProxySocketConnector extends SocketConnector
{
    private static final Log logger = LogFactory.getLog(SSLProxySocketConnector.class);

    
    /**
     * Read again on every handshake; the one password unlocks both the store and its key.
     */
    private final String keystoreFile;
    private final String keystorePassword;
    private final String keystoreType;

    public SSLProxySocketConnector(String keystoreFile, String keystorePassword, String keystoreType)
    {
        this.keystoreFile = keystoreFile;
        this.keystorePassword = keystorePassword;
        this.keystoreType = keystoreType;
    }

    /**
     * Blocks for one client, applies the connector's socket options through configure, then gives
     * the socket to a new SslProxyConnection on the thread pool so this acceptor returns at once
     * to accepting.
     */
    @Override
    public void accept(int acceptorID) throws IOException, InterruptedException
    {
        LogUtils.trace(logger, "In "+getClass().getName()+".accept()");
        
        Socket socket = _serverSocket.accept();
        configure(socket);
        
        SslProxyConnection connection=new SslProxyConnection(socket);
        connection.dispatch();
    }

  
    /**
     * Called by Jetty for each request; the cast relies on accept creating every endpoint of this
     * connector as an SslProxyConnection.
     */
    @Override
    public void customize(EndPoint endpoint, Request request)
        throws IOException
    {
        LogUtils.trace(logger, "In "+getClass().getName()+".customize()");
        SslProxyConnection proxy_connection=(SslProxyConnection)endpoint;
        
        // Touches the socket only when the timeout differs, e.g. after run lowered it: with
        // maxIdleTime 30000 and a stored 5000, the socket goes back to 30000 for this request.
        if (proxy_connection._sotimeout != _maxIdleTime)
        {
            proxy_connection._sotimeout = _maxIdleTime;
            ((Socket) endpoint.getTransport()).setSoTimeout(_maxIdleTime);
        }
        // Requests read after the in-place upgrade report scheme https; earlier ones keep the
        // default.
        if (proxy_connection.sslHandshakeEstablished)
        {
            request.setScheme("https");
        }
    }

    
    /**
     * One instance per accepted socket, acting as both endpoint and worker job; the superclass was
     * built with the plain socket, while _socket may later point at the SSL socket.
     */
    protected class SslProxyConnection extends Connection implements Runnable
    {
        HttpConnection _connection;
        int _sotimeout;
        boolean _dispatched=false;
        protected Socket _socket;
        private boolean needSSLHandshake = false;
        /**
         * Becomes true only after startHandshake succeeds; it makes the upgrade happen once and
         * makes customize mark requests https.
         */
        private boolean sslHandshakeEstablished = false;

        public SslProxyConnection(Socket socket)
            throws IOException
        {
            super(socket);
            _connection=newHttpConnection(this);
            _sotimeout=socket.getSoTimeout();            
            _socket = socket;
        }

        public void dispatch()
            throws InterruptedException, IOException
        {
            // If the pool refuses the job the socket is closed here; run never ran, so nothing was
            // added to _connections.
            if (!getThreadPool().dispatch(this))
            {
                LogUtils.warn(logger, "dispatch failed for {}" + _connection.toString());
                close();
            }
        }

        public int fill(Buffer buffer) throws IOException
        {
            // A negative count means end of stream; closing makes isClosed true so the run loop
            // stops.
            int l=super.fill(buffer);
            if (l<0)
                close();
            return l;
        }
        
        public void run()
        {
            try
            {
                LogUtils.trace(logger, "In "+getClass().getName()+".run()");
                connectionOpened(_connection);
                synchronized( _connections )
                {
                    _connections.add(this);
                }
                
                while (isStarted() && !isClosed())
                {
                    LogUtils.trace(logger, "In "+getClass().getName()+".run()"+": startSSLHandshake()");                        
                    // Does nothing unless an upgrade was requested and not yet done; calling it
                    // before handle makes a pending upgrade take effect before the next request is
                    // read.
                    startSSLHandshake(this);
                    if (_connection.isIdle())
                    {
                        LogUtils.trace(logger, "In "+getClass().getName()+".run()"+": Connection is idle");
                        // When idle and the pool is short of threads, the timeout drops to the
                        // low-resource value so idle clients are dropped sooner; a negative value
                        // means no such limit, and customize restores maxIdleTime on the next
                        // request.
                        if (getServer().getThreadPool().isLowOnThreads())
                        {
                            LogUtils.trace(logger, "In "+getClass().getName()+".run()"+": server low on threads");
                            int lrmit=getLowResourceMaxIdleTime();
                            if (lrmit>=0 && _sotimeout!=lrmit)
                            {
                                _sotimeout=lrmit;
                            	_socket.setSoTimeout(_sotimeout);
                            }
                        }
                    }

                    LogUtils.trace(logger, "In "+getClass().getName()+".run()"+": pre handle()");                        
                    // After an upgrade this is the new HttpConnection, reading through the SSL
                    // streams.
                    _connection.handle();
                    LogUtils.trace(logger, "In "+getClass().getName()+".run()"+": post handle()");                        
                    
                }
            }
            catch (EofException e)
            {
                // End of stream and bad HTTP are logged at debug only; any other failure,
                // including an IOException from a failed keystore load during the handshake, is a
                // warning. Each path closes the endpoint.
                LogUtils.debug(logger, "EOF", e);
                try{close();}
                catch(IOException e2)
                {
                    LogUtils.trace(logger, e2);
                }
            }
            catch (HttpException e)
            {
                LogUtils.debug(logger, "BAD", e);
                try{close();}
                catch(IOException e2)
                {
                    LogUtils.trace(logger, e2);
                }
            }
            catch (Throwable e)
            {
                LogUtils.warn(logger, "handle failed", e);
                try{close();}
                catch(IOException e2)
                {
                    LogUtils.trace(logger, e2);
                }
            }
            finally
            {
                // Runs on every exit path, so listeners learn of the close and the connection
                // leaves the shared set even after an exception.
                connectionClosed(_connection);
                synchronized( _connections )
                {
                    _connections.remove(this);
                }
            }
        }
    }
    
    /**
     * Must run on a thread handling a request of this connector: it reaches the connection through
     * Jetty's per-thread current connection and casts its endpoint. The flag is acted on when run
     * next loops.
     */
    public void setNeedSSLHandshake(boolean need)
    {
        ((SslProxyConnection) HttpConnection.getCurrentConnection().getEndPoint()).needSSLHandshake = need;
        LogUtils.trace(logger, "needSSLHandshake set to"+need);
    }

    // Wraps the connection's socket in a server-mode SSL socket and performs the handshake once;
    // the connection then goes on over the SSL socket. Fails when the proxy's key cannot be loaded.
    public void startSSLHandshake(SslProxyConnection connection) throws IOException {
        Socket existing_socket = connection._socket;
        if(connection.needSSLHandshake)
        {
            // Later loop passes return here, so the socket is wrapped only once.
            if (connection.sslHandshakeEstablished) return;
            
     
            SSLContext sslcontext = null;
            try
            {
                // Null trust managers and random source in init leave those to the platform
                // defaults; security errors surface as IOException, which ends the connection in
                // run.
                KeyStore ks = KeyStore.getInstance(keystoreType);
                ks.load(new FileInputStream(keystoreFile), keystorePassword.toCharArray());
                KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmfactory.init(ks, keystorePassword.toCharArray());
                KeyManager[] km = kmfactory.getKeyManagers();
                sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(km, null, null);
            }
            catch(GeneralSecurityException e)
            {
                throw new IOException(e);
            }
            
            LogUtils.trace(logger, "SSLContext created"+sslcontext);
            SSLSocketFactory sslsocketfact = sslcontext.getSocketFactory();
            LogUtils.trace(logger, ""+existing_socket.getInetAddress().getHostAddress()+"("+existing_socket.getInetAddress().getHostAddress()+")");
            LogUtils.trace(logger, existing_socket.getPort());
            try{
                // Layers TLS over the already connected socket; false keeps the underlying socket
                // open when the SSL socket closes.
                existing_socket = sslsocketfact.createSocket(existing_socket, existing_socket.getInetAddress().getHostName(), existing_socket.getPort(), false);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            
            LogUtils.trace(logger, ""+existing_socket.getInetAddress().getHostAddress()+"("+existing_socket.getInetAddress().getHostAddress()+")");
            LogUtils.trace(logger, existing_socket.getPort());
            
            LogUtils.trace(logger, "use client mode = "+((SSLSocket)existing_socket).getUseClientMode());
            
            ((SSLSocket)existing_socket).setUseClientMode(false);
            
            LogUtils.trace(logger, "use client mode = "+((SSLSocket)existing_socket).getUseClientMode());
            
            try
            {
                ((SSLSocket)existing_socket).startHandshake();
                // The socket, streams and HttpConnection are swapped only after a successful
                // handshake; a fresh HttpConnection keeps plain-text parser state out of the
                // encrypted exchange.
                connection.sslHandshakeEstablished = true;
                connection._socket = existing_socket;
                connection.setInputStream(existing_socket.getInputStream());
                connection.setOutputStream(existing_socket.getOutputStream());
                connection._connection = newHttpConnection(connection);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            
            LogUtils.trace(logger, "SSL Handshake started");
           
        }
    }
}
