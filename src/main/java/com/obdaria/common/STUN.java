/*
 * Learns the public IPv4 address and port of a UDP socket by sending a STUN Binding Request and
 * reading the mapped address in the reply. getAddr prepares the socket and request, then sends and
 * waits up to ten times; results land in extAddr, extPort and sock.
 */
package com.obdaria.common;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class STUN {



  public STUN(String newStunServer) {
    // "host:5000" sets port 5000; a bare host uses the standard STUN port 3478.
    String[] split = newStunServer.split(":");
    this.stunSerAddrStr = split[0];
    if(split.length > 1 ) this.stunSerPort = Integer.parseInt(split[1]);
    else this.stunSerPort = 3478;
  }

  public  boolean  initsendBindingRequest() {
    // binding request message
    byte [] buf = {0x00, 0x01, 0x00, 0x00, 0x21, 0x12, (byte)0xA4, 0x42, 0x05, 0x06, 0x07, 0x08, 0x09, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16 };
    InetSocketAddress addressport ;
    try {
      addressport = new InetSocketAddress(this.stunSerAddrStr, this.stunSerPort);
      if (addressport.isUnresolved()) {
        Log.get().println(null, null, Log.LEVEL_ERROR, stunSerAddrStr +" couldn't be resolved");
        return false;
      }
      packet = new DatagramPacket(buf, 20, addressport);
      sock = new DatagramSocket();
      // The timeout makes a lost reply end one try instead of blocking.
      sock.setSoTimeout(1000); // 1000ms receive timeout
    } catch (SocketException e) {
      return false;
    }

    return true;
  }

  public boolean sendBindingRequest (){
    try {
      sock.send(this.packet);
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  public boolean receiveBindingResponse() {
    byte[] a = new byte[512];
    DatagramPacket responsePacket = new DatagramPacket(a, a.length);
    // Attributes start after the 20-byte STUN header.
    int i = 20;
    try {
      sock.receive(responsePacket);
      System.out.println("responsePacket Packet " + responsePacket.getLength());
    } catch (IOException e) {
      System.out.println("Failed to receive a packet from " + this.stunSerAddrStr);
      return false;
    }


    //Parses the Response data for external ip and port
    while (i < responsePacket.getLength()) {
      // Type and length are read as big-endian 16-bit values; the non-short-circuit & always
      // consumes all four bytes, and only type 1 with length 8 is read as an IPv4 mapped address.
      if ((a[i++] * 256 + a[i++] == 1) &
              (a[i++] * 256 + a[i++] == 8)) {
        // Skips the two bytes ahead of the port.
        i+=2;
        this.extPort = (a[i++] & 0xFF) * 256 + (a[i++] & 0xFF);
        this.extAddr = Integer.toString(a[i++] & 0xFF);
        this.extAddr += "." + Integer.toString(a[i++] & 0xFF);
        this.extAddr += "." + Integer.toString(a[i++] & 0xFF);
        this.extAddr += "." + Integer.toString(a[i++] & 0xFF);
        return true;
      }
      // Skips the value of any other attribute, padded to a multiple of 4 bytes.
      i += ((a[i-2] & 0xFF) * 256 + (a[i-1] & 0xFF) + 3) & ~3;
    }

    return false;
  }



  private String byteToHex(byte b) {
    // Two uppercase hex digits per byte, e.g. 10 becomes "0A".
    return ((b & 0xFF) < 16 ? "0":"") + Integer.toHexString(b&0xFF).toUpperCase();
  }


  public boolean getAddr() throws SocketException {

      if(!initsendBindingRequest())
        return false;

      int i = 0 ;
      boolean done = false;
      // A failed send, a timeout or a reply without a matching attribute each count as one of the
      // ten tries.
      while(!done && i++ < 10) {

        if(sendBindingRequest())
        {
          done = receiveBindingResponse();
        }
      }

    // Clears the timeout so later receives on this socket block.
    this.sock.setSoTimeout(0); // no receive timeout

    return done;
  }

  DatagramSocket sock = null;
  DatagramPacket packet;
  String extAddr = null;
  String stunSerAddrStr ;
  int stunSerPort;
  int extPort = 0;

}
