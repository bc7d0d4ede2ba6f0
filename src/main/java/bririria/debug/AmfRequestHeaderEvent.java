/*
 * Header event whose type put follows the base constructor's put, marking request headers.
 */
package bririria.debug;

import bririria.action.message.ActionMessage;

class AmfRequestHeaderEvent  extends AmfHeaderEvent
{	
	public AmfRequestHeaderEvent(ActionMessage message) {
		super(message);
		put(EVENTTYPE, REQUESTHEADERS);
	}	
}
