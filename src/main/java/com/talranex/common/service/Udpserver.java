/*
 * Listens for UDP text messages on port 8196 with Netty and turns battery reports into EventBus
 * posts. init starts a thread that binds the channel and then waits until the channel closes
 * before shutting the event loop down. Each datagram of the form "a,b,code" goes to one handler
 * instance: code 00 counts toward a low-battery alert that, once repeated within 15 s, posts a
 * message carrying a reply packet to the sender with code 90. Code 91 posts a stop notice, and any
 * other code clears the count.
 */
package com.talranex.common.service;

import android.os.Message;

import com.calravex.hplayer.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import org.greenrobot.eventbus.EventBus;

public class Udpserver {
    public static final String STRING_FOR_BATTERY_LOW = "00";
    public static final String STRING_FOR_STOP_BATTERY_WARNNING = "90";
    public static final String STRING_FOR_STOP_BATTERY_WARNNING_REPLY = "91";
    /**启动netty服务*/
    public static void init() {
        new Thread() {
            public void run() {
                final NioEventLoopGroup group = new NioEventLoopGroup();
                try {
                    final Bootstrap sBootstrap = new Bootstrap();
                    sBootstrap.group(group)
                            .channel(NioDatagramChannel.class)
                            .option(ChannelOption.SO_BROADCAST, true)

                            .handler(new UdpServerHandler());
                    Log.d("nettyudp","server");
                    // sync() blocks until the bind finishes and throws if it fails, so the catch
                    // and finally handle a failed bind; the listener added afterwards sees an
                    // already completed future and runs at once.
                    final ChannelFuture future = sBootstrap.bind(8196).sync();

                    future.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            if (future.isSuccess()) {

                                Log.i("nettyudp", "isSuccess()");
                            } else {
                                Throwable t = future.cause();
                                t.printStackTrace();
                                Log.i("nettyudp", "Bind operation failed: " + t.getMessage());
                            }
                        }
                    });

                    // 阻塞当前线程，直到通道关闭
                    future.channel().closeFuture().await();

                } catch (Exception e) {
                    Log.i("nettyudp","exception " + e.getLocalizedMessage());
                    e.printStackTrace();
                } finally {
                    group.shutdownGracefully();
                }
            }
        }.start();


    }


    /**
     * The counter and timestamp belong to the single handler instance given to the bootstrap, so
     * reports from all senders share one count.
     */
    private static class UdpServerHandler extends SimpleChannelInboundHandler<DatagramPacket> {

        long firstReceiveBatteryLowTime = 0;
        int batteryLowCount = 0;

        private void resetReceiveBatteryLow() {
            firstReceiveBatteryLowTime = 0;
            batteryLowCount = 0;
        }
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {

            String strBuf = packet.content().toString(CharsetUtil.UTF_8);
            Log.d("nettyudp","server>>" + strBuf);
            // split drops trailing empty fields, so "a,b," gives two parts and is ignored like any
            // message without exactly three fields.
            String[] backSplit = strBuf.split(",");
            if (backSplit.length != 3) {
                return;
            }
            if (backSplit[2].contentEquals(STRING_FOR_BATTERY_LOW)) {
                backSplit[2] = STRING_FOR_STOP_BATTERY_WARNNING;
                strBuf = backSplit[0] + "," + backSplit[1] + "," + backSplit[2];
                Message message = new Message();
                message.what = 9066;
                byte[] buf = strBuf.getBytes();
                java.net.DatagramPacket dataPacket = new java.net.DatagramPacket(buf,buf.length,packet.sender());
                message.obj = dataPacket;
                // Trace: reports at 0 s, 5 s and 10 s give counts 1, 2 and 3, and the third posts;
                // one at 12 s posts again with count 4. A report 15 s or more after the first only
                // resets, is not counted, and the next report starts a new window.
                if (firstReceiveBatteryLowTime == 0) {
                    firstReceiveBatteryLowTime = System.currentTimeMillis();
                    batteryLowCount++;
                } else if (System.currentTimeMillis() - firstReceiveBatteryLowTime < 15000) {
                    batteryLowCount ++;
                    if (batteryLowCount >= 3) {
                        EventBus.getDefault().post(message);
                    }
                } else {
                    resetReceiveBatteryLow();
                }

            } else if (backSplit[2].contentEquals(STRING_FOR_STOP_BATTERY_WARNNING_REPLY)) {
                // A 91 reply ends the warning cycle: a message with what 9068 is posted and the
                // count starts over.
                Message message = new Message();
                message.what = 9068;
                EventBus.getDefault().post(message);
                resetReceiveBatteryLow();
            } else {
                resetReceiveBatteryLow();
            }

        }
    }
}
