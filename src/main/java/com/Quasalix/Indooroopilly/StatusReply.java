/*
 * Message of type 200 with no fields beyond its status. validate marks it valid exactly when
 * readStatus returns 200.
 */
package com.Quasalix.Indooroopilly;

public final class StatusReply extends BinaryMessage {

	public StatusReply() {
	}

	public StatusReply(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	@Override
	public final int getType() {
		return 200;
	}

	@Override
	public final boolean validate() {
		if (readStatus() != 200) {
			getClass().getName();
			LogFile.getInstance();
			valid = false;
			return false;
		} else {
			valid = true;
			return true;
		}
	}

}
