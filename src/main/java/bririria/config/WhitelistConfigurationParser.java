/*
 * Reads the whitelist section of a gateway configuration XML document, nested inside a parent
 * element whose name is given to the constructor, and stores it in a GatewayConfiguration. Each
 * handler looks at the top of the inherited stack and acts only when the element sits in its
 * expected place: whitelist under the parent, unnamed and named under whitelist, object under
 * named, and roles under object. Misplaced elements are ignored at both tags, so the stack stays
 * balanced. Sources found directly under whitelist or unnamed go to the configuration's whitelist.
 * Each object builds an ObjectConfiguration with its source, type, roles and access flags, which
 * is registered at the end tag if it has a name.
 */
package bririria.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WhitelistConfigurationParser extends ConfigurationParser
{

	private static String WHITELIST_GROUP = "whitelist";
	private static String UNNAMED_WHITELIST_GROUP = "unnamed";
	private static String NAMED_WHITELIST_GROUP = "named";
	private static String OBJECT_GROUP = "object";
	private static String ROLES_GROUP = "roles";
	
	/**
	 * Stored after getMethodName conversion, so it can be compared with the converted element
	 * names in startElement and endElement.
	 */
	private String parentGroup;
	private GatewayConfiguration config;
	/**
	 * The object being built between an object's start and end tags; it stays null for an object
	 * without a name attribute, and then that object's child values are dropped.
	 */
	private ObjectConfiguration currentNamedObject;
	
	
	/**
	 * Create a new WhitelistConfigurationParser
	 * @param config configuration to update
	 * @param parentGroup group name for parent
	 */
	WhitelistConfigurationParser(GatewayConfiguration config, String parentGroup)
	{
		super(true);
		this.parentGroup = getMethodName(parentGroup);
		this.config = config;
	}
		
	/**
	 * <whitelist>
	 */
	public void whitelist(Attributes atts)
	{
		// Without the parent on top, whitelist pushes nothing, so none of its children match their
		// checks either.
		if (stack.size() > 0 && ((String)stack.peek()).equals(parentGroup))
			stack.push(WHITELIST_GROUP);
	}
	
	public void whitelist()
	{
		 if (stack.size() > 0 && ((String)stack.peek()).equals(WHITELIST_GROUP))
		 	stack.pop();
	}
	
	/**
	 * <unnamed>
	 */
	public void unnamed(Attributes atts)
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(WHITELIST_GROUP)) 
			stack.push(UNNAMED_WHITELIST_GROUP);
	}
	
	public void unnamed()
	{
		 if (stack.size() > 0 && ((String)stack.peek()).equals(UNNAMED_WHITELIST_GROUP))
		 	stack.pop();
	}
	
	/**
	 * <named>
	 */
	public void named(Attributes atts)
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(WHITELIST_GROUP)) 
			stack.push(NAMED_WHITELIST_GROUP);		
	}
	
	public void named()
	{
		 if (stack.size() > 0 && ((String)stack.peek()).equals(NAMED_WHITELIST_GROUP))
		 	stack.pop();
	}
	
	/**
	 * <object>
	 */
	public void object(Attributes atts)
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(NAMED_WHITELIST_GROUP)) 
		{
			// Unlike the other handlers, this one reads atts without a null check.
			String name = atts.getValue("name");
			if (name != null)
				currentNamedObject = new ObjectConfiguration(name.trim());
					
			// Pushed even when the name is missing, so the matching end tag still pops and the
			// children stay in the object context.
			stack.push(OBJECT_GROUP);
		}
	}
	
	public void object()
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP))
		{		
			// Only objects that have a name are registered.
			if (currentNamedObject != null && currentNamedObject.name != null)
				config.addNamedService(currentNamedObject);
			
			currentNamedObject = null;
			stack.pop();
		}
	}
	
	/**
	 * <source>
	 */
	public void source(Attributes atts)
	{
		// A source is accepted directly under whitelist, under unnamed, or inside an object.
		if (stack.size() > 0 && (((String)stack.peek()).equals(WHITELIST_GROUP)
			 	|| ((String)stack.peek()).equals(UNNAMED_WHITELIST_GROUP)
				|| ((String)stack.peek()).equals(OBJECT_GROUP)))
			text.delete(0, text.length());
	}
	
	public void source()
	{
		if (stack.size() > 0)
		{
			// Whitelist-level and unnamed sources become whitelist entries, while an object's
			// source goes to that object.
			if (((String)stack.peek()).equals(WHITELIST_GROUP)
				 	|| ((String)stack.peek()).equals(UNNAMED_WHITELIST_GROUP))
			{				
				config.addSourceToWhitelist(text.toString().trim());
				text.delete(0, text.length());
			}
			else if (((String)stack.peek()).equals(OBJECT_GROUP))
			{				
				if (currentNamedObject != null)
					currentNamedObject.source = text.toString().trim();
				text.delete(0, text.length());
			}
		}
	}
	
	/**
	 * <type>
	 */
	public void type(Attributes atts)
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP)) 
			text.delete(0, text.length());
	}
	
	public void type()
	{
		
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP)) 
		{	
			if (currentNamedObject != null)
				currentNamedObject.type = text.toString().trim();
			text.delete(0, text.length());
		}
	}
	
	/**
	 * <roles>
	 */
	public void roles(Attributes atts)
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP)) 
			stack.push(ROLES_GROUP);		
	}
	
	public void roles()
	{
		 if (stack.size() > 0 && ((String)stack.peek()).equals(ROLES_GROUP))
		 	stack.pop();
	}
	
	/**
	 * <role>
	 */
	public void role(Attributes atts)
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(ROLES_GROUP)) 
			text.delete(0, text.length());
	}
	
	public void role()
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(ROLES_GROUP))
		{		
			// Each role element adds one trimmed role to the current object.
			if (currentNamedObject != null)
				currentNamedObject.addRole(text.toString().trim());
			text.delete(0, text.length());
		}
	}	

	/**
	 * <useBasicAuthentication>
	 */
	public void useBasicAuthentication(Attributes atts)
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP)) 
			text.delete(0, text.length());
	}
	
	public void useBasicAuthentication()
	{
		
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP)) 
		{	
			if (currentNamedObject != null)
			{
				boolean authBasic = true;
				String s = text.toString().trim();
				// Only "true" in any case enables basic authentication; any other text, empty
				// included, disables it.
				if (!s.equalsIgnoreCase("true"))
					authBasic = false;
					
				currentNamedObject.useBasicAuthentication = authBasic;
			
				// Enabling it forces unnamed access off, and allowUnnamedAccess then keeps it off,
				// so allowUnnamedAccess "true" and useBasicAuthentication "true" give false in
				// either order. Disabling it does not switch unnamed access back on.
				if (authBasic)
					currentNamedObject.allowUnnamedAccess = false;
			}
			text.delete(0, text.length());
		}
	}
	
	/**
	 * <useCustomAuthentication>
	 */
	public void useCustomAuthentication(Attributes atts)
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP)) 
			text.delete(0, text.length());
	}
	
	public void useCustomAuthentication()
	{
		
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP)) 
		{	
			if (currentNamedObject != null)
			{
				boolean authCustom = true;
				String s = text.toString().trim();
				if (!s.equalsIgnoreCase("true"))
					authCustom = false;

				// Same rule as basic authentication: enabling custom authentication switches
				// unnamed access off.
				if (authCustom)
					currentNamedObject.allowUnnamedAccess = false;

				currentNamedObject.useCustomAuthentication = authCustom;
			}
			text.delete(0, text.length());
		}
	}
	
	/**
	 * <allowUnnamedAccess>
	 */
	public void allowUnnamedAccess(Attributes atts)
	{
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP)) 
			text.delete(0, text.length());
	}
	
	public void allowUnnamedAccess()
	{
		
		if (stack.size() > 0 && ((String)stack.peek()).equals(OBJECT_GROUP)) 
		{	
			if (currentNamedObject != null)
			{
				boolean allowUnnamed = true;
				String s = text.toString().trim();
				if (!s.equalsIgnoreCase("true"))
					allowUnnamed = false;

				// Either authentication flag already set overrides the text, so "true" here still
				// gives false once basic or custom authentication is on.
				if ( currentNamedObject.useBasicAuthentication 
						|| currentNamedObject.useCustomAuthentication)
					currentNamedObject.allowUnnamedAccess = false;
				else
					currentNamedObject.allowUnnamedAccess = allowUnnamed;
				
			}
			text.delete(0, text.length());
		}
	}
	
	
	// the parent element is pushed directly instead of being dispatched to a handler method
	public void startElement(String uri,
                              String localName,
                              String qName,
                              Attributes attributes) throws SAXException
	{
		String name = getMethodName(qName);
		// The comparison ignores case, so the parent element matches whatever its capitalisation.
		if (name.equalsIgnoreCase(parentGroup))
			stack.push(parentGroup);
		else
			super.startElement(uri, localName, qName, attributes);		
	}
	
	// the parent element is popped directly instead of being dispatched to a handler method
	public void endElement(String uri,
                            String localName,
                            String qName) throws SAXException
	{
		String name = getMethodName(qName);
		// Pops without checking the top, which relies on the whitelist handlers leaving the stack
		// balanced.
		if (name.equalsIgnoreCase(parentGroup))
			stack.pop();
		else
			super.endElement(uri, localName, qName);
	}		
	
}
