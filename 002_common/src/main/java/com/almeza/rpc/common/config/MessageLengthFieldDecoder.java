package com.almeza.rpc.common.config;

import com.almeza.rpc.common.constants.RpcConstants;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class MessageLengthFieldDecoder extends LengthFieldBasedFrameDecoder {

    public MessageLengthFieldDecoder() {
        super(RpcConstants.MAX_BUFFER_SIZE, 8, 4);
    }
}
