/*
 * Turns a device model into nested JSON objects built with org.json. masterToJson walks 32 slave
 * slots and adds one entry for each slot whose flag is set, holding its trimmed labels, its status
 * header fields and its channel list. It returns the master object with the trimmed serial number
 * and the slaves array. channelToJson converts each included channel, and hasChannelOfKind decides
 * whether a kind-15 channel is rewritten and added.
 */
package de.vellenia.heally.json;

import de.vellenia.device.ChannelDescriptor;
import de.vellenia.device.DeviceModel;
import de.vellenia.device.StatusHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper {

  /**
   * Reads the byte as 0..255, e.g. (byte)0xF0 gives 240 instead of -16.
   */
  public static int unsigned( byte val ){
    return val & 0xff;
  }
  
  public static JSONObject masterToJson( DeviceModel dev ) throws JSONException {
    JSONObject masterDescriptor = new JSONObject();
    
    masterDescriptor.put( "MasterName",  dev.getSerialNumber().trim() );

    ChannelDescriptor[] masterChannels = dev.getChannelList();
    JSONArray slaves = new JSONArray();
    
    // Slots 0 to 31 are checked; a slot with a clear flag adds nothing, so positions in the slaves
    // array need not match slot numbers.
    for( int ind = 0; ind < 32; ind++ ){

      if( dev.isFlagSet( (byte)ind )){
        JSONArray satStrings = new JSONArray();
        JSONArray satChannels = new JSONArray();
        final ChannelDescriptor[] deviceChannels = dev.getChannels( ind );
        final String[] deviceLabels = dev.getLabels( ind );
        
        // Labels keep their own index, and org.json pads skipped positions with null, so [a, null,
        // c] becomes ["a", null, "c"], while a trailing null is simply left out.
        for( int cmp = 0; cmp < deviceLabels.length; cmp ++ ){
          if( deviceLabels[cmp] != null ){
            satStrings.put( cmp, deviceLabels[cmp].trim() );
          }
        }
        
        JSONObject slaveDescriptor = new JSONObject();
        slaveDescriptor.put( "satStrings", satStrings );
        
        final StatusHeader statusHeader = dev.getHeaderAt( ind );
        JSONObject deviceDescriptor = new JSONObject();
        // These key names are the output format. Renaming a getter must not change them.
        deviceDescriptor.put( "bLength", unsigned( statusHeader.getLength() ));
        deviceDescriptor.put( "bDescriptor", unsigned( statusHeader.getDescriptorType() ));
        deviceDescriptor.put( "bSpecFlags", unsigned( statusHeader.getSpecFlags() ));
        deviceDescriptor.put( "bHSpecification", unsigned( statusHeader.getHSpecification() ));
        deviceDescriptor.put( "bDeviceClass", unsigned( statusHeader.getDeviceClass() ));
        deviceDescriptor.put( "bSlaveAdresse", unsigned( statusHeader.getSlaveAddress() ));
        deviceDescriptor.put( "bWordPosition", unsigned( statusHeader.getWordPosition() ));
        deviceDescriptor.put( "bDWORDS", unsigned( statusHeader.getDwords() ));
        // Bytes per page are stored as returned, without the unsigned conversion used for the
        // other fields.
        deviceDescriptor.put( "DFL_BytePPage", statusHeader.getBytesPerPage() );
        deviceDescriptor.put( "bCPU_Hardware", unsigned( statusHeader.getCpuHardware() ));
        deviceDescriptor.put( "bSAT_Type", unsigned( statusHeader.getSatType() ));
        deviceDescriptor.put( "bFirmwareLow", unsigned( statusHeader.getFirmwareLow() ));
        deviceDescriptor.put( "bFirmwareHigh", unsigned( statusHeader.getFirmwareHigh() ));
        deviceDescriptor.put( "iManufacturer", unsigned( statusHeader.getManufacturer() ));
        deviceDescriptor.put( "bNumParam", unsigned( statusHeader.getNumParams() ));
        deviceDescriptor.put( "bNumStrings", unsigned( statusHeader.getNumStrings() ));
        deviceDescriptor.put( "bNumChannels", unsigned( statusHeader.getNumChannels() ));
        deviceDescriptor.put( "MaxPower", unsigned( statusHeader.getMaxPower() ));
        deviceDescriptor.put( "Device_Flags", unsigned( statusHeader.getDeviceFlags() ));
        
        for( int cmp = 0; cmp < deviceChannels.length; cmp ++ ){
          if( deviceChannels[cmp] != null ){
            // Channels of other kinds are added as they are; a kind-15 channel is added, in
            // rewritten form, only when no channel in the slot has a kind equal to its variant.
            // Because the check also sees the channel itself, one whose variant is 15 is never
            // added.
            if( deviceChannels[cmp].getKind() != 15 ){
              satChannels.put( channelToJson( deviceChannels[cmp] ));
            } else {
              if( !hasChannelOfKind( deviceChannels, deviceChannels[cmp].getVariant() )){
                // Any failure while copying is printed and only this channel is left out; the rest
                // of the slot is still written.
                try {
                  // copy the descriptor with its second byte moved to the first:
                  ByteArrayOutputStream bos = new ByteArrayOutputStream();
                  deviceChannels[cmp].writeTo( bos );

                  byte[] battSCD = bos.toByteArray();
                  battSCD[0] = battSCD[1];
                  battSCD[1] = 0;

                  ByteArrayInputStream bis = new ByteArrayInputStream( battSCD );
                  ChannelDescriptor battery = new ChannelDescriptor();
                  
                  battery.readFrom( bis );
                  satChannels.put( channelToJson( battery ));
                } catch( Throwable e ){
                    e.printStackTrace();
                }
              }
            }
          }
        }
        
        slaveDescriptor.put( "satChannels", satChannels );
        slaveDescriptor.put( "deviceDescriptor", deviceDescriptor );

        slaves.put( slaveDescriptor );        
      }
    }
    masterDescriptor.put( "slaves", slaves );
    
    JSONArray masterSCDs = new JSONArray();
    for( int cmp = 0; cmp < masterChannels.length; cmp ++ ){
      masterSCDs.put( cmp, channelToJson( masterChannels[cmp] ));
    }

    return masterDescriptor;
  }

  /**
   * The keys are the output format; every byte field goes through unsigned, while gain and sample
   * rate are stored as returned.
   */
  public static JSONObject channelToJson( final ChannelDescriptor cd ) throws JSONException {
    final JSONObject channel = new JSONObject();
    channel.put( "bKennung", unsigned( cd.getKind() ));
    channel.put( "bADCPort", unsigned( cd.getVariant() ));
    channel.put( "bSignalKind", unsigned( cd.getGroup() ));
    channel.put( "iSetupIndex", unsigned( cd.getIndex() ));
    channel.put( "bFilter", unsigned( cd.getFlags() ));

    // values 1..12 are exponents: 1 -> 1, 12 -> 2048
    int offset = unsigned( cd.getDataType() );
    // For example, data type 3 becomes 4; 0 and values above 12 pass through unchanged.
    if(( offset > 0 ) && ( offset <= 12 )){
      offset = 1 << ( offset - 1 );
    }
    
    channel.put( "bOffset", offset );
    channel.put( "SCD_Flags", unsigned( cd.getTerminator() ));
    channel.put( "fGain", cd.getScale() );
    channel.put( "fSampleRate", cd.getSampleRate() );
    channel.put( "sChannelLabel", cd.getLabel().trim() );

    return channel;
  }

  /**
   * True when any non-null entry has the given kind; null entries are skipped and an empty array
   * gives false. The loop keeps scanning after a match, which does not change the result.
   */
  public static boolean hasChannelOfKind( final ChannelDescriptor[] scds, byte kind ){
    boolean res = false;
    for( ChannelDescriptor descriptor : scds ){
      if(( descriptor == null ) || ( descriptor.getKind() != kind )){
        continue;
      } else {
        res = true;
      }
    }
    return res;
  }
}
