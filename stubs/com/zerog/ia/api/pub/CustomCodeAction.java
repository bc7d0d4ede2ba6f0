// Stand-in for InstallAnywhere's custom code API (com.zerog.ia.api.pub): the base of a custom action.
package com.zerog.ia.api.pub;

/**
 * An action the installer runs on install and on uninstall.
 */
public abstract class CustomCodeAction
{
	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
