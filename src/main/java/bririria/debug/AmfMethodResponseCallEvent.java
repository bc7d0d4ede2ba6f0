/*
 * Call event whose type is set after the base entries, to response call.
 */
package bririria.debug;

import bririria.action.message.MessageBody;

class AmfMethodResponseCallEvent extends AmfCallEvent {

	public AmfMethodResponseCallEvent(MessageBody body) {
		super(body);
		put(EVENTTYPE,RESPONSECALL);
	}
}
