package bririria.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;

import org.junit.jupiter.api.Test;

class VerifySerialCustomActionTest
{
	/** The file where InstallHelper keeps the install code on this system. */
	static final File CODE = new File("/etc/.prmf4546.bin");

	@Test
	void madeUpSerialIsInvalidAndTheInstallDateIsStored() throws Exception
	{
		// Remember whether a code existed, so that only a code written by this test is deleted.
		boolean hadCode = CODE.exists();
		try
		{
			InstallerProxy proxy = new InstallerProxy();
			proxy.setVariable("SERIAL_NUMBER", "FRW100-123456-789012-345678");
			proxy.setVariable("PRODUCT_NAME", "bririria");
			new VerifySerialCustomAction().install(proxy);
			assertEquals(Boolean.FALSE, proxy.getVariable("SERIAL_NUMBER_IS_VALID"));
			// The date is checked only when this run stored the code, since an older code keeps
			// its own date.
			if (!hadCode)
			{
				long stored = InstallHelper.decodeDate(Long.parseLong(InstallHelper.loadCode())).getTime();
				// The stored date must be within a minute of now.
				assertTrue(Math.abs(stored - System.currentTimeMillis()) < 60000);
			}
		}
		finally
		{
			// the trial state of this machine stays as it was
			if (!hadCode)
				CODE.delete();
		}
	}
}
