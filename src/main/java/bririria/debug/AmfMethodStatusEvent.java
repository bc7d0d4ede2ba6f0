/*
 * Call event whose type is set after the base entries, to status call.
 */
package bririria.debug;

import bririria.action.message.MessageBody;

class AmfMethodStatusEvent extends AmfCallEvent {

	public AmfMethodStatusEvent(MessageBody body) {
		super(body);
		put(EVENTTYPE,STATUSCALL);
	}
}
