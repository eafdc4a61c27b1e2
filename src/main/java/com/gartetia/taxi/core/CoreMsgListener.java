package com.gartetia.taxi.core;

// Receives the answer of a core command
public interface CoreMsgListener {
	void onCoreMsg(CoreMsg coreMsg);
}
