/*
 * Keeps one TCP connection to a fixed host and port with Netty. It sends raw bytes and logs each
 * received chunk as UTF-8 text. connect() builds a bootstrap on a reusable event loop group and
 * stores the channel only once the connection succeeds. It schedules another connect() five
 * seconds after a failed attempt, or after the channel goes inactive. disconnect() closes the
 * channel and shuts the group down, so the next connect() creates a new group. Each time a
 * connection becomes active, a message is posted on the default EventBus.
 */
package com.talranex.common.tools;

import android.os.Message;

import com.calravex.hplayer.util.Log;

import de.greenrobot.event.EventBus;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class NettyTcpClient {
    private final String tag = "NettyTcpClient";

    private final String host;
    private final int port;
    /**
     * Set only by the successful connect listener, so it stays null until the first connection
     * succeeds; isActive() guards every use.
     */
    private Channel channel;
    private EventLoopGroup group;

    public NettyTcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect() {
        Log.i(tag, "connect: " + host + ":" + port);

        // The group is reused across reconnects; a new one is created only on first use or after
        // disconnect() has begun shutting the old one down.
        if (group == null || group.isShuttingDown()) {
            group = new NioEventLoopGroup();
        }
        Bootstrap b = new Bootstrap();
        b.group(group)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // Outbound byte[] messages are encoded by ByteArrayEncoder, and each
                        // inbound read reaches TcpClientHandler as a byte[]; a ByteBuf written
                        // directly passes the encoder unchanged.
                        ch.pipeline().
                                addLast(new ByteArrayEncoder())
                                .addLast(new ByteArrayDecoder())
                                .addLast(new TcpClientHandler());
                    }
                });

        // On failure the listener schedules connect() on the failed channel's event loop, so
        // attempts repeat every five seconds until one succeeds.
        ChannelFuture f = b.connect(host, port).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    Log.i(tag, "operationComplete: " + host + ":" + port);
                    channel = future.channel();
                } else {
                    Log.i(tag, "operationComplete: " + host + ":" + port + " failed");
                    // retry after 5 seconds
                    future.channel().eventLoop().schedule(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, 5, TimeUnit.SECONDS);
                }
            }
        });
    }

    public void disconnect() {
        Log.i(tag, "disconnect: " + host + ":" + port);
        if (isActive()) {
            channel.close();
        }
        if (group != null) {
            group.shutdownGracefully();
        }
    }

    public boolean isActive() {
        return channel != null && channel.isActive();
    }

    public void sendData(String data) {
        if (isActive()) {
            channel.writeAndFlush(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The array is wrapped, not copied, so changing it before the write completes changes what is
     * sent; while inactive the payload is still logged but nothing is written.
     */
    public void sendData(byte[] data) {
        Log.i(tag, "sendData: " + new String(data, StandardCharsets.UTF_8));
        if (isActive()) {
            ByteBuf buf = Unpooled.wrappedBuffer(data);
            channel.writeAndFlush(buf);
        }
    }

    private class TcpClientHandler extends SimpleChannelInboundHandler<byte[]> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, byte[] msg) throws Exception {
            Log.i(tag, "channelRead0: " + new String(msg, StandardCharsets.UTF_8));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Closing the context fires channelInactive, which schedules the reconnect.
            Log.i(tag, "exceptionCaught: " + cause.getMessage());
            cause.printStackTrace();
            ctx.close();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            Log.i(tag, "channelInactive: " + host + ":" + port);

            // reconnect after 5 seconds
            ctx.channel().eventLoop().schedule(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, 5, TimeUnit.SECONDS);
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // Posted on every activation, including each reconnect; subscribers match on the what
            // code 9072.
            Message message = new Message();
            message.what = 9072;
            EventBus.getDefault().post(message);
        }
    }
}
