/*
 * Talks to the attached USB accessory in fixed 64-byte frames: byte 0 is the command, byte 1 the
 * payload length and bytes 2 to 63 the payload. The constructor takes the accessory from the
 * launching intent, opens it and records the outcome in the static connected flag, also handing
 * the USB manager and accessory to ControlProActivity. Each query method sends one command frame
 * through sendReceiveMsg, which blocks on a single read and reports success only when the reply's
 * command byte and length byte both match what was asked. Application commands are enum ordinals
 * and bootloader commands are fixed bytes from 0xF0 up. The descriptor is static, so a new
 * instance closes the previous one before opening.
 */
package com.syvatec.controlpro;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ControlProAccessory
{
    static UsbManager mUsbManager;
    static UsbAccessory mAccessory;
    static ParcelFileDescriptor mFileDescriptor;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    /**
     * Reused by every call; getProductName reads the length of the last reply from dataIn after
     * sendReceiveMsg returns.
     */
    private byte[] dataIn = new byte[USB_MESSAGE_MAX_SIZE];
    private byte[] dataOut = new byte[USB_MESSAGE_MAX_SIZE];
    Context ctxt;
    String ProdName, versNo;
    /**
     * Static, so it reflects the most recently constructed instance.
     */
    static boolean connected = false;
    
    static final byte USB_MESSAGE_MAX_SIZE = 64;
    static final byte USB_MESSAGE_MIN_SIZE = 2;
    static final byte USB_MESSAGE_CMD_BYTE = 0;
    static final byte USB_MESSAGE_LENGTH_BYTE = 1;
    static final byte USB_MESSAGE_PAYLOAD_BYTE = 2;
    static final byte USB_MESSAGE_HEADER_SIZE = 2;
    /**
     * 64 - 2 = 62 payload bytes per frame.
     */
    static final byte USB_MESSAGE_MAX_PAYLOAD_SIZE = (USB_MESSAGE_MAX_SIZE - USB_MESSAGE_HEADER_SIZE);
    
        
    /**
     * The wire code of each entry is its ordinal: each command sits at an odd ordinal and its
     * reply at the next even one, e.g. GetProductName 1 and its reply 2; inserting or reordering
     * entries changes every code after that point. Ordinals run from 0 to 48, so none collide with
     * the error code 0x3C.
     */
    public enum CP5ApplicationCommand
    {
        /**
         * Ordinal 0 doubles as "nothing to send" or "nothing to read" in sendReceiveMsg, so it
         * never goes on the wire as a command.
         */
        kCP5ApplicationNone,
        // general commands
        kCP5ApplicationCmdGetProductName,
        kCP5ApplicationRplyGetProductName,
        kCP5ApplicationCmdGetProductVersion,
        kCP5ApplicationRplyGetProductVersion,
        kCP5ApplicationCmdBootloaderVersion,
        kCP5ApplicationRplyBootloaderVersion,
        // UMS commands
        kCP5ApplicationCmdUmsGetVehicleConfig,
        kCP5ApplicationRplyUmsGetVehicleConfig,
        kCP5ApplicationCmdUmsSetVehicleConfig,
        kCP5ApplicationRplyUmsSetVehicleConfig,
        kCP5ApplicationCmdUmsGetRadioConfig,
        kCP5ApplicationRplyUmsGetRadioConfig,
        kCP5ApplicationCmdUmsSetRadioConfig,
        kCP5ApplicationRplyUmsSetRadioConfig,
        // LMS commands
        kCP5ApplicationCmdLmsGetAnalogLearnTable,
        kCP5ApplicationRplyLmsGetAnalogLearnTable,
        kCP5ApplicationCmdLmsSetAnalogLearnTable,
        kCP5ApplicationRplyLmsSetAnalogLearnTable,
        // AMS commands
        kCP5ApplicationCmdAmsGetSwcRemapTable,
        kCP5ApplicationRplyAmsGetSwcRemapTable,
        kCP5ApplicationCmdAmsSetSwcRemapTable,
        kCP5ApplicationRplyAmsSetSwcRemapTable,
        kCP5ApplicationCmdAmsGetLongpressDelays,
        kCP5ApplicationRplyAmsGetLongpressDelays,
        kCP5ApplicationCmdAmsSetLongpressDelays,
        kCP5ApplicationRplyAmsSetLongpressDelays,
        kCP5ApplicationCmdAmsGetPowerOnVehicleSwitches,
        kCP5ApplicationRplyAmsGetPowerOnVehicleSwitches,
        kCP5ApplicationCmdAmsGetPowerOnRadioConfig,
        kCP5ApplicationRplyCmdAmsGetPowerOnRadioConfig,
        kCP5ApplicationCmdGetAvailbleOeSwcButtons,
        kCP5ApplicationRplyGetAvailbleOeSwcButtons,
        kCP5ApplicationCmdGetCurrentDipSwitches,
        kCP5ApplicationRplyGetCurrentDipSwitches,
        kCP5ApplicationCmdLearnMode,
        kCP5ApplicationRplyLearnMode,
        kCP5ApplicationCmdJumpToBootloader,
        kCP5ApplicationRplyJumpToBootloader,
        kCP5ApplicationCmdGetDebugMode,
        kCP5ApplicationRplyGetDebugMode,
        kCP5ApplicationCmdSetDebugMode,
        kCP5ApplicationRplySedDebugMode,
        kCP5ApplicationCmdUnused,
        kCP5ApplicationRplyUnused,
        kCP5ApplicationCmdGetUserMem,
        kCP5ApplicationRplyGetUserMem,
        kCP5ApplicationCmdSetUserMem,
        kCP5ApplicationRplySetUserMem
    };
    
  
    /**
     * A reply with this command byte marks an error; sendReceiveMsg then returns false.
     */
    public static byte kCP5ApplicationCmdError = 0x3C;
    public static byte kCP5ApplicationCmdDebugMessage = 0x55;
    
    // bootloader commands/responses
    public static byte kCP5BootloaderProductVersion           = (byte) 0xF0;
    /**
     * Values above 0x7F need the cast and are negative as Java bytes: (byte) 0xF0 is -16.
     */
    public static byte kCP5BootloaderEraseChip                = (byte) 0xF1;
    public static byte kCP5BootloaderFlashData                = (byte) 0xF2;
    public static byte kCP5BootloaderFlashDataRsp             = (byte) 0xF4;
    public static byte kCP5BootloaderRunApplication           = (byte) 0xF3;
    public static byte kCP5BootloaderDecryptFileLine          = (byte) 0xF5;
    
    public static byte kCP5BootloaderUnKnownCmdRsp            = (byte) 0xF6;
    public static byte kCP5BootloaderGetSerialNumber          = (byte) 0xF7;
    public static byte kCP5BootloaderGetSerialNumberRsp       = (byte) 0xF8;
    
    public ControlProAccessory(Context c, Intent i)
    {
        mUsbManager = (UsbManager)c.getSystemService(Context.USB_SERVICE);
        mAccessory = i.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        // These are the statics that ControlProActivity holds for all its instances.
        ControlProActivity.myUSBManager = mUsbManager;
        ControlProActivity.myAccessory = mAccessory;
        ctxt = c;
        // Fails when the app lacks permission for the accessory or the system cannot open it; the
        // flag then stays false.
        if(openAccessory())
        {
            connected = true;  
            if(LoadActivity.debug)
            {
                Toast.makeText(c,"Opened", Toast.LENGTH_SHORT).show();
            }
            
        }
        else
        {
            connected = false;
            if(LoadActivity.debug)
            {
                Toast.makeText(c,"Didn't open", Toast.LENGTH_SHORT).show();
            }
            
        }
        
    }
    
    public boolean isConnected()
    {
        return connected;
    }
    

    public String getProductName()
    {
        byte[] name = new byte[USB_MESSAGE_MAX_PAYLOAD_SIZE];
        byte reply = (byte) CP5ApplicationCommand.kCP5ApplicationRplyGetProductName.ordinal();
        // sendReceiveMsg reports success only for a reply of exactly 62 bytes, so its result is
        // ignored; the payload is copied into name either way.
        sendReceiveMsg((byte) CP5ApplicationCommand.kCP5ApplicationCmdGetProductName.ordinal(), null, (byte) 0,
                reply, name, USB_MESSAGE_MAX_PAYLOAD_SIZE);
        // The name is as long as the reply says, so its length is read from the reply itself.
        if (dataIn[USB_MESSAGE_CMD_BYTE] != reply || dataIn[USB_MESSAGE_LENGTH_BYTE] > USB_MESSAGE_MAX_PAYLOAD_SIZE)
        {
            return null;
        }
        // For a reply length of 5, the first five payload bytes form the name, decoded in the
        // platform charset and trimmed of surrounding whitespace.
        ProdName = new String(name, 0, dataIn[USB_MESSAGE_LENGTH_BYTE]).trim();
        return ProdName;
    }

    /** Firmware version [x, y, z]. */
    public byte[] getProductVersion()
    {
        // Returns null unless the reply's command matches and its length byte is exactly 3.
        return request(CP5ApplicationCommand.kCP5ApplicationCmdGetProductVersion,
                CP5ApplicationCommand.kCP5ApplicationRplyGetProductVersion, 3);
    }

    /** Bootloader version [x, y, z] followed by the hardware version [x, y]. */
    public byte[] getBootLoaderVersion()
    {
        return request(CP5ApplicationCommand.kCP5ApplicationCmdBootloaderVersion,
                CP5ApplicationCommand.kCP5ApplicationRplyBootloaderVersion, 5);
    }

    /** [car dip byte, radio dip byte]. */
    public byte[] getDipSwitchSettings()
    {
        // Same pattern with a two-byte payload.
        return request(CP5ApplicationCommand.kCP5ApplicationCmdGetCurrentDipSwitches,
                CP5ApplicationCommand.kCP5ApplicationRplyGetCurrentDipSwitches, 2);
    }

    public byte[] getVehicleConfig()
    {
        // Same pattern with a one-byte payload.
        return request(CP5ApplicationCommand.kCP5ApplicationCmdUmsGetVehicleConfig,
                CP5ApplicationCommand.kCP5ApplicationRplyUmsGetVehicleConfig, 1);
    }

    /** Only the bootloader answers this; in application mode the reply is an error and this gives null. */
    public byte[] getBootloaderProductVersion()
    {
        // The reply must echo 0xF0 as its command byte.
        return request(kCP5BootloaderProductVersion, kCP5BootloaderProductVersion, 3);
    }

    /** Tells the bootloader to start the application; no reply comes. */
    public void runApplication()
    {
        // A receive command of 0 makes sendReceiveMsg return right after writing.
        sendReceiveMsg(kCP5BootloaderRunApplication, null, (byte) 0, (byte) 0, null, (byte) 0);
    }

    private byte[] request(CP5ApplicationCommand cmd, CP5ApplicationCommand reply, int length)
    {
        return request((byte) cmd.ordinal(), (byte) reply.ordinal(), length);
    }

    private byte[] request(byte cmd, byte reply, int length)
    {
        byte[] data = new byte[length];
        // data is returned only on a matching reply; otherwise it is dropped even if bytes were
        // copied into it.
        return sendReceiveMsg(cmd, null, (byte) 0, reply, data, (byte) length) ? data : null;
    }

    private Boolean openAccessory()
    {
        boolean ret = true;
        // Without permission nothing is opened and any earlier descriptor is left as it is.
        if (!mUsbManager.hasPermission(mAccessory))
        {
            ret = false;
        }
        else
        {

            // The accessory opened before (a reconnect, or an activity started again) is released first.
            if (mFileDescriptor != null)
            {
                try { mFileDescriptor.close(); } catch (IOException e) { }
            }
            mFileDescriptor = mUsbManager.openAccessory(mAccessory);
            if (mFileDescriptor != null)
            {
                
                
                FileDescriptor fd = mFileDescriptor.getFileDescriptor();
                mInputStream = new FileInputStream(fd);
                // Both streams share one descriptor, so closing it ends reading and writing
                // together.
                mOutputStream = new FileOutputStream(fd);
            }
            else
            {
                ret = false;
            }
        }

        return ret;
    }
    /**
     * Returns true on a matching reply, or after sending JumpToBootloader, for which no reply is
     * read; otherwise false, including on any exception, which is caught and dropped. If the
     * accessory never opened, the null stream throws and the call returns false.
     */
    private Boolean sendReceiveMsg(
            byte    _sendCmd,
            byte[]  _sendData,
            byte    _sendLen,
            byte    _recCmd,
            byte[]  _recData,
            byte    _recLen
    )
    {
        Boolean ret = false;
        try
        {
            if (_sendCmd != 0)
            {
                // Clearing first keeps bytes from an earlier frame out of the unused payload.
                Arrays.fill(dataOut, (byte)0);
                dataOut[USB_MESSAGE_CMD_BYTE] = _sendCmd;
                // Payload length is capped at 62; a requested 70 would be cut to 62.
                if (_sendLen > dataOut.length - USB_MESSAGE_HEADER_SIZE)
                {
                    _sendLen = (byte) (dataOut.length - USB_MESSAGE_HEADER_SIZE);
                }
                if (_sendLen > 0 && _sendData != null)
                {
                    System.arraycopy(_sendData, 0, dataOut, USB_MESSAGE_HEADER_SIZE, _sendLen);
                }
                dataOut[USB_MESSAGE_LENGTH_BYTE] = _sendLen;
                
                // The whole 64-byte buffer is written every time, whatever the payload length.
                mOutputStream.write(dataOut);
            }
            // JumpToBootloader counts as success as soon as it is written.
            if(_sendCmd == (byte) CP5ApplicationCommand.kCP5ApplicationCmdJumpToBootloader.ordinal())
            {
                ret = true;
            }
            else if (_recCmd != 0)
            {
                if(LoadActivity.debug)
                {
                    Toast.makeText(ctxt,"Receiving", Toast.LENGTH_SHORT).show();
                }
                Arrays.fill(dataIn, (byte)0);
                // One read fills at most 64 bytes; a frame split over two reads is not joined.
                mInputStream.read(dataIn);
                if(_recLen > 0 && _recData != null)
                {
                    if (_recLen > dataIn.length - USB_MESSAGE_HEADER_SIZE)
                    {
                        _recLen = (byte)(dataIn.length - USB_MESSAGE_HEADER_SIZE);
                    }
                    
                    // Payload is copied before the header is checked, so _recData may hold bytes
                    // from a mismatched or error reply.
                    System.arraycopy(dataIn, USB_MESSAGE_HEADER_SIZE, _recData, 0, _recLen);
                }
                
                // Both header bytes must match exactly: getProductVersion expects [4, 3, x, y, z],
                // and a reply of length 2 fails.
                if ( dataIn[USB_MESSAGE_CMD_BYTE] == _recCmd && dataIn[USB_MESSAGE_LENGTH_BYTE] == _recLen )
                {
                    
                    if(LoadActivity.debug)
                    {
                        Toast.makeText(ctxt,"Recieved", Toast.LENGTH_SHORT).show();
                    }
                    ret = true;
                }
                else
                {
                    // An error reply and any other mismatch both end as false; they differ only in
                    // the debug toast.
                    if ( dataIn[USB_MESSAGE_CMD_BYTE] == kCP5ApplicationCmdError )
                    {
                      if(LoadActivity.debug)
                      {
                          Toast.makeText(ctxt,"Recieved Error", Toast.LENGTH_SHORT).show();
                      }
                    }
                    else
                    {
                        if(LoadActivity.debug)
                        {
                            Toast.makeText(ctxt,"Recieved CMD: "+dataIn[USB_MESSAGE_CMD_BYTE]+" of length: "+dataIn[USB_MESSAGE_LENGTH_BYTE], Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            
        }
        catch (Exception e)
        {
    
        }
        return ret;
    }
}
