package bririria;

/**
 * A named part of the gateway, such as a filter or a service adapter.
 */
public abstract class GatewayComponent
{
	/**
	 * Null after the no-argument constructor until setGateway is called.
	 */
	protected Gateway gateway;
	protected String name;

	public GatewayComponent()
	{
	}

	public GatewayComponent(Gateway g)
	{
		gateway = g;
	}

	public void setGateway(Gateway g)
	{
		gateway = g;
	}

	public String getName()
	{
		return name;
	}
}
