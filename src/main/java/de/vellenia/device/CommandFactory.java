/*
 * Builds RequestTask objects for a Master, each wrapping an anonymous Message2 with a fixed type
 * byte and payload. The ping uses type 60 with a null payload. The other four use type 68 with a
 * two-byte payload: the first byte selects a setting (0, 2 or 4) and the second carries its value,
 * so createSetMode and createSetDefault address the same setting 2.
 */
package de.vellenia.device;

import de.vellenia.protocol.callback.Message2;

public class CommandFactory
{
	 public static RequestTask createPing(Master master)
	  {
	    return new RequestTask(master, new Message2()
	    {
	      @Override
	      public byte getType()
	      {
	        return 60;
	      }

	      @Override
	      public byte[] getPayload()
	      {
	        return null;
	      }
	    });
	  }

	public static RequestTask createSetMode(Master master, boolean mode)
	  {
	    return new RequestTask(master, new Message2()
	    {
	      @Override
	      public byte getType()
	      {
	        return 68;
	      }

	      @Override
	      public byte[] getPayload()
	      {
	        // A true mode gives payload {2, 3} and false gives {2, 1}.
	        return new byte[] { 2, mode ? (byte) 3 : (byte) 1 };
	      }
	    });
	  }

	public static RequestTask createReset(Master master)
	  {
	    return new RequestTask(master, new Message2()
	    {
	      @Override
	      public byte getType()
	      {
	        return 68;
	      }

	      @Override
	      public byte[] getPayload()
	      {
	        return new byte[] { 0, 0 };
	      }
	    });
	  }

	public static RequestTask createSetOption(Master master, boolean opt)
	  {
	    return new RequestTask(master, new Message2() {
	      @Override
	      public byte getType() {
	        return 68;
	      }

	      @Override
	      public byte[] getPayload() {
	        // A true opt gives {4, 2} and false gives {4, 0}.
	        return new byte[] { 4, opt ? (byte) 2 : (byte) 0 };
	      }
	    });
	  }

	public static RequestTask createSetDefault(Master master)
	  {
	    return new RequestTask(master, new Message2()
	    {
	      @Override
	      public byte getType()
	      {
	        return 68;
	      }

	      @Override
	      public byte[] getPayload()
	      {
	        return new byte[] { 2, 0 };
	      }
	    });
	  }
}
