/*
 * Call event whose type is set after the base entries, to method call.
 */
package bririria.debug;

import bririria.action.message.MessageBody;

class AmfMethodCallEvent extends AmfCallEvent {

	public AmfMethodCallEvent(MessageBody body) {
		super(body);
		put(EVENTTYPE,METHODCALL);
	}
}
