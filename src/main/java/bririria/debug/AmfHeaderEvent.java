/*
 * Collects a message's headers into a name-to-data map stored under the AMF-headers key, with the
 * event type first set to that same value.
 */
package bririria.debug;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageHeader;

import java.util.ArrayList;
import java.util.HashMap;

class AmfHeaderEvent extends DebugEvent 
{	
	public AmfHeaderEvent(ActionMessage message) {
		put(EVENTTYPE, HEADERS);
		HashMap headersObj = new HashMap();
		ArrayList headerList = message.getHeaders();
		if (headerList != null && headerList.size() > 0) {
			for(int i = 0; i < headerList.size(); i++) {
				MessageHeader hd = (MessageHeader) headerList.get(i);
				if (hd != null && hd.getName() != null) {
					// Headers with a null name are skipped, null data is stored as an empty
					// string, and a repeated name keeps its last value.
					if (hd.getData() != null)
						headersObj.put(hd.getName(),hd.getData());
					else
						headersObj.put(hd.getName(),"");
				}
			}	
		}
		put(HEADERS,headersObj);
	}
	
}
