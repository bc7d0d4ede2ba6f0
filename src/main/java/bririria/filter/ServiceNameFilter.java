package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.config.GatewayConfiguration;
import bririria.config.ObjectConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * This filter performs several preprocessing steps which later filters
 * will rely on. It will find the full name of the class to instantiate
 * in case of aliases by looking into the object configuration. It will also
 * check for the existence of class name exclusions and whitelisting.
 * 
 */
public class ServiceNameFilter extends GatewayFilter
{
	
	public ServiceNameFilter(Gateway g)
	{
		super(g);
	}
	
	public ActionContext invoke(ActionContext context) throws Throwable
	{		

		// Service and function names are split at the last dot, e.g. "a.b.Svc.run" gives
		// serviceName "a.b.Svc" and functionName "run".
		MessageBody messageBody = context.getRequestMessageBody();
		String targetURI = messageBody.getTargetURI();
		// Extract the Service Name
          int dotIndex = targetURI.lastIndexOf(".");
          // With no dot, or a dot only at the start, serviceName is left unchanged.
          if (dotIndex > 0)
          {
			// set the service parameters for the requestMessage context.
			messageBody.serviceName = targetURI.substring(0, dotIndex);
          }
          // Determine if a function name has been defined
          if (targetURI.length() > dotIndex)
          {
			// lastIndexOf is always below the length, so this always runs. With no dot the whole
			// URI becomes the function name, and a trailing dot gives an empty one.
			messageBody.functionName = targetURI.substring(dotIndex + 1);
          }

          // Converts incoming data to always be List object.
		Object messageData = messageBody.getData();
		// Later filters get a List: null becomes an empty list and a single non-list value becomes
		// a one-element list.
		List parameters = null;
		if (messageData == null)
		{
			parameters = new ArrayList();
		}
		else if (!(messageData instanceof List))
		{
			parameters = new ArrayList();
			parameters.add(messageData);
		}
		else
		{
			// Parameters will vary depending on the number of elements passed by the client
			parameters = (List) messageBody.getData();
		}
		messageBody.parameters = parameters;
		
		// check the whitelist/blacklist, and auto expand named services
		GatewayConfiguration config = gateway.getConfig();
		ObjectConfiguration objConfig = config.getNamedService(messageBody.serviceName);
		if (objConfig != null && objConfig.source != null)
		{
			// The alias is checked before it is replaced by the configured source class.
			config.checkObjectName(messageBody.serviceName, messageBody.serviceType);
			messageBody.serviceName = objConfig.source;
			messageBody.roles = objConfig.roles;
			messageBody.useBasicAuthentication = objConfig.useBasicAuthentication;
			messageBody.useCustomAuthentication = objConfig.useCustomAuthentication;
		}
		else
		{
			// Services with no named configuration are only checked when the whitelist is enabled.
			if (config.useWhitelist())
			{
				config.checkUnnamedExclude(messageBody.serviceName);
				config.checkWhitelist(messageBody.serviceName);
			}
		}

		// call the next in the filter
		next.invoke(context);

		// The result of the chain is not used. The same context object is returned.
		return context;
		
	}

}
