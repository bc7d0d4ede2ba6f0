/*
 * Header event whose type put follows the base constructor's put, marking response headers.
 */
package bririria.debug;

import bririria.action.message.ActionMessage;

class AmfResponseHeaderEvent  extends AmfHeaderEvent
{	
	public AmfResponseHeaderEvent(ActionMessage message) {
		super(message);
		put(EVENTTYPE, RESPONSEHEADERS);
	}
}
