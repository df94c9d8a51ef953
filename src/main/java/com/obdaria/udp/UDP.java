/*
 * Carries a peer connection over encrypted UDP datagrams on the peer connection's shared socket,
 * and for outgoing links falls back to an HTTP transport when the direct path never comes up. The
 * constructor seeds candidate "host_port" addresses, starts a receive thread and a send loop
 * thread, and schedules a one-second timer task. During the handshake that task sends echo
 * requests to every candidate. handleEcho times the replies, keeps the fastest replying address as
 * the remote, and sizes the send interval from the smallest round trip; after three replies it
 * marks the connection done and, for outgoing links, opens tunnels. Once connected, the same task
 * sends keepalive echoes when the link is quiet, logs data rates and adjusts interval from the
 * ratio of received to sent packets, while a tick counter reset by received traffic decides when
 * the link counts as lost.
 */
package com.obdaria.udp;

import com.obdaria.common.Common;
import com.obdaria.common.Encrypter;
import com.obdaria.common.Log;
import com.obdaria.common.Peer_Connection;
import com.obdaria.http.ConnectionStateHttp;
import com.obdaria.http.HTTP;
import com.obdaria.interfaces.AudioPortCommunicator;
import com.obdaria.interfaces.PortCommunicator;
import com.obdaria.packets.ConnectionEchoRequestPacket;
import com.obdaria.packets.Connections;
import com.obdaria.packets.HandlePackets;
import com.obdaria.packets.HttpPacketFactory;
import com.obdaria.packets.PacketConverter;
import com.obdaria.packets.PeerPacket;
import com.obdaria.packets.Transport;
import com.obdaria.packets.UdpPacketFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The receive thread, LoopThread and the echo timer task all work against the same handleP and its
 * peer connection pc, and share the timing and counter fields below.
 */
public class UDP extends Transport {
	/**
	 * Both echo lengths are 1, so every echo request goes out with length 1.
	 */
	private static final int ECHO_LEN_MIN = 1;
  private static final int ECHO_LEN_MAX = 1;
  /**
   * Period of the echo timer in ms, and the starting value of interval, maxdelay and minRoundTrip
   * before any echo is timed.
   */
  private static final int MAX_INTERVAL = 1000;
  private static final int ACTION_TIME = 4;
	private static final int ATTEMPTS = 10;
	private static final int HIGHER_DELAY = 4;
  private static final int LOWER_DELAY = -1;
  private static final int NO_ACTION   =  0;
  /**
   * With both thresholds at 90, a receive ratio of exactly 90 percent requests neither a speed-up
   * nor a slow-down.
   */
  private static final int OK_THRESHOLD = 90;
  private static final int BAD_THRESHOLD = 90;
  private static final boolean CRYPTED = true;
  /**
   * Upper bound for times, the tick multiple a speed-up must wait for after slow-downs.
   */
  private static final int MAX_TIME = 60;

	private volatile boolean udpComm;
	/**
	 * Silent ticks allowed before the link counts as lost: 10 during the handshake and for
	 * incoming links, 7 once an outgoing link is done.
	 */
	private int lossConnTimeout = ATTEMPTS;
	/**
	 * countdelayMax counts echo replies timed during the handshake; minRoundTrip is the smallest
	 * of their round trips in ms.
	 */
	private int countdelayMax = 0, minRoundTrip = 0;
	private int echo_len;
	/**
	 * Echo-timer ticks since the last decrypted packet on a finished connection; the receive
	 * thread zeroes it and the timer task increments it.
	 */
	private volatile int timeout = 0;
  /**
   * Counts consecutive failed packets; a handed-out packet resets it, and disconnects are
   * scheduled when its old value is 2 or 6.
   */
  private int badDecryptionCount = 0;
  private volatile boolean canWrite = false;
  private ArrayList<byte[]> data2send = new ArrayList<byte[]>();
  /**
   * Step by which the sliding-window logic moves interval; divisor grows by one with each
   * speed-up, up to 10, so the steps shrink.
   */
  private volatile int delta=1;
  private volatile int divisor=2;
  /**
   * absmindelay is the floor a speed-up stops at and maxdelay the ceiling a slow-down stops at.
   */
  public  int absmindelay;
  public  int maxdelay;
	/**
	 * packetsSent counts only packets sent by sendPacket, and packetsReceived counts each
	 * decrypted packet; the timer task reads and zeroes both each tick to form ratioPackets.
	 */
	private final AtomicInteger packetsSent = new AtomicInteger();
	public  AtomicInteger packetsReceived = new AtomicInteger();
  /**
   * checkCount counts ticks since the last speed-up; a speed-up is allowed only when it is a
   * multiple of times. ratioCheck records that the last action was a slow-down.
   */
  private int checkCount = 0;
  private int times = ACTION_TIME;
  private boolean ratioCheck = false;
  private int reqAction = NO_ACTION;
  private int previnterval = 0;
  /**
   * Current remote endpoint for sendPacket, set from the sender of a valid handshake packet or
   * from the fastest echo reply.
   */
  private String rmtAddrStr = null;
  private int    rmtPort = 0;
  /**
   * Used as a set of candidate "host_port" strings, with key equal to value; the receive thread
   * adds to it under its monitor while the timer task iterates it.
   */
  private final HashMap<String,String> allAddresses= new HashMap<String,String>();
  static class Lock {}
  private final Lock lock = new Lock();
  public volatile int interval = MAX_INTERVAL;
	/**
	 * Received packets as a percentage of sent ones in the last tick, or -1 when nothing was sent.
	 */
	public int ratioPackets = 1000;
	private Encrypter encrypter;
	private Collection<String> cAddr;
	private Iterator<String> iterAddr;
	private InetSocketAddress rmtAddr;
	private final EchoSendingThread echoSendingThread;
	private final Timer echoTimer;

	public UDP(HandlePackets handleP, String cryptkey, String pwd, String addresses, final int port) {
	  this.handleP = handleP;
	  echo_len = UDP.ECHO_LEN_MIN;

    this.encrypter = new Encrypter(cryptkey, pwd);

    // Each dash-separated entry must be a host and numeric port joined by an underscore, because
    // EchoSendingThread splits it on the underscore and parses the port.
    String[] addrList = this.handleP.pc.rmtAddresses.split("-");
    for (int ii = 0; ii < addrList.length; ii++) {
      this.allAddresses.put(addrList[ii], addrList[ii]);
    }
    this.cAddr = this.allAddresses.values();
    this.iterAddr = this.cAddr.iterator();

		// Starts the receive and loop threads before the echo timer exists, so early replies are
		// already read.
		UDP.this.restartUDPsend();

		this.echoTimer = new Timer();
		this.echoSendingThread = new EchoSendingThread();
		// First tick one second after construction, then one per second; each tick drives probing,
		// loss detection and rate adaptation.
		echoTimer.schedule(this.echoSendingThread, MAX_INTERVAL, MAX_INTERVAL);
	}

  private void restartUDPsend() {

    this.countdelayMax = 0;
    this.minRoundTrip  = MAX_INTERVAL;
    this.interval      = MAX_INTERVAL;
    this.maxdelay      = MAX_INTERVAL;
    echo_len           = UDP.ECHO_LEN_MIN;
    // With interval at 1000 and divisor 2, delta starts at 500.
    this.delta         = this.interval / 2;
    this.divisor       = 2;

    // 16 times the interval, so 16000 ms until an echo is timed.
    this.lateMillis    = this.getLateTimerMillis(this.interval);

    // startReceiving sets peersActivity to true, which LoopThread's loop needs, so it must run
    // before LoopThread starts.
    this.startReceiving();

    Thread thread = new Thread(new LoopThread(), "LoopThread");
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
  }

  private void startReceiving() {
    this.handleP.peersActivity = true;

    // Zeroed so the echo task's loss count starts fresh.
    this.timeout = 0;
    Thread thread = new Thread(new ReceiveingThread(), "ReceiveingThread");
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
  }

  class ReceiveingThread implements Runnable {
    /**
     * A 1500-byte buffer; DatagramSocket.receive truncates longer datagrams to this size.
     */
    byte[]           receivedata   = new byte[1500];
    DatagramPacket   receivePacket = null;

    ReceiveingThread() {
      // Set before the thread starts, so run enters its loop.
      UDP.this.udpComm = true;
      this.receivePacket = new DatagramPacket(this.receivedata, 1500);
    }

    /**
     * Copies and decrypts one datagram and hands it to handleP, returning true only when it was
     * handed out. Failures raise badDecryptionCount, which a success resets.
     */
    boolean receiveData(DatagramPacket packet) {
      int len = packet.getLength();
      byte[] data = new byte[len];
      // A copy is needed because the next receive reuses the buffer.
      System.arraycopy(packet.getData(), 0, data, 0, len);

      Encrypter sec = UDP.this.encrypter;
      // Null after stop(), so packets arriving during shutdown are dropped.
      if (sec == null) {
        return false;
      }

      if (CRYPTED) {
        try {
          if ((data = sec.decrypt(data)) == null) {
            // The post-increment compares the old value, so the disconnect is scheduled on the
            // third failure in a row only; later failures keep counting without rescheduling until
            // a success resets the counter.
            if (UDP.this.badDecryptionCount++ == 2) {
              Log.get().println(UDP.this.handleP.pc.peer,UDP.this.handleP.pc.group, Log.LEVEL_WARN, "UNSUCCESSFUL DECRYPTION 1 !");
              UDP.this.handleP.pc.newDisconnectTaskDelay(100, true);
            }
            return false;
          }
        }
        catch (IllegalBlockSizeException ex) {
          ex.printStackTrace();
          return false;
        }
        catch (BadPaddingException ex2) {
          if (UDP.this.badDecryptionCount++ == 2) {
            Log.get().println(UDP.this.handleP.pc.peer,UDP.this.handleP.pc.group, Log.LEVEL_WARN, "UNSUCCESSFUL DECRYPTION !");
            UDP.this.handleP.pc.newDisconnectTaskDelay(100, true);
          }
          return false;
        }
      }
      // Only traffic on a finished connection resets the loss counter; during the handshake the
      // echo task keeps counting.
      if (UDP.this.handleP.pc.connState >= Peer_Connection.CONNECTION_DONE) {
        UDP.this.timeout = 0;
      }

      // Counts every decrypted packet, echo replies included, before any checksum test.
      UDP.this.packetsReceived.incrementAndGet();

      try   {
        // During the handshake, replies go to the last sender whose packet decrypts to a valid
        // checksum.
        if (UDP.this.handleP.pc.connState < Peer_Connection.CONNECTION_DONE) {
          if (!PeerPacket.decodeClientPacket(data).isChecksumValid()) {
            return false;
          }
          UDP.this.rmtAddrStr = packet.getAddress().getHostAddress();
          UDP.this.rmtPort = packet.getPort();
        }
        UDP.this.handleP.handOutCollectedMessages(data);
        UDP.this.badDecryptionCount = 0;
        return true;
      }
      catch (Exception ex) {
        // Decoding and handling failures share the counter; the disconnect fires only when the old
        // value is exactly 6.
        if (UDP.this.badDecryptionCount++ == 6) {
          Log.get().println(UDP.this.handleP.pc.peer,UDP.this.handleP.pc.group, Log.LEVEL_WARN, "UNSUCCESSFUL DECRYPTION 2 !");
          UDP.this.handleP.pc.newDisconnectTaskDelay(100, true);
        }
        return false;
      }
    }

    @Override
    public void run() {
      while (UDP.this.udpComm) {
        try {
          if (UDP.this.handleP.pc.sendSock != null) {
            // Reset each pass because receive shrinks the length to the last datagram's size.
            this.receivePacket.setLength(1500);
            // Blocks until a datagram arrives; closing the socket in stop() ends the wait with an
            // IOException.
            UDP.this.handleP.pc.sendSock.receive(this.receivePacket);
            // During the handshake, a sender whose packet decrypts is added as a candidate for
            // probing.
            if (UDP.this.handleP.pc.connState < Peer_Connection.CONNECTION_DONE) {
              if (this.receiveData(this.receivePacket)) {
                synchronized (UDP.this.allAddresses) {
                  // Host and port joined by an underscore, the form the echo task splits; repeats
                  // of the same sender collapse into one entry.
                  String add = UDP.this.rmtAddrStr + "_" + UDP.this.rmtPort;
                  UDP.this.allAddresses.put(add, add);
                }
              }
            } else {
              this.receiveData(this.receivePacket);
            }
          }
        } catch (IOException io) {
          // Once stopUdp has cleared udpComm, the exception caused by closing the socket is not
          // logged and the loop ends.
          if (UDP.this.udpComm) {
            Log.get().println(UDP.this.handleP.pc.peer,UDP.this.handleP.pc.group, Log.LEVEL_DEBUG1, "Failed to receive a packet! ");
          }
        }
      }
    }
  }

	/**
	 * Calls handleP.update() repeatedly until peersActivity turns false, throttling with short
	 * sleeps.
	 */
	public class LoopThread implements Runnable {
	  boolean packetSent = false;
	  int idle  = 0;
    int sleep = 0;

	  @Override
	  public void run() {
	    while (UDP.this.handleP.peersActivity) {
	      try {
	        this.packetSent = UDP.this.handleP.update();
	        if (this.packetSent) {
	          // When both no-op counters exceed 10, every sending pass also sleeps 10 ms.
	          if ((UDP.this.handleP.noOpTx > 10) && (UDP.this.handleP.noOpRx > 10)) {
	            Thread.sleep(10);
	          }
	          this.idle = 0;
	          // sl is the smaller of the two full counters; the 3 ms pause comes every sl+2
	          // sending passes, e.g. every 2 passes when sl is 0.
	          int sl = (UDP.this.handleP.full_cnt_tx < UDP.this.handleP.full_cnt_rx) ? UDP.this.handleP.full_cnt_tx : UDP.this.handleP.full_cnt_rx;
	          if (this.sleep++ > sl) {
	            this.sleep = 0;
	            Thread.sleep(3);
	          }
	        } else if (++this.idle > 3000) {
	          this.idle = 3000;
	          Thread.sleep(10);
	        }
	      } catch (Exception ex) {
	        // Exceptions are logged and the loop carries on.
	        Log.get().exception(UDP.this.handleP.pc.peer, UDP.this.handleP.pc.group, Log.LEVEL_ERROR, ex);
	      }
	    }
	  }
	}

	/**
	 * Called with the id and send time of an echoed request. During the handshake it times the
	 * round trip, may switch the remote to the replying address and resizes the timing fields;
	 * after the third reply it completes the handshake.
	 */
	@Override
	public void handleEcho(final int message_id, final int sendTime) {
	  if (this.handleP.pc.connState < Peer_Connection.CONNECTION_DONE) {
      // sendTime is compared with the millisecond clock cast to int.
      int delay = (int) System.currentTimeMillis() - sendTime;
      System.out.println(delay+"  "+this.handleP.ecoSendArr.get(Integer.valueOf(message_id)));
      if (this.handleP.minDelay > delay) {
        this.handleP.minDelay = delay;
        // The message id maps back to the address the request was sent to, as recorded by
        // addEchoRequest.
        InetSocketAddress addr = this.handleP.ecoSendArr.get(Integer.valueOf(message_id));
        if (addr != null) {
          this.rmtAddrStr = addr.getAddress().getHostAddress();
          this.rmtPort = addr.getPort();
        }
      }
      this.countdelayMax++;
      // minRoundTrip holds the smallest round trip seen so far, starting from
      // MAX_INTERVAL. Example: a 40 ms echo gives interval 20, maxdelay 60, absmindelay 2.
      if (this.minRoundTrip > delay) {
        this.minRoundTrip = delay;
      }
      this.interval = (this.minRoundTrip / 2);
      this.maxdelay = (this.interval * 3);
      if (this.maxdelay < 50) {
        this.maxdelay = 50;
      }
      this.absmindelay = (this.interval / 10);
      if (this.absmindelay < 1) {
        this.absmindelay = 1;
      }
      this.lateMillis = this.getLateTimerMillis(this.interval);

      // Continuing the 40 ms example: lateMillis becomes 320 and, with divisor 2, delta becomes
      // 10.
      this.delta = (this.interval / this.divisor);
      if (this.delta == 0) {
        this.delta = 1;
      }
    }
    // Checked on every echo but fires only while the state lies strictly between IDLE_CONNECTION
    // and CONNECTION_DONE, so the third timed reply completes the handshake.
    if (this.countdelayMax == 3
        && (this.handleP.pc.connState < Peer_Connection.CONNECTION_DONE && this.handleP.pc.connState > Peer_Connection.IDLE_CONNECTION)) {
     
      // Moves the state forward by 3; the check below compares the result with
      // OUTGOING_CONNECTION_DONE to tell outgoing links apart.
      this.handleP.pc.connState += 3;

      // Starts sending at the fastest allowed interval; the sliding-window logic raises it if
      // packets go missing.
      this.interval = this.absmindelay;
      this.handleP.pc.reconnectCount = 0;

      Log.get().println(this.handleP.pc.peer,this.handleP.pc.group, Log.LEVEL_STATE,"CONNECTED directly to '" + this.handleP.pc.peer + "'");
      Log.get().println(this.handleP.pc.peer,this.handleP.pc.group, Log.LEVEL_INFO,"Round-trip delay " + this.minRoundTrip + " ms");
      this.handleP.pc.udpSucceed = true;
      // Cancels the pending disconnect so the handshake timeout does not tear down the new link.
      if (this.handleP.pc.disconnectTask != null) {
        this.handleP.pc.disconnectTask.cancel();
      }
      this.handleP.pc.disconnectTask = null;
      echo_len = UDP.ECHO_LEN_MIN;
      if(this.handleP.pc.connState == Peer_Connection.OUTGOING_CONNECTION_DONE) {
        // Outgoing links count as lost after 8 silent ticks instead of 11.
        this.lossConnTimeout = 7;
        // sending  connected
        Common.sendc.sendCmd("connected=" + this.handleP.pc.cryptkey + "&connected="
            + this.handleP.pc.con_options, 2000);
        // tun_options picks the tunnels: 0 opens all configured ones, 8 an audio tunnel, 9 to 11
        // fixed local TCP forwards, 12 the caller's tunnelString if set; other values open none.
        if(this.handleP.pc.tun_options == 0) {
          this.handleP.tunns.putTunnels();
        } else if(this.handleP.pc.tun_options == 8) {
          // Peers whose software string has this prefix get PCM audio; all others get AMR-WB.
          if(this.handleP.pc.remote_sw.startsWith("P2P Tunnels - ver. J")) {
            // Java -> Java
            this.handleP.tunns.putTunnel("audio,pcm>audio,pcm");
          } else {
            this.handleP.tunns.putTunnel("audio,amr-wb>audio,amr-wb");
          }
        } else if(this.handleP.pc.tun_options == 9) {
          // rdp
          this.handleP.tunns.putTunnel("tcp,3389>tcp,127.0.0.1,3389");
        } else if(this.handleP.pc.tun_options == 10) {
          // vnc
          this.handleP.tunns.putTunnel("tcp,5900>tcp,127.0.0.1,5900");
        } else if(this.handleP.pc.tun_options == 11) {
          // sshd
          this.handleP.tunns.putTunnel("tcp,40022>tcp,127.0.0.1,22");
        } else if(this.handleP.pc.tun_options == 12) {
          if(this.handleP.pc.tunnelString != null) {
            this.handleP.tunns.putTunnel(this.handleP.pc.tunnelString);
          }
        }
      } else {
        // Incoming links count as lost after 11 silent ticks.
        this.lossConnTimeout = ATTEMPTS;
      }
	  }
  }

	/**
	 * Audio communicators get an HTTP-style connection state with HttpPacketFactory; all others
	 * get a UDP ConnectionState built with lateMillis as it stands at that moment.
	 */
	@Override
	public Connections makeConnection(final short clientId, final PacketConverter packetConverter, final PortCommunicator communicator, final boolean outgoing, final String tunnel) throws Exception {
	  if (!(communicator instanceof AudioPortCommunicator)) {
      return new ConnectionState(this, clientId, packetConverter, new UdpPacketFactory(), communicator, this.lateMillis, outgoing, UDP.CRYPTED, tunnel);
	  }
	  return new ConnectionStateHttp(this, clientId, packetConverter, new HttpPacketFactory(), communicator, outgoing, true, tunnel);
	}

	/**
	 * Runs once per second on echoTimer; each tick checks for link loss, then sends echoes, then
	 * logs rates and adapts interval.
	 */
	class EchoSendingThread extends TimerTask {
	  @Override
    public void run() {
	    // timeout passes lossConnTimeout only after that many ticks plus one with no reset from
	    // received traffic.
	    if (++UDP.this.timeout > UDP.this.lossConnTimeout) {
	      UDP.this.timeout = 0;
	      // Cancelling inside run lets this tick finish but stops later ticks.
	      this.cancel(); // finish here
        // A link that never connected falls back: an outgoing side stops UDP, rearms a 15 s
        // disconnect, announces the new connection with con_options 2 and starts an HTTP transport
        // on the same handleP.
        if(!UDP.this.handleP.pc.udpSucceed) {
          // UDP failed
          UDP.this.handleP.pc.con_options = 2;
          if(UDP.this.handleP.pc.outgoing) {
            // stop() cancels echoTimer and closes the socket; Timer.cancel called from inside a
            // running task lets that task complete.
            UDP.this.handleP.pc.transport.stop();
            if (UDP.this.handleP.pc.disconnectTask != null) { UDP.this.handleP.pc.disconnectTask.cancel(); }
            UDP.this.handleP.pc.disconnectTask = null;
            UDP.this.handleP.pc.newDisconnectTaskDelay(15*1000, true);
            Common.sendc.sendCmd("newConnection=" + UDP.this.handleP.pc.peer + "&newConnection="
                + UDP.this.handleP.pc.con_options + "&newConnection=" + UDP.this.handleP.pc.cryptkey + "&newConnection=" + UDP.this.handleP.pc.P2PServerProxy, 0);
            UDP.this.handleP.outgoing = true;
            // start HTTP connection (no UDP present)
            UDP.this.handleP.pc.transport = new HTTP(UDP.this.handleP, UDP.this.handleP.pc.cryptkey, UDP.this.handleP.pc.cryptPassword);
            UDP.this.handleP.start(UDP.this.handleP.pc.transport);
          }
        } else {
          // A link that had connected is torn down after 100 ms; the flag passed is true only for
          // incoming links.
          UDP.this.handleP.pc.newDisconnectTaskDelay(100, !UDP.this.handleP.pc.outgoing);
        }
        return;
      }

	    try {
	      // While handshaking, every candidate is probed each tick; in IDLE_CONNECTION nothing is
	      // sent.
	      if ((UDP.this.handleP.pc.connState < Peer_Connection.CONNECTION_DONE) && (UDP.this.handleP.pc.connState != Peer_Connection.IDLE_CONNECTION)) {
          // Holding the map's monitor keeps the receive thread from adding addresses during the
          // iteration.
          synchronized(allAddresses) {
            cAddr = allAddresses.values();
            iterAddr = cAddr.iterator();
            while(UDP.this.iterAddr.hasNext()) {
              String address = UDP.this.iterAddr.next();
              // Each entry needs an underscore followed by a numeric port, or the split or
              // parseInt throws.
              String[] hostPort = address.split("_");
              InetSocketAddress addr = new InetSocketAddress(hostPort[0],Integer.parseInt(hostPort[1]));
              addEchoRequest(UDP.this.echo_len, addr);
            }
          }

	      } else {
	        // Once connected, a keepalive echo goes out only after at least two ticks without
	        // received traffic.
	        if(UDP.this.timeout > 1) {
	          UDP.this.handleP.addEchoRequest(UDP.this.echo_len);
	        }
	      }
	    } catch (UnknownHostException ex) {
	      Log.get().exception(UDP.this.handleP.pc.peer, UDP.this.handleP.pc.group, Log.LEVEL_ERROR, ex);
	    } catch (SocketException ex) {
	      Log.get().exception(UDP.this.handleP.pc.peer, UDP.this.handleP.pc.group, Log.LEVEL_ERROR, ex);
	    }

      // Statistics and rate adaptation run only on a finished link with open connections.
      if(UDP.this.handleP.pc.connState < Peer_Connection.CONNECTION_DONE || UDP.this.handleP.connections.isEmpty()) {
        return;
      }

      UDP.this.checkCount++;
      // Adds this tick's traffic counters, zeroing them, into ten-tick sums.
      UDP.this.sentDataRate10 += UDP.this.sentDataA.getAndSet(0);
      UDP.this.recDataRate10 += UDP.this.recDataA.getAndSet(0);
      // measCount is post-incremented, so the first line follows the first tick and then one each
      // 10 ticks; the divisor 1024*10/8 is 1280, so a sum of 12800 logs 10.0.
      if(UDP.this.measCount++ % 10 == 0) {
        Log.get().println(UDP.this.handleP.pc.peer,UDP.this.handleP.pc.group, Log.LEVEL_STAT1,
            UDP.this.sentDataRate10/(1024.0*10/8)+" "+UDP.this.recDataRate10/(1024.0*10/8));
        UDP.this.sentDataRate10 = 0;
        UDP.this.recDataRate10 = 0;
      }

        // adapt the send interval to the ratio of received to sent packets
        if (UDP.this.handleP.pc.hasSlidingWindow & UDP.this.handleP.outgoing) {
            // reqAction is rebuilt from this tick alone.
            UDP.this.reqAction = NO_ACTION;
          if (UDP.this.packetsSent.get() != 0) {
            // Reading zeroes both counters, so the ratio covers one tick; e.g. 45 received for 50
            // sent gives 90.
            UDP.this.ratioPackets = UDP.this.packetsReceived.getAndSet(0) * 100 / UDP.this.packetsSent.getAndSet(0);

            // Above 90 gives -1 (speed up), below 90 gives 4 (slow down), exactly 90 gives 0.
            if (UDP.this.ratioPackets > OK_THRESHOLD) { UDP.this.reqAction--; } else if(UDP.this.ratioPackets < BAD_THRESHOLD) { UDP.this.reqAction+=ACTION_TIME; }
          } else {
            UDP.this.ratioPackets = -1;
          }
          // A speed-up also needs checkCount to be a multiple of times, so after a slow-down that
          // enlarged times it waits longer.
          if ((UDP.this.checkCount % UDP.this.times == 0) && (UDP.this.reqAction < NO_ACTION)) {
             // If the previous action was a slow-down, times keeps its enlarged value; otherwise
             // it returns to 4.
             if(!UDP.this.ratioCheck) { UDP.this.times = ACTION_TIME; };
            UDP.this.ratioCheck = false;
            UDP.this.checkCount = 0;
            // Example: interval 30, delta 10, divisor 3 gives interval 20, then delta 20/3 = 6 and
            // divisor 4; once divisor reaches 10 each step is a tenth of interval.
            if (UDP.this.interval > UDP.this.absmindelay)  { UDP.this.interval -= UDP.this.delta; }
            if (UDP.this.interval < 1)    { UDP.this.interval = 1; }
            UDP.this.delta=(UDP.this.interval / (UDP.this.divisor++));
            if (UDP.this.divisor>10) { UDP.this.divisor = 10; }
            if (UDP.this.delta == 0) { UDP.this.delta = 1; }
          } else if (UDP.this.reqAction > 2) {
             // When the last action was not a slow-down, times triples (4 to 12, 12 to 36, capped
             // at 60); a second slow-down in a row puts it back to 4.
             if(!UDP.this.ratioCheck) { UDP.this.times += UDP.this.times*2; if(UDP.this.times > MAX_TIME) { UDP.this.times = MAX_TIME; } } else { UDP.this.times = ACTION_TIME; };
            UDP.this.ratioCheck = true;
            // interval grows by delta only while below maxdelay, so it can end up to one delta
            // above maxdelay.
            if (UDP.this.interval < UDP.this.maxdelay) { UDP.this.interval += UDP.this.delta; }
            // divisor is not raised on slow-downs, so their steps stay at interval/divisor.
            UDP.this.delta=(UDP.this.interval / UDP.this.divisor);
            if (UDP.this.delta == 0) { UDP.this.delta = 1; }
          }
          // Logs only when interval has changed since the last line.
          if(UDP.this.previnterval != UDP.this.interval) {
            Log.get().println(UDP.this.handleP.pc.peer, UDP.this.handleP.pc.group, Log.LEVEL_STAT2, UDP.this.absmindelay+" "+UDP.this.interval+" R/S-"+UDP.this.ratioPackets );
            UDP.this.previnterval = UDP.this.interval;
          }
          if(UDP.this.handleP.connections.isEmpty()) {
            UDP.this.handleP.pc.hasSlidingWindow = false;
          }
        } else {
          // Without sliding-window adaptation, interval is fixed at 10.
          UDP.this.interval = 10;
        }
	  }
	}

	/**
	 * Encrypts one data packet and sends it to the current remote endpoint, synchronized on this
	 * UDP instance; the packet is dropped when the socket is closed or stop() has cleared the
	 * encrypter.
	 */
	@Override
  public synchronized void sendPacket(byte[] data) {
    if (this.handleP.pc.sendSock == null) {
      return;
    }

    if (UDP.CRYPTED) {
      Encrypter sec = this.encrypter;
      if (sec == null) {
        return;
      }
      try     {
        data = sec.encrypt(data);
      }
      catch (IllegalBlockSizeException ex) {
        Log.get().exception(this.handleP.pc.peer, this.handleP.pc.group, Log.LEVEL_ERROR, ex);
        return;
      }
      catch (BadPaddingException ex2) {
        Log.get().exception(this.handleP.pc.peer, this.handleP.pc.group, Log.LEVEL_ERROR, ex2);
        return;
      }
    }

    try
    {
      // Rebuilt from rmtAddrStr and rmtPort on every send, so a remote chosen by handleEcho or the
      // receive thread takes effect at once.
      this.rmtAddr = new InetSocketAddress(this.rmtAddrStr,  this.rmtPort);

      DatagramPacket info = new DatagramPacket(data, data.length, this.rmtAddr);
      // Send it
      this.handleP.pc.sendSock.send(info);
      this.packetsSent.incrementAndGet();
    }  catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Same encryption as sendPacket but to an explicit address, unsynchronized and not counted in
   * packetsSent.
   */
  public void sendEchoPacket(byte[] data, InetSocketAddress addr) {
    if (this.handleP.pc.sendSock == null) {
      return;
    }

    if (UDP.CRYPTED) {
      Encrypter sec = this.encrypter;
      if (sec == null) {
        return;
      }
      try {
        data = sec.encrypt(data);
      } catch (IllegalBlockSizeException ex) {
        Log.get().exception(this.handleP.pc.peer, this.handleP.pc.group, Log.LEVEL_ERROR, ex);
        return;
      } catch (BadPaddingException ex2) {
        Log.get().exception(this.handleP.pc.peer, this.handleP.pc.group, Log.LEVEL_ERROR, ex2);
        return;
      }
    }

    try     {
      DatagramPacket info = new DatagramPacket(data, data.length, addr);
      // Send it
      this.handleP.pc.sendSock.send(info);
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

	@Override
  public int getDropTime() {
    // Twice lateMillis, e.g. 640 ms for an interval of 20; lateMillis changes only in
    // restartUDPsend and handleEcho, not when the sliding window moves interval.
    return this.lateMillis * 2;
  }

	public void stopUdp() {
	  // Returns early once peersActivity is false, so a second call does nothing.
	  if (!this.handleP.peersActivity) {
	    return;
	  }
	  if (this.udpComm) {
	    // Lets the receive loop exit and keeps it from logging the IOException that the later
	    // socket close causes.
	    this.udpComm = false;
	  }
	  // Ends LoopThread's loop.
	  this.handleP.peersActivity = false;
	  this.handleP.closeAll();
	}

	@Override
  public void stop() {
    if (this.echoSendingThread == null) {
      return;
    }

    // Stops further ticks; when called from inside a tick, that tick still completes.
    this.echoSendingThread.cancel();
    this.echoTimer.cancel();

    // Runs before the socket is closed so the receive thread sees udpComm false when its receive
    // fails.
    this.stopUdp();

    if (this.handleP.pc.connState < Peer_Connection.CONNECTION_DONE) {
      Log.get().println(this.handleP.pc.peer,this.handleP.pc.group, Log.LEVEL_STATE , "FAILED direct connection to '" + this.handleP.pc.peer + "'");
      this.handleP.pc.udpSucceed = false;
    }
    // With the encrypter cleared, sendPacket, sendEchoPacket and receiveData drop packets from
    // here on.
    this.encrypter = null;
    if (this.handleP.pc.sendSock != null) {
      this.handleP.pc.sendSock.close();
      this.handleP.pc.sendSock = null;
    }
  }

	/**
	 * Creates an echo request packet, remembers its target address and sends it.
	 *
	 * @param echo_len
	 *            Echo length of the request.
	 * @param addr
	 *            Address the request is sent to.
	 */

	private void addEchoRequest(final int echo_len, final InetSocketAddress addr) throws SocketException, UnknownHostException {
	  final int message_id = this.handleP.makeChallengeId(0);
	  final ConnectionEchoRequestPacket packet = new ConnectionEchoRequestPacket(message_id,echo_len);
	  // The time stamped here comes back as sendTime in handleEcho, which subtracts it from the
	  // clock.
	  packet.setCurrentTime();
	  packet.updateChecksum();
	  // Recorded before sending so even a fast reply finds its address.
	  this.handleP.ecoSendArr.put(Integer.valueOf(message_id),addr);
	  Log.get().println(this.handleP.pc.peer,this.handleP.pc.group, Log.LEVEL_DEBUG2 , "Sent: " + packet);
	  try {
	    this.sendEchoPacket(packet.encodePacket(), addr);
	  }
	  catch (ProtocolException ex) {
	    ex.printStackTrace();
	  }
	}

	/**
	 * 16 times the interval, e.g. 20 ms gives 320; an interval below 1 gives 16.
	 */
	private int getLateTimerMillis(final int intervalInMs) {
	  if (intervalInMs < 1) {
      return 16;
    }
    return intervalInMs * 16;
  }
}
