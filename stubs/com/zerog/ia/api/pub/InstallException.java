// Stand-in for InstallAnywhere's custom code API (com.zerog.ia.api.pub): the exception of a failed action.
package com.zerog.ia.api.pub;

/**
 * Thrown when a custom install or uninstall action fails.
 */
public class InstallException extends Exception
{
}
