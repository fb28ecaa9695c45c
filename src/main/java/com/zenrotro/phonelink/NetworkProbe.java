/*
 * Classifies the phone's NAT behaviour on a given network with STUN. run resolves the host to its
 * first IPv4 address and binds one UDP socket to the network. It calls exchange three times from
 * that socket: port 3478, then 3479, then 3478 again. Comparing the mapped addresses shows whether
 * the public mapping depends on the destination port and whether it stays stable. Any failure
 * yields an INCONCLUSIVE result instead of an exception.
 */
package com.zenrotro.phonelink;

import android.net.Network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

final class NetworkProbe {
    /** Sends a STUN binding request and returns the XOR-mapped IPv4 address as "host:port". */
    static String exchange(DatagramSocket socket, InetAddress server, int port)
            throws Exception {
        // A random 12-byte transaction id separates replies to this request from stray or late
        // packets, including replies to an earlier exchange on the same socket.
        byte[] txID = new byte[12];
        new SecureRandom().nextBytes(txID);
        // Builds the 20-byte binding request header: type 0x0001, zero attribute length, the magic
        // cookie, then the transaction id.
        ByteBuffer request = ByteBuffer.allocate(20).putShort((short)0x0001).putShort((short)0)
                .putInt(0x2112A442).put(txID);
        socket.send(new DatagramPacket(request.array(), 20, server, port));
        // Overall budget of 3.5 seconds; each receive also blocks at most the socket timeout set
        // by run, and throws SocketTimeoutException itself when nothing arrives.
        long deadline = System.currentTimeMillis() + 3500;
        while (System.currentTimeMillis() < deadline) {
            byte[] raw = new byte[1024];
            DatagramPacket packet = new DatagramPacket(raw, raw.length);
            socket.receive(packet);
            // Skips packets from another address or port, packets too short for a header, and
            // packets carrying a different transaction id.
            if (!packet.getAddress().equals(server) || packet.getPort() != port || packet.getLength() < 20 ||
                    !Arrays.equals(txID, Arrays.copyOfRange(raw, 8, 20))) continue;
            ByteBuffer reader = ByteBuffer.wrap(raw, 0, packet.getLength());
            if (reader.getShort() != 0x0101) continue;
            int messageLength = reader.getShort() & 0xffff;
            // Also drops responses whose declared attribute length runs past the received bytes.
            if (reader.getInt() != 0x2112A442 || 20 + messageLength > packet.getLength()) continue;
            reader.position(20);
            while (reader.remaining() >= 4) {
                int type = reader.getShort() & 0xffff, length = reader.getShort() & 0xffff;
                int valuePosition = reader.position();
                if (length > reader.remaining()) break;
                // For XOR-MAPPED-ADDRESS, the port is XORed with the cookie's top 16 bits and an
                // IPv4 address with the whole cookie; e.g. wire port 0x3F31 decodes to 0x3F31 ^
                // 0x2112 = 0x1E23 = 7715.
                if (type == 0x0020 && length >= 8) {
                    reader.get(); int family = reader.get() & 0xff;
                    int portValue = (reader.getShort() & 0xffff) ^ 0x2112;
                    // Non-IPv4 families fall through, and the loop moves on to the next attribute.
                    if (family == 1) {
                        byte[] address = new byte[4]; reader.get(address);
                        byte[] mask = {0x21, 0x12, (byte)0xA4, 0x42};
                        for (int i = 0; i < 4; i++) address[i] ^= mask[i];
                        return InetAddress.getByAddress(address).getHostAddress() + ":" + portValue;
                    }
                }
                // Attribute values are padded to a 4-byte boundary.
                int next = valuePosition + ((length + 3) & ~3);
                if (next > reader.limit()) break;
                reader.position(next);
            }
        }
        // Reached only when the deadline passes without a usable reply.
        throw new SocketTimeoutException();
    }

    static JSONObject run(Network network, String host) {
        JSONObject out = new JSONObject();
        try {
            InetAddress server = null;
            // The name is resolved through the given network, and the first IPv4 result is kept
            // because only IPv4 mappings are decoded.
            for (InetAddress address : network.getAllByName(host))
                if (address instanceof Inet4Address) { server = address; break; }
            if (server == null) throw new UnknownHostException();
            try (DatagramSocket socket = new DatagramSocket()) {
                network.bindSocket(socket); socket.setSoTimeout(3500);
                // All three exchanges share one socket and so one local port, which is what makes
                // the mappings comparable.
                String original = exchange(socket, server, 3478), alternate = exchange(socket, server, 3479);
                String repeated = exchange(socket, server, 3478); boolean changes = !original.equals(alternate);
                out.put("mapping", changes ? "DESTINATION_PORT_DEPENDENT" : "SAME_MAPPING_ON_TWO_PORTS")
                   .put("stable_original_mapping", original.equals(repeated)).put("udp_reachable", true)
                   .put("summary", changes ? "同一手机UDP端口访问不同服务器端口，公网映射改变：存在目的端口相关NAT，直连更容易失败"
                       : "两服务器端口映射相同；不能据此保证与所有公网地址直连");
            }
        } catch (Exception error) {
            // Results are written only after all three exchanges succeed, so on any failure the
            // object holds just this inconclusive verdict.
            try { out.put("mapping", "INCONCLUSIVE").put("summary", "STUN诊断未完整返回，不能据此判断NAT类型"); }
            catch (Exception ignored) {}
        }
        return out;
    }
}
