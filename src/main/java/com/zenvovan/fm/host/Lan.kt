/*
 * Lists this machine's private IPv4 addresses by walking its network interfaces, keeping those
 * that pass a status filter, and testing their addresses with isPrivate.
 */
package com.zenvovan.fm.host

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/** LAN reachability. */
object Lan {

    /**
     * IPv6 addresses always give false, even site-local ones.
     */
    fun isPrivate(a: InetAddress): Boolean =
        a is Inet4Address && a.isSiteLocalAddress // 10/8, 172.16/12, 192.168/16

    /** All LAN IPv4 addresses on up, non-loopback, non-virtual interfaces, de-duplicated and sorted. */
    fun addresses(): List<String> = runCatching {
        NetworkInterface.networkInterfaces()
            .filter { runCatching { it.isUp && !it.isLoopback && !it.isVirtual }.getOrDefault(false) }
            .flatMap { it.inetAddresses() }
            .filter(::isPrivate)
            .map { it.hostAddress }
            .distinct()
            .toList()
            .sorted()
    }.getOrDefault(emptyList())
}
