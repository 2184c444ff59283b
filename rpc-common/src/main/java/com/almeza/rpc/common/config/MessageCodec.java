/*
 * Converts Message objects to framed byte buffers and back, using the serializer named in the
 * shared RpcConfig. encode writes a 12-byte header (magic, version, serializer ordinal,
 * message-type ordinal, data length) and then the payload, and decode reads the same fields in the
 * same order.
 */
package com.almeza.rpc.common.config;

import com.almeza.rpc.common.constants.RpcConstants;
import com.almeza.rpc.common.enums.MessageTypeEnum;
import com.almeza.rpc.common.messages.Message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

/**
 * <p>
 * 消息的编解码器
 * </p>
 */
@ChannelHandler.Sharable
public class MessageCodec extends MessageToMessageCodec<ByteBuf, Message> {

    private final RpcConfig rpcConfig;

    public MessageCodec(RpcConfig rpcConfig) {
        this.rpcConfig = rpcConfig;
    }

    /**
     * 约定的 Rpc 协议:
     * | 2byte        | 4byte   | 1byte      | 1byte        | 4byte       | ...  |
     * | magic number | version | serializer | message type | data length | data |
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, Message msg, List<Object> out) {
        Serializer.TypeMap typeMap = Serializer.TypeMap.get(rpcConfig.getSerializer());
        Serializer.Type serializer = typeMap.getType();
        byte[] bytes = serializer.ser(msg);
        ByteBuf buffer = ctx.alloc().buffer();
        // Ordinals go out as single bytes, and decode maps them back through values(). The
        // constant order of Serializer.TypeMap and MessageTypeEnum must therefore match on both
        // peers, or the bytes are read as a different type.
        buffer.writeShort(RpcConstants.MAGIC_NUMBER)
                .writeInt(rpcConfig.getVersion())
                .writeByte(typeMap.ordinal())
                .writeByte(MessageTypeEnum.get(msg.getClass()).ordinal())
                .writeInt(bytes.length)
                .writeBytes(bytes);
        out.add(buffer);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
        short magicNumber = msg.readShort();
        if (magicNumber != RpcConstants.MAGIC_NUMBER) {
            // A buffer whose first two bytes are not the magic number produces no output, so
            // nothing is passed on for it.
            return;
        }
        // The version is read only to move past it and is never compared.
        msg.readInt();
        byte serializerOrdinal = msg.readByte();
        byte messageTypeOrdinal = msg.readByte();
        int dataLength = msg.readInt();
        byte[] bytes = new byte[dataLength];
        msg.readBytes(bytes);
        Serializer.Type serializer = Serializer.TypeMap.values()[serializerOrdinal].getType();
        Message message = serializer.deser(bytes, MessageTypeEnum.values()[messageTypeOrdinal].getClazz());
        out.add(message);
    }
}
