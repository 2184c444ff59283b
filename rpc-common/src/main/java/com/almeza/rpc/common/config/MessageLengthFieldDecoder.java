package com.almeza.rpc.common.config;

import com.almeza.rpc.common.constants.RpcConstants;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class MessageLengthFieldDecoder extends LengthFieldBasedFrameDecoder {

    public MessageLengthFieldDecoder() {
        // the 12-byte header plus at most MAX_BUFFER_SIZE bytes of data
        super(RpcConstants.MAX_BUFFER_SIZE + 12, 8, 4);
    }
}
