package com.zenvovan.fm.host

import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/**
 * Advertises the host on mDNS, with one JmDNS instance per LAN address. The TXT record carries the
 * full name. Failures are logged, never thrown.
 */
class MdnsAdvertiser(
  name: String,
  port: Int,
  lanAddrs: List<String>,
  private val log: (String) -> Unit = {},
) : AutoCloseable {
  // Addresses whose JmDNS setup throws are skipped, so there can be fewer instances than
  // addresses.
  private val instances: List<JmDNS> = lanAddrs.mapNotNull { a ->
    var created: JmDNS? = null
    try {
      val dns = JmDNS.create(InetAddress.getByName(a), "zenvovan-fm-host").also { created = it }
      // The service name is capped at 60 characters; the full name goes in the TXT record.
      val serviceName = name.take(60)
      dns.registerService(ServiceInfo.create(Discovery.SERVICE_TYPE, serviceName, port, 0, 0, mapOf("name" to name, "v" to "1")))
      dns
    } catch (t: Throwable) {
      log("mDNS on $a failed: ${t.message}")
      runCatching { created?.close() }
      null
    }
  }
  // Count of addresses where registration succeeded.
  val active get() = instances.size

  // Each instance is closed in its own runCatching, so one failure does not stop the rest.
  override fun close() { instances.forEach { runCatching { it.unregisterAllServices(); it.close() } } }
}
