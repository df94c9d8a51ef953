/*
 * Carries a peer link's packets through an HTTPS relay as two long-lived POST streams, one for
 * upload and one for download, with each message encrypted on its own. The constructor starts
 * three threads and a one-second timer. LoopThread drives handleP.update. SendingThread drains the
 * bounded data2send queue into the upload stream. ReceivingThread reassembles and decrypts
 * downloaded messages and hands them to handleP, while EchoSendingThread sends echo requests and
 * counts silent seconds. handleEcho resets the loss limit, measures interval and advances a
 * pending connection state. Every loop runs while handleP.peersActivity is true, and stop clears
 * that flag, cancels the timer and nulls encrypter, which the other paths copy and check before
 * use.
 */
package com.obdaria.http;

import com.obdaria.common.Common;
import com.obdaria.common.Encrypter;
import com.obdaria.common.Log;
import com.obdaria.common.Peer_Connection;
import com.obdaria.interfaces.PortCommunicator;
import com.obdaria.packets.Connections;
import com.obdaria.packets.HandlePackets;
import com.obdaria.packets.HttpPacketFactory;
import com.obdaria.packets.PacketConverter;
import com.obdaria.packets.PeerPacket;
import com.obdaria.packets.Transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.net.ssl.HttpsURLConnection;

public class HTTP extends Transport {

    private final static boolean CRYPTED = true;
    private final static int ECHO_LEN_MIN = 1;
    private final static int MAX_INTERVAL = 1000;
    /**
     * Size of each read from the download stream, and the cap that messageLength puts on one
     * message.
     */
    private final static int RX_BUFFER_SIZE = 0x200;
    /**
     * sendPacket blocks once more than 10 packets are queued, so the queue never holds more than
     * 11.
     */
    private final static int BUFF_SIZE = 10;
    private URL url = null;
    private final byte[] rxbuff = new byte[RX_BUFFER_SIZE];
    private ArrayList<byte[]> datarec = new ArrayList<>();
    private final ArrayList<byte[]> data2send = new ArrayList<>();
    private int lossConnTimeout = 15;                     // if 15 echo msgs are missing the connection is disconnected
    /**
     * Seconds counted by the echo timer since the last decrypted message; ReceivingThread zeroes
     * it, so two threads write it.
     */
    private volatile int timeout = 0;
    /**
     * Half the last echo round trip in milliseconds; it starts at 1000 until the first echo reply
     * arrives.
     */
    private int interval = MAX_INTERVAL;
    /**
     * Volatile because stop nulls it while the worker threads read it; each reader copies it to a
     * local before the null check.
     */
    private volatile Encrypter encrypter;
    private final String cryptkey;
    /**
     * Set when sendPacket waits on a full queue; SendingThread clears it after waking the waiter.
     */
    private boolean waitingS = false;
    /**
     * Shared by the sending and receiving threads and reset to 0 after a message is handed out
     * successfully.
     */
    private int badDecryptionCount = 0;
    private final EchoSendingThread echoSendingThread;
    private final Timer timer;

    public HTTP(HandlePackets p, String cryptkey, String cryptPassword) {
        super();
        handleP = p;
        encrypter = CRYPTED ? new Encrypter(cryptkey, cryptPassword) : null;
        this.cryptkey = cryptkey;
        try {
            url = new URL(handleP.pc.P2PServerProxy + "/ProxyServer");
        } catch (MalformedURLException ex) {
            Log.get().exception(null, null, Log.LEVEL_ERROR, ex);
        }

        // Must be set before the threads start, since each of their loops exits at once while it
        // is false.
        handleP.peersActivity = true;
        (new Thread(new LoopThread(), "LoopThread")).start();
        (new Thread(new SendingThread(), "SendingThread")).start();
        (new Thread(new ReceivingThread(), "ReceivingThread")).start();
        timer = new Timer();
        echoSendingThread = new EchoSendingThread();
        // The first echo tick comes after one second and then one every second, so timeout counts
        // seconds.
        timer.schedule(echoSendingThread, 1000L, 1000L);
    }

    @Override
    public int getDropTime() {
        // With a 40 ms echo half-trip this gives 1320 ms; before any echo it is 33000 ms.
        return interval * 33;
    }

    @Override
    public void handleEcho(int challengeId, int sendTime) {
        // Each echo reply restores the full 15-tick budget that EchoSendingThread compares timeout
        // against.
        lossConnTimeout = 15;
        // Half the time since the echo's send stamp, for example a reply 80 ms after sending gives
        // 40.
        interval = ((int) System.currentTimeMillis() - sendTime) / 2;
        // Only states strictly between idle and done are advanced, by 3; the tunnel setup below
        // runs only when the result is OUTGOING_CONNECTION_DONE.
        if ((handleP.pc.connState < Peer_Connection.CONNECTION_DONE) && (handleP.pc.connState > Peer_Connection.IDLE_CONNECTION)) {
            handleP.pc.connState += 3;
            handleP.pc.reconnectCount = 0;
            Log.get().println(handleP.pc.peer, handleP.pc.group, Log.LEVEL_STATE, "CONNECTED to '" + handleP.pc.peer + "' thru relay server");
            // The link is confirmed, so any pending disconnect is cancelled and forgotten.
            if (handleP.pc.disconnectTask != null) {
                handleP.pc.disconnectTask.cancel();
            }
            handleP.pc.disconnectTask = null;
            if (handleP.pc.connState == Peer_Connection.OUTGOING_CONNECTION_DONE) {
                Common.sendc.sendCmd("connected=" + handleP.pc.cryptkey + "&connected=" + handleP.pc.con_options, 0);
                // tun_options picks the tunnels: 0 opens all configured ones, 8 opens audio with a
                // codec chosen by the remote software string, 9 to 11 open fixed local TCP
                // forwards, and 12 opens the user string if set. Any other value opens none.
                if (handleP.pc.tun_options == 0) {
                    handleP.tunns.putTunnels();
                } else if (handleP.pc.tun_options == 8) {
                    if (handleP.pc.remote_sw.startsWith("P2P Tunnels - ver. J")) {
                        handleP.tunns.putTunnel("audio,pcm>audio,pcm");
                    } else {
                        handleP.tunns.putTunnel("audio,amr-wb>audio,amr-wb");
                    }
                } else if (handleP.pc.tun_options == 9) {
                    handleP.tunns.putTunnel("tcp,3389>tcp,127.0.0.1,3389");
                } else if (handleP.pc.tun_options == 10) {
                    handleP.tunns.putTunnel("tcp,5900>tcp,127.0.0.1,5900");
                } else if (handleP.pc.tun_options == 11) {
                    handleP.tunns.putTunnel("tcp,40022>tcp,127.0.0.1,22");
                } else if (handleP.pc.tun_options == 12) {
                    if (handleP.pc.tunnelString != null) {
                        handleP.tunns.putTunnel(handleP.pc.tunnelString);
                    }
                }
            }
        }
    }

    @Override
    public Connections makeConnection(short clientId, PacketConverter packetConverter, PortCommunicator communicator, boolean outgoing, String tunnel) {
        // Each client connection gets a fresh HTTP packet factory and this transport to send
        // through.
        return new ConnectionStateHttp(this, clientId, packetConverter, new HttpPacketFactory(), communicator, outgoing, true, tunnel);
    }

    @Override
    public synchronized void sendPacket(byte[] packet) {
        synchronized (data2send) {
            if (data2send.size() > BUFF_SIZE) {
                try {
                    waitingS = true;
                    data2send.wait(10000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            if (data2send.size() <= BUFF_SIZE) {
                data2send.add(packet);
                // Wakes SendingThread, which otherwise sleeps up to 100 ms on an empty queue.
                data2send.notifyAll();
            }
        }
    }

    @Override
    public void stop() {
        if (echoSendingThread == null) {
            return;
        }
        echoSendingThread.cancel();
        timer.cancel();
        // Clearing the flag ends all three thread loops; nulling encrypter below makes
        // SendingThread break on its next packet and ReceivingThread skip decryption.
        handleP.peersActivity = false;
        handleP.closeAll();
        // Failure is logged only if the link never reached a done state.
        if (handleP.pc.connState < Peer_Connection.CONNECTION_DONE) {
            Log.get().println(handleP.pc.peer, handleP.pc.group, Log.LEVEL_STATE, "FAILED connection to '" + handleP.pc.peer + "'");
        }
        encrypter = null;
    }

    /**
     * Returns the live list, so callers share it with this transport.
     */
    public ArrayList<byte[]> getDatarec() {
        return datarec;
    }

    public void setDatarec(ArrayList<byte[]> datarec) {
        this.datarec = datarec;
    }

    public class LoopThread implements Runnable {

        @Override
        public void run() {

            while (handleP.peersActivity) {
                try {
                    // update returning false means nothing was done, and the 10 ms sleep keeps the
                    // loop from spinning; an exception is logged and the loop goes on.
                    if (!handleP.update()) {
                        Thread.sleep(10);
                    }
                } catch (Exception ex) {
                    Log.get().exception(handleP.pc.peer, handleP.pc.group, Log.LEVEL_ERROR, ex);
                }
            }
        }
    }

    public class SendingThread implements Runnable {

        @Override
        public void run() {
            try {
                // The upload is one POST in chunked mode (0 selects the default chunk size), so
                // bytes reach the relay before the request ends. The key header names the link and
                // toserver=true marks this direction.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(Common.socketFactory);
                conn.setDoInput(false);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                conn.setChunkedStreamingMode(0);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("key", cryptkey);
                conn.setRequestProperty("outgoing", Boolean.toString(handleP.pc.outgoing));
                conn.setRequestProperty("toserver", "true");
                conn.setConnectTimeout(10000);    // 10 sec connection timeout
                try (BufferedOutputStream dos = new BufferedOutputStream(conn.getOutputStream())) {
                    while (handleP.peersActivity) {
                        synchronized (data2send) {
                            if (data2send.isEmpty()) {
                                // The bounded wait lets the loop recheck peersActivity even when
                                // nothing is queued.
                                data2send.wait(100);
                            }
                            int len = data2send.size();
                            byte[] ret_data;
                            if (len > 0) {
                                // Packets leave in FIFO order, each encrypted separately, which
                                // lets the receiver split the stream per message.
                                ret_data = data2send.remove(0);
                                Encrypter sec = encrypter;
                                // transport already stopped
                                if (sec == null) {
                                    break;
                                }
                                dos.write(sec.encrypt(ret_data));
                                // Flushing per message keeps small packets from sitting in the
                                // buffered stream.
                                dos.flush();
                            }
                            // len is the size before removal, so a blocked sendPacket is woken
                            // once the queue had fewer than 3 entries.
                            if (waitingS && (len < 3)) {
                                data2send.notifyAll();
                                waitingS = false;
                            }
                        }
                    }
                } catch (InterruptedException | IllegalBlockSizeException ex) {
                    Log.get().exception(handleP.pc.peer, handleP.pc.group, Log.LEVEL_ERROR, ex);
                } catch (BadPaddingException ex) {
                    // The third padding failure (count 2 before increment) schedules a disconnect;
                    // the count is shared with the receiving side.
                    if (badDecryptionCount++ == 2) {
                        Log.get().println(handleP.pc.peer, handleP.pc.group, Log.LEVEL_WARN, "UNSUCCESSFUL DECRYPTION !");
                        handleP.pc.newDisconnectTaskDelay(100, true);
                    }
                }
            } catch (IOException ex) {
                System.out.println("fail sent");
                // a lost upload ends the link, as a lost download does
                if (handleP.peersActivity) {
                    // A failed upload schedules a disconnect unless stop has already ended the
                    // link.
                    handleP.pc.newDisconnectTaskDelay(100, !handleP.pc.outgoing);
                }
            }
        }
    }

    public class ReceivingThread implements Runnable {

        @Override
        public void run() {
            try {
                // The download is a second POST with no body; toserver=false tells the relay to
                // stream the peer's data back on it.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(Common.socketFactory);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("key", cryptkey);
                conn.setRequestProperty("outgoing", Boolean.toString(handleP.pc.outgoing));
                conn.setRequestProperty("toserver", "false");
                conn.setConnectTimeout(10000);    // 10 sec connection timeout
                // 20 sec without data: the echo timer has given the link up, or stop() ended it
                conn.setReadTimeout(20000);
                // getInputStream sends the request and blocks until the relay starts the response.
                try (BufferedInputStream dis = new BufferedInputStream(conn.getInputStream())) {
                    byte[] rx = new byte[0];
                    while (handleP.peersActivity) {
                        // Each message is encrypted on its own, but the relay may join messages or
                        // split one across reads: the bytes are kept until the first message is
                        // whole, which its checksum tells; one message has at most RX_BUFFER_SIZE.
                        int len = rx.length > 0 ? messageLength(rx) : -1;
                        // -1 means the first message is not yet complete, so more bytes are read;
                        // end of stream leaves the loop and the finally block schedules a
                        // disconnect.
                        if (len == -1) {
                            int readLen = dis.read(rxbuff);
                            if (readLen == -1) {
                                break;
                            }
                            // The new bytes are appended, for example 100 buffered plus a 300-byte
                            // read gives 400.
                            rx = Arrays.copyOf(rx, rx.length + readLen);
                            System.arraycopy(rxbuff, 0, rx, rx.length - readLen, readLen);
                            continue;
                        }
                        byte[] rxBuff_inc;
                        rxBuff_inc = null;
                        try {
                            Encrypter sec = encrypter;
                            if (sec != null) {
                                // Only the first message's len bytes are decrypted; the rest stays
                                // buffered.
                                rxBuff_inc = sec.decrypt(Arrays.copyOf(rx, len));
                            }
                        } catch (IllegalBlockSizeException ex) {
                            Log.get().exception(handleP.pc.peer, handleP.pc.group, Log.LEVEL_ERROR, ex);
                        } catch (BadPaddingException ex) {
                            if (badDecryptionCount++ == 2) {
                                Log.get().println(handleP.pc.peer, handleP.pc.group, Log.LEVEL_WARN, "UNSUCCESSFUL DECRYPTION !");
                                handleP.pc.newDisconnectTaskDelay(100, true);
                            }
                        }
                        // The message's bytes are dropped even when decryption failed, so one bad
                        // message does not stall the stream.
                        rx = Arrays.copyOfRange(rx, len, rx.length);
                        if (rxBuff_inc != null) {
                            // Any successfully decrypted message counts as proof of life and
                            // resets the echo miss counter.
                            timeout = 0;
                            try {
                                handleP.handOutCollectedMessages(rxBuff_inc);
                                badDecryptionCount = 0;
                            } catch (Exception ex) {
                                // Handler exceptions share the bad-decryption count, and the
                                // seventh in a row (count 6) schedules a disconnect.
                                if (badDecryptionCount++ == 6) {
                                    Log.get().println(handleP.pc.peer, handleP.pc.group, Log.LEVEL_WARN, "UNSUCCESSFUL DECRYPTION !");
                                    handleP.pc.newDisconnectTaskDelay(100, true);
                                }
                            }
                        }
                    }
                } finally {
                    // Any exit from the download, normal end or exception, schedules a disconnect.
                    handleP.pc.newDisconnectTaskDelay(100, !handleP.pc.outgoing);
                }
            } catch (IOException ex) {
                // Covers connect failures and the 20 s read timeout.
                System.out.println("fail sent");
            }
        }
    }

    /**
     * Bytes of the first message in rx: the first packet of its decrypted bytes
     * (PeerPacket.packetLength), all of rx once it holds RX_BUFFER_SIZE bytes without one, or -1
     * while the message is still incomplete.
     */
    private int messageLength(byte[] rx) {
        Encrypter sec = encrypter;
        try {
            // The whole buffer is decrypted on trial so the packet header can give the first
            // packet's length.
            int len = PeerPacket.packetLength(sec == null ? rx : sec.decrypt(rx));
            if (len != -1) {
                return len;
            }
        } catch (IllegalBlockSizeException | BadPaddingException ex) {
            // The caller's own decrypt then fails the same way, counts it, and discards all of rx.
            return rx.length;
        }
        // For example 200 bytes with no complete packet give -1 and another read, while 512 or
        // more are consumed whole.
        return rx.length >= RX_BUFFER_SIZE ? rx.length : -1;
    }

    class EchoSendingThread extends TimerTask {

        @Override
        public void run() {

            // With lossConnTimeout at 15, the 16th tick without a decrypted message cancels this
            // task and schedules a disconnect.
            if (++timeout > lossConnTimeout) {
                timeout = 0;
                this.cancel();
                handleP.pc.newDisconnectTaskDelay(100, !handleP.pc.outgoing);
                return;
            }

            try {  // echo request
                // While connecting, an echo goes out every second; once done, only after two or
                // more silent seconds, so live traffic stands in for echoes.
                if ((handleP.pc.connState < Peer_Connection.CONNECTION_DONE) && (handleP.pc.connState != Peer_Connection.IDLE_CONNECTION)) {
                    handleP.addEchoRequest(ECHO_LEN_MIN);
                } else if (timeout > 1) {       // in next virtual echo interval send regular request
                    handleP.addEchoRequest(ECHO_LEN_MIN);
                }
            } catch (UnknownHostException | SocketException ex) {
                Log.get().exception(handleP.pc.peer, handleP.pc.group, Log.LEVEL_ERROR, ex);
            }

            if (handleP.pc.connState >= Peer_Connection.CONNECTION_DONE) {  // stats
                // Per-second counters are drained into ten-tick sums.
                sentDataRate10 += sentDataA.getAndSet(0);
                recDataRate10 += recDataA.getAndSet(0);

                // The first log fires at measCount 0, after one tick; later ones every 10 ticks.
                // If the counters hold bytes, dividing by 10·128 gives a ten-second average in
                // kilobits per second, for example 128000 bytes giving 100.
                if ((measCount++) % 10 == 0) {
                    Log.get().println(handleP.pc.peer, handleP.pc.group, Log.LEVEL_STAT1, sentDataRate10 / (10 * 128) + " " + recDataRate10 / (10 * 128));
                    sentDataRate10 = 0;
                    recDataRate10 = 0;
                }
            }
        }
    }

}
