package com.tordafen.lp7;

import com.tordafen.lp7.exceptions.TSPException;

import java.io.File;

/**
 * <p>
 * This class is used to pass all relevant issuing information to the sealing method of LP7DocumentFactory.
 * If this object is null, no TSP stamp is performed.
 */
public class LP7TimeStampProtocolParams
{
    /* TCP, HTTP and HTTPS modes are supported. */
    public static final int TCP_MODE = 1;
    /**
     * Modes are plain ints from 1 to 3. The first constructor accepts any other int too, but such
     * a value matches no constant.
     */
    public static final int HTTP_MODE = 2;
    public static final int HTTPS_MODE = 3;

    /* Key variables. */
    private int mode;                       // one of TCP_MODE, HTTP_MODE or HTTPS_MODE.
    /**
     * In HTTPS mode this holds the value passed as tsaURLHttps.
     */
    private String tsaHost;                 // the TSA URL.
    private int tcpPort;                    // the TSA TCP port.
    private String digestAlgorithmOID;      // the digest algorithm (oid string).
    private String proxyHost;               // the proxy host, if any.
    /**
     * Stays 0, the int default, until setProxy is called.
     */
    private int proxyPort;                  // the proxy port, if any.
    private String trustStoreFile;          // the trustStore file (set only in https mode).
    private String trustStorePassword;      // the trustStore password (set only in https mode).
    private String keyStoreType;            // the keyStore type (set only in https mode).
    private String keyStoreFile;            // the keyStore file (set only in https mode).
    private String keyStorePassword;        // the keyStore password (set only in https mode).

    /**
     * <p>
     * This constructor is used in the HTTP and TCP modes.
     *
     * @param mode
     * One of TCP_MODE, HTTP_MODE or HTTPS_MODE.
     * @param tsaHost
     * The TSA URL.
     * @param tcpPort
     * The TSA TCP port.
     * @param digestAlgorithmOID
     * The digest algorithm (oid string).
     */
    public LP7TimeStampProtocolParams(final int mode, final String tsaHost, final int tcpPort,
        final String digestAlgorithmOID)
    {
        // The mode is stored as given and not checked against the three constants. The proxy
        // fields stay null and 0 until setProxy is called.
        this.mode = mode;
        this.tsaHost = tsaHost;
        this.tcpPort = tcpPort;
        this.digestAlgorithmOID = digestAlgorithmOID;
        // These store settings stay null for every object built by this constructor.
        this.trustStoreFile = null;
        this.trustStorePassword = null;
        this.keyStoreType = null;
        this.keyStoreFile = null;
        this.keyStorePassword = null;
    }

    /**
     * <p>
     * This constructor is used in the secure HTTP mode when the TSA server provides server authentication.
     *
     * @param tsaURLHttps
     * The HTTPS TSA URL.
     * @param port
     * The TSA HTTPS port.
     * @param digestAlgorithmOID
     * The digest algorithm (oid string).
     * @param trustStoreFile
     * The trustStore file to be used by the https protocol.
     * @param trustStorePassword
     * The password required to open the trustStore file.
     * @param keyStoreType
     * The keyStore type.
     * @param keyStoreFile
     * The keyStore file containing the client certificate to be used for client authentication.
     * @param keyStorePassword
     * The password required to open the keyStore file.
     *
     * @throws com.tordafen.lp7.exceptions.TSPException
     * If the trustStore file is missing or is not a file.
     */
    public LP7TimeStampProtocolParams(final String tsaURLHttps,
        final int port,
        final String digestAlgorithmOID,
        final String trustStoreFile,
        final String trustStorePassword,
        final String keyStoreType,
        final String keyStoreFile,
        final String keyStorePassword) throws TSPException
    {
        // The null test must come first because new File(null) throws NullPointerException, which
        // would replace the TSPException with an unchecked one. A directory or a missing path is
        // rejected too. The key store file gets no such check.
        if (null == trustStoreFile || !new File(trustStoreFile).isFile()) {
            throw new TSPException("Invalid trustStore file");
        } else {
            // The mode is fixed to HTTPS_MODE whatever port is given. Only this constructor sets
            // the trust store and key store fields.
            this.mode = HTTPS_MODE;
            this.tsaHost = tsaURLHttps;
            this.tcpPort = port;
            this.digestAlgorithmOID = digestAlgorithmOID;
            this.trustStoreFile = trustStoreFile;
            this.trustStorePassword = trustStorePassword;
            this.keyStoreType = keyStoreType;
            this.keyStoreFile = keyStoreFile;
            this.keyStorePassword = keyStorePassword;
        }
    }

    /**
     * <p>
     * This method sets the HTTP proxy when using a TSA server behind an HTTP proxy.
     *
     * @param proxyHost
     * The HTTP proxy host.
     * @param proxyPort
     * The HTTP proxy port.
     */
    public void setProxy(final String proxyHost, final int proxyPort)
    {
        // Objects from either constructor can take a proxy, and a later call replaces the earlier
        // one. Nothing is checked here, so passing null and 0 returns the getters to their
        // no-proxy results.
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * <p>
     * This method returns the TSA mode.
     *
     * @return The TSA mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * <p>
     * This method returns the TSA host (IP address or host name).
     *
     * @return The TSA host.
     */
    public String getTsaHost() {
        return tsaHost;
    }

    /**
     * <p>
     * This method returns the TSA TCP port.
     *
     * @return The TSA TCP port.
     */
    public int getTcpPort() {
        return tcpPort;
    }

    /**
     * <p>
     * This method returns the TSA digest algorithm.
     *
     * @return The TSA digest algorithm.
     */
    public String getDigestAlgorithmOID() {
        return digestAlgorithmOID;
    }

    /**
     * <p>
     * This method returns the HTTP proxy host (IP address or host name).
     *
     * @return The HTTP proxy host or null, if no HTTP proxy was specified.
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * <p>
     * This method returns the HTTP proxy port.
     *
     * @return The HTTP proxy port or 0, if no HTTP proxy was specified.
     */
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * <p>
     * This method returns the TrustStore file.
     *
     * @return The TrustStore file or null, if no TrustStore file was specified.
     */
    public String getTrustStoreFile() {
        return trustStoreFile;
    }

    /**
     * <p>
     * This method returns the TrustStore password.
     *
     * @return The TrustStore password.
     */
    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    /**
     * <p>
     * This method returns the KeyStore type.
     *
     * @return The KeyStore type.
     */
    public String getKeyStoreType() {
        return keyStoreType;
    }

    /**
     * <p>
     * This method returns the KeyStore file.
     *
     * @return The KeyStore file.
     */
    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    /**
     * <p>
     * This method returns the KeyStore password.
     *
     * @return The KeyStore password.
     */
    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}
