// Stand-in STUN server (stubs/hosts): answers a binding request with the sender's IPv4 address and port as
// XOR-MAPPED-ADDRESS, as the desktop's server does on UDP 3478 and 3479.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

final class Stun {
    static void start(int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(() -> {
            byte[] raw = new byte[1024];
            while (true) try {
                DatagramPacket packet = new DatagramPacket(raw, raw.length); socket.receive(packet);
                ByteBuffer request = ByteBuffer.wrap(raw, 0, packet.getLength());
                if (packet.getLength() < 20 || request.getShort() != 0x0001 || request.getInt(4) != 0x2112A442) continue;
                byte[] address = packet.getAddress().getAddress(); if (address.length != 4) continue;
                byte[] mask = {0x21, 0x12, (byte) 0xA4, 0x42}; for (int i = 0; i < 4; i++) address[i] ^= mask[i];
                ByteBuffer reply = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12).putInt(0x2112A442).put(raw, 8, 12)
                        .putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 1).putShort((short) (packet.getPort() ^ 0x2112)).put(address);
                socket.send(new DatagramPacket(reply.array(), 32, packet.getAddress(), packet.getPort()));
            } catch (Exception ignored) {}
        }, "stun-" + port);
        thread.setDaemon(true); thread.start();
    }
}
