/*
 * Wraps another SSLSocketFactory so that each socket it creates is limited to TLS 1.2 before being
 * returned. Every createSocket overload passes its arguments unchanged to the delegate and then
 * runs enableTls on the result, while cipher-suite queries are answered by the delegate directly.
 */
package com.veltadex.juvenile.core.api

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * A socket factory class only supports TLS 1.2 version.
 */
class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    companion object {
        /**
         * Assigned as the whole enabled-protocol list, so any other version the delegate had
         * enabled is switched off.
         */
        val TLS_PROTOCOLS = arrayOf("TLSv1.2")
    }

    override fun getDefaultCipherSuites() = delegate.defaultCipherSuites

    override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean) =
            delegate.createSocket(socket, host, port, autoClose).enableTls()

    override fun createSocket(host: String?, port: Int) =
            delegate.createSocket(host, port).enableTls()

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int) =
            delegate.createSocket(host, port, localHost, localPort).enableTls()

    override fun createSocket(address: InetAddress?, port: Int) =
            delegate.createSocket(address, port).enableTls()

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int) =
            delegate.createSocket(address, port, localAddress, localPort).enableTls()

    override fun getSupportedCipherSuites() = delegate.supportedCipherSuites

    private fun Socket.enableTls(): Socket {
        // Sockets that are not SSLSocket instances are returned untouched.
        this.takeIf { it is SSLSocket }
                ?.let { (it as SSLSocket).enabledProtocols = TLS_PROTOCOLS }
        return this
    }
}
