/*
 * Encodes a SendMessageResponse and a KeepAliveResponse with the push codec into one byte array,
 * then feeds that array to the decoder in three slices. A ProtocolDecoderOutput that only collects
 * what is written shows when messages come out: none while a frame is incomplete, both once the
 * last slice arrives, in order and with title, content, dictionary and status intact.
 */
package com.ixlerex.push.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlerex.push.protocol.MessageType;
import com.ixlerex.push.protocol.PushMethod;
import com.ixlerex.push.protocol.PushVersion;
import com.ixlerex.push.protocol.header.Header;
import com.ixlerex.push.protocol.response.Dict;
import com.ixlerex.push.protocol.response.KeepAliveResponse;
import com.ixlerex.push.protocol.response.SendMessageResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.junit.Test;

/** The push framing: TCP reads split anywhere decode whole messages. */
public class PushProtocolCodecTest {

	@Test
	public void framesSplitAcrossReadsDecodeWhole() throws Exception {
		PushProtocolCodecFactory codec = new PushProtocolCodecFactory();
		DummySession session = new DummySession();
		// a stream transport, so the decoder must gather what each read brings
		session.setTransportMetadata(new DefaultTransportMetadata("test", "socket", false, true,
				InetSocketAddress.class, SocketSessionConfig.class, Object.class));
		Header h = new Header();
		h.setMethod(PushMethod.SENDMESSAGE);
		h.setVersion(PushVersion.PUSH_1_1);
		h.setMessageType(MessageType.MESSAGE);
		// Auto-expand lets the buffer grow past 256 bytes if the two frames need it; its position
		// counts the bytes written.
		IoBuffer wire = IoBuffer.allocate(256).setAutoExpand(true);
		codec.getEncoder(session).encode(session, new SendMessageResponse(h, 10, "新订单", "{\"type\":\"push_order\"}",
				Arrays.asList(new Dict("city", "上海"))), m -> wire.put((IoBuffer) m));
		codec.getEncoder(session).encode(session, new KeepAliveResponse(h, 10), m -> wire.put((IoBuffer) m));
		// Only the bytes written, up to the position, not the whole backing array.
		byte[] bytes = Arrays.copyOf(wire.array(), wire.position());

		List<Object> got = new ArrayList<Object>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput() {
			public void write(Object message) {
				got.add(message);
			}

			public void flush(NextFilter nextFilter, IoSession s) {
			}
		};
		// the first read ends inside the length, the second inside the content, the third holds the rest
		int[] cuts = { 0, 2, 20, bytes.length };
		// Slices span cuts[i] to cuts[i + 1]: bytes 0–1, 2–19, then 20 to the end.
		for (int i = 0; i + 1 < cuts.length; i++) {
			codec.getDecoder(session).decode(session, IoBuffer.wrap(bytes, cuts[i], cuts[i + 1] - cuts[i]), out);
			// No message after the first two slices, both after the third.
			assertEquals(i < 2 ? 0 : 2, got.size());
		}
		SendMessageResponse message = (SendMessageResponse) got.get(0);
		assertEquals(PushMethod.SENDMESSAGE, message.getHeader().getMethod());
		assertEquals("新订单", message.getTitle());
		assertEquals("{\"type\":\"push_order\"}", message.getContent());
		assertEquals("上海", message.getDicts().get(0).getValue());
		assertTrue(got.get(1) instanceof KeepAliveResponse);
		// The status code 10 given to the KeepAliveResponse constructor survives the round trip.
		assertEquals(10, ((KeepAliveResponse) got.get(1)).getStatusCode());
	}
}
