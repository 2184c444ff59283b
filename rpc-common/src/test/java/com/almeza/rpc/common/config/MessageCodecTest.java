/*
 * Checks that MessageCodec and MessageLengthFieldDecoder carry Request and Response across an
 * EmbeddedChannel and reject bad frames. Outbound, the codec turns a message into one ByteBuf.
 * Inbound, the frame decoder assembles a whole frame before the codec decodes it. The header these
 * tests write is 12 bytes: a short magic, an int, two bytes, then an int body length.
 */
package com.almeza.rpc.common.config;

import com.almeza.rpc.common.constants.RpcConstants;
import com.almeza.rpc.common.messages.Request;
import com.almeza.rpc.common.messages.Response;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.TooLongFrameException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MessageCodecTest {

    private final EmbeddedChannel channel = new EmbeddedChannel(new MessageLengthFieldDecoder(), new MessageCodec(new RpcConfig()));

    private Object roundTrip(Object msg) {
        channel.writeOutbound(msg);
        ByteBuf frame = channel.readOutbound();
        // split in two, so the frame decoder must join the parts
        channel.writeInbound(frame.readRetainedSlice(5), frame);
        return channel.readInbound();
    }

    @Test
    void requestAndResponseArriveWithTheirFields() {
        Request request = new Request();
        request.setId(7L);
        request.setReferenceClassName("a.B");
        request.setMethodName("m");
        request.setParameterTypes(new Class<?>[]{String.class, int.class});
        request.setArgs(new Object[]{"x", 3});
        // The Lombok equals compares the array fields element by element, so every field is
        // checked after the round trip.
        assertEquals(request, roundTrip(request));

        Response response = Response.fail(request, "boom");
        response.setResult(42);
        assertEquals(response, roundTrip(response));
    }

    @Test
    void frameWithAnotherMagicNumberYieldsNothing() {
        ByteBuf frame = Unpooled.buffer().writeShort(RpcConstants.MAGIC_NUMBER + 1)
                .writeInt(1).writeByte(0).writeByte(0).writeInt(1).writeByte(0);
        channel.writeInbound(frame);
        // A wrong magic gives no message and no exception.
        assertNull(channel.readInbound());
    }

    @Test
    void frameAnnouncingAnEnormousLengthIsRefused() {
        ByteBuf header = Unpooled.buffer().writeShort(RpcConstants.MAGIC_NUMBER)
                .writeInt(1).writeByte(0).writeByte(0).writeInt(Integer.MAX_VALUE - 12);
        assertThrows(TooLongFrameException.class, () -> channel.writeInbound(header));
    }
}
