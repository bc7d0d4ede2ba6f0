/*
 * Checks whether the current body's data is a single object whose _flag entry equals Envelope,
 * ignoring case. If so, it replaces that body with an Envelope that carries over the target and
 * response URIs, copies the well-formed headers, takes a ServiceType header as the service type
 * and uses the object's data entry as its data. Otherwise the body is left as is, and the chain
 * continues in both cases.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.Envelope;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.ASObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The EnvelopeFilter detects if an incoming call is an envelope and
 * repackages it into an Envelope object.
 */
public class EnvelopeFilter extends GatewayFilter
{
	
	public EnvelopeFilter(Gateway g)
	{
		super(g);
	}
	
	public ActionContext invoke(ActionContext context) throws Throwable 
	{
		MessageBody requestMessageBody = context.getRequestMessageBody();
		Object data = requestMessageBody.getData();
		if(data != null)
		{
			List parameters = null;
			// A non-list payload is wrapped, so a bare object and a one-element list are treated
			// alike; a list of two or more items never becomes an envelope.
			if(data instanceof List)
			{
				parameters = (List)data;
			}
			else
			{
				parameters = new ArrayList();
				parameters.add(data);
			}
			if(parameters.size() == 1)
			{
				Object obj = parameters.get(0);
				if(obj != null && obj instanceof ASObject)
				{
					ASObject aso = (ASObject)obj;
					String flag = null;
					Object flagValue = aso.get("_flag");
					if(flagValue != null && flagValue instanceof String)
					{
						flag = (String)flagValue;
					}
					if(flag != null && flag.equalsIgnoreCase("Envelope"))
					{					
						Envelope envelope = new Envelope();
						envelope.setTargetURI(requestMessageBody.getTargetURI());
						envelope.setResponseURI(requestMessageBody.getResponseURI());
						
						Object headersValue = aso.get("headers");
						if(headersValue != null && headersValue instanceof List)
						{
							List headers = (List)headersValue;
							copyHeaders(headers, envelope);
							processHeaders(envelope);
						}
						Object b = aso.get("data");
						envelope.setData(b);
						
						// Stores the envelope at the current message number, so the filters after
						// this one work on it instead of the original body.
						context.getRequestMessage().setBody(context.getMessageNumber(), envelope);
					}
				}
			}
		}
		
		// The context returned by the chain is ignored; this filter returns its own reference.
		next.invoke(context);
		
		return context;
	}
	
	/**
	 * Each header must be a three-item list of name, mustUnderstand and data with a String name;
	 * anything else is skipped silently. For example, ["Credentials", true, map] becomes a header
	 * named Credentials with mustUnderstand set, while a non-Boolean second item leaves
	 * mustUnderstand unset.
	 */
	private void copyHeaders(List headers, Envelope envelope)
	{
		int count = headers.size();
		for (int i = 0; i < count; i++)
		{
			Object obj = headers.get(i);
			if(obj != null && obj instanceof List)
			{
				List headerFields = (List)obj;
				Object name = null;
				Object mustUnderstand = null;
				Object data = null;
				int numFields = headerFields.size();
				if(numFields == 3)
				{
					name = headerFields.get(0);
					if(name != null && name instanceof String)
					{
						mustUnderstand = headerFields.get(1);
						data = headerFields.get(2);
						MessageHeader header = new MessageHeader();
						header.setName((String)name);
						header.setData(data);
						
						if(mustUnderstand != null && mustUnderstand instanceof Boolean)
						{
							header.setMustUnderstand(((Boolean)mustUnderstand).booleanValue());
						}						
						
						envelope.addHeader(header);
					}
				}
			}
		}
	}
	
	/**
	 * Only a String ServiceType value is used; otherwise serviceType is left untouched.
	 * AdapterFilter later reads this field for adapter lookup.
	 */
	private void processHeaders(Envelope envelope)
	{
		MessageHeader typeHeader = envelope.getHeader("ServiceType");
		if(typeHeader != null)
		{
			Object serviceType = typeHeader.getData();
			if(serviceType != null && serviceType instanceof String)
			{
				envelope.serviceType = (String)serviceType;	
			}
		}
	}

}
