/*
 * Turns push messages into length-prefixed frames and back for a MINA filter chain. The encoder
 * writes a placeholder length, the type byte, header and fields, then patches the length; the
 * decoder waits for a whole frame, slices it off and rebuilds the message by its type byte. TYPES
 * order and the decoder's cases must change together.
 */
package com.ixlerex.push.codec;

import com.ixlerex.push.exception.ResponseProtocolException;
import com.ixlerex.push.protocol.MessageType;
import com.ixlerex.push.protocol.PushMethod;
import com.ixlerex.push.protocol.PushVersion;
import com.ixlerex.push.protocol.header.Header;
import com.ixlerex.push.protocol.request.Announce;
import com.ixlerex.push.protocol.request.ApplyRequest;
import com.ixlerex.push.protocol.request.KeepAliveRequest;
import com.ixlerex.push.protocol.request.Request;
import com.ixlerex.push.protocol.response.ApplyResponse;
import com.ixlerex.push.protocol.response.Dict;
import com.ixlerex.push.protocol.response.KeepAliveResponse;
import com.ixlerex.push.protocol.response.Response;
import com.ixlerex.push.protocol.response.SendMessageResponse;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Encodes and decodes every push message, in both directions, so client and server share it.
 * Frame: int length of the rest, then a type byte (index in TYPES), the header as three bytes
 * (method, version and message type values, -1 for none) and the message's fields. Strings are an
 * int byte count (-1 for null) and UTF-8 bytes; a response starts with its int status code, and
 * a pushed message then has title, content, the int count of dicts and each name and value.
 */
public class PushProtocolCodecFactory implements ProtocolCodecFactory {

	/**
	 * The index in this list is the type byte: ApplyRequest is 0 and SendMessageResponse is 5,
	 * matching the decoder's switch cases.
	 */
	private static final List<Class<?>> TYPES = Arrays.<Class<?>> asList(ApplyRequest.class,
			KeepAliveRequest.class, Announce.class, ApplyResponse.class, KeepAliveResponse.class,
			SendMessageResponse.class);
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			// Exact class match, so a subclass of a listed type finds -1 and is refused.
			int type = TYPES.indexOf(message.getClass());
			if (type < 0) {
				throw new ResponseProtocolException("cannot encode " + message.getClass());
			}
			Header h = message instanceof Request ? ((Request) message).getHeader() : ((Response) message).getHeader();
			IoBuffer buf = IoBuffer.allocate(64).setAutoExpand(true);
			buf.putInt(0);
			buf.put((byte) type);
			buf.put((byte) (h.getMethod() == null ? -1 : h.getMethod().getValue()));
			buf.put((byte) (h.getVersion() == null ? -1 : h.getVersion().getValue()));
			buf.put((byte) (h.getMessageType() == null ? -1 : h.getMessageType().getValue()));
			if (message instanceof ApplyRequest) {
				ApplyRequest r = (ApplyRequest) message;
				putString(buf, r.getAppkey());
				putString(buf, r.getAuthCode());
				putString(buf, r.getClientId());
			} else if (message instanceof Response) {
				// In the decoder, types 3, 4 and 5 read this int first.
				buf.putInt(((Response) message).getStatusCode());
			}
			// Title, content and dicts follow, in the order the decoder's case 5 reads them.
			if (message instanceof SendMessageResponse) {
				SendMessageResponse r = (SendMessageResponse) message;
				putString(buf, r.getTitle());
				putString(buf, r.getContent());
				List<Dict> dicts = r.getDicts();
				// A null list is written as count 0, so it decodes as an empty list, not null.
				buf.putInt(dicts == null ? 0 : dicts.size());
				for (int i = 0; dicts != null && i < dicts.size(); i++) {
					putString(buf, dicts.get(i).getName());
					putString(buf, dicts.get(i).getValue());
				}
			}
			// The length counts the bytes after the int itself: a KeepAliveRequest, type byte and
			// three header bytes only, gets 4 for an 8-byte frame.
			buf.putInt(0, buf.position() - 4);
			buf.flip();
			out.write(buf);
		}
	};

	private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			// Waits until a whole frame has arrived; the rest stays for the next call.
			if (!in.prefixedDataAvailable(4)) {
				return false;
			}
			// getInt consumes the prefix and getSlice moves in past the frame, so returning true
			// lets CumulativeProtocolDecoder loop over any further frame; unread bytes of this
			// frame are dropped with it.
			IoBuffer body = in.getSlice(in.getInt());
			int type = body.get();
			Header h = new Header();
			h.setMethod(PushMethod.getPushMethod(body.get()));
			h.setVersion(PushVersion.getPushVersion(body.get()));
			h.setMessageType(MessageType.getMessageType(body.get()));
			// Cases follow TYPES order; each reads the fields in the order the encoder wrote them.
			switch (type) {
			case 0:
				ApplyRequest r = new ApplyRequest(h);
				r.setAppkey(getString(body));
				r.setAuthCode(getString(body));
				r.setClientId(getString(body));
				out.write(r);
				break;
			case 1:
				out.write(new KeepAliveRequest(h));
				break;
			case 2:
				out.write(new Announce(h));
				break;
			case 3:
				out.write(new ApplyResponse(h, body.getInt()));
				break;
			case 4:
				out.write(new KeepAliveResponse(h, body.getInt()));
				break;
			case 5:
				int statusCode = body.getInt();
				String title = getString(body);
				String content = getString(body);
				List<Dict> dicts = new ArrayList<Dict>();
				// A zero or negative count gives an empty list.
				for (int i = body.getInt(); i > 0; i--) {
					// Java evaluates arguments left to right, so the name is read before the
					// value.
					dicts.add(new Dict(getString(body), getString(body)));
				}
				out.write(new SendMessageResponse(h, statusCode, title, content, dicts));
				break;
			default:
				throw new ResponseProtocolException("unknown message type " + type);
			}
			return true;
		}
	};

	private static void putString(IoBuffer buf, String s) {
		// Null is -1 and an empty string is 0 with no bytes, so the two stay apart after decoding;
		// getString reads any negative count as null.
		if (s == null) {
			buf.putInt(-1);
		} else {
			byte[] bytes = s.getBytes(UTF8);
			// The count is of UTF-8 bytes, not characters: "中" is written as 3 and then three
			// bytes.
			buf.putInt(bytes.length);
			buf.put(bytes);
		}
	}

	private static String getString(IoBuffer buf) {
		int length = buf.getInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		buf.get(bytes);
		return new String(bytes, UTF8);
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		// Encoder and decoder are each shared by all sessions; CumulativeProtocolDecoder keeps
		// each session's partial data in that session.
		return decoder;
	}
}
