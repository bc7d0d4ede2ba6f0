// Stand-in for InstallAnywhere's custom code API (com.zerog.ia.api.pub): the uninstaller given to an action.
package com.zerog.ia.api.pub;

/**
 * The uninstaller, as a custom action sees it.
 */
public class UninstallerProxy
{
}
