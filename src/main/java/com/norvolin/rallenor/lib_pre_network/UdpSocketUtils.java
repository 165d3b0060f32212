/*
 * Runs a UDP endpoint on a fixed port with broadcast enabled. run() binds the socket and loops on
 * receive until free() clears the running flag, passing each datagram to receiveData. A message is
 * framed as a four-byte start marker, body datagrams each prefixed by a four-byte body marker,
 * then an end marker. receiveData reassembles the body payloads in bufArr and hands the whole
 * message to the listener on a single-thread executor, while unframed datagrams go to the listener
 * as they are. send(byte[], ip) writes a framed message synchronously, whereas sendAsync queues
 * one raw datagram; both need start() to have created the socket first.
 */
package com.norvolin.rallenor.lib_pre_network;

import app.ui.EventHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdpSocketUtils extends Thread {
    public static final byte[] START_HEADER_BYTE = new byte[]{4,7,2,6};
    public static final byte[] BODY_HEADER_BYTE = new byte[]{3,6,7,4};
    public static final byte[] END_HEADER_BYTE = new byte[]{1,8,9,5};
    /**
     * Body payloads longer than 51,200 bytes are split into chunks of at most this size, each sent
     * in its own datagram behind the body marker.
     */
    public static final int MAX_SEND_PACKET = 50 * 1024;
    public static final int BROADCAST_PORT = 3704;
    /**
     * Serializes framed sends so the markers and bodies of two callers never interleave from this
     * object.
     */
    public  final Object sendLock = new Object();
    /**
     * Read by the receive loop and the send path while other threads may clear it, hence atomic.
     */
    public AtomicBoolean isRuns = new AtomicBoolean(true);
    public ExecutorService service = Executors.newSingleThreadExecutor();
    public ExecutorService serviceReceive = Executors.newSingleThreadExecutor();
    public DatagramSocket socket;
    public EventHandler onReplyListener;
    public String ipStr;

    @Override
    public synchronized void start() {
        super.start();
        PNUtils.msg("start thread");
    }

    /**
     * 停止接收并关闭socket
     */
    public void free() {
        PNUtils.msg("udp close");
        // Clearing the flag ends the loop, and closing the socket makes a pending receive throw,
        // so the loop gets to recheck the flag.
        isRuns.set(false);
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * Reassembly buffer for the current framed message, reset on each start and end marker.
     */
    public byte[] bufArr = new byte[0];
    @Override
    public void run() {
        super.run();
        // One 60 KiB buffer is reused for every receive, which is why each datagram is copied out
        // below; longer datagrams are truncated to this size.
        byte[] arr = new byte[1024 * 60];
        try {
            // The socket is created here on the receiving thread, so it stays null until run
            // starts, and sendNow fails and logs until then.
            socket = new DatagramSocket(BROADCAST_PORT);
            socket.setBroadcast(true);

            PNUtils.msg("start udp looper:"+BROADCAST_PORT);
            while (isRuns.get()){
                try {
                    DatagramPacket p = new DatagramPacket(arr, arr.length);
                    socket.receive(p);
                    PNUtils.msg("udp receiver :" + p.getLength() + "---" + p.getData().length+"---"+p.getAddress().getHostAddress());

                    // copy only the bytes actually received
                    int rlen = p.getLength();
                    byte[] data = new byte[rlen];
                    System.arraycopy(p.getData(), 0, data, 0, data.length);
                    ipStr = p.getAddress().getHostAddress();
                    // A framed message (start, body, end) goes to the listener whole; any other
                    // datagram goes on its own.
                    receiveData(data);
                }catch (Exception e){
                    e.printStackTrace();
                    PNUtils.msg("udp error:"+e.getMessage());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        PNUtils.msg("udp looper end");
    }

    /**
     @param onReplyListener 回复监听
     */
    public void setOnReplyListener(EventHandler onReplyListener) {
        this.onReplyListener = onReplyListener;
    }
    /**
     * 发送文本
     * @param msg 发送的内容
     * @param ip 目标ip
     */
    public void send(String msg, String ip) {
        if (msg == null || msg.length() == 0) {
            PNUtils.toast("参数错误 "+msg);
            return;
        }
        // The text goes out as one unframed datagram, so anything under four bytes, such as "hi",
        // is refused by sendAsync.
        sendAsync(msg.getBytes(), ip);
    }
    public void sendAsync(byte[] msg, String ip) {
        if (msg == null || msg.length < 4) {
            PNUtils.toast("参数错误 "+(msg!= null ? msg.length : null));
            PNUtils.msg("参数错误 "+(msg!= null ? msg.length : null));
            return;
        }
        service.execute(new Runnable() {
            @Override
            public void run() {
                sendNow(msg, ip);
            }
        });
    }
    private void sendNow( byte[] msg, String ip) {
        try {
            DatagramPacket packet = new DatagramPacket(msg, msg.length);
            InetAddress address = InetAddress.getByName(ip);
            packet.setAddress(address);
            packet.setPort(BROADCAST_PORT);
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
            PNUtils.msg("发送udp异常:"+e.getMessage());
        }
    }

    public void send(byte[] msg, String ip) {
        synchronized (sendLock) {
            try {
                // Sends only while the socket is open and running, and never from the main thread,
                // since sendNow here does blocking network I/O directly instead of on the
                // executor.
                if (socket != null && isRuns.get() && !PNUtils.isRunOnMainThread()) {
                    // 根据发送数据的长度判断如何发送
                    sendNow(START_HEADER_BYTE, ip);
                    if(msg.length > MAX_SEND_PACKET){
                        for (byte[] bytes : PNUtils.splitArray(msg, MAX_SEND_PACKET)) {
                            sendNow(PNUtils.concat(BODY_HEADER_BYTE,bytes), ip);
                        }
                    }else {
                        sendNow(PNUtils.concat(BODY_HEADER_BYTE,msg), ip);
                    }
                    sendNow(END_HEADER_BYTE, ip);
                    PNUtils.msg("udp send end " + ip + "--" + msg.length);

                } else {
                    PNUtils.msg("udp send socket is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                PNUtils.msg("udp error:"+e.getMessage());
            }
        }
    }

    /**
     * Delivers to the listener with code 200 on serviceReceive; without a listener the data is
     * dropped.
     */
    private void handleData( final byte[] bufArr, final String ip) {
        if(onReplyListener != null){
            serviceReceive.execute(new Runnable() {
                @Override
                public void run() {
                    onReplyListener.handle(200,bufArr,ip);
                }
            });
        }
    }

    private void receiveData(byte[] data) {
        if(data.length == START_HEADER_BYTE.length && Arrays.equals(START_HEADER_BYTE,data)){
            bufArr = new byte[0];
            PNUtils.msg("start pkt");
        }else if(data.length == END_HEADER_BYTE.length && Arrays.equals(END_HEADER_BYTE,data)){
            PNUtils.msg("end pkt");
            // The assembled bytes and sender IP are captured before bufArr is reset, so a
            // following start or body datagram cannot change what the listener gets; the IP is
            // that of the end datagram.
            final byte[] message = PNUtils.concat(bufArr,new byte[]{});
            final String ip = ipStr;
            bufArr = new byte[0];
            serviceReceive.execute(new Runnable() {
                @Override
                public void run() {
                    handleData(message, ip);
                }
            });
        }else if(data.length  > START_HEADER_BYTE.length) {
            byte[] arr = BODY_HEADER_BYTE;
            if (!(arr[0] == data[0] && arr[1] == data[1]
                    && arr[2] == data[2] && arr[3] == data[3])) {
                handleData(data, ipStr);
                return;
            }
            // The four-byte marker is stripped, so a 1,004-byte body datagram adds 1,000 bytes to
            // the message.
            bufArr = PNUtils.concat(bufArr, data, START_HEADER_BYTE.length, data.length - START_HEADER_BYTE.length);
            PNUtils.msg("body pkt:" + (data.length - START_HEADER_BYTE.length));
        }else {
            // Datagrams of four bytes or fewer that match neither marker, including empty ones,
            // are passed on directly.
            handleData(data, ipStr);
        }
    }

}
