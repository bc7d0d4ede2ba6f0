package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.adapter.ServiceAdapter;
import bririria.util.RB;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.Permission;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import jrunx.kernel.JRun;

public class JMXAdapter extends JavaAdapter {

 public JMXAdapter() {
  name = "JMX Adapter";
 }

 public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable {

  // The server is null unless the platform is JRun or ColdFusion on J2EE, which leads to the
  // exception below.
  MBeanServer mbeanServer = getMBeanServer();
  if (mbeanServer != null) {
   //If security manager enabled check for allowed accessMBean
   assertAccess(serviceName);
   // serviceName must be a valid JMX object name, or MalformedObjectNameException is thrown.
   ObjectName objectName = new ObjectName(serviceName);

   Object[] args = parameters.toArray();
   String[] argTypes = new String[args.length];

   for (int i = 0; i < args.length; i++)
    argTypes[i] = args[i] != null ? args[i].getClass().getName() : declaredType(mbeanServer.getMBeanInfo(objectName), functionName, args.length, i);

   return testPageable(context, mbeanServer.invoke(objectName, functionName, args, argTypes));
  } else
   throw (new Exception(RB.getString(this, "JMXAdapter.noJMX")));
 }
 /**
  *  If a security manager is enabled check for accessMBean access
  */
 protected void assertAccess(String serviceName) {
  if ( gateway.getServerPlatform().equals("JRun") || gateway.getServerPlatform().equals("ColdFusion on J2EE")) {
   Permission perm = null;
   // The permission name is "accessMBean." followed by the service name.
   StringBuffer permissionData = new StringBuffer("accessMBean.");
   permissionData.append(serviceName);
   try {
    Class c = Class.forName("jrun.security.JMXPermission");
    Constructor constr = c.getConstructor(new Class[] { String.class });
    perm = (Permission) constr.newInstance(new Object[] { permissionData.toString() });
   } catch (Exception e) {
    //Permission class could not be created, leave it null
   }
   // If the permission class cannot be loaded, the access check is skipped.
   if (perm != null)
    AccessController.checkPermission(perm);
  }

 }

 /**
  * Checks the Java Object to see if it is supported
  */
 public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String type) throws Exception {

	 boolean supports = false;
	 boolean supportedType = true;
	 if(type != null && serviceType != null)
	 	supportedType = (type.equalsIgnoreCase(serviceType));
	 if (supportedType) {

			 // The key uses the configured serviceType, not the requested type.
			 Object currentKey = ServiceAdapter.createInvocationKey(serviceName, functionName, parameters, serviceType);

			 Iterator iter = serviceCache.iterator();
			 String cachedServiceKey;

			 while (iter.hasNext()) {
				cachedServiceKey = (String) iter.next();
				if (cachedServiceKey.equals(currentKey)) {
					supports = true;
					break;
				}
			 }

			 if (!supports) {
				try {
					// check whether the mbean is registered
					MBeanServer mbeanServer = getMBeanServer();
					// A null server, a bad name or an unregistered MBean all throw here and leave
					// supports false.
					mbeanServer.getObjectInstance(new ObjectName(serviceName));
					supports = true;
				} catch (Exception ce) {
					//Server not supported, do nothing
				}
			 }
		}
	 return supports;
 }

	/**
	 * The type of a null argument: the declared type of parameter i of the operation with this
	 * name and number of parameters, else java.lang.Object.
	 */
	private static String declaredType(MBeanInfo info, String operation, int count, int i) {
		MBeanOperationInfo[] operations = info.getOperations();
		for (int j = 0; j < operations.length; j++)
			if (operations[j].getName().equals(operation) && operations[j].getSignature().length == count)
				return operations[j].getSignature()[i].getType();
		return "java.lang.Object";
	}

	/**
	 * Returns the MBean server on JRun and ColdFusion on J2EE, otherwise null
	 */
	private MBeanServer getMBeanServer() {
		MBeanServer server = null;
		String serverPlatform = gateway.getServerPlatform();
		if (serverPlatform.equals("JRun") || serverPlatform.equals("ColdFusion on J2EE")) {
			server = JRun.server;
		}
		return server;

	}

}
