/*
 * Stand-in for the public STUN hosts that common.STUN asks for the public address of a UDP socket
 * (Common.STUNServer/STUNServer2, handed out by the mediator's "stun1"/"stun2" and "getstun"): the
 * public hosts can't be reached here. It listens on 127.0.0.1 only and answers each binding
 * request with a binding response whose first attribute is the MAPPED-ADDRESS of the sender, as
 * STUN.receiveBindingResponse parses it.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

class Stun implements Runnable {
    final DatagramSocket sock;

    Stun(int port) throws SocketException, UnknownHostException {
        sock = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(this, "standin-stun");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (!sock.isClosed()) {
            DatagramPacket req = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(req);
                byte[] addr = req.getAddress().getAddress();
                // only a binding request (type 0x0001, 20 byte header) from an IPv4 sender
                if (req.getLength() < 20 || buf[0] != 0 || buf[1] != 1 || addr.length != 4)
                    continue;
                ByteBuffer res = ByteBuffer.allocate(32);
                res.putShort((short) 0x0101).putShort((short) 12).put(buf, 4, 16); // cookie and transaction id
                res.putShort((short) 1).putShort((short) 8).put((byte) 0).put((byte) 1); // MAPPED-ADDRESS, IPv4
                res.putShort((short) req.getPort()).put(addr);
                sock.send(new DatagramPacket(res.array(), 32, req.getSocketAddress()));
            } catch (IOException e) {
                if (!sock.isClosed())
                    e.printStackTrace();
            }
        }
    }
}
