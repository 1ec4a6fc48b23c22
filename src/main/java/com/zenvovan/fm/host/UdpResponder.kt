package com.zenvovan.fm.host

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

/** Answers discovery datagrams with Discovery.reply on a background daemon thread. */
class UdpResponder(
  // Called per request so the reply is computed fresh.
  private val name: () -> String,
  private val streamPort: Int,
  port: Int = Discovery.UDP_PORT,
  bindAddress: String = "0.0.0.0",
  private val languages: () -> List<String> = { emptyList() },
  private val log: (String) -> Unit = {},
) : AutoCloseable {

  // The socket is created unbound so address reuse can be enabled before binding.
  private val socket = DatagramSocket(null).apply {
    reuseAddress = true
    broadcast = true
    bind(InetSocketAddress(bindAddress, port))
  }
  val port: Int get() = socket.localPort

  private val thread = Thread({ loop() }, "arz-discovery-udp").apply {
    isDaemon = true
    start()
  }

  private fun loop() {
    val buf = ByteArray(256)
    while (!socket.isClosed) {
      // A new packet each time restores the full buffer length, since receive shrinks it to the
      // last datagram.
      val p = DatagramPacket(buf, buf.size)
      try {
        socket.receive(p)
      } catch (_: Exception) {
        // Closing the socket makes receive throw, which ends the loop; other receive errors keep
        // it serving.
        if (socket.isClosed) return
        continue
      }
      // Only allowed senders that send the discovery magic get a reply.
      if (!Discovery.allowedSender(p.address)) continue
      if (String(p.data, p.offset, p.length, Charsets.UTF_8).trim() != Discovery.PROBE) continue
      val reply =
        Discovery.reply(name(), streamPort, languages()).toByteArray(Charsets.UTF_8)
      runCatching {
        socket.send(DatagramPacket(reply, reply.size, p.socketAddress))
      }.onFailure { log("discovery reply failed: ${it.message}") }
    }
  }

  override fun close() {
    socket.close() // break loop
    // Waits at most one second for the loop to exit.
    thread.join(1000)
  }
}
