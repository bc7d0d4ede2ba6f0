/*
 * Stores a message body's target URI, response URI and data as event entries.
 */
package bririria.debug;

import bririria.action.message.MessageBody;

class AmfCallEvent extends DebugEvent {
	
	public AmfCallEvent(MessageBody body) {
		put(METHODNAME, body.getTargetURI());
		put(RESPONSEURI,body.getResponseURI());
		put(PARAMETERS,body.getData());
	}

}
